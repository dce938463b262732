package com.selnevel.app.auth.step;

import static com.selnevel.app.TestSupport.DEMO_PHONE;
import static com.selnevel.app.TestSupport.DEMO_PIN;
import static com.selnevel.app.TestSupport.server;
import static com.selnevel.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.selnevel.app.MainActivity;
import com.selnevel.app.R;
import com.selnevel.app.extras.RegistrationConfirmationBottomSheet;
import com.selnevel.app.extras.SharedPreferenceManager;
import com.selnevel.server.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;

import javax.imageio.ImageIO;

/** Sign-up through its five steps, log-in, the sign-up rules and the confirmation sheet. */
@RunWith(RobolectricTestRunner.class)
public class SignUpLogInTest {

    /**
     * Touches server() before every test; this is the only shared setup the tests below use.
     */
    @Before
    public void startServer() {
        server();
    }

    @Test
    public void signUpWithNidMakesTheAccountThatThenLogsIn() throws Exception {
        Activity doc = toDocuments("01811111111", "Rina", "Akter");
        doc.findViewById(R.id.nidBtn).performClick();
        // The front is 4 wide by 3 high and the back 3 by 4, so width 4 from docFront and height 4
        // from docBack show each side was stored from its own picture; swapped, the front would be
        // 3 wide.
        pick(doc, R.id.previewFontImage, "front.png", 4, 3);
        pick(doc, R.id.previewBackImage, "back.png", 3, 4);
        Activity profile = submit(doc);
        // The toast marks the server's reply; only after it is the account read from server().
        waitFor("registered", () -> "Registration successful. Please log in.".equals(ShadowToast.getTextOfLatestToast()));
        User u = server().user("01811111111");
        assertEquals("Rina Akter", u.name);
        assertEquals("India", u.country);
        assertEquals("4321", u.pin);
        assertEquals("Nid Card Document", u.doc_type);
        assertEquals(4, ImageIO.read(new ByteArrayInputStream(u.docFront)).getWidth());
        assertEquals(4, ImageIO.read(new ByteArrayInputStream(u.docBack)).getHeight());

        // Runs one second of main-looper time so the profile step gets to start the log-in screen
        // and finish itself, which open() and the isFinishing check need.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Activity login = open(profile);
        assertTrue(login instanceof LoginActivity);
        assertTrue(profile.isFinishing());
        // Logging in with the new phone and the PIN chosen during sign-up must reach MainActivity,
        // showing the stored PIN is the one the server checks.
        logIn(login, "01811111111", "4321");
        // peekNextStartedActivity leaves the intent in place, so getNextStartedActivity below
        // still finds it.
        waitFor("home", () -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logInStoresTheSessionAndShowsTheServersErrors() throws Exception {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TextView phone = login.findViewById(R.id.phoneEt), pin = login.findViewById(R.id.pinEt);
        // "9999" is not DEMO_PIN while the phone is known, so the server's error lands on the PIN
        // field.
        logIn(login, DEMO_PHONE, "9999");
        waitFor("pin error", () -> pin.getError() != null);
        assertEquals("The PIN is incorrect.", pin.getError().toString());
        logIn(login, "01999999999", DEMO_PIN);
        waitFor("phone error", () -> phone.getError() != null);
        assertEquals("No account found with this phone number.", phone.getError().toString());
        // Neither refusal may start another screen.
        assertNull(shadowOf(login).getNextStartedActivity());

        logIn(login, DEMO_PHONE, DEMO_PIN);
        waitFor("home", () -> shadowOf(login).peekNextStartedActivity() != null);
        Intent home = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // Reads the shared preferences the log-in screen wrote; phone, PIN and a non-empty token
        // must all be there after success.
        SharedPreferenceManager prefs = new SharedPreferenceManager(login);
        assertEquals(DEMO_PHONE, prefs.getPhone());
        assertEquals(DEMO_PIN, prefs.get_pin());
        assertFalse(prefs.get_auth_token().isEmpty());
        // The stored token opens the home page: the dashboard fetches the account with it.
        Activity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        TextView name = main.findViewById(R.id.nameTv);
        waitFor("the account's name", () -> "Demo User".contentEquals(name.getText()));
    }

    @Test
    public void signUpRules() throws Exception {
        // An empty first name is refused.
        Activity names = toNames("01822222222");
        Button next = names.findViewById(R.id.proceedBtn);
        setText(names, R.id.last_nameEt, "Khan");
        // With only the last name set, Proceed stays disabled.
        assertFalse(next.isEnabled());
        // A name of only spaces is treated like an empty one: the click sets an error on the field
        // and starts no step.
        setText(names, R.id.first_nameEt, "  ");
        next.performClick();
        assertNotNull(((TextView) names.findViewById(R.id.first_nameEt)).getError());
        assertNull(shadowOf(names).getNextStartedActivity());

        // Proceed waits for a type and its images; a birth certificate needs only its front.
        setText(names, R.id.first_nameEt, "Sumi");
        next.performClick();
        Activity doc = open(names);
        Button proceed = doc.findViewById(R.id.proceedBtn);
        assertFalse(proceed.isEnabled());
        // With NID chosen a front alone is not enough; Proceed also waits for the back.
        doc.findViewById(R.id.nidBtn).performClick();
        pick(doc, R.id.previewFontImage, "f.png", 2, 2);
        assertFalse(proceed.isEnabled());
        // Switching to birth certificate keeps Proceed disabled even though a front was picked
        // under NID, so the front has to be picked again for the new type.
        doc.findViewById(R.id.birthBtn).performClick();
        assertFalse(proceed.isEnabled());
        pick(doc, R.id.previewFontImage, "birth.png", 2, 2);
        assertTrue(proceed.isEnabled());

        // On the profile step Proceed waits for the terms box.
        proceed.performClick();
        Activity profile = open(doc);
        // Proceed is checked only after this toast, so a disabled button here is due to the
        // unticked terms box and not to encoding still running.
        waitFor("documents encoded", () -> "ডকুমেন্ট প্রসেসিং সম্পন্ন".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(profile.findViewById(R.id.proceedBtn).isEnabled());
        ((CheckBox) profile.findViewById(R.id.terms)).setChecked(true);
        assertTrue(profile.findViewById(R.id.proceedBtn).isEnabled());
        profile.findViewById(R.id.proceedBtn).performClick();
        waitFor("the account", () -> server().user("01822222222") != null);
        // A birth certificate is stored under its type label and with no back image.
        assertEquals("Birth Certificate Document", server().user("01822222222").doc_type);
        assertNull(server().user("01822222222").docBack);

        // A phone already registered gets the server's message and makes no second account.
        int accounts = accounts();
        Activity again = toDocuments(DEMO_PHONE, "Other", "Person");
        again.findViewById(R.id.birthBtn).performClick();
        pick(again, R.id.previewFontImage, "b.png", 2, 2);
        submit(again);
        waitFor("refusal", () -> "The phone has already been taken.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(accounts, accounts());
        assertEquals("Demo User", server().user(DEMO_PHONE).name);
    }

    /** A photo taken while the document step is recreated is kept, with the side and the front picked before. */
    @Test
    public void documentPhotoSurvivesRecreation() throws Exception {
        // Builds the document step through a controller kept in step, so the same activity can be
        // recreated later.
        Activity names = toNames("01833333333");
        setText(names, R.id.first_nameEt, "Mita");
        names.findViewById(R.id.proceedBtn).performClick();
        ActivityController<DocumentActivity> step = Robolectric.buildActivity(DocumentActivity.class,
                shadowOf(names).getNextStartedActivity()).setup();
        Activity doc = step.get();
        doc.findViewById(R.id.nidBtn).performClick();
        pick(doc, R.id.previewFontImage, "front.png", 4, 3);

        // Registers a camera activity for ACTION_IMAGE_CAPTURE so the capture intent resolves on
        // the shadow package manager.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.test";
        camera.activityInfo.name = "Camera";
        shadowOf(doc.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        doc.findViewById(R.id.previewBackImage).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Uri photo = shadowOf(doc).getNextStartedActivity().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        byte[] image = png(3, 4);
        // Supplies 3-by-4 PNG bytes at that URI, as if the camera had written them.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(image));
        // Recreation falls between starting the camera and its result, as when the system destroys
        // the activity while the camera is in front.
        doc = step.recreate().get();
        // The result carries null data, so the new activity can only find the photo through the
        // output URI it kept across recreation; width 3 on the back preview shows it did.
        shadowOf(doc).callOnActivityResult(100, Activity.RESULT_OK, null);
        assertEquals(3, ((BitmapDrawable) ((ImageView) doc.findViewById(R.id.previewBackImage)).getDrawable()).getBitmap().getWidth());
        assertNotNull(((ImageView) doc.findViewById(R.id.previewFontImage)).getDrawable());
        // Proceed enabled means the NID type and the earlier front also survived, since NID needs
        // both sides.
        assertTrue(doc.findViewById(R.id.proceedBtn).isEnabled());
    }

    @Test
    public void confirmationSheetShowsTheDetailsAndGatesSubmit() throws Exception {
        // The host is checked at the end: cancelling the sheet finishes it.
        AppCompatActivity host = Robolectric.buildActivity(LoginRegisterActivity.class).setup().get();
        // The selfie goes in as Base64 of a 5-by-2 PNG; width 5 on the shown bitmap shows it was
        // decoded.
        String selfie = Base64.encodeToString(png(5, 2), Base64.NO_WRAP);
        // The type "retailer" is shown as BUSINESS; the second sheet's "user" is shown as
        // PERSONAL.
        RegistrationConfirmationBottomSheet.newInstance("Rina Akter", "8801811111111", "retailer", selfie,
                "Bangladesh", "secret", "4321").show(host.getSupportFragmentManager(), "business");
        // Idling the main looper runs the fragment transaction so the dialog exists before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvUserInfo)).getText().toString()
                .contains("Type: BUSINESS"));

        RegistrationConfirmationBottomSheet.newInstance("Rina Akter", "8801811111111", "user", selfie,
                "Bangladesh", "secret", "4321").show(host.getSupportFragmentManager(), "personal");
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog sheet = ShadowDialog.getLatestDialog();
        // The phone is shown with a "+" before the given digits, and the lines come in this fixed
        // order, PIN and password included.
        assertEquals("Name: Rina Akter\nCountry: Bangladesh\nPhone: +8801811111111\nType: PERSONAL\nPin: 4321"
                + "\nPassword: secret", ((TextView) sheet.findViewById(R.id.tvUserInfo)).getText().toString());
        ImageView photo = sheet.findViewById(R.id.ivSelfie);
        assertEquals(5, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
        Button submit = sheet.findViewById(R.id.btnSubmit);
        // Submit stays disabled until the terms box is ticked.
        assertFalse(submit.isEnabled());
        ((CheckBox) sheet.findViewById(R.id.checkTerms)).setChecked(true);
        assertTrue(submit.isEnabled());
        // Cancel both dismisses the sheet and finishes the host activity.
        sheet.findViewById(R.id.btnCancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(sheet.isShowing());
        assertTrue(host.isFinishing());
    }

    // ---- the steps, as a person goes through them ----

    /** Entry → CountryActivity (India, phone) → PinInputActivity (4321) → PersonalInfoNameActivity. */
    private static Activity toNames(String phone) {
        // Starts from the entry screen; each open() builds the screen the previous tap started.
        Activity a = Robolectric.buildActivity(LoginRegisterActivity.class).setup().get();
        a.findViewById(R.id.createAccountBtn).performClick();
        a = open(a);
        Spinner countries = a.findViewById(R.id.countryCodePicker);
        // Selects India by its position in the spinner's adapter, so the test does not depend on
        // the list's order.
        countries.setSelection(((ArrayAdapter<String>) countries.getAdapter()).getPosition("India"));
        setText(a, R.id.phoneEt, phone);
        a.findViewById(R.id.proceedBtn).performClick();
        a = open(a);
        setText(a, R.id.pinEt, "4321");
        a.findViewById(R.id.proceedBtn).performClick();
        return open(a);
    }

    /**
     * Continues from toNames with both names filled and returns the document step.
     */
    private static Activity toDocuments(String phone, String first, String last) {
        Activity a = toNames(phone);
        setText(a, R.id.first_nameEt, first);
        setText(a, R.id.last_nameEt, last);
        a.findViewById(R.id.proceedBtn).performClick();
        return open(a);
    }

    /** Taps the picture, chooses the gallery, and answers with a content URI of a w×h PNG. */
    private static void pick(Activity doc, int view, String name, int w, int h) throws Exception {
        // A distinct name per picture gives each its own content URI and its own bytes.
        Uri uri = Uri.parse("content://gallery.test/images/" + name);
        byte[] image = png(w, h);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(image));
        doc.findViewById(view).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        Intent gallery = shadowOf(doc).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // Answers the gallery intent with RESULT_OK and the URI, which the document step reads
        // through the content-resolver supplier registered above.
        shadowOf(doc).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** DocumentActivity's Proceed → ProfilePictureActivity: documents encoded, terms ticked, Proceed. */
    private static Activity submit(Activity doc) {
        doc.findViewById(R.id.proceedBtn).performClick();
        Activity profile = open(doc);
        ((CheckBox) profile.findViewById(R.id.terms)).setChecked(true);
        waitFor("documents encoded", () -> profile.findViewById(R.id.proceedBtn).isEnabled());
        profile.findViewById(R.id.proceedBtn).performClick();
        // Returns the profile step so callers can follow where it navigates next.
        return profile;
    }

    private static void logIn(Activity login, String phone, String pin) {
        setText(login, R.id.phoneEt, phone);
        setText(login, R.id.pinEt, pin);
        login.findViewById(R.id.proceedBtn).performClick();
    }

    /** Builds the activity the given one started last. */
    private static Activity open(Activity from) {
        // getNextStartedActivity removes the intent it returns, so each started activity is opened
        // once; with none started, next is null and this throws.
        Intent next = shadowOf(from).getNextStartedActivity();
        try {
            // Builds the class named in the intent's component with that same intent, so extras
            // passed between steps reach the new screen.
            return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static void setText(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static int accounts() {
        // Counts users by consecutive ids from 1 and stops at the first id with no user; callers
        // compare two counts rather than treating it as a total.
        int n = 0;
        while (server().userById(n + 1) != null) n++;
        return n;
    }

    private static byte[] png(int w, int h) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A w-by-h TYPE_INT_RGB image, all black, encoded as PNG; the tests check only its size.
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }
}
