/*
 * Sends a system prompt and a chat history to the Gemini generateContent endpoint and returns the
 * reply text. generate walks the MODELS list in order and calls callModel up to twice per model. A
 * not-found or unsupported-model error moves to the next model at once, and a temporary overload
 * is retried once after one second before moving on. Any other HTTP error is turned into a short
 * message and thrown. callModel builds the body from buildSystemInstruction and buildContents,
 * adds a JSON reply schema when the prompt asks for JSON only, posts it through HttpUtil and
 * passes the response to extractText.
 */
package com.alriren.sms;

import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Google Gemini API provider.
 *
 * Endpoint:
 * https://generativelanguage.googleapis.com/v1beta/models/{model}:generateContent
 */
public class GeminiProvider implements AiProvider {

    private static final String TAG = "GeminiProvider";

    // First model is preferred. Other models are only fallbacks when a model is unavailable
    // or temporarily overloaded.
    private static final String[] MODELS = {
            "gemini-3.8-flash",
            "gemini-3.7-flash",
            "gemini-3.6-flash",
            "gemini-3.5-flash-lite"
    };

    @Override
    public String getId() {
        return "gemini";
    }

    @Override
    public String getName() {
        return "Google Gemini";
    }

    @Override
    public String getKeyHelpUrl() {
        return "https://aistudio.google.com/apikey";
    }

    @Override
    public String getCostWarning() {
        return "Usually has a free tier.";
    }

    @Override
    public String getDefaultModelLabel() {
        // The label is the first MODELS entry, which is the model generate tries first.
        return MODELS[0];
    }

    @Override
    public String generate(
            String apiKey,
            String systemPrompt,
            List<String[]> conversation,
            int maxTokens,
            double temperature
    ) throws Exception {
        // Rejected before any request, so a blank key never reaches the network.
        if (apiKey == null || apiKey.trim().isEmpty()) {
            throw new Exception("Gemini API key is empty");
        }

        // Kept so that when every model is skipped, the final error message comes from the last
        // HTTP failure.
        HttpUtil.HttpException lastHttpError = null;

        for (String model : MODELS) {
            // With a 503 on attempt 1, the loop sleeps one second and retries, and a second 503
            // breaks to the next model. A 404 breaks at once, and a 401 throws right away without
            // trying the other models.
            for (int attempt = 1; attempt <= 2; attempt++) {
                try {
                    Log.d(TAG, "Trying Gemini model=" + model + " attempt=" + attempt);
                    return callModel(
                            apiKey,
                            model,
                            systemPrompt,
                            conversation,
                            maxTokens,
                            temperature
                    );
                } catch (HttpUtil.HttpException e) {
                    lastHttpError = e;

                    // Lower-cased with Locale.US so the phrase checks below match whatever the
                    // server's casing and the device locale.
                    String raw = e.getMessage() == null
                            ? ""
                            : e.getMessage().toLowerCase(Locale.US);

                    // Temporary means a 503 or 429 status, or a body mentioning high demand,
                    // temporary unavailability or overload.
                    boolean temporary =
                            e.getCode() == 503
                                    || e.getCode() == 429
                                    || raw.contains("high demand")
                                    || raw.contains("temporarily unavailable")
                                    || raw.contains("overloaded");

                    boolean modelProblem =
                            e.getCode() == 404
                                    || raw.contains("model not found")
                                    || raw.contains("not supported")
                                    || raw.contains("unsupported model")
                                    || raw.contains("does not exist");

                    // Checked before the temporary case, so an error matching both kinds skips the
                    // model without a retry.
                    if (modelProblem) {
                        Log.w(TAG, "Skipping unavailable model: " + model);
                        break;
                    }

                    if (temporary && attempt < 2) {
                        try {
                            Thread.sleep(1000L);
                        } catch (InterruptedException ie) {
                            // Restores the interrupt flag before giving up, so callers can still
                            // see that the thread was interrupted.
                            Thread.currentThread().interrupt();
                            throw new Exception("Gemini request interrupted.");
                        }

                        continue;
                    }

                    if (temporary) {
                        Log.w(TAG, "Model temporarily unavailable, trying next: " + model);
                        break;
                    }

                    // Any other HTTP error, such as 400 or 401, ends the whole call without trying
                    // the remaining models.
                    throw new Exception(friendlyError(e));
                }
            }
        }

        // Reached when every model was skipped; exceptions other than HttpException from callModel
        // are not caught above and propagate unchanged.
        if (lastHttpError != null) {
            throw new Exception(friendlyError(lastHttpError));
        }

        throw new Exception("Gemini failed to generate a response.");
    }

