// Stand-in for the app's backend, which can't be had: the endpoints of the contract (shared
// api.md), each computed from the request and the server's in-memory state.
package com.selnevel.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Routes a request to its endpoint. Called with the server's monitor held. Methods declare
 * "throws Exception" because JSONException is checked in Android's org.json (android-all) and
 * unchecked in org.json:json; the code compiles and runs against either.
 */
final class Api {
    /**
     * Rejection reason autoAddMoney gives when the reported status is none of the accepted
     * completion words.
     */
    private static final String NOT_PAID = "Payment is not completed.";
    /** A 1×1 PNG served for the catalogue's image addresses (images/...). */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
    /** Account levels, lowest first; a creator may only make levels below its own. */
    private static final List<String> LEVELS = List.of("user", "retailer", "dgm", "subAdmin");

    /**
     * Shared server state: every endpoint reads and changes the tokens, users, history, loans and
     * message collections through this one reference.
     */
    private final StubServer s;
    /**
     * Source of the random bytes behind each login token.
     */
    private final SecureRandom random = new SecureRandom();

    Api(StubServer s) {
        this.s = s;
    }

    /**
     * Checks run in a fixed order: open routes, then the known-path test (404), then the token
     * (401), then the GET switch, then the POST switch. Unknown paths therefore answer 404 even
     * without a token. For example, POST api/loans passes the POST list, needs a valid token,
     * skips the GET block and reaches applyLoan, while GET api/loans lists loans.
     */
    StubServer.Reply route(String method, String path, Map<String, String> q, JSONObject b, String token, String base) throws Exception {
        // Methods are compared exactly, so any other method, or a lower-case one, leaves both
        // false and ends in the 404 below.
        boolean get = "GET".equals(method), post = "POST".equals(method);
        // routes open to everyone
        if (post && path.equals("api/login")) return json(login(b));
        if (post && path.equals("api/register")) return json(register(b));
        // Profile pictures are served without a token, so the image address given by api/user
        // works in a plain image load.
        if (get && path.startsWith("profiles/")) return profilePicture(path.substring("profiles/".length()));
        // The length test keeps a bare "images/" from being served; it falls through to the 404.
        if (get && path.startsWith("images/") && path.length() > "images/".length())
            return new StubServer.Reply(200, PNG, "image/png");

        // Each path is valid only for the methods listed. A GET-only path sent as POST gets the
        // same 404 as an unknown path.
        boolean known = get && (path.equals("api/user") || path.equals("api/offers") || path.equals("api/videos")
                || path.equals("api/exchange-rates") || path.equals("api/gateways/mobile") || path.equals("api/gateways/bank")
                || path.equals("api/autopay/key") || path.equals("api/histories") || path.equals("api/global-operators")
                || path.equals("api/banks") || path.equals("api/remittance/banks") || path.equals("api/drive/packages")
                || path.equals("api/loan/basic") || path.equals("api/loans") || path.equals("api/installments")
                || path.equals("api/users") || path.equals("api/admins") || path.startsWith("api/messages/"))
                || post && (path.equals("api/add-money") || path.equals("api/add-money/auto") || path.equals("api/send-money")
                || path.equals("api/recharge") || path.equals("api/global-recharge") || path.equals("api/bank-transfer")
                || path.equals("api/mobile-banking") || path.equals("api/remittance") || path.equals("api/drive/buy")
                || path.equals("api/loans") || path.equals("api/users") || path.equals("api/messages"));
        if (!known) return StubServer.Reply.json(404, new JSONObject().put("status", false).put("message", "Not found."));

        // A missing token skips the lookup; both a missing token and an unknown one give the 401
        // below.
        User u = token == null ? null : s.tokens.get(token);
        if (u == null) return StubServer.Reply.json(401, new JSONObject().put("status", false)
                .put("message", "Unauthenticated.")
                .put("errors", new JSONObject().put("session", "Session expired. Please log in again.")));

        if (get) {
            // The message path carries the admin id after its prefix, so it is matched before the
            // switch, which only matches exact strings.
            if (path.startsWith("api/messages/")) return json(messagesWith(u, path.substring("api/messages/".length())));
            switch (path) {
                // profile is an absolute address on this server only when stored picture bytes
                // exist; otherwise it is an empty string.
                case "api/user": return json(ok().put("data", new JSONObject().put("id", u.id).put("name", u.name)
                        .put("email", u.email).put("phone", u.phone).put("balance", StubServer.money(u.balance))
                        .put("profile", u.profile != null && u.profile.length > 0 ? base + "profiles/" + u.id : "")));
                // withUrls works on copies, so prefixing the server's base never changes the
                // stored catalogue rows.
                case "api/offers": return json(ok().put("data", withUrls(s.offers, base, "image")));
                case "api/videos": return json(ok().put("data", withUrls(s.videos, base, "url")));
                case "api/exchange-rates": return json(ok().put("data", withUrls(s.exchangeRates, base, "flag")));
                case "api/gateways/mobile": return json(ok().put("data", withUrls(s.mobileGateways, base, "logo")));
                case "api/gateways/bank": return json(ok().put("data", withUrls(s.bankGateways, base, "logo")));
                case "api/autopay/key": return json(ok().put("key", s.autopayKey));
                case "api/histories": return json(ok().put("data", new JSONArray(s.historyOf(u))));
                case "api/global-operators": return json(ok().put("data", names(s.globalOperators)));
                case "api/banks": return json(ok().put("data", names(s.banks)));
                case "api/remittance/banks": return json(ok().put("data", names(s.remittanceBanks)));
                case "api/drive/packages": return json(ok().put("data", drivePackages(q)));
                // number() drops a trailing ".0", so an interest of 10.0 is sent as 10.
                case "api/loan/basic": return json(ok().put("data", new JSONObject().put("interest", number(s.interest))));
                case "api/loans": return json(ok().put("data", loans(u)));
                case "api/installments": return json(ok().put("data", installments(u)));
                case "api/users": return json(ok().put("data", myUsers(u)));
                case "api/admins": return json(ok().put("data", admins()));
            }
        }
        // Only POST requests get here: every GET path that passes the known test returns inside
        // the block above.
        switch (path) {
            case "api/add-money": return json(addMoney(u, b));
            case "api/add-money/auto": return json(autoAddMoney(u, b));
            case "api/send-money": return json(sendMoney(u, b));
            case "api/recharge": return json(recharge(u, b));
            case "api/global-recharge": return json(globalRecharge(u, b));
            case "api/bank-transfer": return json(bankTransfer(u, b));
            case "api/mobile-banking": return json(mobileBanking(u, b));
            case "api/remittance": return json(remittance(u, b));
            case "api/drive/buy": return json(driveBuy(u, b));
            case "api/loans": return json(applyLoan(u, b));
            case "api/users": return json(createUser(u, b));
            // Every other known POST path has its own case, so only api/messages reaches this
            // default.
            default: return json(sendMessage(u, b)); // api/messages
        }
    }

