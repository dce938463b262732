/*
 * Tests the drive-package screens and the purchase dialog against the stub server, comparing what
 * is shown with the drive_packages list in stubs/server/seed.json. @Before logs in the demo
 * account and sets its server-side balance to 5000, which each test reads back after a purchase or
 * refusal. The helpers chain: openFromDashboard taps a tile and starts DrivePackage, tab selects
 * an operator page and waits for its rows, openPurchase taps the first Robi offer to open a
 * DrivePurchase dialog, and buy fills it and confirms. until advances the clock while waiting
 * because pages, tabs and toasts arrive late.
 */
package com.selnevel.app.screens;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.selnevel.app.MainActivity;
import com.selnevel.app.R;
import com.selnevel.app.TestSupport;
import com.selnevel.app.extras.DrivePurchase;
import com.selnevel.server.User;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Drive packages: the operator tabs opened from the dashboard's tiles, and buying a package. */
@RunWith(RobolectricTestRunner.class)
public class DrivePackageTest {
    private static final String PHONE = TestSupport.DEMO_PHONE;
    /**
     * Tab titles in the order the screen shows them; index t is also the page's position.
     */
    private static final String[] TABS = {"Robi", "Grameen", "Banglalink", "Airtel"};
    private String token;
    /**
     * The server's own User object, so setting its balance changes what the server charges and
     * reports.
     */
    private User user;

    @Before
    public void logIn() throws Exception {
        token = TestSupport.login(PHONE, TestSupport.DEMO_PIN);
        user = TestSupport.server().user(PHONE);
        // Every test starts from this balance, whatever earlier tests spent.
        user.balance = 5000;
    }

