/*
 * Tests the screens that send money out, under Robolectric, against the test server reached
 * through TestSupport, with the demo account logged in before each test. The form helpers open a
 * screen through open, which keeps its controller in CONTROLLERS for comeBack. They then type into
 * its fields and the four PIN boxes. answer presses the send button and returns the newest toast.
 * taken and refused compare the server's balance and history rows before and after the press.
 * Replies swapped with Misreply are always restored in finally blocks.
 */
package com.selnevel.app.screens;

import static android.os.Looper.getMainLooper;
import static com.selnevel.app.TestSupport.DEMO_PHONE;
import static com.selnevel.app.TestSupport.loaded;
import static com.selnevel.app.TestSupport.server;
import static com.selnevel.app.TestSupport.volleyThreads;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.selnevel.app.R;
import com.selnevel.app.TestSupport;
import com.selnevel.server.Misreply;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Money out: send money, recharge, global recharge, bank transfer, mobile banking, remittance. */
@RunWith(RobolectricTestRunner.class)
public class MoneyOutTest {
    /**
     * The four PIN boxes in order. pin writes the i-th digit into the i-th box, and cleared checks
     * all four.
     */
    private static final int[] PIN = {R.id.pin_one, R.id.pin_two, R.id.pin_three, R.id.pin_four};
    /**
     * Maps each activity made by open to its controller. comeBack looks screens up here, so it
     * works only on screens opened through open.
     */
    private static final Map<Activity, ActivityController<? extends Activity>> CONTROLLERS = new HashMap<>();

    @Before
    public void logIn() throws Exception {
        TestSupport.login(DEMO_PHONE, TestSupport.DEMO_PIN);
    }

    @Test
    public void sendMoneyToAnotherAccount() throws Exception {
        Activity a = sendMoneyForm(other(), "100", "1234");
        // Checks the success toast, a 100 debit from the demo balance, and a new "Send Money"
        // history row marked success.
        taken(a, R.id.tapForSend, 100, "৳100.00 sent to 01811111111.", "Send Money", "success");
        // The receiver must end up holding exactly the 100 sent.
        assertEquals(100, server().user("01811111111").balance, 0.001);
        // A successful send empties the number, the amount and all four PIN boxes.
        cleared(a, R.id.ac_numberEt, R.id.amountEt);
    }

