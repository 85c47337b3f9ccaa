/*
 * Tests GeminiProvider against a local GeminiServer started per test, which serves only the model
 * names it is given and records the last request body and every model called. tearDown stops it.
 */
package com.alriren.sms;

import static org.junit.Assert.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import host.GeminiServer;

@RunWith(RobolectricTestRunner.class)
public class GeminiProviderTest {

    private static final String KEY = "test-key";
    private final AiProvider provider = new GeminiProvider();
    private GeminiServer gemini;

    @After
    public void tearDown() {
        if (gemini != null) gemini.stop();
    }

    private static List<String[]> chat(String... roleAndText) {
        // Flat role/text pairs; an odd trailing argument is dropped by the integer division.
        String[][] turns = new String[roleAndText.length / 2][];
        for (int i = 0; i < turns.length; i++) turns[i] = new String[]{roleAndText[2 * i], roleAndText[2 * i + 1]};
        return Arrays.asList(turns);
    }

    private String failure(String key) {
        try {
            provider.generate(key, "Be brief.", chat("user", "hi"), 64, 0.5);
        } catch (Exception e) {
            return e.getMessage();
        }
        // Reached only when generate returned normally.
        throw new AssertionError("no failure");
    }

    @Test
    public void mergesTurnsEndsOnTheUserAndSendsTheKeyInTheHeader() throws Exception {
        gemini = GeminiServer.start(KEY, "gemini-3.8-flash");
        String reply = provider.generate(KEY, "Be brief.",
                chat("assistant", "Earlier", "user", "hi", "user", "there", "assistant", "ok", "user", " "), 64, 0.5);
        JSONArray contents = gemini.lastRequest.getJSONArray("contents");
        // The history opens with an assistant turn, so a user prompt is put first. assistant
        // becomes model, the two adjacent user turns join with a newline, and the blank last user
        // turn is replaced.
        String[] expected = {"user", "Continue this conversation naturally.", "model", "Earlier", "user", "hi\nthere",
                "model", "ok", "user", "Reply to the latest message."};
        assertEquals(expected.length / 2, contents.length());
        for (int i = 0; i < contents.length(); i++) {
            assertEquals(expected[2 * i], contents.getJSONObject(i).getString("role"));
            assertEquals(expected[2 * i + 1], contents.getJSONObject(i).getJSONArray("parts").getJSONObject(0).getString("text"));
        }
        // The fake answers "Reply to: " plus the last user text.
        assertEquals("Reply to: Reply to the latest message.", reply);
        assertFalse(gemini.lastRequest.getJSONObject("generationConfig").has("responseFormat"));
        assertEquals(64, gemini.lastRequest.getJSONObject("generationConfig").getInt("maxOutputTokens"));
    }

    @Test
    public void asksForTheReplySchemaOnlyWithTheMarker() throws Exception {
        gemini = GeminiServer.start(KEY, "gemini-3.8-flash");
        JSONObject reply = new JSONObject(provider.generate(KEY, "Decide. RETURN JSON ONLY", chat("user", "Lunch?"), 64, 0.2));
        assertEquals("Reply to: Lunch?", reply.getString("reply"));
        assertTrue(reply.getBoolean("should_reply"));
        assertEquals(1, reply.getDouble("confidence"), 0);
        // The schema reply holds exactly five fields.
        assertEquals(5, reply.length());

        provider.generate(KEY, "return json only", chat("user", "Lunch?"), 64, 0.2);
        // Lower case "return json only" adds no responseFormat, so the marker match is
        // case-sensitive.
        assertFalse(gemini.lastRequest.getJSONObject("generationConfig").has("responseFormat"));
    }

    @Test
    public void fallsBackToTheNextModel() throws Exception {
        gemini = GeminiServer.start(KEY, "gemini-3.8-flash", "gemini-3.6-flash");
        // Only the first model is overloaded; the unlisted middle model answers as unknown.
        gemini.overload("gemini-3.8-flash");
        assertEquals("Reply to: hi", provider.generate(KEY, "", chat("user", "hi"), 64, 0.5));
        // Overloaded: one retry, then the next model; unknown: straight on to the next.
        assertEquals(Arrays.asList("gemini-3.8-flash", "gemini-3.8-flash", "gemini-3.7-flash", "gemini-3.6-flash"), gemini.calls);
    }

    @Test
    public void reportsFriendlyErrors() throws Exception {
        // A blank key fails before any server exists.
        assertEquals("Gemini API key is empty", failure(" "));
        gemini = GeminiServer.start(KEY, "some-other-model");
        assertEquals("Gemini model not found.", failure(KEY));
        // Four requests: each model of the chain is tried once, since none is served.
        assertEquals(4, gemini.calls.size());
        gemini.stop();

        gemini = GeminiServer.start(KEY, "gemini-3.8-flash");
        assertEquals("Gemini rejected the request: API key not valid. Please pass a valid API key.", failure("wrong-key"));
        assertEquals("no fallback for a bad key", 1, gemini.calls.size());
    }
}
