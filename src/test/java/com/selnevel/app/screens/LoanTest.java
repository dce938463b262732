/*
 * Tests the loan screens under Robolectric against the test server reached through TestSupport.
 * Each test logs in, drives the screens by clicking their views, and waits with until, which also
 * runs the main looper's clock forward. It then checks both the rows the server holds
 * (server().loans) and the text the lists show. Misreply swaps a path's reply for a fixed status
 * and body, and every swap is undone in a finally block so later tests see the normal server.
 */
package com.selnevel.app.screens;

import static com.selnevel.app.TestSupport.DEMO_PHONE;
import static com.selnevel.app.TestSupport.DEMO_PIN;
import static com.selnevel.app.TestSupport.loaded;
import static com.selnevel.app.TestSupport.login;
import static com.selnevel.app.TestSupport.post;
import static com.selnevel.app.TestSupport.server;
import static com.selnevel.app.TestSupport.volleyThreads;
import static com.selnevel.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selnevel.app.R;
import com.selnevel.app.adapters.LoanRecordsAdapter;
import com.selnevel.app.model.LoanRecords;
import com.selnevel.server.Loan;
import com.selnevel.server.Misreply;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Loans: apply on LoanActivity, then the records and installments of LoanRecordsActivity. */
@RunWith(RobolectricTestRunner.class)
public class LoanTest {

    /**
     * A fresh account is needed because the demo account already has an open loan, and a second
     * one would be refused, as the last test shows.
     */
    @Test
    public void applyCreatesPendingLoanListedInRecords() throws Exception {
        String demoToken = login(DEMO_PHONE, DEMO_PIN);
        // The new user is created with the demo account's token. The phone and PIN set here are
        // the ones logged in with below.
        JSONObject made = post("api/users", new JSONObject().put("name", "Loan Taker").put("email", "taker@example.com")
                .put("phone", "01811111117").put("nid_passport", "NID-LOAN-7").put("level", "user")
                .put("pin_code", "5678").put("password", "secret7"), demoToken);
        // The reply's text is the failure message, so a refused creation shows the server's
        // reason.
        assertEquals(made.toString(), true, made.getBoolean("status"));
        // From here the screens act as the new account, which is why its phone number is the one
        // used to look up loans.
        login("01811111117", "5678");

        Activity loan = Robolectric.buildActivity(LoanActivity.class).setup().get();
        TextView interest = loan.findViewById(R.id.maxInterestTv);
        // The rate comes from the server, so the test waits until the label ends in " %" before
        // using it.
        until("interest", () -> interest.getText().toString().endsWith(" %"));
        pick(loan, R.id.amount1Lay, R.id.amount3Lay, R.id.guessAmountTv, "20000");
        pick(loan, R.id.month1Lay, R.id.month2Lay, R.id.loanTimeTv, "12 Months");
        loan.findViewById(R.id.submitBtn).performClick();
        // peekNextStartedActivity leaves the intent in place, so getNextStartedActivity can still
        // take it below.
        until("records opened", () -> shadowOf(loan).peekNextStartedActivity() != null);

        List<Loan> loans = server().loans("01811111117");
        assertEquals(1, loans.size());
        Loan l = loans.get(0);
        assertEquals("pending", l.status);
        // The rate shown on screen must be the one stored, parsed back from text such as "9.5 %".
        assertEquals(Double.parseDouble(interest.getText().toString().replace(" %", "")), l.interest, 0);
        assertEquals(20000, l.amount, 0);
        assertEquals(12, l.months);
        assertEquals(12, l.installments.size());
        // For example, at 10 % interest the total is 20000 × 1.10 = 22000, and each of the 12
        // installments is 22000 / 12 ≈ 1833.33. The tolerance is half a cent.
        assertEquals(20000 * (1 + l.interest / 100), l.total, 0.005);
        assertEquals(l.total / 12, l.perInstallment, 0.005);

        Intent next = shadowOf(loan).getNextStartedActivity();
        assertEquals(LoanRecordsActivity.class.getName(), next.getComponent().getClassName());
        // The records screen is built from the intent the loan screen started, so it gets whatever
        // extras the loan screen put in it.
        Activity records = Robolectric.buildActivity(LoanRecordsActivity.class, next).setup().get();
        View row = row(records, R.id.loanRecords, 0);
        assertEquals("Pending", text(row, R.id.statusTv));
        // No installment of a pending loan is paid, so the row reads 0 of 12.
        assertEquals("0/12", text(row, R.id.totalInstallments));
        assertEquals("20000", text(row, R.id.totalDueAmountTv));
        // The US locale keeps the decimal point a dot whatever the machine's default locale is.
        assertEquals(String.format(java.util.Locale.US, "%.2f", l.total), text(row, R.id.totalAmountTv));
        // The per-installment amount is shown as Java's plain double-to-string, not rounded to two
        // places.
        assertEquals(l.perInstallment + "", text(row, R.id.perInstallment));
        assertEquals(View.GONE, row.findViewById(R.id.installmentBtn).getVisibility());
    }

