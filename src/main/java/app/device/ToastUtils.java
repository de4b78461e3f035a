/*
 * Shows short toasts from string resources through one static Toast and view reused across calls,
 * instead of building a new Toast each time.
 */
package app.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

public class ToastUtils {
    private static Toast toast;
    private static View toastView;
    
    /**
     * Creates the Toast once and borrows a makeText toast's view, because setText needs a view
     * made by makeText.
     */
    @SuppressLint("ShowToast")
	private static void ensureToast(Context context){
        if (toast == null) {
            toast = new Toast(context);
        }
        if (toastView == null) {
            toastView = Toast.makeText(context, "", Toast.LENGTH_SHORT).getView();
        }
        toast.setView(toastView);
    }
    
    public static void showToast(Context context, int stringId) {
        // The application context is used because the Toast lives in a static field.
        ToastUtils.showToastWithDuration(context.getApplicationContext(), stringId, Toast.LENGTH_SHORT);
    }
    
    private static void showToastWithDuration(Context context,
            int stringId, int duration) {
        // A zero id shows nothing.
        if (stringId == 0) {
            return;
        }
        try {
            ToastUtils.ensureToast(context);
            toast.setText(stringId);
            toast.setDuration(duration);
            toast.show();
        } catch (Exception e) {
            Log.d("HintUtils", e.getMessage());
        }
    }
}
