package com.alriren.sms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Sends scheduled SMS. Each row of AppDatabaseHelper's scheduled table has one alarm, keyed by the
 * row id; when it fires, the row is sent, recorded in the SMS provider as sent, and removed.
 */
public class SmsSchedulerReceiver extends BroadcastReceiver {

    private static final String EXTRA_SCHEDULED_ID = "SCHEDULED_ID";

    public static void scheduleMessage(Context context, long id, long sendTime) {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pending = pendingIntent(context, id);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarms.canScheduleExactAlarms()) {
            alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, sendTime, pending);
        } else {
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, sendTime, pending);
        }
    }

    public static void cancelMessage(Context context, long id) {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarms.cancel(pendingIntent(context, id));
    }

    private static PendingIntent pendingIntent(Context context, long id) {
        Intent intent = new Intent(context, SmsSchedulerReceiver.class);
        intent.putExtra(EXTRA_SCHEDULED_ID, id);
        return PendingIntent.getBroadcast(context, (int) id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        long id = intent.getLongExtra(EXTRA_SCHEDULED_ID, -1);
        AppDatabaseHelper db = new AppDatabaseHelper(context);
        // A row cancelled after its alarm was set is gone, and nothing is sent.
        AppDatabaseHelper.ScheduledSms item = db.getScheduledById(id);
        if (item == null) return;
        MessageRepository.sendSms(item.address, item.body);
        new MessageRepository(context, db).saveSent(item.address, item.body);
        db.deleteScheduled(id);
    }
}
