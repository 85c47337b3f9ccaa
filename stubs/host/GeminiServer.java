// Stand-in for the Gemini API (a model server, not rebuilt): a loopback HTTP server for
// POST /v1beta/models/{model}:generateContent. It cannot be a model: its answer is computed from
// the request (the last user turn, or for a request with a response schema, a JSON object with
// each required field). It checks the key in the x-goog-api-key header and that the turns start
// with the user and alternate, and answers the errors of the real service: unknown model (404),
// overloaded model (503), invalid key (400). start() routes the Gemini host here.
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class GeminiServer {

    private static final Pattern PATH = Pattern.compile("/v1beta/models/([^/:]+):generateContent");

    private final String apiKey;
    private final List<String> models;
    private final Set<String> overloaded = ConcurrentHashMap.newKeySet();
    /** The models asked for, in order, and the last request body. */
    public final List<String> calls = new CopyOnWriteArrayList<>();
    public volatile JSONObject lastRequest;
    private HttpServer server;

    private GeminiServer(String apiKey, String... models) {
        this.apiKey = apiKey;
        this.models = Arrays.asList(models);
    }

    /** A server that accepts apiKey and serves these models. */
    public static GeminiServer start(String apiKey, String... models) throws IOException {
        GeminiServer stub = new GeminiServer(apiKey, models);
        stub.server = Host.serve(stub::handle);
        Host.route("https://generativelanguage.googleapis.com", stub.server.getAddress().getPort());
        return stub;
    }

    /** The model answers 503 until further notice. */
    public void overload(String model) {
        overloaded.add(model);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws Exception {
        Matcher m = PATH.matcher(ex.getRequestURI().getPath());
        if (!m.matches() || !ex.getRequestMethod().equals("POST")) {
            Host.reply(ex, 404, error(404, "Not found", "NOT_FOUND"));
            return;
        }
        String model = m.group(1);
        calls.add(model);
        if (!apiKey.equals(ex.getRequestHeaders().getFirst("x-goog-api-key"))) {
            Host.reply(ex, 400, error(400, "API key not valid. Please pass a valid API key.", "INVALID_ARGUMENT"));
        } else if (!models.contains(model)) {
            Host.reply(ex, 404, error(404, "models/" + model + " is not found for API version v1beta, or is not supported for generateContent.", "NOT_FOUND"));
        } else if (overloaded.contains(model)) {
            Host.reply(ex, 503, error(503, "The model is overloaded. Please try again later.", "UNAVAILABLE"));
        } else {
            JSONObject request = new JSONObject(Host.body(ex));
            lastRequest = request;
            String answer = answer(request);
            if (answer.startsWith("!")) {
                Host.reply(ex, 400, error(400, answer.substring(1), "INVALID_ARGUMENT"));
                return;
            }
            JSONObject content = new JSONObject().put("role", "model")
                    .put("parts", new JSONArray().put(new JSONObject().put("text", answer)));
            Host.reply(ex, 200, new JSONObject()
                    .put("candidates", new JSONArray().put(new JSONObject().put("content", content).put("finishReason", "STOP")))
                    .put("modelVersion", model).toString());
        }
    }

    /** The reply text, or "!" and the reason the request is refused. */
    private static String answer(JSONObject request) throws Exception {
        JSONArray contents = request.optJSONArray("contents");
        if (contents == null || contents.length() == 0) return "!contents is not specified";
        String expected = "user";
        String lastUser = "";
        for (int i = 0; i < contents.length(); i++) {
            JSONObject turn = contents.getJSONObject(i);
            if (!expected.equals(turn.optString("role"))) {
                return "!Please ensure that multiturn requests alternate between user and model.";
            }
            if (expected.equals("user")) lastUser = turn.getJSONArray("parts").getJSONObject(0).optString("text");
            expected = expected.equals("user") ? "model" : "user";
        }
        String reply = "Reply to: " + lastUser;
        JSONObject config = request.optJSONObject("generationConfig");
        JSONObject format = config != null ? config.optJSONObject("responseFormat") : null;
        if (format == null) return reply;
        JSONObject schema = format.getJSONObject("text").getJSONObject("schema");
        JSONObject properties = schema.getJSONObject("properties");
        JSONArray required = schema.getJSONArray("required");
        JSONObject structured = new JSONObject();
        for (int i = 0; i < required.length(); i++) {
            String name = required.getString(i);
            String type = properties.getJSONObject(name).getString("type");
            structured.put(name, type.equals("boolean") ? (Object) true
                    : type.equals("number") ? (Object) properties.getJSONObject(name).optDouble("maximum", 1)
                    : name.equals("reply") ? reply : name);
        }
        return structured.toString();
    }

    private static String error(int code, String message, String status) throws Exception {
        return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message).put("status", status)).toString();
    }
}
