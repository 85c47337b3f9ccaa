/*
 * Runs the profile screen, which shows either a sign-in area (a choice between creating an account
 * and logging in, then a shared form) or a signed-in area with the user's name, phone, sign-out
 * and a backup button. The `createMode` flag decides which form the shared views show and which
 * action the primary button runs. Validated input goes to `Nine99Auth` on a single background
 * thread, and the result is applied back on the UI thread. `refreshState` reads
 * `Nine99Auth.isSignedIn` to pick which area is visible; it runs at creation, on every resume and
 * after sign-in or sign-out. A bottom bar switches to other screens and finishes this one.
 */
package com.alriren.sms;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ProfileActivity extends AppCompatActivity {
    private View signedOutContainer;
    private View signedInContainer;

    private EditText inputName;
    private EditText inputPhone;
    private EditText inputPassword;
    private EditText inputConfirmPassword;
    private Button btnPrimary;
    private Button btnBackupNow;

    private TextView authTitle;
    private TextView authSubtitle;

    private View authChoiceContainer;
    private View authFormContainer;
    private Button btnCreateAccount;
    private Button btnLogin;
    private TextView btnBackToChoice;

    private TextView btnSwitchMode;

    private TextView txtProfileName;
    private TextView txtProfilePhone;
    private Button btnSignOut;

    private ProgressBar progressBar;

    /**
     * Because the executor has a single thread, sign-up and sign-in calls run one at a time in the
     * order they were submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * When true, the primary button runs `createAccount` and the name and confirm-password fields
     * are shown; when false, it runs `signIn`. It starts true and is set back to true on sign-out.
     */
    private boolean createMode = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // This must run first, because every later step reads the bound fields and skips any that
        // are null.
        bindViews();
        // This must run before `setupListeners`, or `btnBackupNow` would still be null and would
        // never get a click listener.
        ensureBackupButton();
        setupListeners();
        setupBottomNavigation();
        // This runs here and again from `onResume`, so the first launch refreshes twice; the
        // second pass finds the button already present and adds nothing.
        refreshState();
    }

    private void bindViews() {
        signedOutContainer = findViewById(R.id.signedOutContainer);
        signedInContainer = findViewById(R.id.signedInContainer);

        inputName = findViewById(R.id.inputName);
        inputPhone = findViewById(R.id.inputPhone);
        inputPassword = findViewById(R.id.inputPassword);
        inputConfirmPassword = findViewById(R.id.inputConfirmPassword);
        btnPrimary = findViewById(R.id.btnPrimary);
        authTitle = findViewById(R.id.authTitle);
        authSubtitle = findViewById(R.id.authSubtitle);

        authChoiceContainer = findViewById(R.id.authChoiceContainer);
        authFormContainer = findViewById(R.id.authFormContainer);
        btnCreateAccount = findViewById(R.id.btnCreateAccount);
        btnLogin = findViewById(R.id.btnLogin);
        btnBackToChoice = findViewById(R.id.btnBackToChoice);

        btnSwitchMode = findViewById(R.id.btnSwitchMode);

        txtProfileName = findViewById(R.id.txtProfileName);
        txtProfilePhone = findViewById(R.id.txtProfilePhone);
        btnSignOut = findViewById(R.id.btnSignOut);
        progressBar = findViewById(R.id.progressBar);
    }

    private void ensureBackupButton() {
        // Without the signed-in container there is nowhere to place the button, so `btnBackupNow`
        // stays null.
        if (signedInContainer == null) return;

        // A button declared in the layout, or built by an earlier call, is reused. Otherwise one is
        // built in code with the same id and the same look as the primary button.
        View existing = signedInContainer.findViewById(R.id.btnBackupNow);
        if (existing instanceof Button) {
            btnBackupNow = (Button) existing;
            return;
        }

        btnBackupNow = new Button(this);
        btnBackupNow.setId(R.id.btnBackupNow);
        btnBackupNow.setText("BACK UP NOW");
        btnBackupNow.setTextColor(0xFFF5F5F5);
        btnBackupNow.setTextSize(14);
        btnBackupNow.setGravity(Gravity.CENTER);
        btnBackupNow.setAllCaps(false);
        btnBackupNow.setMinHeight(dp(54));

        // If the drawable cannot be loaded, the exception is swallowed and a flat color is used
        // instead, so the button is still visible.
        try {
            Drawable background = getDrawable(R.drawable.bg_profile_primary);
            btnBackupNow.setBackground(background);
        } catch (Exception ignored) {
            btnBackupNow.setBackgroundColor(0xFF3E8E7E);
        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(54)
        );
        params.topMargin = dp(14);

        // Adding at the sign-out button's current index pushes sign-out one place down, so backup
        // sits just above it. For example, if sign-out is at index 3, backup takes index 3 and
        // sign-out moves to 4.
        if (btnSignOut != null && btnSignOut.getParent() == signedInContainer) {
            int signOutIndex = ((ViewGroup) signedInContainer).indexOfChild(btnSignOut);
            ((ViewGroup) signedInContainer).addView(btnBackupNow, signOutIndex, params);
        } else {
            ((ViewGroup) signedInContainer).addView(btnBackupNow, params);
        }
    }

    private void setupListeners() {
        if (btnPrimary != null) {
            btnPrimary.setOnClickListener(v -> {
                if (createMode) createAccount();
                else signIn();
            });
        }

        if (btnSwitchMode != null) {
            btnSwitchMode.setOnClickListener(v -> {
                // Switching modes drops error marks and typed passwords but keeps the name and
                // phone text.
                createMode = !createMode;
                clearErrors();
                clearPasswordFields();
                updateAuthMode();
            });
        }

        if (btnCreateAccount != null) {
            btnCreateAccount.setOnClickListener(v -> openAuthForm(true));
        }

        if (btnLogin != null) {
            btnLogin.setOnClickListener(v -> openAuthForm(false));
        }

        if (btnBackToChoice != null) {
            btnBackToChoice.setOnClickListener(v -> showAuthChoice());
        }

        if (btnBackupNow != null) {
            btnBackupNow.setOnClickListener(v -> {
                // The session may have ended since this area was shown, so sign-in is checked
                // again and the screen is redrawn if it has.
                if (!Nine99Auth.isSignedIn(this)) {
                    Toast.makeText(this, "Sign in first.", Toast.LENGTH_SHORT).show();
                    refreshState();
                    return;
                }

                // Only the runtime READ_SMS grant is checked here; no permission request is made
                // from this screen.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS)
                        != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "SMS permission is required for backup.", Toast.LENGTH_LONG).show();
                    return;
                }

                Toast.makeText(this, "Backup started...", Toast.LENGTH_SHORT).show();
                // The button is disabled as soon as backup starts, so repeated taps cannot start
                // it again.
                btnBackupNow.setEnabled(false);
                Nine99CloudBackup.backupNow(this);

                // The button is re-enabled after 3000 ms, but only if the activity is still alive,
                // so a finished screen is not touched.
                btnBackupNow.postDelayed(() -> {
                    if (!isFinishing() && !isDestroyed()) {
                        btnBackupNow.setEnabled(true);
                    }
                }, 3000);
            });
        }

        if (btnSignOut != null) {
            btnSignOut.setOnClickListener(v -> {
                Nine99Auth.signOut(this);
                Toast.makeText(this, "Signed out", Toast.LENGTH_SHORT).show();
                hideKeyboard();
                clearFields();
                // `refreshState` shows the choice screen next, and the next form opened will
                // default to account creation.
                createMode = true;
                refreshState();
            });
        }
    }

    /**
     * Errors and passwords are cleared before the form is shown, so marks or text from the other
     * mode do not carry over.
     */
    private void openAuthForm(boolean creatingAccount) {
        createMode = creatingAccount;
        clearErrors();
        clearPasswordFields();
        if (authChoiceContainer != null) authChoiceContainer.setVisibility(View.GONE);
        if (authFormContainer != null) authFormContainer.setVisibility(View.VISIBLE);
        updateAuthMode();
    }

    /**
     * Every field is emptied here, so going back to the choice screen discards a half-filled form.
     */
    private void showAuthChoice() {
        hideKeyboard();
        clearFields();
        if (authFormContainer != null) authFormContainer.setVisibility(View.GONE);
        if (authChoiceContainer != null) authChoiceContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Only visibility and labels change here. The hidden name and confirm fields keep their text,
     * but `signIn` never reads them.
     */
    private void updateAuthMode() {
        if (createMode) {
            if (inputName != null) inputName.setVisibility(View.VISIBLE);
            if (inputConfirmPassword != null) inputConfirmPassword.setVisibility(View.VISIBLE);
            if (authTitle != null) authTitle.setText("Create your account");
            if (authSubtitle != null) authSubtitle.setText("Use your phone number and a password.");
            if (btnPrimary != null) btnPrimary.setText("Create account");
            if (btnSwitchMode != null) btnSwitchMode.setText("Already have an account?  Log in");
        } else {
            if (inputName != null) inputName.setVisibility(View.GONE);
            if (inputConfirmPassword != null) inputConfirmPassword.setVisibility(View.GONE);
            if (authTitle != null) authTitle.setText("Welcome back");
            if (authSubtitle != null) authSubtitle.setText("Log in with your Nine99 phone number.");
            if (btnPrimary != null) btnPrimary.setText("Log in");
            if (btnSwitchMode != null) btnSwitchMode.setText("Don't have an account?  Create one");
        }
    }

    /**
     * Checks run in a fixed order (name, phone, length, match), and the first failure flags its
     * own field, focuses it and stops. Nothing is sent unless all four pass.
     */
    private void createAccount() {
        if (inputName == null || inputPhone == null || inputPassword == null || inputConfirmPassword == null) {
            return;
        }

        String name = inputName.getText().toString().trim();
        String phone = inputPhone.getText().toString().trim();
        String password = inputPassword.getText().toString();
        String confirmPassword = inputConfirmPassword.getText().toString();

        if (name.isEmpty()) {
            inputName.setError("Enter your name");
            inputName.requestFocus();
            return;
        }

        String normalizedPhone = Nine99Auth.normalizePhone(phone);
        if (normalizedPhone == null) {
            inputPhone.setError("Enter a valid phone number");
            inputPhone.requestFocus();
            return;
        }

        // The password is not trimmed, so spaces count toward the 8 characters. For example, "abc
        // " has length 8 and passes.
        if (password.length() < 8) {
            inputPassword.setError("Use at least 8 characters");
            inputPassword.requestFocus();
            return;
        }

        // The comparison is exact and case-sensitive; "Secret12" and "secret12" do not match.
        if (!password.equals(confirmPassword)) {
            inputConfirmPassword.setError("Passwords do not match");
            inputConfirmPassword.requestFocus();
            return;
        }

        authenticate(true, name, normalizedPhone, password);
    }

    /**
     * Login only requires a parseable phone number and a non-empty password; the 8-character rule
     * is not applied.
     */
    private void signIn() {
        if (inputPhone == null || inputPassword == null) {
            return;
        }

        String phone = inputPhone.getText().toString().trim();
        String password = inputPassword.getText().toString();

        String normalizedPhone = Nine99Auth.normalizePhone(phone);
        if (normalizedPhone == null) {
            inputPhone.setError("Enter a valid phone number");
            inputPhone.requestFocus();
            return;
        }

        if (password.isEmpty()) {
            inputPassword.setError("Enter your password");
            inputPassword.requestFocus();
            return;
        }

        authenticate(false, null, normalizedPhone, password);
    }

    /**
     * The phone passed in is already normalized, and that normalized form is what gets written
     * back into the field after a sign-up that yields no session.
     */
    private void authenticate(boolean creatingAccount, String name, String phone, String password) {
        // The form is locked before the task is queued, and each result path below unlocks it on
        // the UI thread.
        setLoading(true);

        executor.execute(() -> {
            final Nine99Auth.AuthResult result;
            try {
                result = creatingAccount
                        ? Nine99Auth.signUp(this, phone, password, name)
                        : Nine99Auth.signIn(this, phone, password);
            } catch (Exception e) {
                // View and toast work must happen on the UI thread, so both the failure path and
                // the result path post back through `runOnUiThread`.
                runOnUiThread(() -> {
                    setLoading(false);
                    Toast.makeText(this, "Authentication error.", Toast.LENGTH_LONG).show();
                });
                return;
            }

            runOnUiThread(() -> {
                setLoading(false);

                // A null result is reported separately from a result whose `success` is false; the
                // latter shows the result's own message.
                if (result == null) {
                    Toast.makeText(this, "Authentication failed.", Toast.LENGTH_LONG).show();
                    return;
                }

                if (result.success) {
                    hideKeyboard();
                    clearErrors();

                    boolean signedIn = Nine99Auth.isSignedIn(this);

                    // Sign-up succeeded but `isSignedIn` is still false, so instead of showing the
                    // profile, the form switches to login mode with the phone number pre-filled.
                    if (creatingAccount && !signedIn) {
                        Toast.makeText(this, result.message, Toast.LENGTH_LONG).show();
                        createMode = false;
                        clearPasswordFields();
                        updateAuthMode();
                        if (inputPhone != null) {
                            inputPhone.setText(phone);
                            inputPhone.requestFocus();
                        }
                    } else {
                        Toast.makeText(this, result.message, Toast.LENGTH_SHORT).show();
                        refreshState();
                    }
                } else {
                    Toast.makeText(this, result.message, Toast.LENGTH_LONG).show();
                }
            });
        });
    }

    /**
     * This is the only place that decides which top-level container is visible, and the decision
     * is based solely on `Nine99Auth.isSignedIn`.
     */
    private void refreshState() {
        if (Nine99Auth.isSignedIn(this)) {
            if (signedOutContainer != null) signedOutContainer.setVisibility(View.GONE);
            if (signedInContainer != null) signedInContainer.setVisibility(View.VISIBLE);
            if (txtProfileName != null) txtProfileName.setText(safeText(Nine99Auth.getDisplayName(this), "Nine99 User"));
            if (txtProfilePhone != null) txtProfilePhone.setText(safeText(Nine99Auth.getPhone(this), ""));
            // The button may already exist; `ensureBackupButton` reuses it by id, so repeated
            // refreshes never add a second one.
            ensureBackupButton();
            if (btnBackupNow != null) btnBackupNow.setEnabled(true);
        } else {
            if (signedOutContainer != null) signedOutContainer.setVisibility(View.VISIBLE);
            if (signedInContainer != null) signedInContainer.setVisibility(View.GONE);
            // When signed out, the screen always returns to the choice view with empty fields,
            // even if a form was open.
            showAuthChoice();
        }
    }

    /**
     * `loading == false` enables every listed control, including `btnBackupNow`, whatever state it
     * had before loading.
     */
    private void setLoading(boolean loading) {
        if (progressBar != null) progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        if (btnPrimary != null) btnPrimary.setEnabled(!loading);
        if (btnSwitchMode != null) btnSwitchMode.setEnabled(!loading);
        if (inputName != null) inputName.setEnabled(!loading);
        if (inputPhone != null) inputPhone.setEnabled(!loading);
        if (inputPassword != null) inputPassword.setEnabled(!loading);
        if (inputConfirmPassword != null) inputConfirmPassword.setEnabled(!loading);
        if (btnSignOut != null) btnSignOut.setEnabled(!loading);
        if (btnBackupNow != null) btnBackupNow.setEnabled(!loading);
    }

    private void clearErrors() {
        if (inputName != null) inputName.setError(null);
        if (inputPhone != null) inputPhone.setError(null);
        if (inputPassword != null) inputPassword.setError(null);
        if (inputConfirmPassword != null) inputConfirmPassword.setError(null);
    }

    /**
     * Passwords are wiped on every mode change and on success-to-login, so they never stay in a
     * hidden field.
     */
    private void clearPasswordFields() {
        if (inputPassword != null) inputPassword.setText("");
        if (inputConfirmPassword != null) inputConfirmPassword.setText("");
    }

    /**
     * This also clears error marks, so a reset form shows no leftover validation messages.
     */
    private void clearFields() {
        if (inputName != null) inputName.setText("");
        if (inputPhone != null) inputPhone.setText("");
        clearPasswordFields();
        clearErrors();
    }

    /**
     * If nothing has focus there is no window token to use, so the method returns without touching
     * the keyboard.
     */
    private void hideKeyboard() {
        View current = getCurrentFocus();
        if (current == null) return;
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(current.getWindowToken(), 0);
        current.clearFocus();
    }

    /**
     * A string of only whitespace counts as empty. For example, "  " returns the fallback, while "
     * Ann" is returned unchanged, without trimming.
     */
    private String safeText(String value, String fallback) {
        return value == null || value.trim().isEmpty() ? fallback : value;
    }

    /**
     * The result is rounded to the nearest pixel. For example, at density 2.75, dp(54) =
     * round(148.5) = 149.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sign-in state can change while the screen is hidden, so it is read again every time the
        // screen comes back.
        refreshState();
    }

    @Override
    protected void onDestroy() {
        // `shutdownNow` interrupts a running auth call and drops queued ones before the activity
        // is torn down.
        executor.shutdownNow();
        super.onDestroy();
    }

    private void setupBottomNavigation() {
        View navDialpad = findViewById(R.id.navDialpad);
        View navContacts = findViewById(R.id.navContacts);
        View navSms = findViewById(R.id.navSms);
        View navProfile = findViewById(R.id.navProfile);
        View navMe = findViewById(R.id.navMe);

        // The profile item is highlighted here so the bar matches this screen before any tap.
        updateBottomNav(this, navProfile);

        // Each navigation item except Profile starts its screen and then finishes this one, so the
        // profile screen does not stay on the back stack.
        navDialpad.setOnClickListener(v -> {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setAction(Intent.ACTION_DIAL);
            startActivity(intent);
            finish();
        });
        navContacts.setOnClickListener(v -> {
            startActivity(new Intent(this, ContactsActivity.class));
            finish();
        });
        navSms.setOnClickListener(v -> {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        });
        navProfile.setOnClickListener(v -> updateBottomNav(this, navProfile));
        navMe.setOnClickListener(v -> {
            startActivity(new Intent(this, MeActivity.class));
            finish();
        });
    }

    /**
     * Each row holds a container id, an icon id and a label id. Only the container that is the
     * same object as `selected` is styled active; every other item is reset, so exactly one item
     * is highlighted.
     */
    static void updateBottomNav(Activity activity, View selected) {
        int[][] items = {
                {R.id.navDialpad, R.id.iconDialpad, R.id.textDialpad},
                {R.id.navContacts, R.id.iconContacts, R.id.textContacts},
                {R.id.navSms, R.id.iconSms, R.id.textSms},
                {R.id.navProfile, R.id.iconProfile, R.id.textProfile},
                {R.id.navMe, R.id.iconMe, R.id.textMe}
        };
        for (int[] item : items) {
            View container = activity.findViewById(item[0]);
            boolean active = container == selected;
            ImageView icon = activity.findViewById(item[1]);
            TextView text = activity.findViewById(item[2]);
            // Only the container is dereferenced without a null check, so all five container ids
            // must exist in the activity's layout; a missing icon or label is skipped.
            container.setBackgroundResource(active ? R.drawable.bg_active_nav : android.R.color.transparent);
            if (icon != null) icon.setColorFilter(active ? 0xFFFF7A00 : 0xFF8E8E93);
            if (text != null) text.setTextColor(active ? 0xFFFF7A00 : 0xFF8E8E93);
        }
    }
}
