/*
 * Drives the sub-account screens against the in-process test server. It logs in as the demo
 * account, fills and submits the AddUser form, then checks the new account in three places: on the
 * server, in the MyUser list and at the login screen. The submit helper builds a fresh AddUser for
 * each attempt and fills FIELDS in the same order as the value arrays passed to it, so those
 * arrays and FIELDS must stay aligned. Server replies arrive asynchronously, so every check that
 * depends on them goes through waitFor.
 */
package com.selnevel.app.screens;

import static com.selnevel.app.TestSupport.DEMO_PHONE;
import static com.selnevel.app.TestSupport.DEMO_PIN;
import static com.selnevel.app.TestSupport.server;
import static com.selnevel.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selnevel.app.MainActivity;
import com.selnevel.app.R;
import com.selnevel.app.TestSupport;
import com.selnevel.app.auth.step.LoginActivity;
import com.selnevel.app.extras.SharedPreferenceManager;
import com.selnevel.server.Misreply;
import com.selnevel.server.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Sub-accounts: the demo account (subAdmin) creates accounts below its level and lists them. */
@RunWith(RobolectricTestRunner.class)
public class SubAccountsTest {
    /**
     * Form fields in the order that submit fills them and that the tests' value arrays are written
     * in; the error test indexes both by the same position.
     */
    private static final int[] FIELDS = {R.id.nameEt, R.id.emailEt, R.id.phoneEt, R.id.nidEt,
            R.id.pinEt, R.id.passEt, R.id.confirmPasswordEt};
    /**
     * Spinner positions passed to setSelection. The tests rely on position 0 sending level
     * subAdmin and position 1 sending dgm, as the asserted level and refusal message show.
     */
    private static final int SUB_ADMIN = 0, DGM = 1;

