/*
 * Drives MainActivity under Robolectric through its inbox list, empty state, dialpad and bottom
 * navigation. Each test builds the activity with setup(), clicks views by id, and reads the
 * intents the activity started from its shadow. setUp installs Host and grants SMS access before
 * any activity is built. The inbox test seeds its messages before building the activity.
 */
package com.alriren.sms;

import static com.alriren.sms.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.provider.Telephony;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        Host.install();
        grantSms();
    }

    @Test
    public void listsConversationsNewestFirstWithoutBlockedAndOpensChat() {
        // Four rows are seeded. +111 has an inbox row at 1000 and a sent row at 2000, +222 has one
        // at 3000, and +333 has one at 4000 that is then blocked. Sorting threads by their newest
        // time drops +333 and puts +222 (3000) before +111 (2000), leaving two rows.
        sms("+111", "old", 1000, Telephony.Sms.MESSAGE_TYPE_INBOX);
        sms("+222", "newest", 3000, Telephony.Sms.MESSAGE_TYPE_INBOX);
        sms("+111", "latest of 111", 2000, Telephony.Sms.MESSAGE_TYPE_SENT);
        sms("+333", "spam", 4000, Telephony.Sms.MESSAGE_TYPE_INBOX);
        new AppDatabaseHelper(app()).setBlocked("+333", true);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.smsListView);
        // The adapter may not be filled when setup() returns, so the test waits until it holds the
        // two unblocked threads before reading rows.
        waitFor(() -> list.getAdapter().getCount() == 2);
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("+222", ((TextView) first.findViewById(R.id.contactName)).getText().toString());
        View second = list.getAdapter().getView(1, null, list);
        // The +111 row shows the sent message from 2000, not the older inbox one, so the snippet
        // follows the newest message whatever its type.
        assertEquals("latest of 111", ((TextView) second.findViewById(R.id.msgSnippet)).getText().toString());

        // Clicking the second row opens the chat for that thread, passing its number as
        // PHONE_NUMBER. The new-chat button then opens NewChatActivity.
        list.performItemClick(second, 1, 0);
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("+111", chat.getStringExtra("PHONE_NUMBER"));

        activity.findViewById(R.id.btnNewChat).performClick();
        assertEquals(NewChatActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void showsEmptyStateWithoutMessages() {
        // No messages are seeded here; idle() runs pending work before the empty view is checked.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyInboxView).getVisibility());
    }

    @Test
    public void dialActionOpensDialpadAndCallsTheTypedNumber() {
        // Built with an ACTION_DIAL intent, the activity opens on the dialpad with the message
        // container gone.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_DIAL)).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.dialpadLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.smsContainer).getVisibility());

        // An empty number calls nothing.
        activity.findViewById(R.id.btnCall).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The six key taps give "550*#1", and the delete tap removes the last character, leaving
        // "550*#".
        for (int key : new int[]{R.id.btn5, R.id.btn5, R.id.btn0, R.id.btnStar, R.id.btnHash, R.id.btn1}) {
            activity.findViewById(key).performClick();
        }
        activity.findViewById(R.id.btnDelete).performClick();
        assertEquals("550*#", ((TextView) activity.findViewById(R.id.digitsDisplay)).getText().toString());

        // Without CALL_PHONE the app asks for it, then calls once granted.
        activity.findViewById(R.id.btnCall).performClick();
        // That first tap still starts an intent, just not ACTION_CALL, and the permission request
        // it leaves names CALL_PHONE alone.
        assertNotEquals(Intent.ACTION_CALL, shadowOf(activity).getNextStartedActivity().getAction());
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);
        activity.findViewById(R.id.btnCall).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The tel: URI may carry * and # percent-encoded as %2A and %23, so they are decoded
        // before the compare.
        assertEquals("tel:550*#", call.getData().toString().replace("%2A", "*").replace("%23", "#"));
    }

    @Test
    public void bottomNavSwitchesViewsAndOpensTabs() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.smsContainer).getVisibility());
        activity.findViewById(R.id.navDialpad).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.dialpadLayout).getVisibility());
        // The dialpad label takes the active colour and the SMS label the inactive one; the Me and
        // Profile tests check the same two values.
        assertEquals(0xFFFF7A00, ((TextView) activity.findViewById(R.id.textDialpad)).getCurrentTextColor());
        assertEquals(0xFF8E8E93, ((TextView) activity.findViewById(R.id.textSms)).getCurrentTextColor());
        activity.findViewById(R.id.navSms).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.smsContainer).getVisibility());

        // tabs and screens are matched by index, so each tab click must start the screen at the
        // same position.
        int[] tabs = {R.id.navContacts, R.id.navProfile, R.id.navMe};
        Class<?>[] screens = {ContactsActivity.class, ProfileActivity.class, MeActivity.class};
        for (int i = 0; i < tabs.length; i++) {
            activity.findViewById(tabs[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
