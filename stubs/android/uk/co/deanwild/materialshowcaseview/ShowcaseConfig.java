/*
 * Stand-in for the ShowcaseConfig of the MaterialShowcaseView library
 * (uk.co.deanwild.materialshowcaseview), which no registry here serves: the highlight's shape.
 * Only the members the app calls (HomeActivity, CertActivity).
 */
package uk.co.deanwild.materialshowcaseview;

public class ShowcaseConfig {

    final int width;
    final int height;
    boolean adjustToTarget = false;
    boolean fullWidth = false;

    /** A highlight of width x height pixels, centred on the target. */
    public ShowcaseConfig(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** true: the highlight takes the target's own size instead of width x height. */
    public void setAdjustToTarget(boolean adjustToTarget) {
        this.adjustToTarget = adjustToTarget;
    }

    /** true: the highlight spans the whole width of the screen. */
    public void setFullWidth(boolean fullWidth) {
        this.fullWidth = fullWidth;
    }
}
