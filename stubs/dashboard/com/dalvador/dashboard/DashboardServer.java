/*
 * Stand-in for the dashboard server (https://dashboard.shell.example), which can't be had here. It serves the
 * one endpoint that the app calls, POST /push/register-device, over HTTPS on this machine, and records each
 * registration that it accepts. A hosts file and a trust store point the app at it (README). Runs inside a
 * test JVM or as its own process (main).
 */
package com.dalvador.dashboard;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class DashboardServer implements AutoCloseable {
    /** A registration that the server accepted. */
    public static final class Registration {
        public final String cookie;
        public final String subscriptionId;
        public final String platform;
        /** Null when the request had no token. */
        public final String token;

        Registration(String cookie, String subscriptionId, String platform, String token) {
            this.cookie = cookie;
            this.subscriptionId = subscriptionId;
            this.platform = platform;
            this.token = token;
        }
    }

    private final HttpsServer server;
    private final List<Registration> registrations = new ArrayList<>();

    /** Listens on 127.0.0.1:port with the key in keyStore (PKCS12). */
    public DashboardServer(int port, String keyStore, char[] password) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keys, password);
        // Inside a Robolectric JVM, Conscrypt is installed and the JDK's own TLS server breaks beside it.
        SSLContext tls = Security.getProvider("Conscrypt") != null
                ? SSLContext.getInstance("TLS", "Conscrypt") : SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/push/register-device", this::registerDevice);
        server.start();
    }

    private void registerDevice(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!"POST".equals(exchange.getRequestMethod())) {
                respond(exchange, 405, "{\"error\":\"POST only\"}");
                return;
            }
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            if (cookie == null || cookie.isEmpty()) {
                respond(exchange, 401, "{\"error\":\"not signed in\"}");
                return;
            }
            JSONObject body;
            try {
                body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } catch (JSONException e) {
                body = new JSONObject();
            }
            String subscriptionId = body.optString("subscription_id", "");
            if (subscriptionId.isEmpty()) {
                respond(exchange, 400, "{\"error\":\"subscription_id is required\"}");
                return;
            }
            synchronized (registrations) {
                registrations.add(new Registration(cookie, subscriptionId, body.optString("platform", null),
                        body.has("token") ? body.optString("token") : null));
                registrations.notifyAll();
            }
            System.out.println("registered " + subscriptionId + " (" + body.optString("platform") + ")");
            respond(exchange, 200, "{\"ok\":true}");
        }
    }

    private static void respond(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    /** The registrations so far, once there are at least {@code count} or timeoutMs has passed. */
    public List<Registration> awaitRegistrations(int count, long timeoutMs) throws InterruptedException {
        long end = System.nanoTime() + timeoutMs * 1_000_000;
        synchronized (registrations) {
            for (long left = timeoutMs; registrations.size() < count && left > 0;
                    left = (end - System.nanoTime()) / 1_000_000) {
                registrations.wait(left);
            }
            return new ArrayList<>(registrations);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** Arguments: [port (443)] [key store (target/tls/server.p12)]; the store's password is changeit. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        String keyStore = args.length > 1 ? args[1] : "target/tls/server.p12";
        new DashboardServer(port, keyStore, "changeit".toCharArray());
        System.out.println("dashboard stand-in on https://127.0.0.1:" + port);
    }
}
