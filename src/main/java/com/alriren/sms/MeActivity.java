/*
 * Shows the Me tab, with entries for the Security PIN and scheduled messages, and switches to the
 * other tabs. Tab taps go through open, which starts the target screen and finishes this one. The
 * two menu entries start their screens on top of it.
 */
package com.alriren.sms;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The Me tab: Security PIN and scheduled messages. Like ProfileActivity, each other tab starts
 * its screen and finishes this one.
 */
public class MeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_me);

        findViewById(R.id.menuEncryption).setOnClickListener(v -> startActivity(new Intent(this, PinSetupActivity.class)));
        findViewById(R.id.menuScheduled).setOnClickListener(v -> startActivity(new Intent(this, ScheduledMessagesActivity.class)));

        ProfileActivity.updateBottomNav(this, findViewById(R.id.navMe));
        // The ACTION_DIAL action makes MainActivity open on its dialpad pane.
        findViewById(R.id.navDialpad).setOnClickListener(v -> open(new Intent(this, MainActivity.class).setAction(Intent.ACTION_DIAL)));
        findViewById(R.id.navSms).setOnClickListener(v -> open(new Intent(this, MainActivity.class)));
        findViewById(R.id.navContacts).setOnClickListener(v -> open(new Intent(this, ContactsActivity.class)));
        findViewById(R.id.navProfile).setOnClickListener(v -> open(new Intent(this, ProfileActivity.class)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        TextView pin = findViewById(R.id.menuEncryption);
        // Refreshed on every resume so that the label is current after returning from
        // PinSetupActivity.
        pin.setText(PinSetupActivity.isPinSet(this) ? "Security PIN: on (change)" : "Security PIN: off (set one)");
    }

    private void open(Intent intent) {
        startActivity(intent);
        finish();
    }
}
