/*
 * Walks PinSetupActivity through its input rules, a first PIN and then a change. It then checks
 * the static isPinSet, verifyPin and clearPin calls that read the same stored PIN. save() reads
 * the activity field, so a new activity must be assigned to it before save() is called.
 */
package com.alriren.sms;

import static com.alriren.sms.TestSupport.*;
import static org.junit.Assert.*;

import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PinSetupActivityTest {

    private PinSetupActivity activity;

    /**
     * Types both fields, taps save and returns the status line trimmed of whitespace.
     */
    private String save(String pin, String confirm) {
        ((EditText) activity.findViewById(R.id.pinInput)).setText(pin);
        ((EditText) activity.findViewById(R.id.confirmPinInput)).setText(confirm);
        activity.findViewById(R.id.btnSavePin).performClick();
        return ((TextView) activity.findViewById(R.id.pinStatusText)).getText().toString().trim();
    }

    @Test
    public void setsAPinThatFollowsTheRulesThenChangesIt() {
        activity = Robolectric.buildActivity(PinSetupActivity.class).setup().get();
        assertEquals("Set Security PIN", ((TextView) activity.findViewById(R.id.pinTitleText)).getText().toString());
        ((EditText) activity.findViewById(R.id.pinInput)).setText("123");
        // Three digits keep the save button disabled. Six typed digits are cut to the first four,
        // so the field holds at most four characters.
        assertFalse(((Button) activity.findViewById(R.id.btnSavePin)).isEnabled());
        ((EditText) activity.findViewById(R.id.pinInput)).setText("123456");
        assertEquals("1234", ((EditText) activity.findViewById(R.id.pinInput)).getText().toString());

        // The cases run in order: a letter fails the four-digit rule, mismatching PINs fail and
        // clear the confirm field, and a repeated digit is refused as weak. None of these saves a
        // PIN.
        assertEquals("PIN must be exactly 4 digits", save("12a4", "12a4"));
        assertEquals("PINs do not match", save("4821", "4822"));
        assertEquals("", ((EditText) activity.findViewById(R.id.confirmPinInput)).getText().toString());
        assertEquals("Choose a stronger PIN", save("1111", "1111"));
        assertFalse(PinSetupActivity.isPinSet(app()));

        assertEquals("PIN set successfully", save("4821", "4821"));
        assertTrue(PinSetupActivity.isPinSet(app()));
        assertTrue(PinSetupActivity.verifyPin(app(), "4821"));
        assertFalse(PinSetupActivity.verifyPin(app(), "4822"));

        // A second activity finds the saved PIN, so it shows the change title and reports a change
        // rather than a set. The old PIN stops verifying.
        activity = Robolectric.buildActivity(PinSetupActivity.class).setup().get();
        assertEquals("Change Security PIN", ((TextView) activity.findViewById(R.id.pinTitleText)).getText().toString());
        assertEquals("PIN changed successfully", save("7395", "7395"));
        assertFalse(PinSetupActivity.verifyPin(app(), "4821"));
        assertTrue(PinSetupActivity.verifyPin(app(), "7395"));

        // After clearPin no PIN verifies, not even the last one saved.
        PinSetupActivity.clearPin(app());
        assertFalse(PinSetupActivity.isPinSet(app()));
        assertFalse(PinSetupActivity.verifyPin(app(), "7395"));
    }
}
