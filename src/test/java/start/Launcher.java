package start;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.device.PrefsHelper;
import testsupport.Providers;
import testsupport.Rx;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app on the host, as a phone would start it, against a running key server: launches
 * the manifest's launcher activity under Robolectric, follows the screens it starts, and prints the
 * screen it reaches with its visible texts (and those of a dialog it shows). Not part of the tests;
 * run it by name:
 * <pre>mvn test -Dtest=Launcher -Dserver=https://127.0.0.1:14161/ [-Dagree=true]</pre>
 * server is the key server's address (the app's net config); agree=true accepts the privacy
 * consent that a first start shows. Each run is a first start (fresh app data).
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @After
    public void tearDown() {
        Rx.reset();
    }

    @Test
    public void launch() {
        Providers.install();
        Rx.synchronous();
        Context context = RuntimeEnvironment.getApplication();
        PrefsHelper.setNetConfig(context, System.getProperty("server", "https://127.0.0.1:14161/"));

        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity screen = null;
        for (int hops = 0; intent != null && hops < 10; hops++) {
            screen = start(intent);
            Dialog dialog = ShadowDialog.getLatestDialog();
            View agree = dialog == null || !dialog.isShowing() ? null
                    : dialog.findViewById(com.prinevia.suremobilekey.R.id.welcome_agree);
            if (agree != null && Boolean.getBoolean("agree")) {
                System.out.println("[launcher] consent accepted");
                agree.performClick();
                shadowOf(getMainLooper()).idle();
            }
            intent = shadowOf(screen).getNextStartedActivity();
        }

        System.out.println("[launcher] screen: " + screen.getClass().getName());
        print(screen.getWindow().getDecorView(), "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("[launcher] dialog:");
            print(dialog.getWindow().getDecorView(), "  ");
        }
    }

    private static Activity start(Intent intent) {
        System.out.println("[launcher] start " + intent.getComponent().getClassName());
        Class<? extends Activity> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /** the texts (an empty field's hint in brackets) of the views shown */
    private static void print(View view, String indent) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) {
                System.out.println(indent + text.getText());
            } else if (view instanceof EditText && text.getHint() != null) {
                System.out.println(indent + "[" + text.getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
