/*
 * Tests scheduled messages from the screen and from the alarm side. The screen test opens the list
 * for one chat, adds, edits and deletes a row through its dialogs, and checks that the database
 * row and its AlarmManager alarm stay in step. The receiver test fires alarms directly and checks
 * what is sent, recorded and removed. Both share the db helper and shadow alarm manager set up
 * before each test.
 */
package com.alriren.sms;

import static com.alriren.sms.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class ScheduledMessagesActivityTest {

    private AppDatabaseHelper db;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        Host.install();
        db = new AppDatabaseHelper(app());
        alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    /** Fills the dialog; daysAhead moves the date picker that many days from today. */
    private void fillAndSave(AlertDialog dialog, String phone, String body, int daysAhead) {
        ((EditText) dialog.findViewById(R.id.etPhone)).setText(phone);
        ((EditText) dialog.findViewById(R.id.etBody)).setText(body);
        // With 0 the dialog's time is left as it came, which the add test shows is not in the
        // future. Otherwise the picker is moved and confirmed, and idle() runs pending work before
        // saving.
        if (daysAhead != 0) {
            dialog.findViewById(R.id.btnDate).performClick();
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            // Calendar.add rolls over month and year ends, so today plus one or two days is always
            // a valid date.
            Calendar day = Calendar.getInstance();
            day.add(Calendar.DAY_OF_MONTH, daysAhead);
            picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
            picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
            idle();
        }
        dialog.findViewById(R.id.btnSave).performClick();
    }

    @Test
    public void addsEditsAndCancelsWithTheirAlarms() {
        // The intent pre-fills the dialog with this chat's number and a body.
        Intent intent = new Intent(app(), ScheduledMessagesActivity.class)
                .putExtra("PHONE_NUMBER", "+111").putExtra("PREFILL_BODY", "Happy birthday");
        ScheduledMessagesActivity activity = Robolectric.buildActivity(ScheduledMessagesActivity.class, intent).setup().get();
        // This row for another chat is written straight to the database with no alarm. The list
        // still shows empty, and the row must survive the delete below.
        db.addScheduled("+222", "other chat", System.currentTimeMillis() + 3600000);
        ListView list = activity.findViewById(R.id.listView);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyView).getVisibility());

        activity.findViewById(R.id.btnAdd).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("+111", ((EditText) dialog.findViewById(R.id.etPhone)).getText().toString());
        assertEquals("Happy birthday", ((EditText) dialog.findViewById(R.id.etBody)).getText().toString());
        // The saves run in order on the same dialog: an empty body is refused, then the unchanged
        // time is refused, then a date one day ahead is accepted.
        fillAndSave(dialog, "+111", "", 0);
        assertEquals("Please fill all fields", ShadowToast.getTextOfLatestToast());
        fillAndSave(dialog, "+111", "Happy birthday", 0);
        assertEquals("Please select a future time", ShadowToast.getTextOfLatestToast());
        fillAndSave(dialog, "+111", "Happy birthday", 1);
        assertEquals("Message scheduled", ShadowToast.getTextOfLatestToast());

        // Only the +111 row is listed, and there is one alarm because the +222 row was never
        // scheduled; its trigger equals the row's sendTime.
        assertEquals("only this chat's rows", 1, list.getAdapter().getCount());
        AppDatabaseHelper.ScheduledSms row = db.getScheduledFor("+111").get(0);
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(row.sendTime, alarms.getScheduledAlarms().get(0).getTriggerAtMs());

        View item = list.getAdapter().getView(0, null, list);
        assertEquals("Happy birthday", ((TextView) item.findViewById(R.id.tvBody)).getText().toString());
        item.findViewById(R.id.btnEdit).performClick();
        // Editing to two days out updates the same row by id and replaces its alarm rather than
        // adding one, so the count stays at 1 at the new time.
        fillAndSave(ShadowAlertDialog.getLatestAlertDialog(), "+111", "Happy birthday!!", 2);
        AppDatabaseHelper.ScheduledSms edited = db.getScheduledById(row.id);
        assertEquals("Happy birthday!!", edited.body);
        assertTrue(edited.sendTime > row.sendTime);
        assertEquals("the alarm moved", 1, alarms.getScheduledAlarms().size());
        assertEquals(edited.sendTime, alarms.getScheduledAlarms().get(0).getTriggerAtMs());

        // Delete asks for confirmation. After the positive button the row and its alarm are gone
        // and the list empties, while the +222 row stays.
        list.getAdapter().getView(0, null, list).findViewById(R.id.btnDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(db.getScheduledById(row.id));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(1, db.getScheduled().size());
    }

    @Test
    public void dueAlarmSendsTheRowRecordsItAndRemovesIt() {
        // Each of two rows gets an alarm a minute ahead. The second row is deleted before firing,
        // so its alarm has no row to send.
        long id = db.addScheduled("+111", "Reminder: rent", System.currentTimeMillis() + 60000);
        SmsSchedulerReceiver.scheduleMessage(app(), id, System.currentTimeMillis() + 60000);
        long gone = db.addScheduled("+222", "cancelled meanwhile", System.currentTimeMillis() + 60000);
        SmsSchedulerReceiver.scheduleMessage(app(), gone, System.currentTimeMillis() + 60000);
        db.deleteScheduled(gone);

        List<ShadowAlarmManager.ScheduledAlarm> due = alarms.getScheduledAlarms();
        assertEquals(2, due.size());
        // The alarms are fired by hand instead of waiting, and idle() runs the work they start.
        for (ShadowAlarmManager.ScheduledAlarm alarm : due) alarms.fireAlarm(alarm);
        idle();

        // The last text sent is the rent reminder to +111. Its row is removed and the send is
        // recorded as one SENT message in that conversation, while +222 has none.
        assertEquals("Reminder: rent", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        assertEquals("+111", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertNull(db.getScheduledById(id));
        List<Message> sent = new MessageRepository(app(), db).loadConversation("+111", "");
        assertEquals(1, sent.size());
        assertEquals(Telephony.Sms.MESSAGE_TYPE_SENT, sent.get(0).type);
        assertTrue(new MessageRepository(app(), db).loadConversation("+222", "").isEmpty());
    }
}
