/*
 * Signs users up and in with phone and password against the Supabase auth REST API, then keeps the
 * returned session in private preferences. signUp and signIn both post JSON through HttpUtil with
 * the project-key headers. On success they hand the response to saveSession, which writes the
 * tokens, user id, phone and name. The static getters read those values back, and isSignedIn only
 * checks that an access token is stored. The same headers builder is also used with a user token
 * for later calls, and signOut empties the whole preferences file.
 */
package com.alriren.sms;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Phone and password accounts on the Supabase project named in BuildConfig (its auth REST API).
 * The session is kept in the nine99_auth preferences.
 */
public class Nine99Auth {

    /**
     * Every key below lives in this one file, which signOut clears as a whole.
     */
    private static final String PREFS_NAME = "nine99_auth";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_REFRESH_TOKEN = "refresh_token";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_PHONE = "phone";
    private static final String KEY_NAME = "display_name";

    /**
     * HTTP error statuses come back as success false with a readable message; any other exception
     * escapes through the callers' throws Exception.
     */
    public static class AuthResult {
        public final boolean success;
        public final String message;

        public AuthResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }
    }

    /**
     * "+260 97-123 4567" and "00260971234567" both give "+260971234567". A number must carry its
     * country code: text that is not 8 to 15 digits after an optional + or 00, or that starts with
     * a single 0, gives null.
     */
    public static String normalizePhone(String text) {
        if (text == null) return null;
        // Strips spaces, hyphens, parentheses and dots before checking, so "(260) 97.123" becomes
        // "26097123".
        String clean = text.trim().replaceAll("[\\s\\-().]", "");
        if (clean.startsWith("00")) clean = "+" + clean.substring(2);
        if (!clean.matches("\\+?[1-9]\\d{7,14}")) return null;
        // The + is optional in the pattern, so "260971234567" is accepted and given its + here.
        return clean.startsWith("+") ? clean : "+" + clean;
    }

    /**
     * The phone is sent exactly as passed; normalizePhone is not applied here. The name goes into
     * user metadata, where signIn later reads it back.
     */
    public static AuthResult signUp(Context context, String phone, String password, String name) throws Exception {
        JSONObject body = new JSONObject()
                .put("phone", phone)
                .put("password", password)
                .put("data", new JSONObject().put("name", name));
        JSONObject response;
        try {
            // headers(null) makes the publishable key the bearer, since there is no user token
            // yet.
            response = new JSONObject(HttpUtil.postJson(BuildConfig.SUPABASE_URL + "/auth/v1/signup", headers(null), body));
        } catch (HttpUtil.HttpException e) {
            return new AuthResult(false, "Sign-up failed: " + reason(e));
        }
        // Without an access token the project wants the phone confirmed first: no session yet.
        if (!response.has(KEY_ACCESS_TOKEN)) {
            return new AuthResult(true, "Account created. Log in with your phone number and password.");
        }
        // The name saved is the one passed in, not one read from the response.
        saveSession(context, response, phone, name);
        return new AuthResult(true, "Welcome, " + name + "!");
    }

    public static AuthResult signIn(Context context, String phone, String password) throws Exception {
        JSONObject body = new JSONObject().put("phone", phone).put("password", password);
        JSONObject response;
        try {
            response = new JSONObject(HttpUtil.postJson(
                    BuildConfig.SUPABASE_URL + "/auth/v1/token?grant_type=password", headers(null), body));
        } catch (HttpUtil.HttpException e) {
            return new AuthResult(false, "Log-in failed: " + reason(e));
        }
        // Reads user.user_metadata.name; a missing user, metadata or name all give "".
        JSONObject metadata = response.optJSONObject("user") != null
                ? response.getJSONObject("user").optJSONObject("user_metadata") : null;
        String name = metadata != null ? metadata.optString("name", "") : "";
        // A login without a name stores "", so getDisplayName then returns "" rather than null.
        saveSession(context, response, phone, name);
        return new AuthResult(true, name.isEmpty() ? "Logged in." : "Welcome back, " + name + "!");
    }

    /**
     * optString turns absent tokens into "". A null user id is put as null, which
     * SharedPreferences treats as removing that key.
     */
    private static void saveSession(Context context, JSONObject response, String phone, String name) {
        JSONObject user = response.optJSONObject("user");
        prefs(context).edit()
                .putString(KEY_ACCESS_TOKEN, response.optString(KEY_ACCESS_TOKEN))
                .putString(KEY_REFRESH_TOKEN, response.optString(KEY_REFRESH_TOKEN))
                .putString(KEY_USER_ID, user != null ? user.optString("id") : null)
                .putString(KEY_PHONE, phone)
                .putString(KEY_NAME, name)
                .apply();
    }

    /** The server's own words: Supabase answers with msg, error_description or message. */
    private static String reason(HttpUtil.HttpException e) {
        try {
            // The exception message is expected to hold the response body as JSON. A non-JSON body
            // throws, the throw is swallowed, and the status code is used instead.
            JSONObject error = new JSONObject(e.getMessage());
            // The first non-empty key wins, in this order: {"error":"a","msg":"b"} gives "b".
            for (String key : new String[]{"msg", "error_description", "message", "error"}) {
                if (!error.optString(key).isEmpty()) return error.getString(key);
            }
        } catch (Exception ignored) {
        }
        // For example, "server answered 500".
        return "server answered " + e.getCode();
    }

    /** The project's key, and the user's token when one is given. */
    static Map<String, String> headers(String accessToken) {
        // A new mutable map each call, so callers may add headers of their own, as the backup
        // upload adds Prefer.
        Map<String, String> headers = new HashMap<>();
        headers.put("apikey", BuildConfig.SUPABASE_PUBLISHABLE_KEY);
        headers.put("Authorization", "Bearer " + (accessToken != null ? accessToken : BuildConfig.SUPABASE_PUBLISHABLE_KEY));
        return headers;
    }

    /**
     * Only whether a token is stored; its expiry is not checked.
     */
    public static boolean isSignedIn(Context context) {
        return getAccessToken(context) != null;
    }

    static String getAccessToken(Context context) {
        return prefs(context).getString(KEY_ACCESS_TOKEN, null);
    }

    static String getUserId(Context context) {
        return prefs(context).getString(KEY_USER_ID, null);
    }

    public static String getDisplayName(Context context) {
        return prefs(context).getString(KEY_NAME, null);
    }

    public static String getPhone(Context context) {
        return prefs(context).getString(KEY_PHONE, null);
    }

    public static void signOut(Context context) {
        prefs(context).edit().clear().apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
