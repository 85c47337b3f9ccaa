/*
 * Checks MeActivity's menu: the PIN entry reads off when none is saved and opens PinSetupActivity,
 * the scheduled entry opens ScheduledMessagesActivity, and the dialpad tab hands over to
 * MainActivity.
 */
package com.alriren.sms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MeActivityTest {

    @Test
    public void opensSecurityPinAndScheduledMessages() {
        MeActivity activity = Robolectric.buildActivity(MeActivity.class).setup().get();
        assertEquals(0xFFFF7A00, ((TextView) activity.findViewById(R.id.textMe)).getCurrentTextColor());
        // With no PIN saved, the encryption entry shows the off label with its prompt to set one.
        assertEquals("Security PIN: off (set one)", ((TextView) activity.findViewById(R.id.menuEncryption)).getText().toString());

        activity.findViewById(R.id.menuEncryption).performClick();
        assertEquals(PinSetupActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.menuScheduled).performClick();
        assertEquals(ScheduledMessagesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // This screen has no dialpad of its own, so the tab starts MainActivity with ACTION_DIAL,
        // which opens on the dialpad, and finishes itself.
        activity.findViewById(R.id.navDialpad).performClick();
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(Intent.ACTION_DIAL, main.getAction());
        assertTrue(activity.isFinishing());
    }
}
