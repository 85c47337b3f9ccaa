/*
 * Robolectric tests that drive ChatActivity for "+111", seeded with two SMS from that number and
 * one from "+222". open() launches the activity with number and name extras and grabs its list.
 * row() and text() read rows straight from the adapter, and each check that follows an action
 * polls with waitFor rather than asserting at once. chooseMenu picks entries of the top menu
 * dialog by index: 0 clears, 1 blocks, 2 lists scheduled SMS, 3 opens scheduling and 4 opens smart
 * reply. longPress picks entries of the per-message dialog: 0 stars, 1 copies and 2 deletes.
 */
package com.alriren.sms;

import static com.alriren.sms.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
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
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    private ChatActivity activity;
    private ListView list;

    @Before
    public void setUp() {
        Host.install();
        grantSms();
        // Ascending dates fix the row order: the incoming 1000 row is row 0 and the sent 2000 row
        // is row 1.
        sms("+111", "Lunch at noon?", 1000, Telephony.Sms.MESSAGE_TYPE_INBOX);
        sms("+111", "Sure", 2000, Telephony.Sms.MESSAGE_TYPE_SENT);
        // This +222 message must never show in the +111 chat.
        sms("+222", "other chat", 3000, Telephony.Sms.MESSAGE_TYPE_INBOX);
    }

    private void open() {
        Intent intent = new Intent(app(), ChatActivity.class).putExtra("PHONE_NUMBER", "+111").putExtra("DISPLAY_NAME", "Ann");
        activity = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        list = activity.findViewById(R.id.listView);
    }

    /**
     * A null convertView builds a fresh view each time, so the result reflects the adapter's
     * current data, not a recycled row.
     */
    private View row(int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private String text(View row) {
        return ((TextView) row.findViewById(R.id.msgText)).getText().toString();
    }

    private void chooseMenu(int item) {
        activity.findViewById(R.id.btnMenu).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    @Test
    public void readsTheConversationAndSends() {
        open();
        assertEquals("Ann", ((TextView) activity.findViewById(R.id.tvName)).getText().toString());
        // Two rows, not three: the +222 SMS is left out.
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("Lunch at noon?", text(row(0)));
        // Incoming rows have no status view at all, so the lookup gives null.
        assertNull("incoming rows have no status", row(0).findViewById(R.id.msgStatus));
        assertEquals("Sent", ((TextView) row(1).findViewById(R.id.msgStatus)).getText().toString());

        EditText input = activity.findViewById(R.id.msgInput);
        // A whitespace-only send adds nothing; the later count of 3, not 4, shows it.
        input.setText("   ");
        activity.findViewById(R.id.btnSend).performClick();
        input.setText("See you there");
        activity.findViewById(R.id.btnSend).performClick();
        // Waits for the new row and its Sent status together.
        waitFor(() -> list.getAdapter().getCount() == 3
                && "Sent".contentEquals(((TextView) row(2).findViewById(R.id.msgStatus)).getText()));
        assertEquals("See you there", text(row(2)));
        assertEquals("", input.getText().toString());
        // The shadow SmsManager records the last single-part send, giving text and destination.
        assertEquals("See you there", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        assertEquals("+111", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());

        // A long text goes out in parts; this phone has no SMS service, so sending throws and the row is marked failed.
        input.setText(new String(new char[200]).replace('\0', 'x'));
        activity.findViewById(R.id.btnSend).performClick();
        // The row is still added, showing Failed instead of Sent.
        waitFor(() -> list.getAdapter().getCount() == 4
                && "Failed".contentEquals(((TextView) row(3).findViewById(R.id.msgStatus)).getText()));
    }

    @Test
    public void closesWithoutANumber() {
        // Built with no extras, so there is no PHONE_NUMBER.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
        assertTrue(chat.isFinishing());
    }

    @Test
    public void storesAReceivedSmsAndShowsItInThisNumbersChatOnly() {
        open();
        waitFor(() -> list.getAdapter().getCount() == 2);
        // Sent first; the count staying at 3 shows it never entered this chat.
        receive("+222", "not for this chat");
        receive("+111", "Running late ✓");
        // A message read straight from the intent has id -1. Waiting for a positive id makes sure
        // row 2 is the stored copy before it is starred.
        waitFor(() -> list.getAdapter().getCount() == 3 && list.getAdapter().getItemId(2) > 0);
        assertEquals("Running late ✓", text(row(2)));

        longPress(2, 0);
        waitFor(() -> row(2).findViewById(R.id.msgStarIcon).getVisibility() == View.VISIBLE);
        // The starred set holds exactly that stored id.
        assertEquals(Collections.singleton(list.getAdapter().getItemId(2)), new AppDatabaseHelper(app()).getStarredIds());

        // Reopening still shows 3 rows, so the two broadcasts stored the SMS once. Two
        // conversations remain: +111 and +222.
        open();
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals(2, new MessageRepository(app(), new AppDatabaseHelper(app())).loadConversations().size());
    }

    /** As the phone delivers it: SMS_DELIVER to the default SMS app, then SMS_RECEIVED to all. */
    private static void receive(String from, String text) {
        Intent received = smsReceived(from, text);
        // A copy of the same PDU extras, retargeted as SMS_DELIVER straight to SmsDeliverReceiver,
        // which stores it.
        app().sendBroadcast(new Intent(received).setAction(Telephony.Sms.Intents.SMS_DELIVER_ACTION)
                .setClass(app(), SmsDeliverReceiver.class));
        // The original SMS_RECEIVED goes out as an implicit broadcast, reaching any receiver the
        // open chat registered.
        app().sendBroadcast(received);
    }

    @Test
    public void searchKeepsMatchingMessages() {
        open();
        waitFor(() -> list.getAdapter().getCount() == 2);
        ((EditText) activity.findViewById(R.id.searchInput)).setText("noon");
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Lunch at noon?", text(row(0)));
        ((EditText) activity.findViewById(R.id.searchInput)).setText("");
        waitFor(() -> list.getAdapter().getCount() == 2);
    }

    @Test
    public void starsCopiesAndDeletesAMessage() {
        open();
        waitFor(() -> list.getAdapter().getCount() == 2);
        // An unstarred row keeps its star icon GONE.
        assertEquals(View.GONE, row(0).findViewById(R.id.msgStarIcon).getVisibility());

        longPress(0, 0);
        waitFor(() -> row(0).findViewById(R.id.msgStarIcon).getVisibility() == View.VISIBLE);
        // Once a message is starred, the first long-press entry reads Unstar.
        assertEquals("Unstar", menuAfterLongPress(0)[0]);

        longPress(1, 1);
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts the body of row 1, "Sure", on the clipboard.
        waitFor(() -> clipboard.hasPrimaryClip() && "Sure".contentEquals(clipboard.getPrimaryClip().getItemAt(0).getText()));

        longPress(0, 2);
        // Deleting row 0 leaves only "Sure".
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Sure", text(row(0)));
    }

    private void longPress(int position, int item) {
        // The listener is called directly with id 0; only position and view carry the row.
        list.getOnItemLongClickListener().onItemLongClick(list, row(position), position, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    private CharSequence[] menuAfterLongPress(int position) {
        list.getOnItemLongClickListener().onItemLongClick(list, row(position), position, 0);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
    }

    @Test
    public void clearsAfterConfirmationAndBlocks() {
        open();
        waitFor(() -> list.getAdapter().getCount() == 2);
        chooseMenu(0);
        // Clearing needs the dialog's positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getAdapter().getCount() == 0);
        AppDatabaseHelper db = new AppDatabaseHelper(app());
        // Only the +222 conversation is left.
        assertEquals(1, new MessageRepository(app(), db).loadConversations().size());

        chooseMenu(1);
        waitFor(() -> db.getBlocked().contains("+111"));
    }

    @Test
    public void listsAndCancelsThisChatsScheduledSms() {
        AppDatabaseHelper db = new AppDatabaseHelper(app());
        // One minute ahead, so the row is still pending when listed.
        long mine = db.addScheduled("+111", "Happy birthday", System.currentTimeMillis() + 60000);
        db.addScheduled("+222", "Not this chat", System.currentTimeMillis() + 60000);
        open();
        chooseMenu(2);
        CharSequence[] rows = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
        // Only this chat's scheduled row is listed, and its text ends with the body.
        assertEquals(1, rows.length);
        assertTrue(rows[0].toString().endsWith("Happy birthday"));
        // Tapping a listed row cancels it; the +222 row survives, as the size of 1 shows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor(() -> db.getScheduledById(mine) == null);
        assertEquals(1, db.getScheduled().size());
    }

    @Test
    public void opensScheduleAndSmartReplyWithTheirExtras() {
        open();
        waitFor(() -> list.getAdapter().getCount() == 2);
        ((EditText) activity.findViewById(R.id.msgInput)).setText("Draft text");
        chooseMenu(3);
        Intent schedule = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScheduledMessagesActivity.class.getName(), schedule.getComponent().getClassName());
        assertEquals("+111", schedule.getStringExtra("PHONE_NUMBER"));
        // The unsent draft travels as PREFILL_BODY.
        assertEquals("Draft text", schedule.getStringExtra("PREFILL_BODY"));

        chooseMenu(4);
        Intent smartReply = shadowOf(activity).getNextStartedActivity();
        assertEquals(SmartReplyActivity.class.getName(), smartReply.getComponent().getClassName());
        // The latest incoming text, not the later sent "Sure".
        assertEquals("Lunch at noon?", smartReply.getStringExtra("LAST_MESSAGE"));
    }

    /** An SMS_RECEIVED broadcast with one GSM SMS-DELIVER PDU in UCS-2. */
    static Intent smsReceived(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        String digits = from.replace("+", "");
        pdu.write(0x00);
        pdu.write(0x04);
        // Counts digits, not bytes: "+111" gives 3.
        pdu.write(digits.length());
        pdu.write(from.startsWith("+") ? 0x91 : 0x81);
        // Packs two digits per byte, the second in the high nibble, and pads an odd count with F.
        // For "111" that gives 0x11, then 0xF1.
        for (int i = 0; i < digits.length(); i += 2) {
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
            pdu.write((high << 4) | (digits.charAt(i) - '0'));
        }
        pdu.write(0x00);
        pdu.write(0x08);
        pdu.write(new byte[]{0x62, 0x21, 0x61, 0x21, 0x43, 0x00, 0x00}, 0, 7);
        // The length byte holds the UTF-16 byte count, so "Running late ✓" (14 chars) writes 28.
        // It fits one byte only for bodies up to 255 bytes.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(body.length);
        pdu.write(body, 0, body.length);
        return new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{pdu.toByteArray()})
                .putExtra("format", "3gpp");
    }
}