    @Test
    public void rechargeFindsOperatorAndTakesAmountTile() throws Exception {
        Recharge a = open(Recharge.class, null);
        type(a, R.id.numberEt, "01712345678");
        ImageView logo = a.findViewById(R.id.operatorIcon);
        // The logo appears once the typed prefix names an operator. The test waits for a bitmap to
        // be set, not only for visibility.
        until("the operator logo", () -> logo.getVisibility() == View.VISIBLE && logo.getDrawable() instanceof BitmapDrawable);
        android.graphics.Bitmap shown = ((BitmapDrawable) logo.getDrawable()).getBitmap();
        android.graphics.Bitmap gp = BitmapFactory.decodeResource(a.getResources(), R.drawable.grameenphone);
        // The screen holds its own drawable object, so the centre pixel of the bitmap shown is
        // compared with the same pixel of the decoded resource.
        assertEquals(gp.getPixel(gp.getWidth() / 2, gp.getHeight() / 2), shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
        // The third amount tile puts its value into the amount field.
        a.findViewById(R.id.amount3Lay).performClick();
        assertEquals("100", text(a, R.id.amountEt));
        pin(a, "1234");
        JSONObject details = taken(a, R.id.tapForSend, 100, "Recharge of ৳100.00 to 01712345678 successful.",
                "Mobile Recharge", "success");
        assertEquals("Gramenphone", details.getString("Operator"));
        assertEquals("GP", details.getString("Sub-operator"));
        cleared(a, R.id.numberEt, R.id.amountEt);
    }

    @Test
    public void globalRechargeHeldUntilComplete() throws Exception {
        GlobalRecharge a = open(GlobalRecharge.class, null);
        // The operator at position 2 is the one the server must record in the row's details.
        String operator = pick(a, 2);
        type(a, R.id.numberEt, "919800000000");
        type(a, R.id.amountEt, "75");
        pin(a, "1234");
        JSONObject details = taken(a, R.id.sendBtn, 75, "Global recharge of ৳75.00 to 919800000000 successful.",
                "Global Recharge", "success");
        assertEquals(operator, details.getString("Operator"));
        cleared(a, R.id.numberEt, R.id.amountEt);
        // A second top-up needs the PIN again.
        int rows = server().histories(DEMO_PHONE).size();
        type(a, R.id.numberEt, "919800000000");
        type(a, R.id.amountEt, "75");
        // The PIN boxes were cleared by the success, so the screen asks for the PIN again before
        // sending anything.
        assertEquals("Enter your pin", answer(a, R.id.sendBtn));
        assertEquals(rows, server().histories(DEMO_PHONE).size());
    }

    /** Coming back to the screen reloads the banks: the chosen one is still sent, and no threads pile up. */
    @Test
    public void bankTransferToServersBank() throws Exception {
        // comeBack reloads the bank list, and the selection is read afterwards, so the bank
        // expected is the one still selected after the reloads.
        Activity a = bankForm("300", "1234");
        comeBack(a);
        String bank = ((Spinner) a.findViewById(R.id.spinner)).getSelectedItem().toString();
        JSONObject details = taken(a, R.id.tapForSend, 300, "Bank transfer of ৳300.00 submitted and pending.",
                "Bank Transfer", "pending");
        assertEquals(bank, details.getString("Bank"));
        cleared(a, R.id.accountNameEt, R.id.districtNameEt, R.id.acNumberEt, R.id.referenceEt, R.id.amountEt);
    }

    @Test
    public void mobileBankingSendsChosenType() throws Exception {
        Activity a = mobileBankingForm("250", "1234");
        // The title comes from the "service" extra that open put on the intent.
        assertEquals("bKash Transfer", text(a, R.id.toolbar_title));
        JSONObject details = taken(a, R.id.tapForSend, 250, "bKash transfer of ৳250.00 submitted and pending.",
                "bKash Transfer", "pending");
        // The type picked at position 1 is sent and stored as the row's "Type".
        assertEquals("Agent Number", details.getString("Type"));
        cleared(a, R.id.numberEt, R.id.amountEt);
    }

    @Test
    public void remittanceToServersBank() throws Exception {
        Activity a = remittanceForm("400", "1234");
        comeBack(a);
        String bank = ((Spinner) a.findViewById(R.id.spinner)).getSelectedItem().toString();
        JSONObject details = taken(a, R.id.tapForSend, 400, "Remittance of ৳400.00 submitted and pending.",
                "Remittance", "pending");
        assertEquals(bank, details.getString("Bank"));
        cleared(a, R.id.recipient_number, R.id.recipient_name, R.id.transfer_amount, R.id.sender_number, R.id.sender_name);
    }

    /** Wrong PIN and an amount over the balance, on each screen that sends the PIN to the server. */
    @Test
    public void serverRefusesWrongPinAndOverdraft() throws Exception {
        // Each screen gets two tries: even i uses a wrong PIN with 50, odd i uses a huge amount
        // with the right PIN. i below 2 is send money, below 4 recharge, below 6 bank, below 8
        // mobile banking, and the rest remittance. For example, i = 5 is the bank form with the
        // overdraft.
        for (int i = 0; i < 10; i++) {
            boolean wrongPin = i % 2 == 0;
            // The overdraft is eleven digits: more than an int holds.
            String amount = wrongPin ? "50" : "99999999999", pin = wrongPin ? "9999" : "1234";
            Activity a = i < 2 ? sendMoneyForm(other(), amount, pin) : i < 4 ? rechargeForm(amount, pin)
                    : i < 6 ? bankForm(amount, pin) : i < 8 ? mobileBankingForm(amount, pin) : remittanceForm(amount, pin);
            refused(a, R.id.tapForSend, wrongPin ? "The PIN is incorrect." : "Insufficient balance.");
            // With no field ids given, only the four PIN boxes must be empty after a refusal.
            cleared(a);
        }
    }

    @Test
    public void sendMoneyRefusesUnknownAccountAndOneself() throws Exception {
        refused(sendMoneyForm("01799999999", "50", "1234"), R.id.tapForSend, "No account found with this number.");
        refused(sendMoneyForm(DEMO_PHONE, "50", "1234"), R.id.tapForSend, "You cannot send money to your own account.");
    }

    /** Refused on the phone, with no request: a bad number or too small a recharge; a wrong PIN for a global one. */
    @Test
    public void refusedWithoutRequest() throws Exception {
        // The balance and row count are taken at the start so the end can show nothing reached the
        // server.
        double before = balance();
        int rows = server().histories(DEMO_PHONE).size();
        // Each case is a number, an amount and the error the form must set. The amount case sets
        // it on the amount field, the others on the number field.
        String[][] cases = {{"0171234567", "50", "Number must be 11 digits"},
                {"17123456789", "50", "Recharge number starts with 0"}, {"01712345678", "19", "Recharge amount must be 20 or higher"}};
        for (String[] c : cases) {
            Recharge a = open(Recharge.class, null);
            type(a, R.id.numberEt, c[0]);
            type(a, R.id.amountEt, c[1]);
            pin(a, "1234");
            a.findViewById(R.id.tapForSend).performClick();
            TextView field = a.findViewById(c[2].startsWith("Recharge amount") ? R.id.amountEt : R.id.numberEt);
            assertEquals(c[2], String.valueOf(field.getError()));
        }
        // The operator follows the number: a prefix no operator has leaves none chosen.
        Recharge r = open(Recharge.class, null);
        type(r, R.id.numberEt, "01712345678");
        // Retyping a prefix no operator has must clear the operator the first number had found.
        type(r, R.id.numberEt, "01112345678");
        type(r, R.id.amountEt, "50");
        pin(r, "1234");
        assertEquals("Please enter a valid operator number.", answer(r, R.id.tapForSend));
        // A PIN box cleared after the four were typed leaves no PIN to send.
        Activity bank = bankForm("50", "1234");
        // Emptying the second box leaves only three digits, so the PIN is refused on the phone.
        type(bank, R.id.pin_two, "");
        assertEquals("Enter your 4-digit PIN", answer(bank, R.id.tapForSend));
        GlobalRecharge g = open(GlobalRecharge.class, null);
        pick(g, 1);
        type(g, R.id.numberEt, "919800000000");
        type(g, R.id.amountEt, "75");
        // The global recharge screen checks the PIN itself, so 4321 is refused before any request.
        pin(g, "4321");
        assertEquals("Your pin is wrong...", answer(g, R.id.sendBtn));
        // Half a second of real time lets any request that did leave reach the server before the
        // balance and rows are compared.
        long end = System.currentTimeMillis() + 500;
        until("a moment", () -> System.currentTimeMillis() > end);
        assertEquals(before, balance(), 0.001);
        assertEquals(rows, server().histories(DEMO_PHONE).size());
    }

    /** A transfer whose answer comes after the screen gave up is not sent a second time. */
    @Test
    public void lateAnswerIsNotSentAgain() throws Exception {
        String[] paths = {"api/send-money", "api/bank-transfer", "api/mobile-banking"};
        Activity[] forms = {sendMoneyForm(other(), "10", "1234"), bankForm("10", "1234"), mobileBankingForm("10", "1234")};
        AtomicInteger[] requests = new AtomicInteger[paths.length];
        try {
            for (int i = 0; i < paths.length; i++) {
                // Each path answers only after 10.5 s, so the screen's own timeout ends first. The
                // returned counter counts the requests that path receives.
                requests[i] = Misreply.serve(server(), paths[i], 200, "{\"status\":true,\"message\":\"late\"}", 10_500);
                forms[i].findViewById(R.id.tapForSend).performClick();
            }
            long end = System.currentTimeMillis() + 11_500;
            // Real sleeps let the delayed server replies arrive, while idleFor runs the screens'
            // timers on the looper's fake clock. 11.5 s covers the 10.5 s delay.
            while (System.currentTimeMillis() < end) {
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(50);
            }
            // A count above 1 would mean the transfer was sent again after the screen gave up.
            for (int i = 0; i < paths.length; i++) assertEquals(paths[i], 1, requests[i].get());
            until("the screens give up", TestSupport::loaded);
        } finally {
            for (String path : paths) Misreply.restore(server(), path);
        }
    }

    /** Replies of another shape: the global recharge screen says so and lets the user go on. */
    @Test
    public void globalRechargeSurvivesOddReplies() throws Exception {
        // The second operator lacks a name, so reading the list fails on it.
        Misreply.serve(server(), "api/global-operators", 200, "{\"status\":true,\"data\":[{\"name\":\"A\"},{}]}", 0);
        try {
            GlobalRecharge a = open(GlobalRecharge.class, null);
            until("the list's error", () -> "Error loading operator list.".equals(ShadowToast.getTextOfLatestToast()));
            until("the spinner", TestSupport::loaded);
            // Only the operator read before the failing entry stays in the spinner.
            assertEquals(1, ((Spinner) a.findViewById(R.id.spinner)).getCount());
        } finally {
            Misreply.restore(server(), "api/global-operators");
        }
        // A success status with no message makes the screen's reply parsing fail. The test checks
        // that the user is told and the spinner closes.
        Misreply.serve(server(), "api/global-recharge", 200, "{\"status\":true}", 0);
        try {
            GlobalRecharge a = open(GlobalRecharge.class, null);
            pick(a, 1);
            type(a, R.id.numberEt, "919800000000");
            type(a, R.id.amountEt, "75");
            pin(a, "1234");
            assertTrue(answer(a, R.id.sendBtn).startsWith("Response parsing error: "));
            until("the spinner", TestSupport::loaded);
        } finally {
            Misreply.restore(server(), "api/global-recharge");
        }
    }

    // ---- the forms, filled as a person would ----

    private static Activity sendMoneyForm(String to, String amount, String pin) {
        Activity a = open(SendMoney.class, null);
        type(a, R.id.ac_numberEt, to);
        type(a, R.id.amountEt, amount);
        pin(a, pin);
        return a;
    }

    private static Activity rechargeForm(String amount, String pin) {
        Activity a = open(Recharge.class, null);
        // A fixed number with a known operator prefix, so only the amount and the PIN decide the
        // outcome.
        type(a, R.id.numberEt, "01812345678");
        type(a, R.id.amountEt, amount);
        pin(a, pin);
        return a;
    }

    private static Activity bankForm(String amount, String pin) {
        Activity a = open(BankTransfer.class, null);
        // The bank list comes from the server. pick waits for it before choosing position 1.
        pick(a, 1);
        type(a, R.id.accountNameEt, "Rahim Uddin");
        type(a, R.id.districtNameEt, "Dhaka");
        type(a, R.id.acNumberEt, "1234567890");
        type(a, R.id.referenceEt, "rent");
        type(a, R.id.amountEt, amount);
        pin(a, pin);
        return a;
    }

    private static Activity mobileBankingForm(String amount, String pin) {
        Activity a = open(MobileBanking.class, "bKash");
        pick(a, 1);
        type(a, R.id.numberEt, "01912345678");
        type(a, R.id.amountEt, amount);
        pin(a, pin);
        return a;
    }

    private static Activity remittanceForm(String amount, String pin) {
        Activity a = open(RemittanceActivity.class, null);
        pick(a, 2);
        type(a, R.id.recipient_number, "01512345678");
        type(a, R.id.recipient_name, "Karim");
        type(a, R.id.transfer_amount, amount);
        type(a, R.id.sender_number, "447700900000");
        type(a, R.id.sender_name, "Salma");
        pin(a, pin);
        return a;
    }

    // ---- helpers ----

    /** A second registered account (registered once; a second try is refused as taken). */
    private static String other() throws Exception {
        // The reply is not checked, so when the number is already registered the refusal fails
        // nothing and the same number is returned.
        TestSupport.post("api/register", new JSONObject().put("name", "Rita").put("phone", "01811111111")
                .put("country", "Bangladesh").put("password", "4321").put("doc_type", "Birth Certificate Document")
                .put("doc_front", "AAAA"), null);
        return "01811111111";
    }

    private static <T extends Activity> T open(Class<T> screen, String service) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), screen);
        // The extra is added only when a service is given. Mobile banking reads it for its title
        // and the type of transfer.
        if (service != null) i.putExtra("service", service);
        ActivityController<T> c = Robolectric.buildActivity(screen, i).setup();
        CONTROLLERS.put(c.get(), c);
        return c.get();
    }

    /** Leaves the screen and comes back three times; each time it reloads its list, and no Volley threads are added. */
    private static void comeBack(Activity a) {
        // The first load must finish before threads are counted, or its own thread could be
        // counted as a new one.
        until("the list", TestSupport::loaded);
        long threads = volleyThreads();
        for (int i = 0; i < 3; i++) {
            // Each cycle runs onPause, onStop, onRestart, onStart and onResume, and the screen
            // reloads its list on the way back.
            CONTROLLERS.get(a).pause().stop().restart().start().resume();
            until("the list again", TestSupport::loaded);
        }
        assertEquals(threads, volleyThreads());
    }

    private static void type(Activity a, int id, String s) {
        ((TextView) a.findViewById(id)).setText(s);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void pin(Activity a, String pin) {
        // Each box gets one character. A PIN shorter than four characters throws on substring.
        for (int i = 0; i < 4; i++) type(a, PIN[i], pin.substring(i, i + 1));
    }

    /** Waits for the spinner to hold more than position items, picks that one and returns it. */
    private static String pick(Activity a, int position) {
        Spinner s = a.findViewById(R.id.spinner);
        // The items come from the server, so the spinner may still be empty when the screen opens.
        until("the spinner's items", () -> s.getCount() > position);
        s.setSelection(position);
        // onItemSelected is delivered through the main looper, so the looper runs before the
        // selection is read.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        return s.getSelectedItem().toString();
    }

    private static void until(String what, BooleanSupplier condition) {
        TestSupport.waitFor(what, () -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        });
    }

    /** Taps the button (holds it down for the ModernButton) and returns the next toast. */
    private static String answer(Activity a, int button) {
        // The toast count is taken before the press so an earlier toast is not read as this
        // answer.
        int n = ShadowToast.shownToastCount();
        View b = a.findViewById(button);
        if (button == R.id.sendBtn) {
            // The send button acts on being held. A press at (5, 5), then 1.1 s of looper time,
            // completes the hold without any ACTION_UP.
            b.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1100));
        } else {
            b.performClick();
        }
        until("a message", () -> ShadowToast.shownToastCount() > n);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Sends; the server's message is shown, the amount leaves the balance, a row is written: its details. */
    private static JSONObject taken(Activity a, int button, double amount, String message, String type, String status)
            throws Exception {
        double before = balance();
        assertEquals(message, answer(a, button));
        // For example, a balance of 1000 with 100 sent must read 900, within a thousandth.
        assertEquals(before - amount, balance(), 0.001);
        // Index 0 is taken as the newest history row, the one this send wrote.
        JSONObject row = server().histories(DEMO_PHONE).get(0);
        assertEquals(type, row.getString("history_type"));
        assertEquals(status, row.getString("status"));
        return row.getJSONObject("details");
    }

    /** Sends; the server's error is shown and the balance and rows stay. */
    private static void refused(Activity a, int button, String error) {
        double before = balance();
        int rows = server().histories(DEMO_PHONE).size();
        assertEquals(error, answer(a, button));
        assertEquals(before, balance(), 0.001);
        assertEquals(rows, server().histories(DEMO_PHONE).size());
    }

    /** The given fields and the four PIN boxes are empty. */
    private static void cleared(Activity a, int... fields) {
        for (int id : fields) assertTrue("field cleared", text(a, id).isEmpty());
        for (int id : PIN) assertTrue("PIN box cleared", text(a, id).isEmpty());
    }

    private static double balance() {
        // The balance is read from the server, not from the screen, so it reflects what was
        // actually debited.
        return server().user(DEMO_PHONE).balance;
    }
}
