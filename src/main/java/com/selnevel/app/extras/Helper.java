/*
 * Static helpers shared by the app's screens: one lazily created Volley request queue, hiding the
 * soft keyboard, converting a UTC timestamp string to Bangladesh local time, and copying text to
 * the clipboard with a toast.
 */
package com.selnevel.app.extras;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Helper {
    private static RequestQueue requestQueue;

    /**
     * The app's one Volley queue, on the application context. Screens add their requests to it
     * instead of each starting a queue whose threads are never stopped.
     */
    public static synchronized RequestQueue requestQueue(Context context) {
        // Created on the first call; later calls ignore their context. synchronized keeps two
        // threads from creating two queues.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        // With nothing focused, a fresh unattached View stands in, so the call still has a view to
        // take a window token from.
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Expects text like ...T18:30:00.123456Z. Asia/Dhaka is six hours ahead of UTC, so 18:30:00
     * UTC prints as 00:30:00 on the next day. Returns an empty string when the text cannot be
     * parsed.
     */
    public static String convertUtcToBdTime(String utcTime){
        try {
            TimeZone utcTimeZone = TimeZone.getTimeZone("UTC");
            TimeZone bdTimeZone = TimeZone.getTimeZone("Asia/Dhaka");
            // SimpleDateFormat reads the whole fraction as milliseconds, so a six-digit one
            // (microseconds) is cut to its first three digits before parsing.
            utcTime = utcTime.replaceFirst("(\\.\\d{3})\\d+Z$", "$1Z");
            // SimpleDateFormat is not thread-safe, so both formatters are created fresh on each
            // call instead of being shared.
            SimpleDateFormat utcSdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'");
            SimpleDateFormat bdSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            utcSdf.setTimeZone(utcTimeZone);
            bdSdf.setTimeZone(bdTimeZone);
            Date date = utcSdf.parse(utcTime);
            if (date != null) {
                return bdSdf.format(date);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static void copyToClipBoard(Context context, String copyText) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("text", copyText);
        clipboard.setPrimaryClip(clip);
        // The toast shows the copied text followed by a fixed message.
        Toast.makeText(context, copyText + " নাম্বার কপি করা হয়েছে।", Toast.LENGTH_SHORT).show();
    }
}