    // ---- log-in and sign-up ----

    private JSONObject login(JSONObject b) throws Exception {
        // Errors here put an object keyed by field name under "message", unlike register, which
        // sends a plain string.
        String phone = str(b, "phone"), pin = str(b, "pin");
        if (phone.isEmpty()) return no().put("message", new JSONObject().put("phone", "The phone field is required."));
        if (pin.isEmpty()) return no().put("message", new JSONObject().put("pin", "The pin field is required."));
        User u = s.user(phone);
        if (u == null) return no().put("message", new JSONObject().put("phone", "No account found with this phone number."));
        if (!u.pin.equals(pin)) return no().put("message", new JSONObject().put("pin", "The PIN is incorrect."));
        // The location is overwritten at each login, and becomes "" when the body has none.
        u.location = str(b, "location");
        // 24 random bytes encode to exactly 32 URL-safe Base64 characters. Each login adds a new
        // token and this method removes none.
        byte[] t = new byte[24];
        random.nextBytes(t);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(t);
        s.tokens.put(token, u);
        return ok().put("data", new JSONObject().put("token", token).put("id", u.id));
    }

    private JSONObject register(JSONObject b) throws Exception {
        // A birth certificate has one side, so doc_back stops being required for that document
        // type.
        boolean birth = "Birth Certificate Document".equals(str(b, "doc_type"));
        // Fields are checked in this order and only the first missing one is reported.
        for (String f : new String[]{"name", "phone", "country", "password", "doc_type", "doc_front", "doc_back"}) {
            if (f.equals("doc_back") && birth) continue;
            if (str(b, f).isEmpty()) return no().put("message", "The " + f + " field is required.");
        }
        // The phone must not already belong to a user, because login finds accounts by phone.
        if (s.user(str(b, "phone")) != null) return no().put("message", "The phone has already been taken.");
        byte[] front, back, profile;
        // A decoding failure of any picture, reported as IllegalArgumentException, rejects the
        // whole registration.
        try {
            front = StubServer.decodeOrNull(str(b, "doc_front"));
            back = StubServer.decodeOrNull(str(b, "doc_back"));
            profile = StubServer.decodeOrNull(str(b, "profile"));
        } catch (IllegalArgumentException e) {
            return no().put("message", "The pictures must be base64 images.");
        }
        User u = new User();
        // Post-increment: the account takes the current counter value and the next account gets
        // the one after it.
        u.id = s.nextUserId++;
        u.name = str(b, "name");
        u.phone = str(b, "phone");
        u.country = str(b, "country");
        // Login compares its "pin" field with this value, so the registration password is the
        // login PIN.
        u.pin = str(b, "password");
        u.location = str(b, "location");
        // Self-registered accounts always start at the lowest level with a zero balance.
        u.level = "user";
        u.balance = 0;
        u.doc_type = str(b, "doc_type");
        u.docFront = front;
        u.docBack = back;
        u.profile = profile;
        u.docFrontExt = str(b, "doc_front_ext");
        u.docBackExt = str(b, "doc_back_ext");
        u.docFrontMime = str(b, "doc_front_mime");
        u.docBackMime = str(b, "doc_back_mime");
        s.users.add(u);
        return ok().put("message", "Registration successful. Please log in.");
    }