    @Test
    public void subAdminCreatesDgmAccountThatMyUserListsAndThatLogsIn() throws Exception {
        TestSupport.login(DEMO_PHONE, DEMO_PIN);
        AddUser add = submit(DGM, "Rina Akter", "rina@selnevel.test", "01811111111", "NID-7001", "4321", "secret12", "secret12");
        waitFor("account", () -> server().user("01811111111") != null);
        User made = server().user("01811111111");
        assertEquals("Rina Akter", made.name);
        assertEquals("rina@selnevel.test", made.email);
        assertEquals("NID-7001", made.nidPassport);
        assertEquals("dgm", made.level);
        assertEquals("4321", made.pin);
        // createdBy must be the demo account's id, because the api/users listing keeps only the
        // accounts whose createdBy matches the caller, and MyUser below depends on that.
        assertEquals(server().user(DEMO_PHONE).id, made.createdBy);

        waitFor("toast", () -> ShadowToast.getTextOfLatestToast() != null);
        // The started activity is read only after the main looper has run a further second past
        // the toast, so MyUser must be started within that time or next is null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(add).getNextStartedActivity();
        assertEquals(MyUser.class.getName(), next.getComponent().getClassName());
        assertTrue(add.isFinishing());
        // MyUser is built from the intent AddUser actually started, so it receives whatever
        // AddUser put into that intent.
        MyUser my = Robolectric.buildActivity(MyUser.class, next).setup().get();
        RecyclerView rv = my.findViewById(R.id.recyclerView);
        // Rows are bound only after the list request returns, so the row is polled for rather than
        // read at once.
        waitFor("my users", () -> rowWithPhone(rv, "01811111111") != null);
        View row = rowWithPhone(rv, "01811111111");
        assertEquals("Rina Akter", text(row, R.id.nameTv));
        assertEquals("01811111111", text(row, R.id.phnTv));
        assertEquals("rina@selnevel.test", text(row, R.id.emailTv));
        assertEquals("dgm", text(row, R.id.userTv));

        // On the new account's own phone (nothing stored yet) it logs in with its phone and PIN.
        SharedPreferenceManager prefs = new SharedPreferenceManager(my);
        // Wiping the stored data stands for a first start on the new account's own phone; the last
        // assertion then shows that the login itself stored the new phone.
        prefs.clearData();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.phoneEt)).setText("01811111111");
        ((EditText) login.findViewById(R.id.pinEt)).setText("4321");
        login.findViewById(R.id.proceedBtn).performClick();
        // peek leaves the intent queued, so the next line can still take it with
        // getNextStartedActivity.
        waitFor("home", () -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals("01811111111", prefs.getPhone());
    }

    @Test
    public void formRefusesEachBadFieldWithoutRequest() throws Exception {
        TestSupport.login(DEMO_PHONE, DEMO_PIN);
        String[] valid = {"Kamal Hossain", "kamal@selnevel.test", "01822222222", "NID-7002", "5678", "secret12", "secret12"};
        // Matched to FIELDS by position: a name of spaces only, an email with no @, a phone with
        // no digits, an empty NID, a three-digit PIN, a five-character password that also differs
        // from the confirmation, and a confirmation one character off the password.
        String[] bad = {"  ", "kamal.selnevel.test", "phone?", "", "567", "12345", "secret13"};
        for (int f = 0; f < FIELDS.length; f++) {
            // The clone keeps valid intact, so each round breaks only field f.
            String[] values = valid.clone();
            values[f] = bad[f];
            AddUser add = submit(DGM, values);
            // Exactly the broken field must carry an error. So a bad password must not also flag
            // the unchanged confirmation, even though the two then differ.
            for (int g = 0; g < FIELDS.length; g++)
                assertEquals("field " + g + " with bad field " + f, f == g,
                        ((EditText) add.findViewById(FIELDS[g])).getError() != null);
            // No dialog means the form stopped before sending anything.
            assertNull("no request (loading not shown) for bad field " + f, ShadowDialog.getLatestDialog());
        }
        // Gives any request that slipped through time to reach the server and have its reply
        // handled before the server is checked.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // 01822222222 was the phone in six of the seven rounds, so its absence shows that none of
        // those submissions created an account.
        assertNull(server().user("01822222222"));
        assertNull(server().user("phone?"));
    }

    @Test
    public void serverErrorsLandOnTheirFieldsAndLevelMustBeBelowCreators() throws Exception {
        TestSupport.login(DEMO_PHONE, DEMO_PIN);
        User demo = server().user(DEMO_PHONE);
        // Reuses the demo account's email, phone and NID, so all three uniqueness checks fail in a
        // single reply.
        AddUser taken = submit(DGM, "Twin", demo.email, demo.phone, demo.nidPassport, "1111", "secret12", "secret12");
        // The server puts every duplicate into one errors object, so once the NID error shows, the
        // other two are already set and are read directly.
        waitFor("server errors", () -> errorOf(taken, R.id.nidEt) != null);
        assertEquals("The email has already been taken.", errorOf(taken, R.id.emailEt));
        assertEquals("The phone has already been taken.", errorOf(taken, R.id.phoneEt));
        assertEquals("The nid passport has already been taken.", errorOf(taken, R.id.nidEt));

        // subAdmin is the creator's own level, and only lower levels may be created. The request
        // is therefore refused with a level error, which appears as a toast rather than on a
        // field.
        submit(SUB_ADMIN, "Peer", "peer@selnevel.test", "01833333333", "NID-7003", "1111", "secret12", "secret12");
        waitFor("level error", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("You cannot create an account of level subAdmin.", ShadowToast.getTextOfLatestToast());
        assertNull(server().user("01833333333"));

        // A refusal with neither field errors nor a level error still closes the spinner and says why.
        Misreply.serve(server(), "api/users", 200, "{\"status\":false,\"message\":\"Try again later.\"}", 0);
        try {
            submit(DGM, "Late", "late@selnevel.test", "01844444444", "NID-7004", "1111", "secret12", "secret12");
            // loaded() is part of the condition, so the loading indicator must be gone as well as
            // the message shown.
            waitFor("the refusal", () -> "Try again later.".equals(ShadowToast.getTextOfLatestToast()) && TestSupport.loaded());
        } finally {
            // Removed in finally so the override is dropped even when the wait fails.
            Misreply.restore(server(), "api/users");
        }
    }

    /** Opens AddUser, fills the form in FIELDS order, picks the level and taps Create. */
    private static AddUser submit(int level, String... values) {
        AddUser add = Robolectric.buildActivity(AddUser.class).setup().get();
        for (int i = 0; i < FIELDS.length; i++) ((EditText) add.findViewById(FIELDS[i])).setText(values[i]);
        ((Spinner) add.findViewById(R.id.spinner)).setSelection(level);
        // A Spinner hands its selection to listeners through a posted callback, so the looper is
        // run before the click to let the chosen level take effect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        add.findViewById(R.id.create_account_btn).performClick();
        return add;
    }

    private static String errorOf(AddUser add, int id) {
        CharSequence e = ((EditText) add.findViewById(id)).getError();
        // Gives null when the field has no error, so waitFor can poll on it.
        return e == null ? null : e.toString();
    }

    private static View rowWithPhone(RecyclerView rv, String phone) {
        // Robolectric does not lay views out by itself, and RecyclerView creates child rows only
        // during layout. The list is therefore measured and laid out at 1080 by 1920 on every
        // call, which also picks up rows bound since the last poll.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        // Only laid-out rows are children, so a matching row beyond the 1920-pixel height is not
        // found.
        for (int i = 0; i < rv.getChildCount(); i++)
            if (text(rv.getChildAt(i), R.id.phnTv).equals(phone)) return rv.getChildAt(i);
        return null;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
