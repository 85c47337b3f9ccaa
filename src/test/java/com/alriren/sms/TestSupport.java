/*
 * Shared helpers for the Robolectric tests: the application, draining and polling the main looper,
 * granting SMS permissions and adding messages to the SMS provider.
 */
package com.alriren.sms;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
import android.provider.Telephony;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** Shared steps: the app's background threads post back to the main looper. */
final class TestSupport {
    private TestSupport() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 250 times, draining the main looper before each check and then sleeping 20 ms. A
     * result a background thread posts back therefore has about five seconds of real time before
     * the test fails.
     */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 250; i++) {
            idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not met in time");
    }

    static void grantSms() {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS,
                Manifest.permission.RECEIVE_SMS);
    }

    /** An SMS in the phone's provider; returns its id. */
    static long sms(String address, String body, long date, int type) {
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.ADDRESS, address);
        values.put(Telephony.Sms.BODY, body);
        values.put(Telephony.Sms.DATE, date);
        values.put(Telephony.Sms.TYPE, type);
        // Needs a provider registered for Telephony.Sms.CONTENT_URI, such as the one
        // Host.install() sets up; the last segment of the returned URI is the new row's id.
        Uri uri = app().getContentResolver().insert(Telephony.Sms.CONTENT_URI, values);
        return Long.parseLong(uri.getLastPathSegment());
    }
}