    private StubServer.Reply profilePicture(String id) throws Exception {
        User u = null;
        try {
            // A non-numeric id leaves u null and ends in the 404 below.
            u = s.userById(Integer.parseInt(id));
        } catch (NumberFormatException ignored) {
        }
        if (u == null || u.profile == null || u.profile.length == 0)
            return StubServer.Reply.json(404, new JSONObject().put("status", false).put("message", "Not found."));
        // A leading 0x89 byte followed by 'P' matches the start of the PNG signature. Any other
        // bytes are labelled JPEG.
        boolean png = u.profile.length > 4 && (u.profile[0] & 0xff) == 0x89 && u.profile[1] == 'P';
        return new StubServer.Reply(200, u.profile, png ? "image/png" : "image/jpeg");
    }

    // ---- money ----

    private JSONObject addMoney(User u, JSONObject b) throws Exception {
        // Checks the required fields, then the PIN, then that the amount is positive. Only the
        // first failure is reported.
        String e = check(u, b, "amount", true, "senderNumber", "trxID", "amount", "id", "pin");
        if (e != null) return fail(e);
        double amount = amount(b, "amount");
        // The id is looked up among mobile gateways first, then bank gateways, and byId compares
        // it as text.
        JSONObject gateway = byId(s.mobileGateways, str(b, "id"));
        if (gateway == null) gateway = byId(s.bankGateways, str(b, "id"));
        if (gateway == null) return fail("Unknown payment gateway.");
        String trx = str(b, "trxID");
        // usedTrx is shared with autoAddMoney, so a transaction id used by either endpoint is
        // refused by both.
        if (s.usedTrx.contains(trx)) return fail("This transaction ID has already been used.");
        s.usedTrx.add(trx);
        // The balance is not changed here: the request is only recorded as pending.
        s.addHistory(u, "Add Money", amount, "pending", details("Gateway", gateway.getString("name"),
                "Sender Number", str(b, "senderNumber"), "Transaction ID", trx));
        return ok().put("message", "Add money request of ৳" + StubServer.money(amount) + " submitted. It will be added after verification.");
    }

