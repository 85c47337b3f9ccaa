package com.alriren.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * BroadcastReceiver for incoming WAP Push (MMS notification) messages.
 * Received broadcasts are ignored.
 */
public class WapPushReceiver extends BroadcastReceiver {

    /**
     * Every delivered broadcast is dropped here; no message is stored or forwarded.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Intentionally left empty: WAP push messages are not processed
    }
}
