package applock;

import android.content.Context;
import android.content.SharedPreferences;

import com.github.omadahealth.lollipin.lib.managers.AppLockActivity;

import java.util.HashSet;
import java.util.Set;

import app.device.PrefsHelper;

/**
 * Lock settings kept in their own preferences file: lock type, on/off and the locked package
 * names. The passcode is the app's PIN. Changes stay in memory until save().
 */
public class AppLockSettingsImpl extends AppLockSettings {
    private static final String PREFS_NAME = "app_lock_settings";
    private static final String KEY_LOCK_TYPE = "lock_type";
    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_LOCKED_APPS = "locked_apps";

    private final Context context;
    private final SharedPreferences prefs;
    private int lockType;
    private boolean enabled;

    private AppLockSettingsImpl(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.lockType = prefs.getInt(KEY_LOCK_TYPE, 0);
        this.enabled = prefs.getBoolean(KEY_ENABLED, false);
        this.lockedApps.addAll(prefs.getStringSet(KEY_LOCKED_APPS, new HashSet<String>()));
    }

    /** The settings as last saved, for a lock shown by lockActivityClass. */
    public static AppLockSettings getInstance(Context context, Class<? extends AppLockActivity> lockActivityClass) {
        return new AppLockSettingsImpl(context.getApplicationContext());
    }

    @Override
    public int getLockType() {
        return lockType;
    }

    @Override
    public String getPasscode() {
        return PrefsHelper.getPinCode(context);
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean removeApp(String packageName) {
        return lockedApps.remove(packageName);
    }

    /** Back to the defaults in memory: type 0, off, no locked apps. */
    @Override
    public void reset() {
        lockType = 0;
        enabled = false;
        lockedApps.clear();
    }

    @Override
    public void setLockType(int type) {
        this.lockType = type;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean addApp(String pack) {
        return lockedApps.add(pack);
    }

    @Override
    public void save() {
        Set<String> apps = new HashSet<>(lockedApps);
        prefs.edit()
                .putInt(KEY_LOCK_TYPE, lockType)
                .putBoolean(KEY_ENABLED, enabled)
                .putStringSet(KEY_LOCKED_APPS, apps)
                .apply();
    }

    /** Removes the saved settings and resets these. */
    @Override
    public void clear() {
        prefs.edit().clear().apply();
        reset();
    }
}
