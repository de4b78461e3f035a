/*
 * Checks that app-lock settings saved through LockManager persist into a fresh
 * AppLockSettingsImpl, and that calling init again resets them.
 */
package applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.github.omadahealth.lollipin.lib.managers.AppLockActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LockManagerTest {

    @Test
    public void savedSettingsPersistAndInitReplacesThem() {
        Context context = RuntimeEnvironment.getApplication();
        LockManager manager = LockManager.getInstance();
        manager.init(context, AppLockActivity.class);
        AppLockSettings settings = manager.getLockSettings();
        assertTrue(settings.addApp("com.example.bank"));
        // Adding the same package twice returns false the second time.
        assertFalse(settings.addApp("com.example.bank"));
        settings.setEnabled(true);
        settings.setLockType(2);
        settings.save();

        // A separate instance reads what save wrote.
        AppLockSettings reloaded = AppLockSettingsImpl.getInstance(context, AppLockActivity.class);
        assertTrue(reloaded.isEnabled());
        assertEquals(2, reloaded.getLockType());
        assertTrue(reloaded.removeApp("com.example.bank"));

        // A second init clears what was saved before fetching.
        manager.init(context, AppLockActivity.class);
        assertFalse(manager.getLockSettings().isEnabled());
        // removeApp returning false shows the package list was cleared too, not just the enabled
        // flag.
        assertFalse(manager.getLockSettings().removeApp("com.example.bank"));
    }
}
