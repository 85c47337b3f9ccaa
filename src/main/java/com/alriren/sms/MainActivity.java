/*
 * Hosts two panes in one screen, the SMS conversation list and a dialpad, and shows one at a time
 * through showDialpad. Conversations load on a single background thread through MessageRepository
 * each time the activity resumes. Results are posted back to the main thread before the adapter's
 * list changes. The dialpad builds a digit string in a TextView and places a call with CALL_PHONE,
 * asking for that permission first and retrying the call once it is granted. The other bottom-nav
 * entries start the Contacts, Profile and Me screens on top of this one.
 */
package com.alriren.sms;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The launcher: the conversation list (SMS view) and the dialpad, switched by the bottom nav.
 * Started with ACTION_DIAL it opens on the dialpad.
 */
public class MainActivity extends AppCompatActivity {

    private static final int REQUEST_SMS = 300;
    private static final int REQUEST_CALL = 301;

    /**
     * Newest message per conversation; it is only written on the main thread through mainHandler,
     * so the adapter never sees a half-updated list.
     */
    private final List<Message> conversations = new ArrayList<>();
    /**
     * A single thread makes overlapping loads, for example from quick successive resumes, run one
     * after another in order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private MessageRepository repository;
    private BaseAdapter adapter;
    private View smsContainer;
    private View dialpadLayout;
    private TextView digitsDisplay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        repository = new MessageRepository(this, new AppDatabaseHelper(this));

        smsContainer = findViewById(R.id.smsContainer);
        dialpadLayout = findViewById(R.id.dialpadLayout);
        digitsDisplay = findViewById(R.id.digitsDisplay);

        ListView list = findViewById(R.id.smsListView);
        adapter = new ConversationAdapter();
        list.setAdapter(adapter);
        list.setEmptyView(findViewById(R.id.emptyInboxView));
        list.setOnItemClickListener((parent, view, position, id) -> {
            Message m = conversations.get(position);
            Intent intent = new Intent(this, ChatActivity.class);
            // The address doubles as the display name; no contact lookup happens here.
            intent.putExtra("PHONE_NUMBER", m.address);
            intent.putExtra("DISPLAY_NAME", m.address);
            startActivity(intent);
        });
        findViewById(R.id.btnNewChat).setOnClickListener(v -> startActivity(new Intent(this, NewChatActivity.class)));

        setupDialpad();
        setupBottomNavigation();
        // A start with ACTION_DIAL, as MeActivity's dialpad tab sends, opens the dialpad; any
        // other action shows the conversations.
        showDialpad(Intent.ACTION_DIAL.equals(getIntent().getAction()));

        // Only the permission is asked for here; loading happens in onResume, and a grant triggers
        // a load from onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, MessageRepository.SMS_PERMISSIONS, REQUEST_SMS);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume picks up texts sent, deleted or blocked in other screens.
        loadConversations();
    }

    private void loadConversations() {
        // Without READ_SMS it returns silently and leaves the list as it was.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        executor.execute(() -> {
            List<Message> loaded;
            try {
                loaded = repository.loadConversations();
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            mainHandler.post(() -> {
                conversations.clear();
                conversations.addAll(loaded);
                adapter.notifyDataSetChanged();
            });
        });
    }

    private void setupDialpad() {
        int[] keys = {R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6,
                R.id.btn7, R.id.btn8, R.id.btn9, R.id.btnStar, R.id.btnHash};
        for (int key : keys) {
            TextView button = findViewById(key);
            // Each key appends its own label, so the dialed string is exactly what the buttons
            // show, * and # included.
            button.setOnClickListener(v -> digitsDisplay.append(button.getText()));
        }
        findViewById(R.id.btnDelete).setOnClickListener(v -> {
            CharSequence digits = digitsDisplay.getText();
            // Removes one trailing character; on an empty display it does nothing.
            if (digits.length() > 0) digitsDisplay.setText(digits.subSequence(0, digits.length() - 1));
        });
        findViewById(R.id.btnCall).setOnClickListener(v -> placeCall());
    }

    private void placeCall() {
        String number = digitsDisplay.getText().toString();
        if (number.isEmpty()) return;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            // The digits stay in the display, so the retry from onRequestPermissionsResult dials
            // the same number.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, REQUEST_CALL);
            return;
        }
        startActivity(new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number, null)));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked: READ_SMS for the SMS request and CALL_PHONE for the
        // call request.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (granted && requestCode == REQUEST_SMS) loadConversations();
        if (granted && requestCode == REQUEST_CALL) placeCall();
    }

    private void showDialpad(boolean dialpad) {
        smsContainer.setVisibility(dialpad ? View.GONE : View.VISIBLE);
        dialpadLayout.setVisibility(dialpad ? View.VISIBLE : View.GONE);
        ProfileActivity.updateBottomNav(this, findViewById(dialpad ? R.id.navDialpad : R.id.navSms));
    }

    private void setupBottomNavigation() {
        findViewById(R.id.navDialpad).setOnClickListener(v -> showDialpad(true));
        findViewById(R.id.navSms).setOnClickListener(v -> showDialpad(false));
        // Unlike MeActivity, this screen does not finish itself and stays underneath the screens
        // it starts.
        findViewById(R.id.navContacts).setOnClickListener(v -> startActivity(new Intent(this, ContactsActivity.class)));
        findViewById(R.id.navProfile).setOnClickListener(v -> startActivity(new Intent(this, ProfileActivity.class)));
        findViewById(R.id.navMe).setOnClickListener(v -> startActivity(new Intent(this, MeActivity.class)));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdownNow ends the loader with the activity; loads still queued are discarded.
        executor.shutdownNow();
    }

    private class ConversationAdapter extends BaseAdapter {
        @Override public int getCount() { return conversations.size(); }
        @Override public Object getItem(int position) { return conversations.get(position); }
        @Override public long getItemId(int position) { return conversations.get(position).id; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView
                    : LayoutInflater.from(MainActivity.this).inflate(R.layout.sms_row, parent, false);
            Message m = conversations.get(position);
            ((TextView) view.findViewById(R.id.contactName)).setText(m.address);
            ((TextView) view.findViewById(R.id.msgSnippet)).setText(m.body);
            ((TextView) view.findViewById(R.id.msgTime)).setText(DateUtils.getRelativeTimeSpanString(m.date));
            TextView avatar = view.findViewById(R.id.avatarText);
            // address is never null here because loadConversations drops rows without one; an
            // empty address shows "?".
            avatar.setText(m.address.isEmpty() ? "?" : m.address.substring(0, 1));
            // The avatar image, pin and unread badge are hidden on every row, whatever a recycled
            // view showed before.
            view.findViewById(R.id.avatarImage).setVisibility(View.GONE);
            view.findViewById(R.id.pinIcon).setVisibility(View.GONE);
            view.findViewById(R.id.unreadBadge).setVisibility(View.GONE);
            return view;
        }
    }
}