    private String callModel(
            String apiKey,
            String model,
            String systemPrompt,
            List<String[]> conversation,
            int maxTokens,
            double temperature
    ) throws Exception {
        String url =
                "https://generativelanguage.googleapis.com/v1beta/models/"
                        + model
                        + ":generateContent";

        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        // The key is sent in a header rather than in the URL.
        headers.put("x-goog-api-key", apiKey);

        JSONObject body = new JSONObject();
        body.put("systemInstruction", buildSystemInstruction(systemPrompt));
        body.put("contents", buildContents(conversation));

        JSONObject generationConfig = new JSONObject();
        generationConfig.put("temperature", temperature);
        generationConfig.put("maxOutputTokens", maxTokens);
        // Only temperature and maxTokens come from the caller; topP is fixed.
        generationConfig.put("topP", 0.9);

        // The schema is attached only when the system prompt contains the exact uppercase marker
        // phrase.
        if (isStructuredReplyRequest(systemPrompt)) {
            JSONObject responseFormat = new JSONObject();
            JSONObject textFormat = new JSONObject();

            textFormat.put("mimeType", "APPLICATION_JSON");
            textFormat.put("schema", buildReplySchema());

            responseFormat.put("text", textFormat);
            generationConfig.put("responseFormat", responseFormat);
        }

        body.put("generationConfig", generationConfig);

        String response = HttpUtil.postJson(url, headers, body);
        return extractText(response);
    }

    private boolean isStructuredReplyRequest(String systemPrompt) {
        if (systemPrompt == null) return false;
        // Case-sensitive substring match, so the same phrase in lower case gets no schema.
        return systemPrompt.contains("RETURN JSON ONLY");
    }

    /**
     * Describes one object with five required fields: should_reply as a boolean, confidence as a
     * number from 0 to 1, and intent, reply and reason as strings.
     */
    private JSONObject buildReplySchema() throws Exception {
        JSONObject schema = new JSONObject();

        schema.put("type", "object");

        JSONObject properties = new JSONObject();

        JSONObject shouldReply = new JSONObject();
        shouldReply.put("type", "boolean");
        properties.put("should_reply", shouldReply);

        JSONObject confidence = new JSONObject();
        confidence.put("type", "number");
        confidence.put("minimum", 0);
        confidence.put("maximum", 1);
        properties.put("confidence", confidence);

        JSONObject intent = new JSONObject();
        intent.put("type", "string");
        properties.put("intent", intent);

        JSONObject reply = new JSONObject();
        reply.put("type", "string");
        properties.put("reply", reply);

        JSONObject reason = new JSONObject();
        reason.put("type", "string");
        properties.put("reason", reason);

        schema.put("properties", properties);

        JSONArray required = new JSONArray();
        required.put("should_reply");
        required.put("confidence");
        required.put("intent");
        required.put("reply");
        required.put("reason");

        schema.put("required", required);

        return schema;
    }

    private JSONObject buildSystemInstruction(String text) throws Exception {
        JSONObject part = new JSONObject();
        // A null prompt becomes empty text so the request still carries a system part.
        part.put("text", text == null ? "" : text);

        JSONObject system = new JSONObject();
        system.put("parts", new JSONArray().put(part));

        return system;
    }

