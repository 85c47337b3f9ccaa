/*
 * Tests the contact picker shared by NewChatActivity and ContactsActivity, and the manual number
 * dialog. setUp grants READ_CONTACTS and writes three contacts through the content resolver, one
 * of them starred, before each activity is built. pickAndStart then runs one script against either
 * activity, covering ordering, search filtering, selection and the chat intent.
 */
package com.alriren.sms;

import static com.alriren.sms.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class NewChatActivityTest {

    @Before
    public void setUp() {
        Host.install();
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Zed is starred and would sort last by name, so seeing him first shows that favourites
        // lead. The numbers carry spaces, dashes and brackets so that cleaning can be checked.
        contact("Zed Zulu", "+260 97-111 2222", true);
        contact("Amy Adams", "(555) 123-4567", false);
        contact("Bob Brown", "+1 555 000 9999", false);
    }

    /**
     * Inserts a contact row and takes its new id from the last path segment of the returned URI.
     * It then links a phone row to that id through contact_id, with the number in data1, the phone
     * column of the data table.
     */
    private static void contact(String name, String number, boolean starred) {
        ContentValues c = new ContentValues();
        c.put("display_name", name);
        c.put("starred", starred ? 1 : 0);
        Uri uri = app().getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, c);
        ContentValues p = new ContentValues();
        p.put("contact_id", Long.parseLong(uri.getLastPathSegment()));
        p.put("data1", number);
        app().getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, p);
    }

    /**
     * Builds the row view at the given position and returns its contactName text.
     */
    private static String name(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.contactName)).getText().toString();
    }

    private static void pickAndStart(Activity activity) {
        ListView list = activity.findViewById(R.id.contactListView);
        // Loading is waited for, since the three contacts may not be in the adapter when setup()
        // returns; the order must be starred first, then by name.
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals("Zed Zulu", name(list, 0));
        assertEquals("Amy Adams", name(list, 1));
        assertEquals("Bob Brown", name(list, 2));

        ((EditText) activity.findViewById(R.id.searchInput)).setText("amy");
        // Typing "amy" matches Amy Adams only, regardless of case. The clear button shows while
        // text is present, and clicking it restores all three rows.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnClearSearch).getVisibility());
        activity.findViewById(R.id.btnClearSearch).performClick();
        assertEquals(3, list.getAdapter().getCount());

        // Selecting a row shows the bottom bar. The start button then passes the number with
        // spaces and dashes removed, "+260971112222", and the contact's name.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottomBar).getVisibility());
        activity.findViewById(R.id.btnStartChat).performClick();
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("+260971112222", chat.getStringExtra("PHONE_NUMBER"));
        assertEquals("Zed Zulu", chat.getStringExtra("DISPLAY_NAME"));
    }

    @Test
    public void listsContactsFavouritesFirstSearchesAndStartsAChat() {
        pickAndStart(Robolectric.buildActivity(NewChatActivity.class).setup().get());
    }

    @Test
    public void contactsTabShowsTheSameList() {
        pickAndStart(Robolectric.buildActivity(ContactsActivity.class).setup().get());
    }

    @Test
    public void typedNumberIsCleanedBeforeTheChatStarts() {
        NewChatActivity activity = Robolectric.buildActivity(NewChatActivity.class).setup().get();
        activity.findViewById(R.id.fabManualEntry).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.inputPhoneNumber)).setText("+1 (555) 010-99+88");
        dialog.findViewById(R.id.btnStart).performClick();
        Intent chat = shadowOf(activity).getNextStartedActivity();
        // "+1 (555) 010-99+88" keeps its digits and the leading + but drops the brackets, spaces,
        // dashes and the inner +, giving "+15550109988".
        assertEquals("+155501099" + "88", chat.getStringExtra("PHONE_NUMBER"));
    }
}