    private JSONObject autoAddMoney(User u, JSONObject b) throws Exception {
        // There is no PIN check, since the payment view has already verified this payment.
        String e = check(u, b, "amount", false, "amount", "trx_id", "payment_method", "status");
        if (e != null) return fail(e);
        double amount = amount(b, "amount");
        String status = str(b, "status");
        // Any of three status words is accepted, in any case, so "Completed" passes but "pending"
        // is refused.
        if (!status.equalsIgnoreCase("COMPLETED") && !status.equalsIgnoreCase("paid") && !status.equalsIgnoreCase("success"))
            return fail(NOT_PAID);
        String trx = str(b, "trx_id");
        if (s.usedTrx.contains(trx)) return fail("This transaction has already been used.");
        s.usedTrx.add(trx);
        // Balances are rounded to two decimals after every change, so sums of fractions do not
        // build up error.
        u.balance = StubServer.round2(u.balance + amount);
        s.addHistory(u, "Add Money", amount, "success", details("Method", str(b, "payment_method"), "Transaction ID", trx));
        return ok().put("message", "৳" + StubServer.money(amount) + " added to your balance.");
    }

    private JSONObject sendMoney(User u, JSONObject b) throws Exception {
        String e = check(u, b, "amount", true, "ac_number", "amount", "pin");
        if (e != null) return fail(e);
        double amount = amount(b, "amount");
        // The recipient is found by the phone number given as ac_number.
        User to = s.user(str(b, "ac_number"));
        if (to == null) return fail("No account found with this number.");
        // Compared by reference: it rejects the case where the lookup yields the sender's own User
        // object.
        if (to == u) return fail("You cannot send money to your own account.");
        // An amount equal to the balance is allowed: with a balance of 100, sending 100 leaves 0.
        if (amount > u.balance) return fail("Insufficient balance.");
        u.balance = StubServer.round2(u.balance - amount);
        to.balance = StubServer.round2(to.balance + amount);
        // The transfer writes two history entries, one for each side, each naming the other party.
        s.addHistory(u, "Send Money", amount, "success", details("To", to.phone, "Name", to.name));
        s.addHistory(to, "Receive Money", amount, "success", details("From", u.phone, "Name", u.name));
        return ok().put("message", "৳" + StubServer.money(amount) + " sent to " + to.phone + ".");
    }

    private JSONObject recharge(User u, JSONObject b) throws Exception {
        String e = check(u, b, "amount", true, "number", "sub_operator", "operator_name", "type", "amount", "pin");
        if (e != null) return fail(e);
        double amount = amount(b, "amount");
        // Nothing is deducted unless the whole amount is covered; the balance never goes negative.
        if (amount > u.balance) return fail("Insufficient balance.");
        u.balance = StubServer.round2(u.balance - amount);
        s.addHistory(u, "Mobile Recharge", amount, "success", details("Number", str(b, "number"),
                "Operator", str(b, "operator_name"), "Sub-operator", str(b, "sub_operator"), "Type", str(b, "type")));
        return ok().put("message", "Recharge of ৳" + StubServer.money(amount) + " to " + str(b, "number") + " successful.");
    }

    private JSONObject globalRecharge(User u, JSONObject b) throws Exception {
        // Unlike recharge, this endpoint needs no PIN.
        String e = check(u, b, "amount", false, "number", "amount", "operator");
        if (e != null) return fail(e);
        double amount = amount(b, "amount");
        // The operator must equal a listed name exactly, including case.
        if (!hasName(s.globalOperators, str(b, "operator"))) return fail("Unknown operator.");
        if (amount > u.balance) return fail("Insufficient balance.");
        u.balance = StubServer.round2(u.balance - amount);
        s.addHistory(u, "Global Recharge", amount, "success", details("Number", str(b, "number"), "Operator", str(b, "operator")));
        return ok().put("message", "Global recharge of ৳" + StubServer.money(amount) + " to " + str(b, "number") + " successful.");
    }

