// The host's side for tests and the start: registers the SMS and contacts stand-ins with
// Robolectric, and sends the app's https requests for a named host to a loopback stand-in server
// (the URLs in the app's code stay as they are). Also the small HTTP plumbing the servers share.
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;

import org.robolectric.Robolectric;

public final class Host {

    private static final String ROUTE = "host.route.";

    private Host() {}

    /** Registers the phone's SMS and contacts providers (fresh and empty). */
    public static void install() {
        Robolectric.setupContentProvider(SmsProvider.class, "sms");
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
    }

    /**
     * From now on, https requests for this URL's host go to the loopback port. The JVM takes one
     * URL handler factory, so the routes live in system properties that every test's class
     * loader sees.
     */
    public static void route(String url, int port) throws IOException {
        System.setProperty(ROUTE + new URL(url).getHost(), String.valueOf(port));
        try {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    String to = System.getProperty(ROUTE + u.getHost());
                    if (to == null) throw new IOException("No route to " + u.getHost() + " from this machine");
                    return new URL("http", "127.0.0.1", Integer.parseInt(to), u.getFile()).openConnection();
                }
            } : null);
        } catch (Error alreadySet) {
            // Set by an earlier test in this JVM; it reads the routes above.
        }
    }

    interface Handler {
        void handle(HttpExchange exchange) throws Exception;
    }

    static HttpServer serve(Handler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try {
                handler.handle(exchange);
            } catch (Exception e) {
                reply(exchange, 500, "{\"message\":\"" + e + "\"}");
            }
        });
        server.start();
        return server;
    }

    static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    static void reply(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
