// Stand-in for the app's backend, which can't be had: an HTTP server (JDK com.sun.net.httpserver,
// org.json) that answers every endpoint of the contract (shared api.md) from in-memory state seeded
// from seed.json beside it.
package com.selnevel.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The stand-in server. {@link #start} runs it in-process (tests), {@link #main} runs it alone.
 * Requests are handled one at a time; the read accessors lock the same monitor.
 */
public class StubServer {
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    final HttpServer http;
    private final String host;
    private final Api api = new Api(this);

    // ---- state (package-private: Api works on it) ----
    JSONArray mobileGateways, bankGateways, banks, globalOperators, remittanceBanks,
            drivePackages, offers, videos, exchangeRates, admins;
    double interest;
    String autopayKey;
    final List<User> users = new ArrayList<>();
    final Map<String, User> tokens = new HashMap<>();
    /** Per user id, newest first. */
    final Map<Integer, LinkedList<JSONObject>> histories = new HashMap<>();
    final List<Loan> loans = new ArrayList<>();
    final List<JSONObject> messages = new ArrayList<>();
    /** Transaction ids already used by add money (manual trxID and auto trx_id alike). */
    final Set<String> usedTrx = new HashSet<>();
    int nextUserId = 1, nextHistoryId = 1, nextLoanId = 1, nextInstallmentId = 1, nextMessageId = 1;

    private StubServer(String host, int port, String seedPath) throws Exception {
        this.host = host;
        loadSeed(new JSONObject(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8)));
        http = HttpServer.create(new InetSocketAddress(host, port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(null);
    }

    /** Starts the server on host:port (port 0 picks a free one), seeded from seedPath. */
    public static StubServer start(String host, int port, String seedPath) {
        try {
            StubServer s = new StubServer(host, port, seedPath);
            s.http.start();
            return s;
        } catch (Exception e) {
            throw new RuntimeException("stand-in server could not start: " + e, e);
        }
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** "http://host:port/" */
    public String baseUrl() {
        return "http://" + host + ":" + port() + "/";
    }

    public static void main(String[] args) throws InterruptedException {
        String host = System.getProperty("server.host", "127.0.0.1");
        int port = Integer.getInteger("server.port", 8000);
        String seed = System.getProperty("server.seed", "stubs/server/seed.json");
        StubServer s = start(host, port, seed);
        System.out.println("Stand-in server listening on " + s.baseUrl() + " (seed " + seed + ")");
        Thread.currentThread().join();
    }

    // ---- read access for tests ----

    public synchronized User user(String phone) {
        for (User u : users) if (u.phone.equals(phone)) return u;
        return null;
    }

    public synchronized User userById(int id) {
        for (User u : users) if (u.id == id) return u;
        return null;
    }

    /** The user's history rows, newest first (copies). */
    public synchronized List<JSONObject> histories(String phone) {
        List<JSONObject> out = new ArrayList<>();
        User u = user(phone);
        if (u != null) for (JSONObject row : historyOf(u)) out.add(copy(row));
        return out;
    }

    /** The user's loans, oldest first. */
    public synchronized List<Loan> loans(String phone) {
        List<Loan> out = new ArrayList<>();
        User u = user(phone);
        if (u != null) for (Loan l : loans) if (l.userId == u.id) out.add(l);
        return out;
    }

    /** Messages the user sent or received, oldest first (copies of {id,sender_id,receiver_id,message}). */
    public synchronized List<JSONObject> messages(String phone) {
        List<JSONObject> out = new ArrayList<>();
        User u = user(phone);
        if (u != null) for (JSONObject m : messages)
            if (m.optInt("sender_id") == u.id || m.optInt("receiver_id") == u.id) out.add(copy(m));
        return out;
    }

    // ---- HTTP plumbing ----

    /** What a route answers: status code, body and its type. */
    static final class Reply {
        final int code;
        final byte[] body;
        final String type;

        Reply(int code, byte[] body, String type) {
            this.code = code;
            this.body = body;
            this.type = type;
        }

        static Reply json(int code, JSONObject o) {
            return new Reply(code, o.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            JSONObject body = parseBody(ex.getRequestBody());
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
            String hostHeader = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (hostHeader != null ? hostHeader : host + ":" + port()) + "/";
            synchronized (this) {
                r = api.route(ex.getRequestMethod(), path, query, body, token, base);
            }
        } catch (Exception e) {
            e.printStackTrace();
            String msg = JSONObject.quote("Server error: " + e);
            r = new Reply(500, ("{\"status\":false,\"message\":" + msg + "}").getBytes(StandardCharsets.UTF_8),
                    "application/json; charset=utf-8");
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(r.body);
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    /** The JSON body, or an empty object when there is none or it is not a JSON object. */
    private static JSONObject parseBody(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        in.transferTo(buf);
        String s = buf.toString(StandardCharsets.UTF_8).trim();
        if (s.isEmpty()) return new JSONObject();
        try {
            return new JSONObject(s);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    // ---- state helpers used by Api ----

    LinkedList<JSONObject> historyOf(User u) {
        return histories.computeIfAbsent(u.id, k -> new LinkedList<>());
    }

    /** Adds a history row at the top of the user's list and returns it. */
    JSONObject addHistory(User u, String type, double amount, String status, Map<String, String> details) throws Exception {
        JSONObject row = new JSONObject();
        row.put("id", nextHistoryId++);
        row.put("history_type", type);
        row.put("amount", money(amount));
        row.put("status", status);
        row.put("created_at", LocalDateTime.now().format(TIME));
        row.put("details", new JSONObject(details));
        historyOf(u).addFirst(row);
        return row;
    }

    /** A loan with its monthly installments, all unpaid, the first due a month after createdAt. */
    Loan newLoan(User u, double amount, int months, double interestPct, LocalDateTime createdAt) {
        Loan l = new Loan();
        l.id = nextLoanId++;
        l.userId = u.id;
        l.amount = amount;
        l.months = months;
        l.interest = interestPct;
        l.total = round2(amount * (1 + interestPct / 100));
        l.perInstallment = round2(l.total / months);
        l.createdAt = createdAt.format(TIME);
        LocalDate first = createdAt.toLocalDate();
        for (int m = 1; m <= months; m++) {
            Loan.Installment i = new Loan.Installment();
            i.id = nextInstallmentId++;
            i.amount = l.perInstallment;
            i.dueDate = first.plusMonths(m);
            l.installments.add(i);
        }
        loans.add(l);
        return l;
    }

    static double round2(double d) {
        return Math.round(d * 100) / 100.0;
    }

    /** Money as the replies write it in strings: two decimals, e.g. "500.00". */
    static String money(double d) {
        return String.format(java.util.Locale.US, "%.2f", d);
    }

    static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (Exception e) { // a checked exception in Android's org.json, unchecked in org.json:json
            throw new RuntimeException(e);
        }
    }

    // ---- seed ----

    private void loadSeed(JSONObject seed) throws Exception {
        mobileGateways = seed.getJSONArray("mobile_gateways");
        bankGateways = seed.getJSONArray("bank_gateways");
        banks = seed.getJSONArray("banks");
        globalOperators = seed.getJSONArray("global_operators");
        remittanceBanks = seed.getJSONArray("remittance_banks");
        drivePackages = seed.getJSONArray("drive_packages");
        offers = seed.getJSONArray("offers");
        videos = seed.getJSONArray("videos");
        exchangeRates = seed.getJSONArray("exchange_rates");
        admins = seed.getJSONArray("admins");
        interest = seed.getDouble("loan_interest");
        autopayKey = seed.getString("autopay_brand_key");

        JSONArray us = seed.getJSONArray("users");
        for (int i = 0; i < us.length(); i++) {
            JSONObject o = us.getJSONObject(i);
            User u = new User();
            u.id = o.getInt("id");
            u.name = o.optString("name", "");
            u.email = o.optString("email", "");
            u.phone = o.getString("phone");
            u.country = o.optString("country", "");
            u.pin = o.getString("pin");
            u.password = o.optString("password", "");
            u.nidPassport = o.optString("nid_passport", "");
            u.level = o.optString("level", "user");
            u.balance = o.optDouble("balance", 0);
            u.doc_type = o.optString("doc_type", "");
            u.docFront = decodeOrNull(o.optString("doc_front", ""));
            u.docBack = decodeOrNull(o.optString("doc_back", ""));
            u.profile = decodeOrNull(o.optString("profile", ""));
            u.createdBy = o.optInt("created_by", 0);
            users.add(u);
            nextUserId = Math.max(nextUserId, u.id + 1);

            // history rows in the seed are newest first, like the replies
            JSONArray hs = o.optJSONArray("histories");
            for (int j = 0; hs != null && j < hs.length(); j++) {
                JSONObject row = copy(hs.getJSONObject(j));
                historyOf(u).addLast(row);
                JSONObject d = row.optJSONObject("details");
                if (d != null && d.has("Transaction ID")) usedTrx.add(d.getString("Transaction ID"));
                nextHistoryId = Math.max(nextHistoryId, row.getInt("id") + 1);
            }
            JSONArray ls = o.optJSONArray("loans");
            for (int j = 0; ls != null && j < ls.length(); j++) {
                JSONObject lo = ls.getJSONObject(j);
                Loan l = newLoan(u, lo.getDouble("amount"), lo.getInt("months"), interest,
                        LocalDateTime.parse(lo.getString("created_at"), TIME));
                l.status = lo.getString("status");
                int paid = lo.optInt("paid_installments", 0);
                for (int k = 0; k < paid && k < l.installments.size(); k++) l.installments.get(k).paid = true;
            }
        }
        JSONArray ms = seed.optJSONArray("messages");
        for (int i = 0; ms != null && i < ms.length(); i++) {
            JSONObject m = ms.getJSONObject(i);
            messages.add(new JSONObject().put("id", nextMessageId++).put("sender_id", m.getInt("sender_id"))
                    .put("receiver_id", m.getInt("receiver_id")).put("message", m.getString("message")));
        }
    }

    static byte[] decodeOrNull(String b64) {
        if (b64 == null || b64.isEmpty()) return null;
        return Base64.getDecoder().decode(b64);
    }
}
