// Stand-in for the Supabase project (a sign-in service, not rebuilt): a loopback HTTP server doing
// what the app's calls need. Auth: phone sign-up with a name, password sign-in that refuses a wrong
// password or an unknown phone. REST: the sms_backups table, rows stored per signed-in user
// (upserted on user_id and sms_id) and listed back for that user. Every call needs the project's
// key. start() routes BuildConfig.SUPABASE_URL here.
package host;

import com.alriren.sms.BuildConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SupabaseServer {

    private static final String INVALID_LOGIN = "{\"code\":400,\"error_code\":\"invalid_credentials\",\"msg\":\"Invalid login credentials\"}";

    /** phone → {id, phone, password, name} */
    private final Map<String, JSONObject> users = new ConcurrentHashMap<>();
    /** access token → user id */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** user id → (sms_id → row) */
    private final Map<String, Map<Long, JSONObject>> backups = new ConcurrentHashMap<>();
    private HttpServer server;

    public static SupabaseServer start() throws IOException {
        SupabaseServer stub = new SupabaseServer();
        stub.server = Host.serve(stub::handle);
        Host.route(BuildConfig.SUPABASE_URL, stub.server.getAddress().getPort());
        return stub;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws Exception {
        if (!BuildConfig.SUPABASE_PUBLISHABLE_KEY.equals(ex.getRequestHeaders().getFirst("apikey"))) {
            Host.reply(ex, 401, "{\"message\":\"Invalid API key\"}");
            return;
        }
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        if (method.equals("POST") && path.equals("/auth/v1/signup")) {
            signUp(ex, new JSONObject(Host.body(ex)));
        } else if (method.equals("POST") && path.equals("/auth/v1/token")
                && "grant_type=password".equals(ex.getRequestURI().getQuery())) {
            JSONObject request = new JSONObject(Host.body(ex));
            JSONObject user = users.get(request.optString("phone"));
            if (user == null || !user.getString("password").equals(request.optString("password"))) {
                Host.reply(ex, 400, INVALID_LOGIN);
            } else {
                Host.reply(ex, 200, session(user).toString());
            }
        } else if (path.equals("/rest/v1/sms_backups")) {
            // A token maps to its user until the server stops: this stub never enforces the
            // expires_in it sends, and a refresh-token grant gets 404 here. Supabase expires
            // sessions and serves that grant.
            String userId = sessions.get(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")).replace("Bearer ", ""));
            if (userId == null) {
                Host.reply(ex, 401, "{\"code\":\"PGRST301\",\"message\":\"JWT invalid\"}");
            } else if (method.equals("POST")) {
                storeRows(ex, userId, new JSONArray(Host.body(ex)));
            } else {
                // Returns every row stored for the user, in first-insertion order. This stub
                // ignores query parameters such as select, filters and order, unlike PostgREST,
                // which applies them.
                Host.reply(ex, 200, new JSONArray(backups.getOrDefault(userId, Map.of()).values()).toString());
            }
        } else {
            Host.reply(ex, 404, "{\"message\":\"Not found\"}");
        }
    }

    private void signUp(HttpExchange ex, JSONObject request) throws Exception {
        String phone = request.optString("phone");
        String password = request.optString("password");
        if (!phone.matches("\\+?\\d{8,15}")) {
            Host.reply(ex, 400, "{\"code\":400,\"error_code\":\"validation_failed\",\"msg\":\"Invalid phone number format (E.164 required)\"}");
        } else if (password.length() < 6) {
            Host.reply(ex, 422, "{\"code\":422,\"error_code\":\"weak_password\",\"msg\":\"Password should be at least 6 characters.\"}");
        } else if (users.containsKey(phone)) {
            Host.reply(ex, 422, "{\"code\":422,\"error_code\":\"user_already_exists\",\"msg\":\"User already registered\"}");
        } else {
            JSONObject data = request.optJSONObject("data");
            JSONObject user = new JSONObject()
                    .put("id", UUID.randomUUID().toString())
                    .put("phone", phone)
                    .put("password", password)
                    .put("name", data != null ? data.optString("name") : "");
            users.put(phone, user);
            Host.reply(ex, 200, session(user).toString());
        }
    }

    private JSONObject session(JSONObject user) throws Exception {
        String token = UUID.randomUUID().toString();
        sessions.put(token, user.getString("id"));
        return new JSONObject()
                .put("access_token", token)
                .put("token_type", "bearer")
                .put("expires_in", 3600)
                .put("refresh_token", UUID.randomUUID().toString())
                .put("user", new JSONObject()
                        .put("id", user.getString("id"))
                        .put("phone", user.getString("phone").replace("+", ""))
                        .put("user_metadata", new JSONObject().put("name", user.getString("name"))));
    }

    /** Row-level security: a row may only be written for the token's own user. */
    private void storeRows(HttpExchange ex, String userId, JSONArray rows) throws Exception {
        Map<Long, JSONObject> mine = backups.computeIfAbsent(userId, id -> new LinkedHashMap<>());
        for (int i = 0; i < rows.length(); i++) {
            if (!userId.equals(rows.getJSONObject(i).optString("user_id"))) {
                Host.reply(ex, 403, "{\"code\":\"42501\",\"message\":\"new row violates row-level security policy for table \\\"sms_backups\\\"\"}");
                return;
            }
        }
        synchronized (mine) {
            for (int i = 0; i < rows.length(); i++) {
                // A row with an existing sms_id replaces the earlier one whatever the Prefer
                // header says, whereas PostgREST upserts only when the request asks it to merge
                // duplicates.
                mine.put(rows.getJSONObject(i).getLong("sms_id"), rows.getJSONObject(i));
            }
        }
        Host.reply(ex, 201, "");
    }
}
