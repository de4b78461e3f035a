/*
 * Defines the contract for app-lock settings: a set of locked package names shared with
 * subclasses, plus abstract operations for the lock type, passcode, enabled flag, adding and
 * removing apps, and saving, resetting and clearing.
 */
package applock;

import java.util.HashSet;

public abstract class AppLockSettings {
    protected HashSet<String> lockedApps = new HashSet<String>();

    public abstract int getLockType();

    public abstract String getPasscode();

    public abstract boolean isEnabled();

    public abstract boolean removeApp(String packageName);

    public abstract void reset();

    public abstract void setLockType(int type);

    public abstract void setEnabled(boolean enabled);

    public abstract boolean addApp(String pack);

    public abstract void save();

    public abstract void clear();
}
