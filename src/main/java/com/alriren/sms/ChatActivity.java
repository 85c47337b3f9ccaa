/*
 * Shows and edits one SMS thread for the number in the PHONE_NUMBER extra, with all data work
 * going through ChatViewModel and results arriving through its LiveData or callbacks. onCreate
 * wires the views, then observes getMessages so that each loaded list replaces the local messages
 * copy that MessageAdapter draws. A receiver registered for SMS_RECEIVED_ACTION forwards texts
 * from this number and triggers a reload. Loading waits for READ_SMS, which is requested when
 * missing and followed up from onRequestPermissionsResult. Long-press and the top menu open
 * dialogs to star, copy, delete, clear, block, or list and cancel schedules, or hand off to
 * ScheduledMessagesActivity and SmartReplyActivity.
 */
package com.alriren.sms;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * One conversation, through ChatViewModel: read, search, send, incoming SMS, and the message and
 * chat menus. Needs the PHONE_NUMBER extra; DISPLAY_NAME is shown when given.
 */
public class ChatActivity extends AppCompatActivity {

    private static final int REQUEST_SMS = 400;

    private ChatViewModel viewModel;
    private String phoneNumber;
    /**
     * Local mirror of the ViewModel's latest list; the adapter, the long-press handler and the
     * smart-reply lookup all index into it, so it is only replaced inside the observer.
     */
    private final List<Message> messages = new ArrayList<>();
    private BaseAdapter adapter;
    private EditText msgInput;

    private final BroadcastReceiver incomingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Message incoming = SmsDeliverReceiver.read(intent);
            // PhoneNumberUtils.compare tolerates formatting differences, so a text from the same
            // number written another way still belongs here; anything else, or an intent that
            // yields no message, is ignored.
            if (incoming == null || incoming.address == null || !PhoneNumberUtils.compare(incoming.address, phoneNumber)) return;
            viewModel.onIncomingMessage(incoming);
            // SmsDeliverReceiver has stored it by now: the reload brings its real id.
            viewModel.reload();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        phoneNumber = getIntent().getStringExtra("PHONE_NUMBER");
        // A missing or blank number leaves nothing to show; returning before setContentView also
        // means the receiver is never registered, which onDestroy relies on.
        if (phoneNumber == null || phoneNumber.trim().isEmpty()) {
            finish();
            return;
        }
        setContentView(R.layout.activity_chat);

