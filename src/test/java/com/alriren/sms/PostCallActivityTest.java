/*
 * Exercises the screen shown after a call, opened with a number, an optional contact name and a
 * duration in seconds. Each action ends the screen. The SMS action opens the chat, the note action
 * writes to the call_notes table, and the reminder action schedules an alarm whose firing posts a
 * notification that leads back to the chat.
 */
package com.alriren.sms;

import static com.alriren.sms.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PostCallActivityTest {

    /**
     * Opens the screen for +111 with a 125-second call. A null name leaves the number as the
     * title.
     */
    private static PostCallActivity open(String name) {
        Intent intent = new Intent(app(), PostCallActivity.class)
                .putExtra("PHONE_NUMBER", "+111").putExtra("CONTACT_NAME", name).putExtra("CALL_DURATION", 125);
        return Robolectric.buildActivity(PostCallActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheCallAndOpensTheChat() {
        PostCallActivity activity = open(null);
        assertEquals("+111", ((TextView) activity.findViewById(R.id.tvContactName)).getText().toString());
        // 125 seconds is 2 minutes and 5 seconds, shown with the seconds padded to two digits.
        assertEquals("2:05", ((TextView) activity.findViewById(R.id.tvCallDuration)).getText().toString());
        activity.findViewById(R.id.actionSendSms).performClick();
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("+111", chat.getStringExtra("PHONE_NUMBER"));
        assertTrue(activity.isFinishing());

        // Built with no extras at all, the activity finishes at once.
        assertTrue(Robolectric.buildActivity(PostCallActivity.class).setup().get().isFinishing());
    }

    @Test
    public void savesANote() {
        PostCallActivity activity = open("Ann");
        activity.findViewById(R.id.actionAddNote).performClick();
        // The dialog's custom view is the EditText itself. The positive button saves the note, and
        // idle() runs pending work before the table is queried.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Send the invoice");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        try (Cursor c = new AppDatabaseHelper(app()).getReadableDatabase()
                .rawQuery("SELECT note FROM call_notes WHERE address = ?", new String[]{"+111"})) {
            assertTrue(c.moveToFirst());
            assertEquals("Send the invoice", c.getString(0));
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void followUpReminderNotifiesAtItsTimeAndOpensTheChat() {
        PostCallActivity activity = open("Ann");
        long before = System.currentTimeMillis();
        activity.findViewById(R.id.actionReminder).performClick();
        // Item 1 of the reminder choices is the one a day ahead, as the alarm check below shows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertFalse(activity.isFinishing());
        // The screen stays open until the permission answer comes back, and even an empty answer
        // is enough for it to finish.
        activity.onRequestPermissionsResult(500, new String[0], new int[0]);
        assertTrue(activity.isFinishing());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        // 86400000 ms is one day, so the trigger must lie one day after some moment between the
        // tap and this check.
        assertTrue(alarm.getTriggerAtMs() >= before + 86400000L && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 86400000L);

        // Firing the alarm and idling delivers it. The notification text uses the contact name,
        // and its content intent opens the chat for the number.
        alarms.fireAlarm(alarm);
        idle();
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Follow up with Ann", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent chat = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("+111", chat.getStringExtra("PHONE_NUMBER"));
    }
}