    private JSONObject bankTransfer(User u, JSONObject b) throws Exception {
        String e = check(u, b, "amount", true, "bank_name", "ac_name", "ac_number", "district_name", "amount", "pin");
        if (e != null) return fail(e);
        double amount = amount(b, "amount");
        // The bank name must equal a listed bank exactly. Reference is optional and is recorded as
        // "" when absent.
        if (!hasName(s.banks, str(b, "bank_name"))) return fail("Unknown bank.");
        if (amount > u.balance) return fail("Insufficient balance.");
        // The amount is deducted now even though the history status stays pending.
        u.balance = StubServer.round2(u.balance - amount);
        s.addHistory(u, "Bank Transfer", amount, "pending", details("Bank", str(b, "bank_name"), "Account Name", str(b, "ac_name"),
                "Account Number", str(b, "ac_number"), "District", str(b, "district_name"), "Reference", str(b, "reference")));
        return ok().put("message", "Bank transfer of ৳" + StubServer.money(amount) + " submitted and pending.");
    }

    private JSONObject mobileBanking(User u, JSONObject b) throws Exception {
        String e = check(u, b, "amount", true, "mbank_name", "number", "amount", "type", "pin");
        if (e != null) return fail(e);
        double amount = amount(b, "amount");
        if (amount > u.balance) return fail("Insufficient balance.");
        u.balance = StubServer.round2(u.balance - amount);
        // The service name is free text and also forms the history type, for example "X" gives "X
        // Transfer".
        String service = str(b, "mbank_name");
        s.addHistory(u, service + " Transfer", amount, "pending", details("Service", service,
                "Number", str(b, "number"), "Type", str(b, "type")));
        return ok().put("message", service + " transfer of ৳" + StubServer.money(amount) + " submitted and pending.");
    }

    private JSONObject remittance(User u, JSONObject b) throws Exception {
        // The amount field here is transferAmount, not amount.
        String e = check(u, b, "transferAmount", true, "recipientNumber", "recipientName", "transferAmount",
                "senderNumber", "senderName", "bankName", "pin");
        if (e != null) return fail(e);
        double amount = amount(b, "transferAmount");
        if (!hasName(s.remittanceBanks, str(b, "bankName"))) return fail("Unknown bank.");
        if (amount > u.balance) return fail("Insufficient balance.");
        u.balance = StubServer.round2(u.balance - amount);
        s.addHistory(u, "Remittance", amount, "pending", details("Bank", str(b, "bankName"),
                "Recipient", str(b, "recipientName") + " (" + str(b, "recipientNumber") + ")",
                "Sender", str(b, "senderName") + " (" + str(b, "senderNumber") + ")"));
        return ok().put("message", "Remittance of ৳" + StubServer.money(amount) + " submitted and pending.");
    }

    private JSONObject driveBuy(User u, JSONObject b) throws Exception {
        String e = check(u, b, "amount", false, "package_id", "number", "amount");
        if (e != null) return fail(e);
        double amount = amount(b, "amount");
        JSONObject p = byId(s.drivePackages, str(b, "package_id"));
        if (p == null) return fail("Package not found.");
        // The required amount is price minus discount; a price of 100 with a discount of 10
        // requires 90.
        double price = p.getInt("price") - p.getInt("discount");
        // The 0.001 tolerance allows for floating-point error: 90.0005 passes, 90.01 is refused.
        if (Math.abs(amount - price) > 0.001) return fail("The amount must be ৳" + StubServer.money(price) + " for this package.");
        if (amount > u.balance) return fail("Insufficient balance.");
        u.balance = StubServer.round2(u.balance - amount);
        s.addHistory(u, "Drive Offer", amount, "success", details("Package", p.getString("name"),
                "Operator", p.getString("operator"), "Number", str(b, "number"), "Validity", p.getInt("validity") + " Days"));
        return ok().put("message", p.getString("name") + " activated on " + str(b, "number") + ".");
    }

