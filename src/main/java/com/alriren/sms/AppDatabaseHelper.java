/*
 * Keeps four tables in a local SQLite database beside the phone's SMS provider: scheduled texts,
 * call notes, starred message ids and blocked addresses. Reads go through getReadableDatabase and
 * close their cursor with try-with-resources. Writes go through getWritableDatabase, so
 * SQLiteOpenHelper creates the tables through onCreate on first use. Scheduled rows come back as
 * ScheduledSms objects sorted by send_time. Stars and blocks come back as sets, so callers such as
 * MessageRepository can check membership quickly.
 */
package com.alriren.sms;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The app's own database: what the phone's SMS provider has no place for. Scheduled SMS, call
 * notes, the ids of starred messages and the blocked numbers.
 */
public class AppDatabaseHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "nine99.db";
    private static final int DB_VERSION = 1;

    /**
     * Immutable copy of one scheduled_sms row; sendTime is the send_time value, which ChatActivity
     * formats with DateFormat as epoch milliseconds.
     */
    public static class ScheduledSms {
        public final long id;
        public final String address;
        public final String body;
        public final long sendTime;

        public ScheduledSms(long id, String address, String body, long sendTime) {
            this.id = id;
            this.address = address;
            this.body = body;
            this.sendTime = sendTime;
        }
    }

    public AppDatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // send_time is an integer, so ordering by it sorts chronologically; address and body are
        // NOT NULL, so an insert with either one null is rejected.
        db.execSQL("CREATE TABLE scheduled_sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT NOT NULL, body TEXT NOT NULL, send_time INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE call_notes (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT NOT NULL, note TEXT, created INTEGER NOT NULL)");
        // message_id as the primary key lets a message be starred at most once; the id refers to a
        // row in the phone's SMS provider, not to a row in this database.
        db.execSQL("CREATE TABLE starred (message_id INTEGER PRIMARY KEY)");
        // The address text itself is the key, so blocking matches exact strings: the same number
        // written in another format is a separate row.
        db.execSQL("CREATE TABLE blocked (address TEXT PRIMARY KEY)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // ─── Scheduled SMS ─────────────────────────────────────────────────

    /** All scheduled rows, soonest first. */
    public List<ScheduledSms> getScheduled() {
        return queryScheduled(null, null);
    }

    /** The rows for one address, soonest first. */
    public List<ScheduledSms> getScheduledFor(String address) {
        return queryScheduled("address = ?", new String[]{address});
    }

    /** The row with this id, or null once it was sent or cancelled. */
    public ScheduledSms getScheduledById(long id) {
        // _id is the primary key, so at most one row comes back; an empty list means no row has
        // this id.
        List<ScheduledSms> rows = queryScheduled("_id = ?", new String[]{String.valueOf(id)});
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Shared by the three public readers; a null selection returns every row, and column indexes 0
     * to 3 below follow the order of the projection.
     */
    private List<ScheduledSms> queryScheduled(String selection, String[] args) {
        List<ScheduledSms> result = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query("scheduled_sms",
                new String[]{"_id", "address", "body", "send_time"}, selection, args, null, null, "send_time ASC")) {
            while (c.moveToNext()) {
                result.add(new ScheduledSms(c.getLong(0), c.getString(1), c.getString(2), c.getLong(3)));
            }
        }
        return result;
    }

    public long addScheduled(String address, String body, long sendTime) {
        // Returns the new row id, or -1 when SQLite rejects the insert, for instance when address
        // or body is null.
        return getWritableDatabase().insert("scheduled_sms", null, scheduledValues(address, body, sendTime));
    }

    public void updateScheduled(long id, String address, String body, long sendTime) {
        // Rewrites all three columns of the row with this id; an unknown id updates nothing and
        // raises no error.
        getWritableDatabase().update("scheduled_sms", scheduledValues(address, body, sendTime),
                "_id = ?", new String[]{String.valueOf(id)});
    }

    public void deleteScheduled(long id) {
        getWritableDatabase().delete("scheduled_sms", "_id = ?", new String[]{String.valueOf(id)});
    }

    private static ContentValues scheduledValues(String address, String body, long sendTime) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", body);
        values.put("send_time", sendTime);
        return values;
    }

    // ─── Call notes ────────────────────────────────────────────────────

    public long addCallNote(String address, String note) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("note", note);
        // created is the insert time in epoch milliseconds, taken here rather than passed in by
        // the caller.
        values.put("created", System.currentTimeMillis());
        return getWritableDatabase().insert("call_notes", null, values);
    }

    // ─── Starred messages ──────────────────────────────────────────────

    public Set<Long> getStarredIds() {
        Set<Long> ids = new HashSet<>();
        try (Cursor c = getReadableDatabase().query("starred", new String[]{"message_id"}, null, null, null, null, null)) {
            while (c.moveToNext()) ids.add(c.getLong(0));
        }
        return ids;
    }

    /** Stars an unstarred message and unstars a starred one; returns the new state. */
    public boolean toggleStar(long messageId) {
        SQLiteDatabase db = getWritableDatabase();
        String[] args = {String.valueOf(messageId)};
        // The delete doubles as the lookup: a removed row means the message was starred, so the
        // result is false. Example: id 42 is starred, delete returns 1, result false; calling
        // again, delete returns 0, the row is inserted, result true.
        if (db.delete("starred", "message_id = ?", args) > 0) return false;
        ContentValues values = new ContentValues();
        values.put("message_id", messageId);
        db.insert("starred", null, values);
        return true;
    }

    public void unstar(long messageId) {
        getWritableDatabase().delete("starred", "message_id = ?", new String[]{String.valueOf(messageId)});
    }

    // ─── Blocked numbers ───────────────────────────────────────────────

    public void setBlocked(String address, boolean blocked) {
        SQLiteDatabase db = getWritableDatabase();
        if (blocked) {
            ContentValues values = new ContentValues();
            values.put("address", address);
            // CONFLICT_IGNORE makes blocking an already blocked address a no-op instead of a
            // primary-key error.
            db.insertWithOnConflict("blocked", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        } else {
            db.delete("blocked", "address = ?", new String[]{address});
        }
    }

    public Set<String> getBlocked() {
        Set<String> blocked = new HashSet<>();
        try (Cursor c = getReadableDatabase().query("blocked", new String[]{"address"}, null, null, null, null, null)) {
            while (c.moveToNext()) blocked.add(c.getString(0));
        }
        return blocked;
    }
}
