/*
 * Holds one process-wide LockManager and the app-lock settings it installs. init clears any
 * previously installed settings, fetches new ones for the lock activity class from
 * AppLockSettingsImpl and saves them. getLockSettings returns null until init has run.
 */
package applock;

import android.content.Context;

import com.github.omadahealth.lollipin.lib.managers.AppLockActivity;

public class LockManager<T extends AppLockActivity> {
    private static LockManager instance;
    private static AppLockSettings lockSettings;

    public static LockManager getInstance() {
        synchronized (LockManager.class) {
            if (instance == null) {
                instance = new LockManager<>();
            }
            return instance;
        }
    }

    public void init(Context context, Class<T> lockActivityClass) {
        if(lockSettings!=null)
        {
            lockSettings.clear();
        }
        lockSettings = AppLockSettingsImpl.getInstance(context, lockActivityClass);
        lockSettings.save();
    }

    public AppLockSettings getLockSettings() {
        return lockSettings;
    }
}
