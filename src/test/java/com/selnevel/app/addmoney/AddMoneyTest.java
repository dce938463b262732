/*
 * Exercises the add-money screens against the test server as the demo account logged in by
 * @Before. The manual flows go from a gateway list row, through the clipboard copy and the form
 * activity, to a pending history row on the server. The automatic flow goes through MainActivity's
 * AutoAddMoney page and bdautopay, including a replayed payment. The helpers poll with until,
 * which also advances the looper's clock, because the forms and dialogs post delayed work. Several
 * tests count history rows before and after, so they depend on the shared server's state while
 * they run.
 */
package com.selnevel.app.addmoney;

import static com.selnevel.app.TestSupport.DEMO_PHONE;
import static com.selnevel.app.TestSupport.DEMO_PIN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.codecollection.bdautopay.bdautopay;
import com.google.android.material.tabs.TabLayout;
import com.selnevel.app.MainActivity;
import com.selnevel.app.R;
import com.selnevel.app.TestSupport;
import com.selnevel.app.fragments.BkashDashboardFragment;
import com.selnevel.app.screens.AddMoneyActivity;
import com.selnevel.server.Misreply;
import com.selnevel.server.StubServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Add money: manual deposit through mobile and bank gateways, and automatic deposit. */
@RunWith(RobolectricTestRunner.class)
public class AddMoneyTest {
    /**
     * The shared server, used to read balances and history rows directly.
     */
    private StubServer server;
    /**
     * Sent by the replay check in the auto test, which posts without the UI.
     */
    private String token;

    @Before
    public void logIn() throws Exception {
        server = TestSupport.server();
        token = TestSupport.login(DEMO_PHONE, DEMO_PIN);
    }

    @Test
    public void mobileGatewayTapOpensFormThatFilesPendingDeposit() {
        AddMoneyActivity screen = Robolectric.buildActivity(AddMoneyActivity.class).setup().get();
        // Waits until the mobile page's first row is bound.
        View row = firstRow(screen, AddMoney.class);
        assertEquals("bKash", text(row, R.id.nameTv));
        assertEquals("Send Money", text(row, R.id.transactionTypeTv));
        assertEquals("01711111111", text(row, R.id.numberTv));
        Activity form = tap(screen, row, "01711111111", "bKash");

        // Both values are taken before submitting, so the checks after the reply measure only this
        // deposit.
        double balance = balance();
        int rows = server.histories(DEMO_PHONE).size();
        fill(form, "01812345678", "TRX-MOBILE-1", "500", DEMO_PIN);
        // The form empties its amount field only after the server's reply, so this is the signal
        // that the request finished.
        until("the server's message", () -> text(form, R.id.amountEt).isEmpty());
        // The deposit must be added as exactly one row, at the top of the list.
        assertEquals(rows + 1, server.histories(DEMO_PHONE).size());
        JSONObject row0 = server.histories(DEMO_PHONE).get(0);
        assertEquals("Add Money", row0.optString("history_type"));
        assertEquals("pending", row0.optString("status"));
        // The server stores the typed "500" with two decimals.
        assertEquals("500.00", row0.optString("amount"));
        assertEquals("bKash", row0.optJSONObject("details").optString("Gateway"));
        // A manual deposit stays pending, so the balance must not change.
        assertEquals(balance, balance(), 0.001);
        assertEquals("", text(form, R.id.senderNumberEt) + text(form, R.id.trxIdEt) + text(form, R.id.pinEt));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Add money request of ৳500.00 submitted"));
    }

    /** A gateway list of another shape: the page says so and its spinner goes down. */
    @Test
    public void gatewayListOnAnOddReply() {
        // The single gateway has only an id, so the list cannot be parsed.
        Misreply.serve(server, "api/gateways/mobile", 200, "{\"status\":true,\"data\":[{\"id\":1}]}", 0);
        try {
            Robolectric.buildActivity(AddMoneyActivity.class).setup();
            // Both the parse-error toast and a closed loading dialog are needed, so a stuck
            // spinner also fails the test.
            until("the message", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Response parsing error")
                    && TestSupport.loaded());
        } finally {
            // Runs even on failure, so later tests get the normal gateway list.
            Misreply.restore(server, "api/gateways/mobile");
        }
    }

