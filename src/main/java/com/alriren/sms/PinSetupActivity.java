/*
 * Lets the user create or replace a four-digit PIN and stores it only as a salted SHA-256 hex hash
 * plus its salt in private shared preferences; static helpers let other code verify a PIN, ask
 * whether one exists, or clear it. onCreate picks set or change mode from whether a hash is
 * already stored. A shared text watcher caps both fields at four characters and enables saving
 * once both are full. validateAndSave then checks format, match and a small blocklist, writes hash
 * and salt in one edit, and closes the screen shortly after. verifyPin recomputes the hash with
 * the stored salt and compares.
 */
package com.alriren.sms;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class PinSetupActivity extends AppCompatActivity {

    /**
     * The file name and both keys are shared by the instance code and the static helpers; hash and
     * salt are always written together and removed together, since verifyPin needs both.
     */
    private static final String PREFS_NAME = "nine99_prefs";
    private static final String KEY_PIN_HASH = "security_pin_hash";
    private static final String KEY_PIN_SALT = "security_pin_salt";

    private EditText pinInput;
    private EditText confirmInput;
    private TextView statusText;
    private Button saveButton;
    /**
     * Set once in onCreate; it only chooses the title, status and success texts.
     */
    private boolean isChangeMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_setup);

        pinInput = findViewById(R.id.pinInput);
        confirmInput = findViewById(R.id.confirmPinInput);
        statusText = findViewById(R.id.pinStatusText);
        saveButton = findViewById(R.id.btnSavePin);
        TextView titleText = findViewById(R.id.pinTitleText);

        // Check if PIN already exists → Change mode
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String existingHash = prefs.getString(KEY_PIN_HASH, null);
        // Mode depends on the hash key alone, so a stored salt without a hash still counts as
        // first-time setup.
        isChangeMode = (existingHash != null);

        if (isChangeMode) {
            titleText.setText("Change Security PIN");
            statusText.setText("Enter new 4-digit PIN to decrypt chats");
        } else {
            titleText.setText("Set Security PIN");
            statusText.setText("Create a 4-digit PIN to encrypt chats");
        }

        // Real-time validation
        TextWatcher digitWatcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                // Auto-limit to 4 characters
                if (s.length() > 4) {
                    // Deleting inside afterTextChanged re-enters this watcher, but on that pass
                    // the length is 4, so it stops; only length is capped here, and non-digits are
                    // left for the regex in validateAndSave.
                    s.delete(4, s.length());
                }
                updateSaveButtonState();
            }
        };
        pinInput.addTextChangedListener(digitWatcher);
        confirmInput.addTextChangedListener(digitWatcher);

        saveButton.setOnClickListener(v -> validateAndSave());

        findViewById(R.id.btnBackPin).setOnClickListener(v -> finish());
    }

    private void updateSaveButtonState() {
        // Both fields must hold exactly four characters, e.g. lengths 4 and 3 leave the button
        // disabled and dimmed to 0.4 alpha.
        boolean ready = pinInput.getText().length() == 4 && confirmInput.getText().length() == 4;
        saveButton.setEnabled(ready);
        saveButton.setAlpha(ready ? 1.0f : 0.4f);
    }

    private void validateAndSave() {
        String pin = pinInput.getText().toString();
        String confirm = confirmInput.getText().toString();

        // Validate PIN is exactly 4 digits
        if (!pin.matches("\\d{4}")) {
            statusText.setText(" PIN must be exactly 4 digits");
            statusText.setTextColor(0xFFFF3B30);
            return;
        }

        // Validate PINs match
        if (!pin.equals(confirm)) {
            statusText.setText(" PINs do not match");
            statusText.setTextColor(0xFFFF3B30);
            // Only the confirmation is cleared, so the user retypes just that field.
            confirmInput.setText("");
            confirmInput.requestFocus();
            return;
        }

        // Reject common weak PINs
        if (pin.equals("0000") || pin.equals("1234") || pin.equals("1111")
                || pin.equals("9999") || pin.equals("0123")) {
            statusText.setText(" Choose a stronger PIN");
            statusText.setTextColor(0xFFFF3B30);
            return;
        }

        // Generate salt + hash
        String salt = generateSalt();
        String hash = hashPin(pin, salt);

        // Store
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Both keys go in one editor, so after apply the in-memory preferences hold the new pair
        // together.
        prefs.edit()
            .putString(KEY_PIN_HASH, hash)
            .putString(KEY_PIN_SALT, salt)
            .apply();

        statusText.setText(isChangeMode ? " PIN changed successfully" : " PIN set successfully");
        statusText.setTextColor(0xFF34C759);

        Toast.makeText(this, isChangeMode ? "Security PIN updated" : "Security PIN created", Toast.LENGTH_SHORT).show();

        // Posting through the button's handler keeps the success text visible for 800 ms before
        // the screen closes.
        saveButton.postDelayed(() -> finish(), 800);
    }

    // ─── Crypto Utilities ──────────────────────────────────────────────

    /**
     * Hash a PIN with a salt using SHA-256.
     */
    static String hashPin(String pin, String salt) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest((salt + pin).getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                // Formatting a negative byte with %x adds 256 first, so each byte becomes exactly
                // two characters, e.g. -1 gives "ff".
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("SHA-256 not available", e);
        }
    }

    /**
     * Generate a cryptographically random 16-byte salt as a hex string.
     */
    private String generateSalt() {
        // Sixteen random bytes become a 32-character hex salt through the same
        // two-characters-per-byte formatting.
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    // ─── Static Verification ───────────────────────────────────────────

    /**
     * Verify a PIN against stored hash.
     */
    public static boolean verifyPin(Context context, String pin) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String storedHash = prefs.getString(KEY_PIN_HASH, null);
        String storedSalt = prefs.getString(KEY_PIN_SALT, null);

        // With no stored PIN every verification fails rather than accepting any input.
        if (storedHash == null || storedSalt == null) return false;

        String inputHash = hashPin(pin, storedSalt);
        // Both sides are lowercase hex from hashPin, so plain string equality decides.
        return storedHash.equals(inputHash);
    }

    /**
     * Check if a PIN has been set in the vault.
     */
    public static boolean isPinSet(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Only the hash key is checked, matching how onCreate chooses change mode.
        return prefs.getString(KEY_PIN_HASH, null) != null;
    }

    /**
     * Clear PIN from vault.
     */
    public static void clearPin(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        prefs.edit()
            .remove(KEY_PIN_HASH)
            .remove(KEY_PIN_SALT)
            .apply();
    }
}
