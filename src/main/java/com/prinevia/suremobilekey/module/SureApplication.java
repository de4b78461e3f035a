/*
 * Sets a static application context in onCreate and, through activity lifecycle callbacks, counts
 * how many SignActivity instances are started but not yet stopped, so static callers can ask
 * whether the sign page is visible. Both switches live in one shared-preferences file and read as
 * true until a setter writes them.
 */
package com.prinevia.suremobilekey.module;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * The application. Hands out its context, keeps the key service's two switches (service on,
 * start with the app) in the app's preferences, and knows whether the sign page is on screen.
 */
public class SureApplication extends Application {
    /**
     * Null until onCreate runs; getContext and getAppContext both return this same field.
     */
    private static Context context;
    /**
     * A count, not a flag: if one instance starts (1), a second starts (2) and the first stops
     * (1), the page still reads as shown.
     */
    private static int signPagesShown = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            public void onActivityStarted(Activity activity) {
                // Matched by simple class name only, so a class of that name in any package is
                // counted.
                if ("SignActivity".equals(activity.getClass().getSimpleName())) signPagesShown++;
            }

            public void onActivityStopped(Activity activity) {
                if ("SignActivity".equals(activity.getClass().getSimpleName())) signPagesShown--;
            }

            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
            public void onActivityResumed(Activity activity) {}
            public void onActivityPaused(Activity activity) {}
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            public void onActivityDestroyed(Activity activity) {}
        });
    }

    public static Context getContext() {
        return context;
    }

    public static Context getAppContext() {
        return context;
    }

    public static boolean isSignPageShown() {
        return signPagesShown > 0;
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences("sahred_name", Context.MODE_MULTI_PROCESS);
    }

    public boolean getServiceState() {
        // Same file and key as the setter; the default true applies before any write.
        return getPrefs().getBoolean("service_state", true);
    }

    public void setServiceState(boolean serviceState) {
        getPrefs().edit().putBoolean("service_state", serviceState).apply();
    }

    public boolean getStartState() {
        return getPrefs().getBoolean("start_state", true);
    }

    public void setStartState(boolean startState) {
        getPrefs().edit().putBoolean("start_state", startState).apply();
    }
}