    // ---- loans ----

    private JSONObject applyLoan(User u, JSONObject b) throws Exception {
        // Loan errors use the status/message shape from no(), not the errors field used by the
        // money endpoints.
        for (String f : new String[]{"amount", "month"})
            if (str(b, f).isEmpty()) return no().put("message", "The " + f + " field is required.");
        double amount = amount(b, "amount");
        if (amount <= 0) return no().put("message", "The amount must be a positive number.");
        int months;
        try {
            // A non-integer month such as "3.5" fails parsing, becomes 0, and is refused below.
            months = Integer.parseInt(str(b, "month"));
        } catch (NumberFormatException ex) {
            months = 0;
        }
        if (months <= 0) return no().put("message", "The month must be a positive whole number.");
        // One open loan per user; Loan.isOpen decides what counts as open.
        for (Loan l : s.loans)
            if (l.userId == u.id && l.isOpen()) return no().put("message", "You already have an open loan.");
        // newLoan receives the current interest rate and computes the total and the installments
        // reported below.
        Loan l = s.newLoan(u, amount, months, s.interest, LocalDateTime.now());
        return ok().put("message", "Loan application of ৳" + StubServer.money(amount) + " submitted. Total payable ৳"
                + StubServer.money(l.total) + " in " + months + " installments.");
    }

    private JSONArray loans(User u) throws Exception {
        JSONArray a = new JSONArray();
        // Walks the list backwards so the newest loans come first.
        for (int i = s.loans.size() - 1; i >= 0; i--) {
            Loan l = s.loans.get(i);
            if (l.userId != u.id) continue;
            // The amount is rounded to a whole number, and counts are sent as strings.
            a.put(new JSONObject().put("amount", (int) Math.round(l.amount))
                    .put("installments", String.valueOf(l.months))
                    .put("per_installment", l.perInstallment)
                    .put("status", l.status)
                    .put("total_amount", StubServer.money(l.total))
                    .put("paid_installment", String.valueOf(l.paidCount())));
        }
        return a;
    }

    private JSONArray installments(User u) throws Exception {
        JSONArray a = new JSONArray();
        for (Loan l : s.loans) {
            // Only accepted or closed loans list installments, so a loan still under review adds
            // none.
            if (l.userId != u.id || !("accepted".equals(l.status) || "closed".equals(l.status))) continue;
            for (Loan.Installment i : l.installments)
                a.put(new JSONObject().put("installment_id", i.id).put("next_pay", StubServer.money(i.amount))
                        .put("due_date", i.dueDate.toString()).put("status", i.paid ? "paid" : "unpaid"));
        }
        return a;
    }

    // ---- sub-accounts ----

    private JSONObject createUser(User u, JSONObject b) throws Exception {
        JSONObject errors = new JSONObject();
        // Every missing field is collected, each under its own name as a one-item array.
        // Underscores become spaces in the text, so nid_passport reads "nid passport".
        for (String f : new String[]{"name", "email", "phone", "nid_passport", "level", "pin_code", "password"})
            if (str(b, f).isEmpty()) errors.put(f, new JSONArray().put("The " + f.replace('_', ' ') + " field is required."));
        if (errors.length() > 0) return no().put("errors", errors);
        // Every existing user is checked. Email is compared ignoring case, phone and ID number
        // exactly. A repeated clash on the same key simply overwrites its entry.
        for (User o : s.users) {
            if (o.email.equalsIgnoreCase(str(b, "email")))
                errors.put("email", new JSONArray().put("The email has already been taken."));
            if (o.phone.equals(str(b, "phone")))
                errors.put("phone", new JSONArray().put("The phone has already been taken."));
            if (o.nidPassport.equals(str(b, "nid_passport")))
                errors.put("nid_passport", new JSONArray().put("The nid passport has already been taken."));
        }
        if (errors.length() > 0) return no().put("errors", errors);
        String level = null;
        // The level is matched ignoring case, but the list's own spelling is stored.
        for (String l : LEVELS) if (l.equalsIgnoreCase(str(b, "level"))) level = l;
        // The new level must be strictly below the creator's. A dgm (index 2) may create user or
        // retailer, a plain user none, and a creator whose level is not listed (index -1) none.
        if (level == null || LEVELS.indexOf(level) >= LEVELS.indexOf(u.level))
            return no().put("level_error", "You cannot create an account of level " + str(b, "level") + ".");
        User n = new User();
        n.id = s.nextUserId++;
        n.name = str(b, "name");
        n.email = str(b, "email");
        n.phone = str(b, "phone");
        n.nidPassport = str(b, "nid_passport");
        n.level = level;
        n.pin = str(b, "pin_code");
        n.password = str(b, "password");
        // Sub-accounts take the creator's country, and createdBy links them for the listing below.
        n.country = u.country;
        n.createdBy = u.id;
        s.users.add(n);
        return ok().put("message", "Account for " + n.name + " created.");
    }

