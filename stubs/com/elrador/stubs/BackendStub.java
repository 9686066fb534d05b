/*
 * Stand-in for the app's backend server (app.streamco.example), which can't be had here: a small
 * HTTPS server on this machine, port 443, with the three endpoints that UserActivityManager posts
 * to. Accounts are kept in memory while it runs. The JVM settings in pom.xml point the app's own
 * URL at it: stubs/hosts resolves the name to 127.0.0.1, and the key store made at build time is
 * this server's key and the client's trust store.
 */
package com.elrador.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendStub {

    /** email => password of each registered account */
    public static final Map<String, String> accounts = new ConcurrentHashMap<>();
    /** the email of each password reminder asked for */
    public static final List<String> reminders = new CopyOnWriteArrayList<>();
    /** 0 while the server works; a test sets the status that a broken server answers with, as text */
    public static volatile int brokenWith = 0;

    private static HttpsServer server;

    public static synchronized void start() throws Exception {
        if (server != null) return;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/beta/api/user/authenticate", exchange -> {
            JSONObject param = param(exchange);
            JSONObject answer = new JSONObject();
            String email = param.optString("email");
            if (accounts.containsKey(email) && accounts.get(email).equals(param.optString("password"))) {
                String token = UUID.randomUUID().toString();
                put(answer, "accessToken", token);
                put(answer, "accessedFrom", exchange.getRemoteAddress().getAddress().getHostAddress());
                exchange.getResponseHeaders().add("Set-Cookie", "session=" + token + "; Path=/beta");
            }
            reply(exchange, answer);
        });
        server.createContext("/beta/api/user/register", exchange -> {
            JSONObject param = param(exchange);
            JSONObject answer = new JSONObject();
            if (accounts.putIfAbsent(param.optString("email"), param.optString("password")) == null) {
                put(answer, "created", param.optString("name"));
            } else {
                put(answer, "error", "email address taken");
            }
            reply(exchange, answer);
        });
        server.createContext("/beta/help-me-remember", exchange -> {
            reminders.add(form(exchange).get("email"));
            reply(exchange, new JSONObject());
        });
        server.start();
    }

    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        server = null;
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.ISO_8859_1),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.ISO_8859_1));
            }
        }
        return fields;
    }

    private static JSONObject param(HttpExchange exchange) throws IOException {
        String param = form(exchange).get("param");
        try {
            return new JSONObject(param == null ? "{}" : param);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static void put(JSONObject object, String key, String value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static void reply(HttpExchange exchange, JSONObject answer) throws IOException {
        int broken = brokenWith;
        byte[] body = (broken == 0 ? answer.toString() : "Service unavailable").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", broken == 0 ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(broken == 0 ? 200 : broken, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
