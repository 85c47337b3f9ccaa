package com.alriren.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

/**
 * The default SMS app alone is sent SMS_DELIVER, and the system stores nothing for it: each
 * received SMS is stored here as an inbox row, before SMS_RECEIVED reaches an open chat.
 */
public class SmsDeliverReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Message message = read(intent);
        if (message == null) return;
        new MessageRepository(context, new AppDatabaseHelper(context))
                .saveIncoming(message.address, message.body, message.date);
    }

    /** The SMS of an SMS_DELIVER or SMS_RECEIVED intent, its parts joined, not yet stored (id -1). */
    static Message read(Intent intent) {
        SmsMessage[] parts = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (parts == null || parts.length == 0) return null;
        StringBuilder body = new StringBuilder();
        for (SmsMessage part : parts) body.append(part.getMessageBody());
        return new Message(-1, parts[0].getOriginatingAddress(), body.toString(), parts[0].getTimestampMillis(),
                Telephony.Sms.MESSAGE_TYPE_INBOX, Telephony.Sms.STATUS_NONE, false);
    }
}