    private JSONArray myUsers(User u) throws Exception {
        JSONArray a = new JSONArray();
        // Only accounts this user created directly are listed, not accounts created by them.
        for (User o : s.users)
            if (o.createdBy == u.id)
                a.put(new JSONObject().put("id", o.id).put("name", o.name).put("email", o.email)
                        .put("phone", o.phone).put("level", o.level));
        return a;
    }

    // ---- chat ----

    private JSONArray admins() throws Exception {
        JSONArray a = new JSONArray();
        for (int i = 0; i < s.admins.length(); i++) {
            JSONObject o = s.admins.getJSONObject(i);
            // Only id and name are exposed from each admin row.
            a.put(new JSONObject().put("id", o.getInt("id")).put("name", o.getString("name")));
        }
        return a;
    }

    private JSONObject sendMessage(User u, JSONObject b) throws Exception {
        // Chat replies use a "success" key rather than the "status" key of the other endpoints.
        if (str(b, "message").isEmpty()) return new JSONObject().put("success", false).put("message", "The message field is required.");
        // The receiver must be an admin. After this match the id text is a valid integer, so the
        // parse below cannot fail.
        if (byId(s.admins, str(b, "receiver_id")) == null)
            return new JSONObject().put("success", false).put("message", "The receiver must be an admin.");
        // Message ids come from a counter, so they rise in the order messages are sent.
        s.messages.add(new JSONObject().put("id", s.nextMessageId++).put("sender_id", u.id)
                .put("receiver_id", Integer.parseInt(str(b, "receiver_id"))).put("message", str(b, "message")));
        return new JSONObject().put("success", true).put("message", "Message sent.");
    }

    private JSONObject messagesWith(User u, String adminId) throws Exception {
        JSONArray a = new JSONArray();
        int admin;
        try {
            admin = Integer.parseInt(adminId);
        } catch (NumberFormatException e) {
            // A non-numeric id becomes Integer.MIN_VALUE, which only a sender or receiver with
            // that id could match.
            admin = Integer.MIN_VALUE;
        }
        // Both directions of the conversation are kept in stored order and returned as copies.
        for (JSONObject m : s.messages) {
            int from = m.getInt("sender_id"), to = m.getInt("receiver_id");
            if (from == u.id && to == admin || from == admin && to == u.id) a.put(StubServer.copy(m));
        }
        return new JSONObject().put("messages", a);
    }

    // ---- catalogue ----

    private JSONArray drivePackages(Map<String, String> q) throws Exception {
        // An empty or absent filter applies no filtering.
        String operator = q.getOrDefault("operator", "");
        String regular = q.getOrDefault("regular", "");
        JSONArray a = new JSONArray();
        for (int i = 0; i < s.drivePackages.length(); i++) {
            JSONObject p = s.drivePackages.getJSONObject(i);
            if (!operator.isEmpty() && !p.getString("operator").equalsIgnoreCase(operator)) continue;
            // "1" or "true" selects regular packages. Any other non-empty value selects
            // non-regular ones, so regular=0 lists only non-regular packages.
            if (!regular.isEmpty() && p.getBoolean("regular") != (regular.equals("1") || regular.equalsIgnoreCase("true"))) continue;
            a.put(new JSONObject().put("id", p.getInt("id")).put("name", p.getString("name"))
                    .put("operator", p.getString("operator")).put("type", p.getString("type"))
                    .put("validity", p.getInt("validity")).put("price", p.getInt("price")).put("discount", p.getInt("discount")));
        }
        return a;
    }

