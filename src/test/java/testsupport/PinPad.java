package testsupport;

import android.app.Activity;

import com.prinevia.suremobilekey.R;

/**
 * The PIN pad of the PIN screens (lollipin's AppLockActivity stand-in), as a finger uses it.
 */
public final class PinPad {
    private static final int[] KEYS = {R.id.pin_key_0, R.id.pin_key_1, R.id.pin_key_2, R.id.pin_key_3,
            R.id.pin_key_4, R.id.pin_key_5, R.id.pin_key_6, R.id.pin_key_7, R.id.pin_key_8, R.id.pin_key_9};

    private PinPad() {
    }

    /** taps the PIN's digits on the pad */
    public static void enter(Activity pad, String pin) {
        for (char c : pin.toCharArray()) {
            pad.findViewById(KEYS[c - '0']).performClick();
        }
    }
}