    /**
     * Merges consecutive same-role turns and makes sure the contents start and end
     * with a user turn.
     */
    private JSONArray buildContents(List<String[]> conversation) throws Exception {
        JSONArray contents = new JSONArray();

        String pendingRole = null;
        StringBuilder pendingText = new StringBuilder();

        if (conversation != null) {
            for (String[] message : conversation) {
                // Entries with fewer than two elements or blank text are skipped, so they neither
                // add a turn nor break a run being merged.
                if (message == null || message.length < 2) continue;
                if (message[1] == null || message[1].trim().isEmpty()) continue;

                // Any role other than exactly "user" is sent as "model".
                String role = "user".equals(message[0]) ? "user" : "model";
                String text = message[1].trim();

                if (pendingRole == null) {
                    pendingRole = role;
                    pendingText.append(text);
                    continue;
                }

                if (pendingRole.equals(role)) {
                    pendingText.append('\n').append(text);
                    continue;
                }

                // For entries user "hi", user "there", assistant "ok", this yields user
                // "hi\nthere" and then model "ok", and the end check below appends a user turn.
                contents.put(buildMessage(pendingRole, pendingText.toString()));
                pendingRole = role;
                pendingText.setLength(0);
                pendingText.append(text);
            }
        }

        if (pendingRole != null) {
            contents.put(buildMessage(pendingRole, pendingText.toString()));
        }

        // An empty or fully skipped conversation still sends one user turn.
        if (contents.length() == 0) {
            contents.put(buildMessage("user", "Hello"));
        }

        // Make sure the first turn is from the user.
        JSONArray fixed = new JSONArray();
        // Safe to read index 0 because the step above guarantees at least one turn.
        JSONObject first = contents.getJSONObject(0);

        if (!"user".equals(first.optString("role"))) {
            fixed.put(buildMessage("user", "Continue this conversation naturally."));
        }

        for (int i = 0; i < contents.length(); i++) {
            fixed.put(contents.get(i));
        }

        // Make sure the last turn is from the user.
        JSONObject last = fixed.getJSONObject(fixed.length() - 1);
        if (!"user".equals(last.optString("role"))) {
            fixed.put(buildMessage("user", "Reply to the latest message."));
        }

        return fixed;
    }

    private JSONObject buildMessage(String role, String text) throws Exception {
        JSONObject part = new JSONObject();
        part.put("text", text);

        JSONObject content = new JSONObject();
        content.put("role", role);
        content.put("parts", new JSONArray().put(part));

        return content;
    }

    private String extractText(String response) throws Exception {
        // The org.json constructor throws if the response body is not a JSON object.
        JSONObject json = new JSONObject(response);

        JSONArray candidates = json.optJSONArray("candidates");
        if (candidates == null || candidates.length() == 0) {
            throw new Exception("Gemini returned no candidates.");
        }

        // Only the first candidate is read, and its text parts are joined with no separator.
        JSONObject candidate = candidates.getJSONObject(0);
        JSONObject content = candidate.optJSONObject("content");

        if (content == null) {
            throw new Exception("Gemini response had no content.");
        }

        JSONArray parts = content.optJSONArray("parts");

        if (parts == null || parts.length() == 0) {
            throw new Exception("Gemini response had no parts.");
        }

        StringBuilder result = new StringBuilder();

        for (int i = 0; i < parts.length(); i++) {
            JSONObject part = parts.getJSONObject(i);
            // Parts without a text field contribute nothing.
            String text = part.optString("text", "");

            if (!text.isEmpty()) {
                result.append(text);
            }
        }

        String text = result.toString().trim();

        if (text.isEmpty()) {
            throw new Exception("Gemini returned an empty response.");
        }

        Log.d(TAG, "Gemini response received. chars=" + text.length());

        return text;
    }

    /**
     * Uses error.message from a JSON error body when present, otherwise the raw message; 401, 429
     * and 404 get fixed texts that drop the server detail.
     */
    private String friendlyError(HttpUtil.HttpException e) {
        int code = e.getCode();
        String raw = e.getMessage() == null ? "" : e.getMessage();

        String message = raw;

        try {
            JSONObject json = new JSONObject(raw);
            if (json.has("error")) {
                message = json.getJSONObject("error").optString("message", raw);
            }
        } catch (Exception ignored) {
        }

        if (code == 400) {
            return "Gemini rejected the request: " + truncate(message, 250);
        }

        if (code == 401) {
            return "Invalid Gemini API key.";
        }

        if (code == 429) {
            return "Gemini rate limit hit.";
        }

        if (code == 404) {
            return "Gemini model not found.";
        }

        return "Gemini error " + code + ": " + truncate(message, 250);
    }

    private String truncate(String text, int max) {
        if (text == null) return "";
        if (text.length() <= max) return text;
        // Keeps the result at exactly max characters; a max of 250 gives 247 characters plus
        // "...".
        return text.substring(0, max - 3) + "...";
    }
}