    /** Copies of the rows, with a relative image address in field made absolute on this server. */
    private static JSONArray withUrls(JSONArray rows, String base, String field) throws Exception {
        JSONArray a = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject o = StubServer.copy(rows.getJSONObject(i));
            String v = o.optString(field, "");
            // Absolute http(s) addresses are kept as they are; "images/a.png" becomes base +
            // "images/a.png".
            if (!v.isEmpty() && !v.startsWith("http://") && !v.startsWith("https://")) o.put(field, base + v);
            a.put(o);
        }
        return a;
    }

    private static JSONArray names(JSONArray list) throws Exception {
        JSONArray a = new JSONArray();
        // Wraps each plain string in a {"name": ...} object.
        for (int i = 0; i < list.length(); i++) a.put(new JSONObject().put("name", list.getString(i)));
        return a;
    }

    private static boolean hasName(JSONArray list, String name) throws Exception {
        // An exact, case-sensitive match against the plain string list.
        for (int i = 0; i < list.length(); i++) if (list.getString(i).equals(name)) return true;
        return false;
    }

    private static JSONObject byId(JSONArray rows, String id) throws Exception {
        for (int i = 0; i < rows.length(); i++)
            if (String.valueOf(rows.getJSONObject(i).getInt("id")).equals(id)) return rows.getJSONObject(i);
        return null;
    }

    // ---- helpers ----

    /**
     * The common checks of a money endpoint, in order: a required field empty; the PIN (when
     * withPin) not the user's; the amount field not a positive number. Returns the reason or null.
     */
    private static String check(User u, JSONObject b, String amountField, boolean withPin, String... required) throws Exception {
        // Only the first failure is returned, so a missing field hides a wrong PIN.
        for (String f : required) if (str(b, f).isEmpty()) return "The " + f + " field is required.";
        if (withPin && !str(b, "pin").equals(u.pin)) return "The PIN is incorrect.";
        // An unparseable amount comes back as -1 and so fails this positive test.
        if (amount(b, amountField) <= 0) return "The amount must be a positive number.";
        return null;
    }

    /** The field as a number, or -1 when it is not a finite number. */
    private static double amount(JSONObject b, String field) throws Exception {
        try {
            // parseDouble also accepts forms such as "1e2" (100). "NaN" and "Infinity" parse too
            // but are turned into -1.
            double d = Double.parseDouble(str(b, field));
            return Double.isFinite(d) ? d : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The field as trimmed text; "" when missing or null. */
    static String str(JSONObject b, String k) throws Exception {
        Object o = b.opt(k);
        // Non-string values are turned into text, so a JSON number 50 reads as "50".
        return o == null || o == JSONObject.NULL ? "" : o.toString().trim();
    }

    /** Whole numbers without ".0" ("10"), others as they are ("10.5"). */
    private static String number(double d) throws Exception {
        // 5.0 gives "5", while 5.5 gives "5.5".
        return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d);
    }

    private static Map<String, String> details(String... kv) throws Exception {
        Map<String, String> m = new LinkedHashMap<>();
        // Arguments are read as key/value pairs in order, and a key without a value at the end is
        // dropped.
        for (int i = 0; i + 1 < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("status", true);
    }

    private static JSONObject no() throws Exception {
        return new JSONObject().put("status", false);
    }

    private static JSONObject fail(String reason) throws Exception {
        // The reason is a plain string under "errors", unlike createUser's object of per-field
        // arrays.
        return no().put("errors", reason);
    }

    private static StubServer.Reply json(JSONObject o) throws Exception {
        // Every handled result, success or failure, is sent with HTTP 200; the outcome is in the
        // body.
        return StubServer.Reply.json(200, o);
    }
}
