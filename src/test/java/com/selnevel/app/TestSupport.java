/*
 * Shared helpers for the Robolectric tests. The test server is started lazily once per JVM, and
 * every helper reaches it through server(). login posts real credentials and writes the same
 * preferences the app reads at start. post sends raw JSON over HttpURLConnection for setups that
 * skip the UI. waitFor, loaded and volleyThreads let tests poll the main looper until the
 * asynchronous Volley replies have been applied.
 */
package com.selnevel.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import com.android.volley.NetworkDispatcher;
import com.selnevel.app.extras.SharedPreferenceManager;
import com.selnevel.server.StubServer;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/** Test helper: one stand-in server per JVM, a logged-in account, and waiting for Volley's answers. */
public final class TestSupport {
    public static final String DEMO_PHONE = "01700000000";
    public static final String DEMO_PIN = "1234";
    /**
     * Set once by server() and kept for the JVM's life, so data written by one test is still there
     * for the next.
     */
    private static StubServer server;

    private TestSupport() {}

    /** The stand-in server on the configured host and port, started once per JVM. */
    public static synchronized StubServer server() {
        // The check runs under the class lock, so concurrent first calls start only one server.
        if (server == null) {
            server = StubServer.start(System.getProperty("server.host", "127.0.0.1"),
                    Integer.getInteger("server.port", 8000), "stubs/server/seed.json");
        }
        return server;
    }

    /** Logs the account in on the server and stores what LoginActivity stores. */
    public static String login(String phone, String pin) throws Exception {
        JSONObject body = new JSONObject().put("phone", phone).put("pin", pin).put("location", "");
        // This throws if the reply lacks data.token, for example after a wrong PIN, so the test
        // fails in its setup.
        String token = post("api/login", body, null).getJSONObject("data").getString("token");
        SharedPreferenceManager prefs = new SharedPreferenceManager(RuntimeEnvironment.getApplication());
        // The same four preferences that the app's login writes, so screens start as a logged-in
        // account.
        prefs.setIsPhone(true);
        prefs.store_phone(phone);
        prefs.store_pin(pin);
        prefs.store_auth_token(token);
        return token;
    }

    /** A JSON POST to the server, with a Bearer token when one is given. */
    public static JSONObject post(String path, JSONObject body, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server().baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        // A null token sends the request without an Authorization header, as the login call does.
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Error codes (400 and above) are read from the error stream, because getInputStream
        // throws for them. Error replies are therefore returned as JSON for the test to assert on.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Volley's network threads alive now. */
    public static long volleyThreads() {
        // Counts live threads that are Volley NetworkDispatcher instances, which a request queue
        // starts when it begins.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    /** Whether every dialog shown (the screens' loading spinners) is down again. */
    public static boolean loaded() {
        // This is also true when no dialog was ever shown.
        return ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing);
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        // The condition is checked before the deadline, so a condition that already holds returns
        // at once without idling.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for " + what);
            // Runs the main-thread tasks that are due, including Volley deliveries. The sleep then
            // gives network threads time to answer.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt flag is set again, and the loop keeps polling until the condition
                // holds or the deadline passes.
                Thread.currentThread().interrupt();
            }
        }
    }
}
