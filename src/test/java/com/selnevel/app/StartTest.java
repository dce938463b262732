/*
 * Checks the app's start path in one test. It resolves the launcher intent through the package
 * manager, checks the entry activity it names, and then taps that screen's sign-up and log-in
 * buttons. Each started intent is checked for the next step's activity.
 */
package com.selnevel.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.robolectric.RuntimeEnvironment;

import com.selnevel.app.auth.step.CountryActivity;
import com.selnevel.app.auth.step.LoginActivity;
import com.selnevel.app.auth.step.LoginRegisterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: the manifest's launcher is the entry screen, and its two buttons open their steps. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensEntryScreenWhoseButtonsOpenSignUpAndLogIn() throws Exception {
        // The package is fixed, so only this app's launcher activity can answer the intent.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.selnevel.app");
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(main, 0);
        assertEquals(LoginRegisterActivity.class.getName(), info.activityInfo.name);

        // The activity class is loaded from the resolved name, not from the expected class, so the
        // screen under test is really the one the manifest declares.
        Activity entry = Robolectric.buildActivity(
                        Class.forName(info.activityInfo.name).asSubclass(Activity.class),
                        main.setClassName("com.selnevel.app", info.activityInfo.name))
                .setup().get();
        // Each tap's intent is taken off the queue straight away, so the log-in check cannot see
        // the sign-up intent.
        entry.findViewById(R.id.createAccountBtn).performClick();
        assertEquals(CountryActivity.class.getName(),
                shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
        entry.findViewById(R.id.loginBtn).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
    }
}
