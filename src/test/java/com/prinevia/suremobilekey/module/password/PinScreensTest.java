package com.prinevia.suremobilekey.module.password;

import android.app.Activity;
import android.content.Intent;
import android.widget.Switch;

import com.prinevia.suremobilekey.R;
import com.prinevia.suremobilekey.module.SureApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PinScreensTest {

    private static final int[] KEYS = {R.id.pin_key_0, R.id.pin_key_1, R.id.pin_key_2, R.id.pin_key_3,
            R.id.pin_key_4, R.id.pin_key_5, R.id.pin_key_6, R.id.pin_key_7, R.id.pin_key_8, R.id.pin_key_9};

    /** taps the PIN's digits on the pad */
    static void enter(Activity pad, String pin) {
        for (char c : pin.toCharArray()) {
            pad.findViewById(KEYS[c - '0']).performClick();
        }
    }

    @Test
    public void verifyPinReturnsTheEnteredPin() {
        VerifyPinActivity pad = Robolectric.buildActivity(VerifyPinActivity.class,
                new Intent().putExtra("type", 4)).setup().get();
        enter(pad, "135790");
        assertTrue(pad.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pad).getResultCode());
        assertEquals("135790", shadowOf(pad).getResultIntent().getStringExtra("pin"));
    }

    @Test
    public void serviceStateSwitchesShowAndSetTheApplicationsStates() {
        SureApplication app = (SureApplication) RuntimeEnvironment.getApplication();
        app.setStartState(false);
        ServiceStateActivity screen = Robolectric.buildActivity(ServiceStateActivity.class).setup().get();
        Switch state = screen.findViewById(R.id.state_switch);
        Switch start = screen.findViewById(R.id.start_switch);
        assertTrue(state.isChecked());
        assertFalse(start.isChecked());
        state.performClick();
        start.performClick();
        assertFalse(app.getServiceState());
        assertTrue(app.getStartState());
    }
}
