package com.alriren.sms;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.Telephony;
import android.widget.Toast;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uploads the phone's SMS for the signed-in user to the sms_backups table of the Supabase
 * project's REST API. Rows are keyed by the user and the SMS id, so a second backup updates them.
 */
public class Nine99CloudBackup {

    /** Runs off the main thread; the outcome is told in a toast. READ_SMS is the caller's to check. */
    public static void backupNow(Context context) {
        Context app = context.getApplicationContext();
        new Thread(() -> {
            String outcome;
            try {
                outcome = upload(app);
            } catch (HttpUtil.HttpException e) {
                outcome = "Backup failed: server answered " + e.getCode() + ".";
            } catch (Exception e) {
                outcome = "Backup failed: " + e.getMessage();
            }
            String message = outcome;
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(app, message, Toast.LENGTH_LONG).show());
        }, "nine99-backup").start();
    }

    private static String upload(Context context) throws Exception {
        String token = Nine99Auth.getAccessToken(context);
        if (token == null) return "Backup failed: sign in first.";

        JSONArray rows = new JSONArray();
        String userId = Nine99Auth.getUserId(context);
        try (Cursor c = context.getContentResolver().query(Telephony.Sms.CONTENT_URI,
                new String[]{Telephony.Sms._ID, Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.DATE, Telephony.Sms.TYPE},
                null, null, Telephony.Sms.DATE + " ASC")) {
            while (c != null && c.moveToNext()) {
                rows.put(new JSONObject()
                        .put("user_id", userId)
                        .put("sms_id", c.getLong(0))
                        .put("address", c.getString(1))
                        .put("body", c.getString(2))
                        .put("date", c.getLong(3))
                        .put("type", c.getInt(4)));
            }
        }
        if (rows.length() == 0) return "No messages to back up.";

        Map<String, String> headers = Nine99Auth.headers(token);
        headers.put("Prefer", "resolution=merge-duplicates,return=minimal");
        HttpUtil.send("POST", BuildConfig.SUPABASE_URL + "/rest/v1/sms_backups?on_conflict=user_id,sms_id",
                headers, rows.toString());
        return "Backed up " + rows.length() + " messages.";
    }
}
