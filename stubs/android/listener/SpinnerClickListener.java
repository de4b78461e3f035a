/*
 * Stand-in for SpinnerViewPop's click listener (the SpinnerViewPop demo library), which no
 * registry here serves; in the package the app's imports name. Called when the spinner view is
 * tapped while it leaves the popup to the app (setHandedPopup(true)).
 */
package listener;

public interface SpinnerClickListener {
    void onSpinnerClick();
}
