/*
 * Drives MainActivity's dashboard and the history screens against the test server after a real
 * login in @Before. Each test builds its screens with Robolectric and polls through
 * TestSupport.waitFor until the network replies have been applied. It then compares the views with
 * the records the server holds. The row helper forces a layout so RecyclerView rows exist to be
 * read. Two tests replace a server reply with Misreply and always restore it in a finally block,
 * because the server is shared by every test in the JVM.
 */
package com.selnevel.app;

import static com.selnevel.app.TestSupport.DEMO_PHONE;
import static com.selnevel.app.TestSupport.DEMO_PIN;
import static com.selnevel.app.TestSupport.loaded;
import static com.selnevel.app.TestSupport.server;
import static com.selnevel.app.TestSupport.volleyThreads;
import static com.selnevel.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.selnevel.app.addmoney.AutoAddMoney;
import com.selnevel.app.auth.step.LoginActivity;
import com.selnevel.app.extras.Helper;
import com.selnevel.app.extras.ResponseMsg;
import com.selnevel.app.extras.SharedPreferenceManager;
import com.selnevel.app.fragments.BkashDashboardFragment;
import com.selnevel.app.fragments.HistoryFragment;
import com.selnevel.app.screens.*;
import com.selnevel.server.Misreply;
import com.selnevel.server.User;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Home: MainActivity's dashboard, its tiles and lists, the history screens and session expiry. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * Built fresh for each test. Its reads go to the same stored preferences that login() writes,
     * so the token and phone asserted later are the app's own values.
     */
    private final SharedPreferenceManager prefs = new SharedPreferenceManager(RuntimeEnvironment.getApplication());
    private String token;
    private User demo;

    @Before
    public void logIn() throws Exception {
        // Runs before every test. The stored token is what MainActivity sends, and demo is the
        // server's record of the account, read later for the name, email, id and balance.
        token = TestSupport.login(DEMO_PHONE, DEMO_PIN);
        demo = server().user(DEMO_PHONE);
    }

    @Test
    public void homeShowsTheAccountAndTheServersLists() {
        MainActivity home = openHome();
        TextView balanceTv = home.findViewById(R.id.balanceTv);
        // The balance stays hidden until the label is tapped.
        assertEquals("Tap for balance", balanceTv.getText().toString());
        balanceTv.performClick();
        // The expected text is formatted with Locale.US and two decimals, so a balance of 1500.5
        // reads "৳ 1500.50".
        assertEquals(String.format(java.util.Locale.US, "৳ %.2f", demo.balance), balanceTv.getText().toString());
        // The dashboard fragment keeps the user's name and email in static fields, filled from the
        // server's account reply.
        assertEquals(demo.name, BkashDashboardFragment.name);
        assertEquals(demo.email, BkashDashboardFragment.email);
        assertEquals(demo.id, prefs.get_user_id());

        RecyclerView offers = home.findViewById(R.id.offerItemRecycler), videos = home.findViewById(R.id.videoItemRecycler),
                rates = home.findViewById(R.id.exchangePager);
        // The expected counts of 3 offers, 2 videos and 4 rates are the sizes of the server's seed
        // lists. The lists load by separate requests, so the test waits for all three.
        waitFor("the lists", () -> offers.getAdapter().getItemCount() == 3 && videos.getAdapter().getItemCount() == 2
                && rates.getAdapter().getItemCount() == 4);
        assertEquals("Free send money this week", text(row(offers, 1), R.id.titleTv));
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            View r = row(rates, i);
            TextView change = r.findViewById(R.id.ud_percentage);
            // The sign of the percentage decides both the icon and the colour. For example,
            // "+0.52%" must show the increase drawable in green, and "-0.30%" the decrease
            // drawable in red.
            boolean up = change.getText().toString().startsWith("+");
            shown.add(text(r, R.id.currencyNameTv) + " " + text(r, R.id.exchangeRates) + " " + change.getText());
            assertEquals(up ? R.drawable.increase : R.drawable.decrease,
                    shadowOf(((ImageView) r.findViewById(R.id.ud_icon)).getDrawable()).getCreatedFromResId());
            assertEquals(color(up ? R.color.green : R.color.red), change.getCurrentTextColor());
        }
        // The rates must keep the server's order, as the list is compared position by position.
        assertEquals(Arrays.asList("USD 121.50 +0.52%", "EUR 131.20 -0.30%", "SAR 32.38 +0.10%", "MYR 26.95 -1.05%"), shown);
    }

    @Test
    public void tilesOpenTheirScreensAndTheTabsSwapPages() {
        MainActivity home = openHome();
        // Each entry pairs a tile's view id with the activity it must start. The two package tiles
        // both open DrivePackage and differ only in their extra.
        Object[][] tiles = {{R.id.sendMoneyLay, SendMoney.class}, {R.id.rechargeLay, Recharge.class},
                {R.id.addMoneyLay, AddMoneyActivity.class}, {R.id.bankTransferLay, BankTransfer.class},
                {R.id.remittanceLay, RemittanceActivity.class}, {R.id.g_m_bankingLay, MobileBanking.class},
                {R.id.g_m_rechargeLay, GlobalRecharge.class}, {R.id.loanLay, LoanActivity.class},
                {R.id.recordsLay, LoanRecordsActivity.class}, {R.id.historyLay, History.class},
                {R.id.liveChatLay, ChatActivity.class}, {R.id.addUserLay, AddUser.class}, {R.id.myUserLay, MyUser.class},
                {R.id.offerLay, DrivePackage.class}, {R.id.regularPackLay, DrivePackage.class}};
        for (Object[] tile : tiles) {
            home.findViewById((Integer) tile[0]).performClick();
            // getNextStartedActivity takes the intent off the shadow's queue, so each pass of the
            // loop sees only the intent its own tap started.
            Intent started = shadowOf(home).getNextStartedActivity();
            assertEquals(((Class<?>) tile[1]).getName(), started.getComponent().getClassName());
            // Only the global mobile banking tile passes a service name.
            if ((Integer) tile[0] == R.id.g_m_bankingLay) assertEquals("bKash", started.getStringExtra("service"));
            if (tile[1] == DrivePackage.class) {
                assertTrue(started.hasExtra("isRegular"));
                // Both package tiles must set isRegular explicitly, and it is true only for the
                // regular pack tile.
                assertEquals((Integer) tile[0] == R.id.regularPackLay, started.getBooleanExtra("isRegular", false));
            }
        }
        home.findViewById(R.id.addMoneyBtn).performClick();
        // Fragment transactions are posted to the main looper, so the page changes only after
        // idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page(home) instanceof AutoAddMoney);
        // The add-money page is pushed onto the back stack, so back returns to the dashboard,
        // while the bottom tabs just replace the page.
        assertEquals(1, home.getSupportFragmentManager().getBackStackEntryCount());
        home.findViewById(R.id.nav_history).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page(home) instanceof HistoryFragment);
        home.findViewById(R.id.nav_home).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page(home) instanceof BkashDashboardFragment);
    }

    @Test
    public void historyScreenAndTabListTheRowsNewestFirst() throws Exception {
        // A new row made on the server must come first.
        JSONObject made = TestSupport.post("api/recharge", new JSONObject().put("number", "01812345678")
                .put("sub_operator", "Robi").put("operator_name", "Robi").put("type", "Prepaid")
                .put("amount", "75").put("pin", DEMO_PIN), token);
        // The recharge request must succeed, or the newest-first check in assertHistory has no new
        // row to find.
        assertTrue(made.toString(), made.getBoolean("status"));
        MainActivity home = openHome();
        home.findViewById(R.id.historyLay).performClick();
        // The History activity is built from the intent the tile started, so it runs with the same
        // extras as a real tap.
        History screen = Robolectric.buildActivity(History.class, shadowOf(home).getNextStartedActivity()).setup().get();
        assertHistory(screen.findViewById(R.id.itemRecycler));

        // The history tab shows the same server rows inside MainActivity's page, so both are
        // checked by assertHistory.
        home.findViewById(R.id.nav_history).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertHistory(page(home).requireView().findViewById(R.id.itemRecycler));
    }

    /** A reply with a bad row shows the rows before it and a message; coming back starts no threads. */
    @Test
    public void historyScreenAndTabOnAnOddReply() throws Exception {
        // The reply keeps one real row and appends an object with only an id. That object is the
        // row the app must fail to parse.
        JSONArray data = new JSONArray().put(server().histories(DEMO_PHONE).get(0)).put(new JSONObject().put("id", 1));
        // Until restore, the server answers api/histories with this body and HTTP 200.
        Misreply.serve(server(), "api/histories", 200, new JSONObject().put("status", true).put("data", data).toString(), 0);
        try {
            ActivityController<History> screen = Robolectric.buildActivity(History.class).setup();
            oddReplyShown(screen.get().findViewById(R.id.itemRecycler));
            // Counted after the first screen has loaded, so that restarts which send no new
            // network work leave the count unchanged.
            long threads = volleyThreads();
            // Three full stop and restart cycles of the screen's lifecycle.
            for (int i = 0; i < 3; i++) screen.pause().stop().restart().start().resume();

            ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
            waitFor("the account's name", () -> demo.name.equals(text(home.get().findViewById(R.id.nameTv))));
            home.get().findViewById(R.id.nav_history).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            oddReplyShown(page(home.get()).requireView().findViewById(R.id.itemRecycler));
            for (int i = 0; i < 3; i++) home.pause().stop().restart().start().resume();
            // The spinners of both screens must be down before the thread count is compared, so
            // that no load is still running.
            waitFor("the spinners", () -> loaded());
            // Equal counts mean that neither the screen restarts nor the second screen started
            // more Volley network threads.
            assertEquals(threads, volleyThreads());
        } finally {
            // Runs even when an assertion fails, so later tests get the normal history reply.
            Misreply.restore(server(), "api/histories");
        }
    }

    @Test
    public void utcTimeWithMicrosecondsConvertsToDhakaTime() {
        // Dhaka is UTC+6, so midnight UTC becomes 06:00. The six fractional digits are dropped
        // from the result.
        assertEquals("2024-01-01 06:00:00", Helper.convertUtcToBdTime("2024-01-01T00:00:00.123456Z"));
    }

    @Test
    public void offerTapShowsItsPictureAndVideoTapOpensItsLink() {
        MainActivity home = openHome();
        RecyclerView offers = home.findViewById(R.id.offerItemRecycler), videos = home.findViewById(R.id.videoItemRecycler);
        // The videos need at least two rows, because the second one is tapped below.
        waitFor("offers and videos", () -> offers.getAdapter().getItemCount() > 0 && videos.getAdapter().getItemCount() > 1);
        row(offers, 0).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ImageView picture = dialog.findViewById(R.id.image_preview);
        // The picture arrives asynchronously through the image loader, so the test polls for a
        // drawable.
        waitFor("the offer's picture", () -> picture.getDrawable() != null);
        dialog.findViewById(R.id.closeBtn).performClick();
        assertFalse(dialog.isShowing());

        row(videos, 1).performClick();
        Intent view = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The second video's link is an image URL on the test server, not a YouTube link, and it
        // is opened unchanged as the intent's data.
        assertEquals(TestSupport.server().baseUrl() + "images/video-2.png", view.getDataString());
    }

    @Test
    public void unknownTokenShowsTheSessionMessageAndOkLogsOut() {
        // The server never issued this token, so its first authenticated reply rejects the
        // session.
        prefs.store_auth_token("a-token-the-server-never-gave");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Several dialogs may show while the screen loads, so the test waits for the newest one to
        // be the visible session message.
        waitFor("the session dialog", () -> ShadowDialog.getLatestDialog() instanceof ResponseMsg
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog msg = ShadowDialog.getLatestDialog();
        assertEquals("Unauthenticated.", text(msg.findViewById(R.id.titleTv)));
        assertEquals("Session expired. Please log in again.", text(msg.findViewById(R.id.msgTv)));
        msg.findViewById(R.id.okBtn).performClick();
        // The logout after OK is delayed, so the looper's clock is advanced two seconds rather
        // than only running what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // Logging out clears both the token and the phone to empty strings.
        assertEquals("", prefs.get_auth_token());
        assertEquals("", prefs.getPhone());
        assertTrue(home.isFinishing());
    }

    /** Checks every row against the server's rows, in the server's order (newest first). */
    private void assertHistory(RecyclerView list) throws Exception {
        // Read once, after the test's own changes, so it is the full list the screen should show.
        List<JSONObject> rows = server().histories(DEMO_PHONE);
        // The adapter may be null before the reply is handled, so it is checked before its count.
        waitFor("the history rows", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows.size());
        // Row 0 is the recharge posted by the history test. The odd-reply test doesn't use this
        // helper.
        assertEquals("Mobile Recharge", rows.get(0).getString("history_type"));
        // Every status in the server's rows must be a key here. A status that is not a key gives
        // get() a null, and the test fails.
        Map<String, Integer> colours = Map.of("success", R.color.green, "accepted", R.color.green,
                "approved", R.color.green, "pending", R.color.yellow, "cancelled", R.color.red, "rejected", R.color.dark_yellow);
        // "9999" sorts after every "yyyy-MM-dd HH:mm:ss" date, so the first row always passes the
        // order check.
        String previous = "9999";
        for (int i = 0; i < rows.size(); i++) {
            JSONObject expected = rows.get(i);
            View r = row(list, i);
            assertEquals(expected.getString("history_type"), text(r, R.id.history_type));
            assertEquals(expected.getString("amount") + " BDT", text(r, R.id.priceTv));
            assertEquals(expected.getString("status"), text(r, R.id.statusTv));
            assertEquals(color(colours.get(expected.getString("status"))),
                    ((TextView) r.findViewById(R.id.statusTv)).getCurrentTextColor());
            String date = text(r, R.id.date_tv);
            assertEquals(expected.getString("created_at"), date);
            // These date strings compare as text in time order, so each row must not be newer than
            // the one above it.
            assertTrue(date.compareTo(previous) <= 0);
            previous = date;
            // The details view prints one "key: value" per line in an order the test doesn't fix,
            // so the lines are compared as sets.
            HashSet<String> lines = new HashSet<>();
            JSONObject details = expected.getJSONObject("details");
            for (Iterator<String> k = details.keys(); k.hasNext(); ) {
                String key = k.next();
                lines.add(key + ": " + details.getString(key));
            }
            assertEquals(lines, new HashSet<>(Arrays.asList(text(r, R.id.details).split("\n"))));
        }
    }

    /** The parse error is shown, the spinner is down and the good row stands alone. */
    private static void oddReplyShown(RecyclerView list) {
        waitFor("the message", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Response parsing error")
                && loaded());
        // Only the well-formed first row is listed. The bad row and anything after it are dropped.
        assertEquals(1, list.getAdapter().getItemCount());
        // Called only to make sure the surviving row can be laid out and bound. It throws if there
        // is no view holder.
        row(list, 0);
        // Cleared so the next wait on the parse-error toast cannot match this one.
        ShadowToast.reset();
    }

    private MainActivity openHome() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView nameTv = home.findViewById(R.id.nameTv);
        // The name is set only after the account reply, so returning here means the home screen
        // has its data.
        waitFor("the account's name", () -> demo.name.equals(nameTv.getText().toString()));
        return home;
    }

    private static Fragment page(MainActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.nav_container);
    }

    /** The list's row at pos, laid out as the screen shows it. */
    private static View row(RecyclerView list, int pos) {
        // No frame is ever drawn under Robolectric, so after scrolling, the list is measured and
        // laid out by hand so the row's holder gets bound.
        list.scrollToPosition(pos);
        // The width is fixed at 1080 px and the height is allowed up to 4000 px, which leaves room
        // for several rows around the scrolled position.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        // This is null if the row was not laid out, and then the call throws.
        return list.findViewHolderForAdapterPosition(pos).itemView;
    }

    private static String text(View row, int id) {
        return text(row.findViewById(id));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * Turns a colour resource into the ARGB value that getCurrentTextColor returns.
     */
    private static int color(int id) {
        return RuntimeEnvironment.getApplication().getColor(id);
    }
}
