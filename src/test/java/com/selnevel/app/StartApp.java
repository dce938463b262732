/*
 * Starts the app from the launcher entry that the manifest declares and prints the first screen's
 * visible text to standard output. main runs the nested Screen class through JUnitCore, because
 * Robolectric builds its Android environment only inside its test runner. The exit code reports
 * whether that run succeeded.
 */
package com.selnevel.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app on its host, Robolectric, from the manifest's launcher and prints what its first
 * screen shows (README: the start command). Not a test: surefire doesn't pick it up.
 */
public class StartApp {

    public static void main(String[] args) {
        // Any failure, such as a missing launcher activity, is printed as a stack trace, and the
        // process exits with 1.
        Result result = JUnitCore.runClasses(Screen.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Screen {
        @Test
        public void start() throws Exception {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
            // An explicit component is set so that the built activity receives an intent like the
            // one the launcher sends.
            main.setClassName(info.activityInfo.packageName, info.activityInfo.name);
            Activity activity = Robolectric.buildActivity(
                    Class.forName(info.activityInfo.name).asSubclass(Activity.class), main).setup().get();
            System.out.println("Started " + info.activityInfo.name + " (" + activity.getTitle() + ")");
            print(activity.getWindow().getDecorView());
        }

        private static void print(View view) {
            // A view that is not visible is skipped together with all its children.
            if (view.getVisibility() != View.VISIBLE) return;
            // Only text views with non-empty text are printed. The walk is depth-first, so lines
            // follow the layout's order.
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
