/*
 * Keeps two string sets in private preferences: regular-expression spam rules and the addresses
 * marked as secured. The constructor seeds three default rules the first time the rules key is
 * missing. isSpam tests a message body against each rule as a full-string match. Writers copy the
 * stored set before changing it and then save the whole set back.
 */
package com.alriren.sms;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class PrivacyEngine {

    private static final String PREFS_NAME = "999_privacy_core";
    private static final String KEY_SPAM_PATTERNS = "spam_regex_rules";
    private static final String KEY_SECURED_THREADS = "secured_phone_threads";

    private SharedPreferences prefs;

    public PrivacyEngine(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Seeding happens only while the key is absent, so rules added later survive new
        // instances.
        initDefaultSpamRules();
    }

    private void initDefaultSpamRules() {
        if (!prefs.contains(KEY_SPAM_PATTERNS)) {
            Set<String> defaults = new HashSet<>();
            // (?i) makes matching case-insensitive, and the leading and trailing .* are needed
            // because Pattern.matches must match the whole body.
            defaults.add("(?i).*\\b(crypto|bitcoin|lottery|casino|betting|prize|claim|winner|inherited)\\b.*");
            defaults.add("(?i).*\\b(verify|login|account|suspended|restricted|locked|update).*click.*http.*");
            defaults.add(".*[0-9]{3,}-click-here.*");
            prefs.edit().putStringSet(KEY_SPAM_PATTERNS, defaults).apply();
        }
    }

    // Determine if message matches any configured threat tracking regex signatures
    public boolean isSpam(String body) {
        // Null or whitespace-only bodies are never spam.
        if (body == null || body.trim().isEmpty()) return false;

        Set<String> rules = prefs.getStringSet(KEY_SPAM_PATTERNS, new HashSet<>());
        for (String rule : rules) {
            try {
                // Each rule is compiled on every call; an invalid pattern throws and is skipped so
                // other rules still run, and set order decides which matching rule gets logged.
                if (Pattern.matches(rule, body)) {
                    Log.w("999SpamEngine", "Intercepted threat tracking signature via rule: " + rule);
                    return true;
                }
            } catch (Exception ignored) { }
        }
        return false;
    }

    public void addSpamRule(String regexPattern) {
        // The set returned by getStringSet is copied before changing, and adding an existing rule
        // changes nothing.
        Set<String> currentRules = new HashSet<>(prefs.getStringSet(KEY_SPAM_PATTERNS, new HashSet<>()));
        currentRules.add(regexPattern);
        prefs.edit().putStringSet(KEY_SPAM_PATTERNS, currentRules).apply();
    }

    // Manage thread-level security
    public boolean isThreadSecured(String address) {
        if (address == null) return false;
        Set<String> secured = prefs.getStringSet(KEY_SECURED_THREADS, new HashSet<>());
        // Addresses compare as exact strings, so differently formatted forms of one number are
        // separate entries.
        return secured.contains(address);
    }

    public void toggleThreadSecurity(String address) {
        if (address == null) return;
        Set<String> secured = new HashSet<>(prefs.getStringSet(KEY_SECURED_THREADS, new HashSet<>()));
        if (secured.contains(address)) {
            secured.remove(address);
        } else {
            secured.add(address);
        }
        prefs.edit().putStringSet(KEY_SECURED_THREADS, secured).apply();
    }
}
