/*
 * Combines the phone's SMS provider with AppDatabaseHelper to build Message lists and carry out
 * message actions. Every read goes through query, which fetches the star set once and marks each
 * provider row against it. loadConversations also filters out blocked numbers. Writes use insert
 * to create provider rows with the right type, status and read flag; stars, blocks and scheduled
 * rows are handed to the helper. sendSms is static and only talks to SmsManager, so recording the
 * outcome is left to the caller.
 */
package com.alriren.sms;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The messages: the phone's SMS provider (Telephony.Sms) for the texts, and AppDatabaseHelper
 * for what it has no column for (stars, blocked numbers, scheduled SMS).
 */
public class MessageRepository {

    /**
     * The column order here fixes the cursor indexes 0 to 5 read in query.
     */
    private static final String[] PROJECTION = {
            Telephony.Sms._ID, Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.DATE,
            Telephony.Sms.TYPE, Telephony.Sms.STATUS
    };

    /** What reading, sending and receiving SMS needs; the screens ask for it together. */
    static final String[] SMS_PERMISSIONS = {
            Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS
    };

    private final Context context;
    private final ContentResolver resolver;
    private final AppDatabaseHelper db;

    public MessageRepository(Context context, AppDatabaseHelper db) {
        // The application context is kept for cancelling scheduled alarms, not the caller's own
        // context.
        this.context = context.getApplicationContext();
        this.resolver = context.getContentResolver();
        this.db = db;
    }

    /** The number's messages, oldest first; a non-blank keyword keeps the bodies that contain it. */
    public List<Message> loadConversation(String number, String keyword) {
        String selection = Telephony.Sms.ADDRESS + " = ?";
        List<String> args = new ArrayList<>();
        args.add(number);
        if (keyword != null && !keyword.trim().isEmpty()) {
            selection += " AND " + Telephony.Sms.BODY + " LIKE ?";
            // The trimmed keyword is wrapped in % for a substring LIKE: " hi " becomes "%hi%" and
            // matches "oh hi there".
            args.add("%" + keyword.trim() + "%");
        }
        return query(selection, args.toArray(new String[0]), Telephony.Sms.DATE + " ASC");
    }

    /** The newest message of each conversation, newest first, leaving out blocked numbers. */
    public List<Message> loadConversations() {
        Set<String> blocked = db.getBlocked();
        Map<String, Message> newest = new LinkedHashMap<>();
        // Rows come newest first, so the first row seen for an address is that conversation's
        // newest, and the LinkedHashMap keeps that order. Example: A at 10:05, B at 10:03 and A at
        // 10:00 give [A 10:05, B 10:03].
        for (Message m : query(null, null, Telephony.Sms.DATE + " DESC")) {
            // Blocking and grouping both compare the address string exactly.
            if (m.address != null && !blocked.contains(m.address) && !newest.containsKey(m.address)) {
                newest.put(m.address, m);
            }
        }
        return new ArrayList<>(newest.values());
    }

    private List<Message> query(String selection, String[] args, String order) {
        List<Message> result = new ArrayList<>();
        // Stars are read once per query rather than once per row.
        Set<Long> starred = db.getStarredIds();
        try (Cursor c = resolver.query(Telephony.Sms.CONTENT_URI, PROJECTION, selection, args, order)) {
            // A null cursor yields an empty list.
            while (c != null && c.moveToNext()) {
                long id = c.getLong(0);
                result.add(new Message(id, c.getString(1), c.getString(2), c.getLong(3), c.getInt(4),
                        c.getInt(5), starred.contains(id)));
            }
        }
        return result;
    }

    /** Writes a pending outgoing SMS and returns its id. */
    public long saveOutgoingPlaceholder(String address, String body) {
        return insert(address, body, System.currentTimeMillis(), Telephony.Sms.MESSAGE_TYPE_OUTBOX, Telephony.Sms.STATUS_PENDING);
    }

    /** Records an SMS that has gone out. */
    public void saveSent(String address, String body) {
        insert(address, body, System.currentTimeMillis(), Telephony.Sms.MESSAGE_TYPE_SENT, Telephony.Sms.STATUS_COMPLETE);
    }

    /** Stores a received SMS as an unread inbox row. */
    public void saveIncoming(String address, String body, long date) {
        insert(address, body, date, Telephony.Sms.MESSAGE_TYPE_INBOX, Telephony.Sms.STATUS_NONE);
    }

    private long insert(String address, String body, long date, int type, int status) {
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.ADDRESS, address);
        values.put(Telephony.Sms.BODY, body);
        values.put(Telephony.Sms.DATE, date);
        values.put(Telephony.Sms.TYPE, type);
        values.put(Telephony.Sms.STATUS, status);
        // Only inbox rows start unread; outgoing rows written by this app count as read.
        values.put(Telephony.Sms.READ, type == Telephony.Sms.MESSAGE_TYPE_INBOX ? 0 : 1);
        Uri uri = resolver.insert(Telephony.Sms.CONTENT_URI, values);
        // -1 marks a failed insert, when the provider returns no uri.
        return uri != null ? ContentUris.parseId(uri) : -1;
    }

    public void updateStatus(long id, int type, int status) {
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.TYPE, type);
        values.put(Telephony.Sms.STATUS, status);
        resolver.update(messageUri(id), values, null, null);
    }

    public void toggleStar(long id) {
        db.toggleStar(id);
    }

    /** True when a row went. */
    public boolean deleteMessage(long id) {
        boolean deleted = resolver.delete(messageUri(id), null, null) > 0;
        // The star is removed only after the provider confirms the delete, so a failed delete
        // keeps it.
        if (deleted) db.unstar(id);
        return deleted;
    }

    public void clearConversation(String address) {
        resolver.delete(Telephony.Sms.CONTENT_URI, Telephony.Sms.ADDRESS + " = ?", new String[]{address});
    }

    public void setBlocked(String address, boolean blocked) {
        db.setBlocked(address, blocked);
    }

    public String getMessageBody(long id) {
        try (Cursor c = resolver.query(messageUri(id), new String[]{Telephony.Sms.BODY}, null, null, null)) {
            // Returns null when no row has this id or the cursor is null.
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        }
    }

    public List<AppDatabaseHelper.ScheduledSms> getScheduledFor(String phone) {
        return db.getScheduledFor(phone);
    }

    /** Removes the scheduled row and its alarm. */
    public void deleteScheduled(long id) {
        db.deleteScheduled(id);
        // The alarm is cancelled by the same id that the deleted row used.
        SmsSchedulerReceiver.cancelMessage(context, id);
    }

    private static Uri messageUri(long id) {
        return ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, id);
    }

    /** Hands the text to the phone's SMS service, in parts when it is long. */
    @SuppressWarnings("deprecation")
    public static void sendSms(String address, String body) {
        SmsManager sms = SmsManager.getDefault();
        // calculateLength's first element is the number of SMS parts the text needs; more than one
        // sends it through divideMessage and a multipart send.
        if (SmsMessage.calculateLength(body, false)[0] > 1) {
            // No sent or delivery PendingIntents are passed, so no result of the send comes back
            // to the app.
            sms.sendMultipartTextMessage(address, null, sms.divideMessage(body), null, null);
        } else {
            sms.sendTextMessage(address, null, body, null, null);
        }
    }
}