    /**
     * Relies on the seeded demo loan, which is accepted and partly paid.
     */
    @Test
    public void recordsShowAcceptedLoanWhoseButtonListsItsBills() throws Exception {
        login(DEMO_PHONE, DEMO_PIN);
        Loan l = server().loans(DEMO_PHONE).get(0);
        Activity records = Robolectric.buildActivity(LoanRecordsActivity.class).setup().get();
        View row = row(records, R.id.loanRecords, 0);
        assertEquals("Accepted", text(row, R.id.statusTv));
        // The paid count comes from the server's own loan, so the row must agree with paidCount().
        assertEquals(l.paidCount() + "/" + l.months, text(row, R.id.totalInstallments));
        assertEquals(String.format(java.util.Locale.US, "%.2f", l.total), text(row, R.id.totalAmountTv));
        // The due column shows the principal rounded to a whole number.
        assertEquals(Math.round(l.amount) + "", text(row, R.id.totalDueAmountTv));
        View button = row.findViewById(R.id.installmentBtn);
        assertEquals(View.VISIBLE, button.getVisibility());

        button.performClick();
        Intent next = shadowOf(records).getNextStartedActivity();
        assertEquals(InstallmentsActivity.class.getName(), next.getComponent().getClassName());
        Activity bills = Robolectric.buildActivity(InstallmentsActivity.class, next).setup().get();
        RecyclerView list = bills.findViewById(R.id.recyclerView);
        // The adapter is filled from the server's reply, so the first row must appear before the
        // item count means anything.
        row(bills, R.id.recyclerView, 0);
        assertEquals(l.installments.size(), list.getAdapter().getItemCount());
        for (int i = 0; i < 3; i++) { // the seed's loan: the first two paid, the third not
            Loan.Installment bill = l.installments.get(i);
            View r = row(bills, R.id.recyclerView, i);
            assertEquals("Bill No: #" + bill.id, text(r, R.id.billNoTv));
            assertEquals(String.format(java.util.Locale.US, "Amount: %.2f", bill.amount), text(r, R.id.dueTv));
            assertEquals("Last Date: " + bill.dueDate, text(r, R.id.dateTv));
            // The label follows each bill's paid flag, so paid bills read "Paid" and unpaid ones
            // "Pay".
            assertEquals(bill.paid ? "Paid" : "Pay", text(r, R.id.payBTn));
        }
        assertEquals("Pay", text(row(bills, R.id.recyclerView, 2), R.id.payBTn));

        // A row that showed an accepted loan, rebound to a pending one, hides the button again.
        ArrayList<LoanRecords> loans = new ArrayList<>();
        // One holder bound first to an accepted record and then to a pending one imitates a
        // recycled row.
        for (String status : new String[]{"accepted", "pending"}) {
            LoanRecords r = new LoanRecords();
            r.setStatus(status);
            loans.add(r);
        }
        LoanRecordsAdapter adapter = new LoanRecordsAdapter(records, loans);
        LoanRecordsAdapter.ViewHolder holder = adapter.onCreateViewHolder(records.findViewById(R.id.loanRecords), 0);
        adapter.onBindViewHolder(holder, 0);
        adapter.onBindViewHolder(holder, 1);
        // If binding a pending record did not set GONE, the button shown for the accepted record
        // would stay visible.
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.installmentBtn).getVisibility());
    }

    /** A failed or odd reply closes the spinner and says so; coming back to the loan screen starts no threads. */
    @Test
    public void loanScreensOnFailedOrOddReplies() throws Exception {
        login(DEMO_PHONE, DEMO_PIN);
        // The loans list gets an HTTP 500 with an empty object as its body.
        Misreply.serve(server(), "api/loans", 500, "{}", 0);
        try {
            Robolectric.buildActivity(LoanRecordsActivity.class).setup();
            until("the error", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Network error"));
            // The spinner must also close after the failure, not only the toast appear.
            until("the spinner", () -> loaded());
        } finally {
            Misreply.restore(server(), "api/loans");
        }
        // Both replies carry a status and no data, so reading their fields fails.
        Misreply.serve(server(), "api/loan/basic", 200, "{\"status\":true}", 0);
        Misreply.serve(server(), "api/loans", 200, "{\"status\":true}", 0);
        try {
            ActivityController<LoanActivity> c = Robolectric.buildActivity(LoanActivity.class).setup();
            Activity loan = c.get();
            String interest = ((TextView) loan.findViewById(R.id.maxInterestTv)).getText().toString();
            // Three leave-and-return cycles must not add Volley threads. A new request queue on
            // each return would raise the count.
            long threads = volleyThreads();
            for (int i = 0; i < 3; i++) c.pause().stop().restart().start().resume();
            assertEquals(threads, volleyThreads());
            loan.findViewById(R.id.amount1Lay).performClick();
            loan.findViewById(R.id.month1Lay).performClick();
            loan.findViewById(R.id.submitBtn).performClick();
            // The submit reply has no loan fields, so the screen reports a parsing error instead
            // of opening the records.
            until("the message", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Response parsing error"));
            assertTrue(loaded());
            // The interest label is still what it showed before the cycles and the failed submit.
            assertEquals(interest, ((TextView) loan.findViewById(R.id.maxInterestTv)).getText().toString());
        } finally {
            Misreply.restore(server(), "api/loan/basic");
            Misreply.restore(server(), "api/loans");
        }
    }

    @Test
    public void rulesMissingChoiceSendsNothingAndSecondOpenLoanIsRefused() throws Exception {
        login(DEMO_PHONE, DEMO_PIN); // the demo account already has an open (accepted, part-paid) loan
        Activity loan = Robolectric.buildActivity(LoanActivity.class).setup().get();
        View submit = loan.findViewById(R.id.submitBtn);
        submit.performClick();
        // The amount is checked before the duration, so with neither picked only the amount
        // message appears.
        assertEquals("Select loan amount", ShadowToast.getTextOfLatestToast());
        loan.findViewById(R.id.amount2Lay).performClick();
        submit.performClick();
        assertEquals("Select duration", ShadowToast.getTextOfLatestToast());
        // No dialog was ever shown, so no request was started for the two incomplete tries.
        assertNull("nothing sent", ShadowDialog.getLatestDialog());

        loan.findViewById(R.id.month1Lay).performClick();
        submit.performClick();
        // With both choices made the request goes out, and the server refuses it while the demo
        // loan is still open.
        until("refusal", () -> "You already have an open loan.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, server().loans(DEMO_PHONE).size());
        // A refusal stays on the loan screen instead of opening the records.
        assertNull(shadowOf(loan).getNextStartedActivity());
    }

    /** Taps one tile, then another: the second is shown in its field and highlighted, the first no longer. */
    private static void pick(Activity a, int firstId, int secondId, int fieldId, String label) {
        // Both tiles are ViewGroups whose first child is the TextView whose colour is checked.
        ViewGroup first = a.findViewById(firstId), second = a.findViewById(secondId);
        first.performClick();
        second.performClick();
        assertEquals(label, ((TextView) a.findViewById(fieldId)).getText().toString());
        // getCreatedFromResId names the drawable resource a background came from, which tells the
        // selected and deselected states apart.
        assertEquals(R.drawable.button_graphics_one, shadowOf(second.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.loan_item_deselect, shadowOf(first.getBackground()).getCreatedFromResId());
        assertEquals(a.getColor(R.color.white), ((TextView) second.getChildAt(0)).getCurrentTextColor());
        assertEquals(a.getColor(R.color.black), ((TextView) first.getChildAt(0)).getCurrentTextColor());
    }

    /** Row pos of a list once the server's answer is shown. */
    private static View row(Activity a, int listId, int pos) {
        RecyclerView list = a.findViewById(listId);
        // Waits until the list has laid out more than pos children, so getChildAt(pos) is not
        // null.
        until("row " + pos, () -> list.getChildCount() > pos);
        return list.getChildAt(pos);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** waitFor, letting the main looper's clock run so delayed posts (the screens' 1.8 s pause) happen. */
    private static void until(String what, BooleanSupplier condition) {
        waitFor(what, () -> {
            // Each poll moves the looper's fake clock 100 ms, so a 1.8 s delayed post runs after
            // about 18 polls. Without this, delayed posts would never run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }
}
