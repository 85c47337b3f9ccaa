/*
 * Performs blocking HTTP requests with JSON headers through HttpURLConnection. postJson serializes
 * a JSONObject and passes it to send. send writes the body, checks the status and reads the reply
 * through read. Any status outside 200 to 299 becomes an HttpException carrying the code and the
 * error body, and the connection is disconnected in every case.
 */
package com.alriren.sms;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

/**
 * Plain HttpURLConnection calls. A non-2xx answer throws HttpException with the status code and
 * the error body as its message.
 */
public class HttpUtil {

    /**
     * Applies to connecting and, separately, to each wait for response data.
     */
    private static final int TIMEOUT_MS = 30000;

    public static class HttpException extends IOException {
        private final int code;

        public HttpException(int code, String body) {
            super(body);
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    public static String postJson(String url, Map<String, String> headers, JSONObject body) throws IOException {
        return send("POST", url, headers, body.toString());
    }

    /** Sends body (none when null) as JSON and returns the response text. */
    public static String send(String method, String url, Map<String, String> headers, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // The defaults are set first, so a caller header with the same name replaces them,
            // since setRequestProperty overwrites.
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                // getErrorStream can return null, in which case read yields an empty string and
                // the exception message is empty.
                throw new HttpException(code, read(connection.getErrorStream()));
            }
            return read(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) return "";
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = stream.read(buffer)) != -1) out.write(buffer, 0, n);
            // The bytes are gathered whole, then decoded as UTF-8 regardless of any charset the
            // server declares.
            return out.toString("UTF-8");
        }
    }
}
