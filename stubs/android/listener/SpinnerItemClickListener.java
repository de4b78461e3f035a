/*
 * Stand-in for SpinnerViewPop's item listener (the SpinnerViewPop demo library), which no
 * registry here serves; in the package the app's imports name. Called with the position of the
 * item chosen in the popup list.
 */
package listener;

public interface SpinnerItemClickListener {
    void onItemClick(int position);
}