        String displayName = getIntent().getStringExtra("DISPLAY_NAME");
        ((TextView) findViewById(R.id.tvName)).setText(displayName != null ? displayName : phoneNumber);
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnMenu).setOnClickListener(v -> showChatMenu());

        ListView list = findViewById(R.id.listView);
        adapter = new MessageAdapter();
        list.setAdapter(adapter);
        list.setEmptyView(findViewById(R.id.emptyView));
        // position indexes messages directly because the list has no header rows.
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            showMessageMenu(messages.get(position));
            return true;
        });

        msgInput = findViewById(R.id.msgInput);
        findViewById(R.id.btnSend).setOnClickListener(v -> send());
        ((EditText) findViewById(R.id.searchInput)).addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                // Every keystroke passes the raw text on; the ViewModel decides how to filter.
                viewModel.setSearchKeyword(s.toString());
            }
        });

        // AndroidViewModelFactory with the Application builds ChatViewModel, and the provider
        // keeps the same instance across configuration changes.
        viewModel = new ViewModelProvider(this, new ViewModelProvider.AndroidViewModelFactory(getApplication()))
                .get(ChatViewModel.class);
        viewModel.setPhoneNumber(phoneNumber);
        viewModel.getMessages().observe(this, loaded -> {
            messages.clear();
            messages.addAll(loaded);
            adapter.notifyDataSetChanged();
            // Moves to the last row after each reload so that newly arrived texts are in view.
            list.setSelection(messages.size() - 1);
        });

        // RECEIVER_EXPORTED lets the system's SMS broadcast, sent from outside the app, reach this
        // receiver while the activity lives.
        ContextCompat.registerReceiver(this, incomingReceiver,
                new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION), ContextCompat.RECEIVER_EXPORTED);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
            viewModel.reload();
        } else {
            // The answer arrives in onRequestPermissionsResult, which performs the first reload.
            ActivityCompat.requestPermissions(this, MessageRepository.SMS_PERMISSIONS, REQUEST_SMS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked; it belongs to READ_SMS, which SMS_PERMISSIONS lists
        // first.
        if (requestCode == REQUEST_SMS && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            viewModel.reload();
        }
    }

    private void send() {
        String text = msgInput.getText().toString().trim();
        if (text.isEmpty()) return;
        // The field is cleared before the asynchronous save, so the captured text, not the field,
        // is what gets sent.
        msgInput.setText("");
        viewModel.saveOutgoingPlaceholder(phoneNumber, text, id -> {
            try {
                // sendSms passes no sent or delivery intents, so SENT below only means the SMS
                // service took the text without throwing, not that it arrived.
                MessageRepository.sendSms(phoneNumber, text);
                viewModel.updateStatus(id, Telephony.Sms.MESSAGE_TYPE_SENT, Telephony.Sms.STATUS_COMPLETE);
            } catch (Exception e) {
                // A throw marks the placeholder FAILED in both type and status, which statusText
                // shows as Failed.
                viewModel.updateStatus(id, Telephony.Sms.MESSAGE_TYPE_FAILED, Telephony.Sms.STATUS_FAILED);
                Toast.makeText(this, "Sending failed", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showMessageMenu(Message message) {
        String[] options = {message.starred ? "Unstar" : "Star", "Copy", "Delete"};
        new AlertDialog.Builder(this)
                .setItems(options, (dialog, which) -> {
                    if (which == 0) {
                        viewModel.toggleStar(message.id);
                    } else if (which == 1) {
                        viewModel.fetchMessageBody(message.id, body -> {
                            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                            // The body is read again by id; when that returns null, for instance
                            // because the row is gone, the list's copy is used instead.
                            clipboard.setPrimaryClip(ClipData.newPlainText("Message", body != null ? body : message.body));
                            Toast.makeText(this, "Copied", Toast.LENGTH_SHORT).show();
                        });
                    } else {
                        viewModel.deleteMessage(message.id, () -> Toast.makeText(this, "Deleted", Toast.LENGTH_SHORT).show());
                    }
                })
                .show();
    }

    private void showChatMenu() {
        String[] options = {"Clear chat", "Block number", "Scheduled messages", "Schedule message", "Smart reply"};
        new AlertDialog.Builder(this)
                .setItems(options, (dialog, which) -> {
                    // Indexes follow the options array; any index past 3 falls through to smart
                    // reply, the fifth option.
                    if (which == 0) confirmClear();
                    else if (which == 1) viewModel.setBlocked(phoneNumber, true, () -> Toast.makeText(this, "Number blocked", Toast.LENGTH_SHORT).show());
                    else if (which == 2) showScheduled();
                    else if (which == 3) openScheduleScreen();
                    else openSmartReply();
                })
                .show();
    }

    private void confirmClear() {
        new AlertDialog.Builder(this)
                .setTitle("Clear chat")
                .setMessage("Delete every message with " + phoneNumber + "?")
                .setPositiveButton("Clear", (dialog, which) -> viewModel.clearConversation(phoneNumber,
                        () -> Toast.makeText(this, "Chat cleared", Toast.LENGTH_SHORT).show()))
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void showScheduled() {
        // The same list feeds both the labels and the tap handler, so which always picks the row
        // that was shown.
        List<AppDatabaseHelper.ScheduledSms> scheduled = viewModel.getScheduledForCurrentChat();
        if (scheduled.isEmpty()) {
            Toast.makeText(this, "No scheduled messages", Toast.LENGTH_SHORT).show();
            return;
        }
        String[] rows = new String[scheduled.size()];
        for (int i = 0; i < rows.length; i++) {
            // Each label is the formatted send time, two spaces, then the message body.
            rows[i] = DateFormat.format("MMM d, h:mm a", scheduled.get(i).sendTime) + "  " + scheduled.get(i).body;
        }
        new AlertDialog.Builder(this)
                .setTitle("Tap one to cancel it")
                .setItems(rows, (dialog, which) -> viewModel.cancelScheduled(scheduled.get(which).id,
                        () -> Toast.makeText(this, "Schedule cancelled", Toast.LENGTH_SHORT).show()))
                .show();
    }

    private void openScheduleScreen() {
        Intent intent = new Intent(this, ScheduledMessagesActivity.class);
        intent.putExtra("PHONE_NUMBER", phoneNumber);
        // The current draft goes along as PREFILL_BODY, possibly empty, and the input here is left
        // unchanged.
        intent.putExtra("PREFILL_BODY", msgInput.getText().toString());
        startActivity(intent);
    }

    private void openSmartReply() {
        Intent intent = new Intent(this, SmartReplyActivity.class);
        // Walks back from the end to find the newest incoming text; if there is none, LAST_MESSAGE
        // is simply not set.
        for (int i = messages.size() - 1; i >= 0; i--) {
            if (messages.get(i).isIncoming()) {
                intent.putExtra("LAST_MESSAGE", messages.get(i).body);
                break;
            }
        }
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // viewModel is assigned only on the path that goes on to register the receiver; after the
        // early finish in onCreate it stays null, and there is nothing to unregister.
        if (viewModel != null) unregisterReceiver(incomingReceiver);
    }

    private class MessageAdapter extends BaseAdapter {
        @Override public int getCount() { return messages.size(); }
        @Override public Object getItem(int position) { return messages.get(position); }
        @Override public long getItemId(int position) { return messages.get(position).id; }
        /**
         * Two view types keep ListView from handing an incoming bubble's view to an outgoing row,
         * so convertView can be reused without checking its layout.
         */
        @Override public int getViewTypeCount() { return 2; }
        @Override public int getItemViewType(int position) { return messages.get(position).isIncoming() ? 0 : 1; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Message m = messages.get(position);
            View view = convertView != null ? convertView : LayoutInflater.from(ChatActivity.this).inflate(
                    m.isIncoming() ? R.layout.item_message_incoming : R.layout.item_message_outgoing, parent, false);
            ((TextView) view.findViewById(R.id.msgText)).setText(m.body);
            ((TextView) view.findViewById(R.id.msgTime)).setText(DateFormat.format("MMM d, h:mm a", m.date));
            view.findViewById(R.id.msgStarIcon).setVisibility(m.starred ? View.VISIBLE : View.GONE);
            TextView status = view.findViewById(R.id.msgStatus);
            // msgStatus is looked up with a null check, so a row layout without it just shows no
            // status.
            if (status != null) status.setText(statusText(m));
            return view;
        }

        private String statusText(Message m) {
            // Failure wins: a FAILED type or status gives Failed whatever the other field says;
            // outbox and queued give Pending, and every other type falls through to Sent.
            if (m.type == Telephony.Sms.MESSAGE_TYPE_FAILED || m.status == Telephony.Sms.STATUS_FAILED) return "Failed";
            if (m.type == Telephony.Sms.MESSAGE_TYPE_OUTBOX || m.type == Telephony.Sms.MESSAGE_TYPE_QUEUED) return "Pending";
            return "Sent";
        }
    }
}
