package com.prinevia.suremobilekey.widget;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

/**
 * Loading dialog: a spinning progress bar in a dialog of the given style
 * (R.style.MyProgressDialog). Shown while a request runs; show/isShowing/dismiss are Dialog's.
 */
public class MyProgressDialog extends Dialog {

    public MyProgressDialog(Context context, int themeResId) {
        super(context, themeResId);
        setContentView(new ProgressBar(context));
        setCanceledOnTouchOutside(false);
    }
}