    @Test
    public void bankTabListsBankGatewaysAndOpensTheForm() {
        AddMoneyActivity screen = Robolectric.buildActivity(AddMoneyActivity.class).setup().get();
        TabLayout tabs = screen.findViewById(R.id.addMoneyTabLayout);
        assertEquals("Bank AddMoney", String.valueOf(tabs.getTabAt(1).getText()));
        // Selecting the second tab is what creates and fills the bank page.
        tabs.getTabAt(1).select();
        View row = firstRow(screen, ManualAddMoney.class);
        assertEquals("Dutch-Bangla Bank", text(row, R.id.nameTv));
        assertEquals("A/C Name: Selnevel Ltd", text(row, R.id.holderNameTv));
        assertEquals("A/C No: 1011100012345", text(row, R.id.accountTv));
        assertEquals("IBN No: BD12DBBL1011100012345", text(row, R.id.ibnTv));
        assertEquals("Branch: Motijheel", text(row, R.id.branchTv));
        assertEquals("Country: Bangladesh", text(row, R.id.countryTv));
        // For a bank row, the account number is what goes to the clipboard.
        Activity form = tap(screen, row, "1011100012345", "Dutch-Bangla Bank");

        fill(form, "01812345678", "TRX-BANK-1", "700", DEMO_PIN);
        until("the server's message", () -> text(form, R.id.amountEt).isEmpty());
        // The newest row holds the typed transaction id and the gateway's name under details.
        JSONObject row0 = server.histories(DEMO_PHONE).get(0);
        assertEquals("TRX-BANK-1", row0.optJSONObject("details").optString("Transaction ID"));
        assertEquals("Dutch-Bangla Bank", row0.optJSONObject("details").optString("Gateway"));
    }

    @Test
    public void autoAddMoneyCancelledThenVerifiedCreditsOnce() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The dashboard's static email is set once the account reply has arrived, and
        // AutoAddMoney's payment needs the user.
        until("the dashboard's user", () -> BkashDashboardFragment.email != null);
        double balance = balance();

        pay(openAutoAddMoney(main), "300");
        // The first payment ends cancelled, and the balance is unchanged.
        assertEquals("Payment Cancelled", ShadowToast.getTextOfLatestToast());
        assertEquals(balance, balance(), 0.001);

        // Back pops AutoAddMoney off the back stack, so the next tap opens a fresh page.
        main.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Called before the second payment, which the test then expects to succeed.
        bdautopay.verifyNextPayment();
        View page = openAutoAddMoney(main);
        pay(page, "300");
        // dialogText returns "" while no dialog is shown, so the poll can start before the dialog
        // exists.
        until("the Congrats dialog", () -> dialogText(R.id.titleTv).equals("Congrats"));
        assertEquals("৳300.00 added to your balance.", dialogText(R.id.msgTv));
        // The 300 is credited exactly once.
        assertEquals(balance + 300, balance(), 0.001);
        // The pay form stays visible after success.
        assertEquals(View.VISIBLE, page.findViewById(R.id.autoPayLay).getVisibility());

