/*
 * Tests account sign-up, log-in, sign-out and SMS backup on the profile screen, against a
 * SupabaseServer started before each test and stopped after it. Outcomes of account and backup
 * calls show up later, so tests wait for the toast text. Checks made before any call, such as
 * field errors, are read straight after the tap. Nine99Auth's static calls report the session the
 * screen stored.
 */
package com.alriren.sms;

import static com.alriren.sms.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Telephony;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import host.Host;
import host.SupabaseServer;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    private SupabaseServer supabase;
    private ProfileActivity activity;

    @Before
    public void setUp() throws Exception {
        Host.install();
        supabase = SupabaseServer.start();
        activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        supabase.stop();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Returns the error set on the field, or null when it has none.
     */
    private CharSequence error(int id) {
        return ((EditText) activity.findViewById(id)).getError();
    }

    /**
     * Fills all four create-account fields and taps the primary button.
     */
    private void fill(String name, String phone, String password, String confirm) {
        type(R.id.inputName, name);
        type(R.id.inputPhone, phone);
        type(R.id.inputPassword, password);
        type(R.id.inputConfirmPassword, confirm);
        activity.findViewById(R.id.btnPrimary).performClick();
    }

    private void awaitToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Opens the log-in form, then fills phone and password and taps the same primary button.
     */
    private void logIn(String phone, String password) {
        activity.findViewById(R.id.btnLogin).performClick();
        type(R.id.inputPhone, phone);
        type(R.id.inputPassword, password);
        activity.findViewById(R.id.btnPrimary).performClick();
    }

    @Test
    public void createAccountRefusesBadInput() {
        // Each fill trips one rule, in the order name, phone, password, confirm. These are an
        // empty name, a national number with a leading 0 and no country code, a five-character
        // password, and a mismatched confirmation. No account is made.
        activity.findViewById(R.id.btnCreateAccount).performClick();
        fill("", "+260971234567", "secret123", "secret123");
        assertEquals("Enter your name", error(R.id.inputName));
        fill("Ann", "0971234567", "secret123", "secret123");
        assertEquals("Enter a valid phone number", error(R.id.inputPhone));
        fill("Ann", "+260 97 123 4567", "short", "short");
        assertEquals("Use at least 8 characters", error(R.id.inputPassword));
        fill("Ann", "+260 97 123 4567", "secret123", "secret124");
        assertEquals("Passwords do not match", error(R.id.inputConfirmPassword));
        assertFalse(Nine99Auth.isSignedIn(activity));
    }

    @Test
    public void createsAccountSignsOutAndLogsInAgain() {
        activity.findViewById(R.id.btnCreateAccount).performClick();
        // The phone is typed with a 00 prefix, spaces and a dash, and the profile shows it
        // normalised to +260971234567.
        fill("Ann", "00260 97-123 4567", "secret123", "secret123");
        awaitToast("Welcome, Ann!");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.signedInContainer).getVisibility());
        assertEquals("Ann", ((TextView) activity.findViewById(R.id.txtProfileName)).getText().toString());
        assertEquals("+260971234567", ((TextView) activity.findViewById(R.id.txtProfilePhone)).getText().toString());

        activity.findViewById(R.id.btnSignOut).performClick();
        assertFalse(Nine99Auth.isSignedIn(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.signedOutContainer).getVisibility());

        // Signing up the same normalised number again is refused, and the server's message is
        // carried into the toast.
        activity.findViewById(R.id.btnCreateAccount).performClick();
        fill("Ann again", "+260971234567", "secret123", "secret123");
        awaitToast("Sign-up failed: User already registered");

        activity.findViewById(R.id.btnBackToChoice).performClick();
        // A wrong password fails. Retyping only the password and tapping again logs in, and the
        // display name is the one from sign-up, not "Ann again".
        logIn("+260971234567", "wrong-password");
        awaitToast("Log-in failed: Invalid login credentials");
        assertFalse(Nine99Auth.isSignedIn(activity));
        type(R.id.inputPassword, "secret123");
        activity.findViewById(R.id.btnPrimary).performClick();
        awaitToast("Welcome back, Ann!");
        assertEquals("Ann", Nine99Auth.getDisplayName(activity));
    }

    @Test
    public void logInRefusesAnUnknownPhone() {
        logIn("+15550001111", "whatever1");
        awaitToast("Log-in failed: Invalid login credentials");
    }

    @Test
    public void backsUpTheSmsOfTheSignedInUser() throws Exception {
        activity.findViewById(R.id.btnCreateAccount).performClick();
        fill("Ann", "+260971234567", "secret123", "secret123");
        awaitToast("Welcome, Ann!");
        Button backup = activity.findViewById(R.id.btnBackupNow);

        // Before SMS access is granted the tap refuses at once, so the toast is read without
        // waiting.
        backup.performClick();
        assertEquals("SMS permission is required for backup.", ShadowToast.getTextOfLatestToast());

        grantSms();
        sms("+111", "first", 1000, Telephony.Sms.MESSAGE_TYPE_INBOX);
        sms("+222", "second", 2000, Telephony.Sms.MESSAGE_TYPE_SENT);
        backup.performClick();
        awaitToast("Backed up 2 messages.");
        // The button is re-enabled before the second tap. Backing up the same two messages again
        // still leaves two rows on the server.
        backup.setEnabled(true);
        backup.performClick();
        awaitToast("Backed up 2 messages.");
        // Reads the table back with the signed-in user's token; row 0 holds the message stamped
        // 1000.
        JSONArray rows = new JSONArray(HttpUtil.send("GET", BuildConfig.SUPABASE_URL + "/rest/v1/sms_backups?select=*",
                Nine99Auth.headers(Nine99Auth.getAccessToken(activity)), null));
        assertEquals(2, rows.length());
        assertEquals("first", rows.getJSONObject(0).getString("body"));

        // A session that has ended meanwhile: the tap asks to sign in and shows the signed-out panel.
        Nine99Auth.signOut(activity);
        // The session is ended outside the screen, so the tap finds no session, asks to sign in
        // and switches to the signed-out panel.
        backup.performClick();
        assertEquals("Sign in first.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.signedOutContainer).getVisibility());
    }

    @Test
    public void bottomNavHighlightsProfileAndResetsTheOthers() {
        // The profile label takes the active colour and the Me label the inactive one. The Me tab
        // starts MeActivity and finishes this screen.
        assertEquals(0xFFFF7A00, ((TextView) activity.findViewById(R.id.textProfile)).getCurrentTextColor());
        assertEquals(0xFF8E8E93, ((TextView) activity.findViewById(R.id.textMe)).getCurrentTextColor());
        activity.findViewById(R.id.navMe).performClick();
        assertEquals(MeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
