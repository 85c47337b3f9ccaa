/*
 * Screen shown after a call, driven by the phone number, optional contact name and duration in
 * seconds from the launching intent. It offers quick actions: open the chat, save a call note, set
 * a follow-up reminder, and a placeholder for scheduling. A reminder is an AlarmManager broadcast
 * to the nested ReminderReceiver, which posts a notification that opens the chat. Both the alarm's
 * PendingIntent and the notification are keyed by the number's hash code, so a new reminder for
 * the same number replaces the earlier one. Most actions close the screen; the reminder path may
 * first wait for the notification permission answer.
 */
package com.alriren.sms;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PostCallActivity extends AppCompatActivity {

    /**
     * Lets onRequestPermissionsResult recognise the notification request made by the reminder
     * dialog.
     */
    private static final int REQUEST_NOTIFICATIONS = 500;

    private String phoneNumber;
    private String contactName;
    /**
     * Seconds, defaulting to 0 when the extra is missing.
     */
    private int callDuration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_call);

        phoneNumber = getIntent().getStringExtra("PHONE_NUMBER");
        contactName = getIntent().getStringExtra("CONTACT_NAME");
        callDuration = getIntent().getIntExtra("CALL_DURATION", 0);

        // The number is needed as chat target, note key and reminder key, so without it the screen
        // closes before any view is wired.
        if (phoneNumber == null) {
            finish();
            return;
        }

        setupUI();
        setupActions();
    }

    private void setupUI() {
        TextView tvContactName = findViewById(R.id.tvContactName);
        TextView tvCallDuration = findViewById(R.id.tvCallDuration);

        tvContactName.setText(contactName != null ? contactName : phoneNumber);
        tvCallDuration.setText(formatDuration(callDuration));
    }

    private void setupActions() {
        // Send SMS
        findViewById(R.id.actionSendSms).setOnClickListener(v -> {
            Intent intent = new Intent(this, ChatActivity.class);
            intent.putExtra("PHONE_NUMBER", phoneNumber);
            // contactName may be null here; it is passed on unchanged.
            intent.putExtra("DISPLAY_NAME", contactName);
            startActivity(intent);
            finish();
        });

        // Add Note
        findViewById(R.id.actionAddNote).setOnClickListener(v -> {
            showAddNoteDialog();
        });

        // Follow-up Reminder
        findViewById(R.id.actionReminder).setOnClickListener(v -> {
            showReminderDialog();
        });

        // Schedule Call
        findViewById(R.id.actionScheduleCall).setOnClickListener(v -> {
            showScheduleDialog();
        });

        // Done
        findViewById(R.id.btnDone).setOnClickListener(v -> finish());
    }

    private void showAddNoteDialog() {
        EditText editText = new EditText(this);
        editText.setHint("What did you discuss?");
        editText.setMinLines(3);

        new android.app.AlertDialog.Builder(this)
            .setTitle("Add Call Note")
            .setView(editText)
            .setPositiveButton("Save", (dialog, which) -> {
                // An empty note is saved as is.
                String note = editText.getText().toString();
                AppDatabaseHelper dbHelper = new AppDatabaseHelper(this);
                dbHelper.addCallNote(phoneNumber, note);
                Toast.makeText(this, " Note saved", Toast.LENGTH_SHORT).show();
                finish();
            })
            .setNegativeButton("Cancel", null)
            .show();
    }

    private void showReminderDialog() {
        // Array positions 0 to 3 map to the switch cases below.
        String[] options = {"In 1 hour", "Tomorrow", "In 3 days", "Next week"};
        new android.app.AlertDialog.Builder(this)
            .setTitle("Follow-up Reminder")
            .setItems(options, (dialog, which) -> {
                // Delays are milliseconds computed in int and then widened, e.g. next week is
                // 604800 × 1000 = 604,800,000, within int range.
                long delay = 0;
                switch (which) {
                    case 0: delay = 3600 * 1000; break;
                    case 1: delay = 86400 * 1000; break;
                    case 2: delay = 259200 * 1000; break;
                    case 3: delay = 604800 * 1000; break;
                }
                // The alarm is set before any permission request, so it exists even if permission
                // is then refused.
                scheduleReminder(delay);
                Toast.makeText(this, " Reminder set", Toast.LENGTH_SHORT).show();
                // The reminder's notification shows only once this is granted; the screen closes on the answer.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this,
                        Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_NOTIFICATIONS);
                } else {
                    finish();
                }
            })
            .setNegativeButton("Cancel", null)
            .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Closes whatever the user answered, so the screen does not stay open after the dialog.
        if (requestCode == REQUEST_NOTIFICATIONS) finish();
    }

    private void showScheduleDialog() {
        Toast.makeText(this, "Schedule feature coming soon", Toast.LENGTH_SHORT).show();
    }

    private void scheduleReminder(long delayMs) {
        Intent intent = new Intent(this, ReminderReceiver.class);
        intent.putExtra("PHONE_NUMBER", phoneNumber);
        intent.putExtra("CONTACT_NAME", contactName);
        // The same request code and target class give a matching PendingIntent, so
        // FLAG_UPDATE_CURRENT refreshes its extras, and setting the alarm again replaces the
        // earlier one for this number.
        PendingIntent pending = PendingIntent.getBroadcast(this, phoneNumber.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarms = (AlarmManager) getSystemService(ALARM_SERVICE);
        // RTC_WAKEUP measures from wall-clock time, and setAndAllowWhileIdle lets the alarm fire
        // during idle mode, though not at an exact moment.
        alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMs, pending);
    }

    /**
     * Fires at the reminder's time: a notification to follow up with the contact (name, else
     * number) that opens the chat with that number.
     */
    public static class ReminderReceiver extends BroadcastReceiver {
        private static final String CHANNEL_ID = "follow_up_reminders";

        @Override
        public void onReceive(Context context, Intent intent) {
            String number = intent.getStringExtra("PHONE_NUMBER");
            String name = intent.getStringExtra("CONTACT_NAME");
            // An intent without a number produces no notification.
            if (number == null) return;

            Intent chat = new Intent(context, ChatActivity.class);
            chat.putExtra("PHONE_NUMBER", number);
            chat.putExtra("DISPLAY_NAME", name);
            // Needed because the activity is launched from outside an activity context.
            chat.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent open = PendingIntent.getActivity(context, number.hashCode(), chat,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationManager manager = context.getSystemService(NotificationManager.class);
            // Creating a channel that already exists does not add a second one, so calling this on
            // every reminder is harmless.
            manager.createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, "Follow-up reminders", NotificationManager.IMPORTANCE_DEFAULT));
            Notification notification = new Notification.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle("Follow-up reminder")
                    .setContentText("Follow up with " + (name != null ? name : number))
                    .setContentIntent(open)
                    .setAutoCancel(true)
                    .build();
            // Using the number's hash as the id means a later reminder for the same number
            // replaces an unread one.
            manager.notify(number.hashCode(), notification);
        }
    }

    private String formatDuration(int seconds) {
        // Minutes are not wrapped into hours, e.g. 125 gives "2:05" and 3725 gives "62:05".
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }
}