        // Rule: the same payment reported again is not credited a second time.
        JSONObject row = server.histories(DEMO_PHONE).get(0);
        assertEquals("success", row.optString("status"));
        // The payment is replayed straight to the server with the same transaction id. Only that
        // id is reused; the name, email and method are arbitrary.
        JSONObject again = new JSONObject().put("name", "x").put("email", "x").put("amount", "300")
                .put("trx_id", row.optJSONObject("details").optString("Transaction ID"))
                .put("payment_method", "stand-in").put("status", "COMPLETED");
        // A transaction id that was already used is refused, and the balance stays at the single
        // credit.
        assertFalse(TestSupport.post("api/add-money/auto", again, token).getBoolean("status"));
        assertEquals(balance + 300, balance(), 0.001);
    }

    @Test
    public void formRefusesBadInputLocallyAndShowsServerErrors() {
        // Opened directly with the extras a gateway tap would pass, so no list is needed.
        Activity form = Robolectric.buildActivity(AddmoneyActivity.class,
                new Intent().putExtra("id", 2).putExtra("name", "Nagad")).setup().get();
        // Each case gets one field wrong: a 10-digit sender number, a blank transaction id, an
        // empty amount or a 3-digit PIN. The last item is the field that must show the error.
        int rows = server.histories(DEMO_PHONE).size();
        // Each refusal marks its field and sends nothing (no loading dialog, no row).
        Object[][] cases = {{"0181234567", "T", "10", "1234", R.id.senderNumberEt},
                {"01812345678", " ", "10", "1234", R.id.trxIdEt},
                {"01812345678", "T", "", "1234", R.id.amountEt},
                {"01812345678", "T", "10", "123", R.id.pinEt}};
        for (Object[] c : cases) {
            fill(form, (String) c[0], (String) c[1], (String) c[2], (String) c[3]);
            shadowOf(Looper.getMainLooper()).idle();
            // The error is set on the field that was wrong.
            assertNotNull(((EditText) form.findViewById((Integer) c[4])).getError());
            // No dialog has shown in this test, so a null latest dialog proves that no loading
            // dialog opened and nothing was sent.
            assertNull(ShadowDialog.getLatestDialog());
        }
        // None of the refused cases reached the server.
        assertEquals(rows, server.histories(DEMO_PHONE).size());

        fill(form, "01812345678", "TRX-NAGAD-1", "50", "9999");
        // A wrong PIN passes the local checks and fails on the server, which the form shows as a
        // toast.
        until("the PIN error", () -> "The PIN is incorrect.".equals(ShadowToast.getTextOfLatestToast()));
        fill(form, "01812345678", "TRX-NAGAD-1", "50", DEMO_PIN);
        until("the deposit", () -> text(form, R.id.amountEt).isEmpty());
        // Same transaction id with a new amount: the server refuses it, and the form shows the
        // message on the PIN field.
        fill(form, "01812345678", "TRX-NAGAD-1", "60", DEMO_PIN);
        until("the reused id error", () -> "This transaction ID has already been used."
                .equals(String.valueOf(((EditText) form.findViewById(R.id.pinEt)).getError())));
        // Only the one accepted deposit added a row.
        assertEquals(rows + 1, server.histories(DEMO_PHONE).size());
    }

    // ---- helpers ----

    private double balance() {
        // Read live from the server's record, not from the app.
        return server.user(DEMO_PHONE).balance;
    }

    /** Idles the main looper, letting delayed posts run, until the condition holds. */
    private static void until(String what, BooleanSupplier condition) {
        // idle() in waitFor runs only tasks that are already due. Advancing the clock 100 ms on
        // each poll also runs delayed posts, such as a form reset or a dialog shown later.
        TestSupport.waitFor(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    private static String text(Object in, int id) {
        // Takes either an activity or a view, so the same helper reads form fields and list rows.
        View v = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    private static String dialogText(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns "" when there is no dialog or no such view, so polling before the dialog appears
        // does not throw.
        TextView v = d == null ? null : d.findViewById(id);
        return v == null ? "" : v.getText().toString();
    }

    /** The first row of the pager page of that class, once the server's gateways are listed. */
    private static View firstRow(AppCompatActivity screen, Class<? extends Fragment> page) {
        // An array gives the lambda a slot it can write to.
        RecyclerView[] list = new RecyclerView[1];
        until("the gateways", () -> {
            // Pages are looked up on every poll because the pager creates them later. Only a page
            // of the requested class with a view counts.
            for (Fragment f : screen.getSupportFragmentManager().getFragments())
                if (page.isInstance(f) && f.getView() != null) list[0] = f.getView().findViewById(R.id.itemRecyclerView);
            // Done only once row 0 has a bound holder, not just once the list exists.
            return list[0] != null && list[0].findViewHolderForAdapterPosition(0) != null;
        });
        return list[0].findViewHolderForAdapterPosition(0).itemView;
    }

    /** Taps the row: the number is on the clipboard and the form opens for the gateway. */
    private static Activity tap(Activity screen, View row, String copied, String gateway) {
        // A row tap copies the row's number and starts the form.
        row.performClick();
        ClipboardManager clip = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text must be the row's number or account.
        assertEquals(copied, clip.getPrimaryClip().getItemAt(0).getText().toString());
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(AddmoneyActivity.class.getName(), next.getComponent().getClassName());
        // The form is built from the started intent, so it gets the gateway's extras.
        Activity form = Robolectric.buildActivity(AddmoneyActivity.class, next).setup().get();
        assertEquals(gateway, text(form, R.id.nameTv));
        return form;
    }

    /**
     * All four fields are always set before submit, so each call replaces the previous entry
     * completely.
     */
    private static void fill(Activity form, String sender, String trx, String amount, String pin) {
        ((EditText) form.findViewById(R.id.senderNumberEt)).setText(sender);
        ((EditText) form.findViewById(R.id.trxIdEt)).setText(trx);
        ((EditText) form.findViewById(R.id.amountEt)).setText(amount);
        ((EditText) form.findViewById(R.id.pinEt)).setText(pin);
        form.findViewById(R.id.submitBtn).performClick();
    }

    /** Taps the dashboard's addMoneyBtn and waits until AutoAddMoney has its key. */
    private static View openAutoAddMoney(MainActivity main) {
        // The button swaps the AutoAddMoney page into nav_container, which only happens once the
        // looper idles.
        main.findViewById(R.id.addMoneyBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment page = main.getSupportFragmentManager().findFragmentById(R.id.nav_container);
        assertTrue(page instanceof AutoAddMoney);
        // Taken right after the page opens, so this is the page's loading dialog. Its closing
        // means the payment key has arrived.
        Dialog loading = ShadowDialog.getLatestDialog();
        until("the payment key", () -> !loading.isShowing());
        return page.getView();
    }

    private static void pay(View page, String amount) {
        ((EditText) page.findViewById(R.id.amountEt)).setText(amount);
        // The outcome shows up later as a toast or a dialog, which callers check.
        page.findViewById(R.id.payBtn).performClick();
    }
}