    @Test
    public void dashboardTilesOpenOperatorTabsListingThePackagesOfTheirKind() throws Exception {
        // Expected rows come from the seed file's drive_packages array, read as UTF-8.
        JSONArray seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")),
                "UTF-8")).getJSONArray("drive_packages");
        // false is the offer tile and true the regular tile; each must list only packages with
        // that regular flag.
        for (boolean regular : new boolean[]{false, true}) {
            DrivePackage screen = openFromDashboard(regular ? R.id.regularPackLay : R.id.offerLay);
            TabLayout tabs = screen.findViewById(R.id.tabLayout);
            assertEquals(4, tabs.getTabCount());
            for (int t = 0; t < 4; t++) {
                assertEquals(TABS[t], tabs.getTabAt(t).getText().toString());
                JSONArray want = new JSONArray();
                for (int i = 0; i < seed.length(); i++) {
                    JSONObject p = seed.getJSONObject(i);
                    // Keeps seed order, so row i on screen must be the i-th matching package.
                    if (p.getString("operator").equals(TABS[t]) && p.getBoolean("regular") == regular) want.put(p);
                }
                RecyclerView list = tab(screen, t, want.length());
                for (int i = 0; i < want.length(); i++) {
                    JSONObject p = want.getJSONObject(i);
                    View row = list.getChildAt(i);
                    assertEquals(p.getString("name"), text(row, R.id.offerTv));
                    // Validity shows as "n Days" and price with the taka sign.
                    assertEquals(p.getInt("validity") + " Days", text(row, R.id.duration_tv));
                    assertEquals("৳" + p.getInt("price"), text(row, R.id.price_tv));
                    int discount = p.getInt("discount");
                    // The discount label is visible only for a non-zero discount.
                    assertEquals(discount != 0, row.findViewById(R.id.discount_tv).getVisibility() == View.VISIBLE);
                    if (discount != 0) assertEquals("Discount ৳" + discount, text(row, R.id.discount_tv));
                }
            }
        }
    }

    @Test
    public void tappingAPackageBuysItForTheDiscountedAmount() {
        // History count before, so exactly one new row can be checked.
        int rows = TestSupport.server().histories(PHONE).size();
        // The dialog opens on Robi's first offer, whose amount is price less discount.
        DrivePurchase dialog = openPurchase();
        assertEquals(5000, Double.parseDouble(text(dialog, R.id.mainBalanceTv)), 0.001);
        assertTrue(text(dialog, R.id.nameTv).contains(user.name));
        assertTrue(text(dialog, R.id.offer_name_tv).contains("25GB Internet"));
        assertEquals(449, Double.parseDouble(text(dialog, R.id.amountTv)), 0.001); // 499 less 50

        buy(dialog, "01812345678", "1234");
        until("the server's message", () -> "25GB Internet activated on 01812345678."
                .equals(ShadowToast.getTextOfLatestToast()));
        // 5000 less 449 leaves 4551.
        assertEquals(4551, user.balance, 0.001);
        assertEquals(rows + 1, TestSupport.server().histories(PHONE).size());
        // The new entry is read at index 0, so histories lists the newest first.
        JSONObject row = TestSupport.server().histories(PHONE).get(0);
        assertEquals("Drive Offer", row.optString("history_type"));
        assertEquals(449, Double.parseDouble(row.optString("amount")), 0.001);
    }

    @Test
    public void dialogRefusesBadNumberAndPinWithoutARequest() {
        int rows = TestSupport.server().histories(PHONE).size();
        DrivePurchase dialog = openPurchase();
        // A 10-digit number, a 3-digit PIN, a PIN that isn't the stored 1234.
        for (String[] c : new String[][]{{"0181234567", "1234"}, {"01812345678", "123"}, {"01812345678", "9999"}}) {
            buy(dialog, c[0], c[1]);
            // The first case fails on the number and the other two on the PIN, so the error is
            // expected on that field.
            int field = c[0].length() != 11 ? R.id.numberEt : R.id.pinEt;
            assertNotNull(c[0] + "/" + c[1], ((TextView) dialog.findViewById(field)).getError());
            // A refusal keeps the dialog open.
            assertTrue(dialog.isShowing());
        }
        // Three seconds of clock time let any request that went out come back; unchanged balance
        // and history show none did.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(5000, user.balance, 0.001);
        assertEquals(rows, TestSupport.server().histories(PHONE).size());
    }

    @Test
    public void serverRefusesAWrongAmountAndAnAmountOverTheBalance() throws Exception {
        int rows = TestSupport.server().histories(PHONE).size();
        // Posted directly, skipping the dialog; package 103 with amount 499 is refused and the
        // balance stays.
        JSONObject wrong = TestSupport.post("api/drive/buy", new JSONObject().put("package_id", 103)
                .put("number", "01812345678").put("amount", 499), token);
        assertFalse(wrong.getBoolean("status"));
        assertEquals(5000, user.balance, 0.001);

        user.balance = 400; // the package costs 449
        buy(openPurchase(), "01812345678", "1234");
        // The refusal arrives as a toast and leaves balance and history as they were.
        until("the refusal", () -> "Insufficient balance.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(400, user.balance, 0.001);
        assertEquals(rows, TestSupport.server().histories(PHONE).size());
    }

    /** Taps a dashboard tile and starts the screen it asks for. */
    private static DrivePackage openFromDashboard(int tile) {
        // A fresh MainActivity each time; the tile's click starts DrivePackage, and that intent is
        // what the screen is built with.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(tile).performClick();
        return Robolectric.buildActivity(DrivePackage.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
    }

    /** Taps tab t and waits until its page lists n rows. */
    private static RecyclerView tab(DrivePackage screen, int t, int n) {
        ((TabLayout) screen.findViewById(R.id.tabLayout)).getTabAt(t).view.performClick();
        // A one-slot array lets the lambda hand the found list out.
        RecyclerView[] list = new RecyclerView[1];
        until(TABS[t] + " rows", () -> {
            // Pages are found by the tag "f" plus position; until a page exists and has a view,
            // the check returns false.
            Fragment page = screen.getSupportFragmentManager().findFragmentByTag("f" + t);
            list[0] = page == null || page.getView() == null ? null : page.getView().findViewById(R.id.recyclerView);
            // Requires both the adapter count and the laid-out children to equal n, so
            // getChildAt(i) finds a view for every row.
            return list[0] != null && list[0].getAdapter().getItemCount() == n && list[0].getChildCount() == n;
        });
        return list[0];
    }

    /** Opens the offers, taps Robi's discounted 25GB package and waits for the dialog's balance. */
    private static DrivePurchase openPurchase() {
        // Tab 0 is Robi, whose offer page holds 2 rows.
        RecyclerView list = tab(openFromDashboard(R.id.offerLay), 0, 2);
        list.getChildAt(0).performClick();
        DrivePurchase dialog = (DrivePurchase) ShadowDialog.getLatestDialog();
        // The balance arrives from a request after the dialog opens; waiting for non-empty text
        // keeps later reads from seeing a blank.
        until("the balance", () -> !text(dialog, R.id.mainBalanceTv).isEmpty());
        return dialog;
    }

    private static void buy(DrivePurchase dialog, String number, String pin) {
        ((TextView) dialog.findViewById(R.id.numberEt)).setText(number);
        ((TextView) dialog.findViewById(R.id.pinEt)).setText(pin);
        dialog.findViewById(R.id.confirmBtn).performClick();
    }

    private static String text(Object in, int id) {
        // Accepts a View or a DrivePurchase dialog; anything else fails the cast.
        View v = in instanceof View ? ((View) in).findViewById(id) : ((DrivePurchase) in).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    /** Like TestSupport.waitFor, but lets the clock run too (frames, tab scrolls, delayed toasts). */
    private static void until(String what, BooleanSupplier condition) {
        // Each check advances the main looper by 100 ms first.
        TestSupport.waitFor(what, () -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }
}
