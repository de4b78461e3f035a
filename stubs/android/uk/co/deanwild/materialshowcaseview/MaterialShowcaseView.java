/*
 * Stand-in for MaterialShowcaseView (uk.co.deanwild.materialshowcaseview), a "first use" guide
 * overlay, which no registry here serves. Only the members the app calls (HomeActivity,
 * CertActivity), under the names it calls:
 *   Builder(Activity) .setTarget(View) .setConfig(ShowcaseConfig) .setMaskColour(int)
 *   .setContentText(String) .setDismissOnTouch(boolean) .setDismissText(String)
 *   .setDismissTextColor(int) .singleUse(String id) .build();
 *   view .hasFired() has this id been shown already, .hide(), .show(Activity).
 * The overlay covers the activity in the mask colour, leaves a hole over the target (shaped by
 * the ShowcaseConfig), and shows the content text with a dismiss view (id tv_dismiss, layout
 * showcase_content.xml) below or above the hole. A guide with a single-use id is shown once:
 * show() records the id in shared preferences "material_showcaseview_prefs" and hasFired() reads it.
 */
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.prinevia.suremobilekey.R;

public class MaterialShowcaseView extends FrameLayout {

    private static final String PREFS = "material_showcaseview_prefs";

    private View target;
    private ShowcaseConfig config;
    private int maskColour = Color.argb(150, 0, 0, 0);
    private boolean dismissOnTouch = false;
    private String singleUseId;
    private final View contentBox;
    private final TextView contentText;
    private final TextView dismissText;
    private final Rect hole = new Rect();

    public MaterialShowcaseView(Context context) {
        super(context);
        setWillNotDraw(false);
        LayoutInflater.from(context).inflate(R.layout.showcase_content, this, true);
        contentBox = findViewById(R.id.showcase_content_box);
        contentText = findViewById(R.id.tv_content);
        dismissText = findViewById(R.id.tv_dismiss);
    }

    /** true when this guide's single-use id was shown before. */
    public boolean hasFired() {
        return singleUseId != null && prefs().getBoolean("fired_" + singleUseId, false);
    }

    /** Hides the guide. */
    public void hide() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
    }

    /** Shows the guide over the activity, unless its single-use id was shown before. */
    public void show(Activity activity) {
        if (hasFired() || getParent() != null) {
            return;
        }
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        if (singleUseId != null) {
            prefs().edit().putBoolean("fired_" + singleUseId, true).apply();
        }
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private void updateHole() {
        hole.setEmpty();
        if (target == null) {
            return;
        }
        int[] targetPos = new int[2];
        int[] myPos = new int[2];
        target.getLocationInWindow(targetPos);
        getLocationInWindow(myPos);
        int cx = targetPos[0] - myPos[0] + target.getWidth() / 2;
        int cy = targetPos[1] - myPos[1] + target.getHeight() / 2;
        int w = target.getWidth();
        int h = target.getHeight();
        if (config != null && !config.adjustToTarget) {
            w = config.width;
            h = config.height;
        }
        hole.set(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2);
        if (config != null && config.fullWidth) {
            hole.left = 0;
            hole.right = getWidth();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        updateHole();
        // The text goes below the hole when the hole is in the upper half, else above it.
        if (hole.centerY() < getHeight() / 2) {
            contentBox.setY(hole.bottom);
        } else {
            contentBox.setY(hole.top - contentBox.getHeight());
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.save();
        if (!hole.isEmpty()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                canvas.clipOutRect(hole);
            } else {
                canvas.clipRect(hole, Region.Op.DIFFERENCE);
            }
        }
        canvas.drawColor(maskColour);
        canvas.restore();
        super.dispatchDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The overlay takes every touch; with dismiss-on-touch a tap hides it.
        if (dismissOnTouch && event.getAction() == MotionEvent.ACTION_UP) {
            hide();
        }
        return true;
    }

    public static class Builder {
        private final MaterialShowcaseView view;

        public Builder(Activity activity) {
            view = new MaterialShowcaseView(activity);
        }

        /** The view to highlight. */
        public Builder setTarget(View target) {
            view.target = target;
            return this;
        }

        /** The highlight's shape. */
        public Builder setConfig(ShowcaseConfig config) {
            view.config = config;
            return this;
        }

        /** The colour that covers the rest of the screen. */
        public Builder setMaskColour(int colour) {
            view.maskColour = colour;
            return this;
        }

        /** The guide's text. */
        public Builder setContentText(String text) {
            view.contentText.setText(text);
            return this;
        }

        /** Whether a tap anywhere on the overlay hides it. */
        public Builder setDismissOnTouch(boolean dismissOnTouch) {
            view.dismissOnTouch = dismissOnTouch;
            return this;
        }

        /** The text of the dismiss view (tv_dismiss). */
        public Builder setDismissText(String text) {
            view.dismissText.setText(text);
            return this;
        }

        /** The colour of the dismiss text. */
        public Builder setDismissTextColor(int colour) {
            view.dismissText.setTextColor(colour);
            return this;
        }

        /** Shows the guide only once for this id. */
        public Builder singleUse(String id) {
            view.singleUseId = id;
            return this;
        }

        /** Builds the guide; show(Activity) shows it. */
        public MaterialShowcaseView build() {
            return view;
        }
    }
}
