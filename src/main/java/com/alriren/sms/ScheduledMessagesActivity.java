/*
 * Lists scheduled SMS rows read from AppDatabaseHelper and lets the user add, edit or cancel them.
 * Each change keeps the database row and the alarm set through SmsSchedulerReceiver in step under
 * the same row id. When the launching intent carries a phone number, the list is limited to that
 * address, and new entries start with that number and any passed body. Every change goes through a
 * dialog and ends by calling loadData, which refills the shared list the adapter reads and tells
 * the list view to redraw.
 */
package com.alriren.sms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ScheduledMessagesActivity extends Activity {
    private ListView listView;
    private TextView emptyView;
    private ImageButton btnAdd, btnBack;
    /**
     * The adapter reads this same instance. loadData clears and refills it in place instead of
     * replacing it, so the adapter never holds a stale list.
     */
    private List<AppDatabaseHelper.ScheduledSms> scheduledList = new ArrayList<>();
    private ScheduledAdapter adapter;
    private AppDatabaseHelper dbHelper;
    /**
     * Null when the intent has no "PHONE_NUMBER" extra, which turns off both the list filter and
     * the phone prefill.
     */
    private String prefillPhone;
    private String prefillBody;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scheduled_messages);
        
        dbHelper = new AppDatabaseHelper(this);
        prefillPhone = getIntent().getStringExtra("PHONE_NUMBER");
        prefillBody = getIntent().getStringExtra("PREFILL_BODY");
        
        initViews();
        // setupAdapter must run before loadData, because loadData ends by calling
        // adapter.notifyDataSetChanged and would hit a null adapter otherwise.
        setupAdapter();
        loadData();
    }

    private void initViews() {
        listView = findViewById(R.id.listView);
        emptyView = findViewById(R.id.emptyView);
        btnAdd = findViewById(R.id.btnAdd);
        btnBack = findViewById(R.id.btnBack);

        btnBack.setOnClickListener(v -> finish());
        // Passing null opens the dialog in create mode.
        btnAdd.setOnClickListener(v -> showScheduleDialog(null));

        // The list view shows emptyView by itself whenever the adapter's count is zero, including
        // when the phone filter matches nothing.
        listView.setEmptyView(emptyView);
    }

    private void setupAdapter() {
        adapter = new ScheduledAdapter();
        listView.setAdapter(adapter);
    }

    private void loadData() {
        scheduledList.clear();
        List<AppDatabaseHelper.ScheduledSms> allScheduled = dbHelper.getScheduled();
        
        if (prefillPhone != null) {
            // Show only specific chat's scheduled messages
            for (AppDatabaseHelper.ScheduledSms item : allScheduled) {
                // This is an exact string match, so the same number written in another format (for
                // example with or without a country prefix) is not shown. Rows with a null address
                // are never shown while filtering.
                if (item.address != null && item.address.equals(prefillPhone)) {
                    scheduledList.add(item);
                }
            }
        } else {
            scheduledList.addAll(allScheduled);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Serves both create (existingItem null) and edit. One Calendar is shared by the date picker,
     * the time picker and the save handler, so whatever the pickers set is what gets saved.
     */
    private void showScheduleDialog(AppDatabaseHelper.ScheduledSms existingItem) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_schedule_message, null);
        builder.setView(dialogView);
        
        AlertDialog dialog = builder.create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
        }

        EditText etPhone = dialogView.findViewById(R.id.etPhone);
        EditText etBody = dialogView.findViewById(R.id.etBody);
        Button btnDate = dialogView.findViewById(R.id.btnDate);
        Button btnTime = dialogView.findViewById(R.id.btnTime);
        Button btnSave = dialogView.findViewById(R.id.btnSave);

        // For a new item the calendar starts at the moment the dialog opens, seconds and
        // milliseconds included. The pickers never touch those fields, so opening at 10:15:42 and
        // picking 11:30 saves 11:30:42.
        Calendar calendar = Calendar.getInstance();
        if (existingItem != null) {
            calendar.setTimeInMillis(existingItem.sendTime);
            etPhone.setText(existingItem.address);
            etBody.setText(existingItem.body);
        } else {
            // Prefills apply only to new items; an edit always shows the stored address and body.
            if (prefillPhone != null) etPhone.setText(prefillPhone);
            if (prefillBody != null) etBody.setText(prefillBody);
        }

        final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
        final SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());

        btnDate.setText(dateFormat.format(calendar.getTime()));
        btnTime.setText(timeFormat.format(calendar.getTime()));

        btnDate.setOnClickListener(v -> {
            DatePickerDialog datePicker = new DatePickerDialog(this, (view, year, month, dayOfMonth) -> {
                // Month is zero-based in both DatePickerDialog and Calendar, so it passes through
                // unchanged. Hour and minute are left as they were.
                calendar.set(year, month, dayOfMonth);
                btnDate.setText(dateFormat.format(calendar.getTime()));
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            datePicker.show();
        });

        btnTime.setOnClickListener(v -> {
            TimePickerDialog timePicker = new TimePickerDialog(this, (view, hourOfDay, minute) -> {
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                btnTime.setText(timeFormat.format(calendar.getTime()));
            }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);
            timePicker.show();
        });

        btnSave.setOnClickListener(v -> {
            String phone = etPhone.getText().toString().trim();
            String body = etBody.getText().toString().trim();
            long sendTime = calendar.getTimeInMillis();

            if (phone.isEmpty() || body.isEmpty()) {
                Toast.makeText(this, "Please fill all fields", Toast.LENGTH_SHORT).show();
                return;
            }

            // Also rejects the current moment. A new item left at its default time is always
            // rejected, because the calendar was set when the dialog opened and that instant has
            // passed by the time Save is tapped.
            if (sendTime <= System.currentTimeMillis()) {
                Toast.makeText(this, "Please select a future time", Toast.LENGTH_SHORT).show();
                return;
            }

            if (existingItem != null) {
                // The id does not change on edit. The old alarm is cancelled and a new one is set
                // under the same id, so the alarm follows the edited time.
                dbHelper.updateScheduled(existingItem.id, phone, body, sendTime);
                SmsSchedulerReceiver.cancelMessage(this, existingItem.id);
                SmsSchedulerReceiver.scheduleMessage(this, existingItem.id, sendTime);
                Toast.makeText(this, "Schedule updated", Toast.LENGTH_SHORT).show();
            } else {
                // The new row's id ties the alarm to this row; the edit and cancel paths later use
                // the same id to reach that alarm.
                long newId = dbHelper.addScheduled(phone, body, sendTime);
                SmsSchedulerReceiver.scheduleMessage(this, newId, sendTime);
                Toast.makeText(this, "Message scheduled", Toast.LENGTH_SHORT).show();
            }
            dialog.dismiss();
            // Reloads from the database so the list shows the saved values and applies the phone
            // filter again.
            loadData();
        });

        dialog.show();
    }

    /**
     * Asks for confirmation first. Only the positive button deletes the row and cancels its alarm,
     * while "Keep" just closes the dialog.
     */
    private void deleteSchedule(AppDatabaseHelper.ScheduledSms item) {
        new AlertDialog.Builder(this)
                .setTitle("Cancel Schedule")
                .setMessage("Are you sure you want to cancel this scheduled message?")
                .setPositiveButton("Cancel Schedule", (dialog, which) -> {
                    dbHelper.deleteScheduled(item.id);
                    SmsSchedulerReceiver.cancelMessage(this, item.id);
                    Toast.makeText(this, "Schedule cancelled", Toast.LENGTH_SHORT).show();
                    loadData();
                })
                .setNegativeButton("Keep", null)
                .show();
    }

    /**
     * Adapter over scheduledList. Rows are built from item_scheduled_message and reused through
     * convertView.
     */
    private class ScheduledAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return scheduledList.size();
        }

        @Override
        public Object getItem(int position) {
            return scheduledList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Returns the list position, not the database id. The row's database id is reached
            // through the item itself.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates only when no recycled row is offered. A reused row keeps its old content,
            // so every field and listener below is set again on each call.
            if (convertView == null) {
                convertView = LayoutInflater.from(ScheduledMessagesActivity.this)
                        .inflate(R.layout.item_scheduled_message, parent, false);
            }

            final AppDatabaseHelper.ScheduledSms item = scheduledList.get(position);
            TextView tvAddress = convertView.findViewById(R.id.tvAddress);
            TextView tvTime = convertView.findViewById(R.id.tvTime);
            TextView tvBody = convertView.findViewById(R.id.tvBody);
            Button btnEdit = convertView.findViewById(R.id.btnEdit);
            Button btnDelete = convertView.findViewById(R.id.btnDelete);

            // A null address shows as "Unknown".
            tvAddress.setText(item.address != null ? item.address : "Unknown");
            SimpleDateFormat df = new SimpleDateFormat("MMM d, h:mm a", Locale.getDefault());
            tvTime.setText(df.format(new Date(item.sendTime)));
            tvBody.setText(item.body);

            // Listeners are rebound on every call, so a recycled row acts on the item now at this
            // position and not on the one it showed before.
            btnEdit.setOnClickListener(v -> showScheduleDialog(item));
            btnDelete.setOnClickListener(v -> deleteSchedule(item));

            return convertView;
        }
    }
}
