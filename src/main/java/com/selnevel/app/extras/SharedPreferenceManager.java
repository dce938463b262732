/*
 * Wraps the app's private preferences file, named after the app_name string. It stores the
 * session's auth token, user id, phone, PIN and a few flags. All writes go through one editor kept
 * for the object's lifetime and are applied asynchronously, but a read right after a write sees
 * the new value in memory.
 */
package com.selnevel.app.extras;

import android.content.Context;
import android.content.SharedPreferences;

import com.selnevel.app.R;

public class SharedPreferenceManager {
    private final SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;

    public SharedPreferenceManager(Context context) {
        String APP_NAME = context.getString(R.string.app_name);
        sharedPreferences = context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
    }

    public void store_auth_token(String token) {
        editor.putString("auth_token", token);
        editor.apply();
    }

    public String get_auth_token() {
        // An empty string when no token is stored.
        return sharedPreferences.getString("auth_token", "");
    }

    public void store_user_id(int user_id) {
        editor.putInt("user_id", user_id);
        editor.apply();
    }
    public void store_phone(String phone) {
        editor.putString("auth_phone", phone);
        editor.apply();
    }
    public String getPhone() {
        return sharedPreferences.getString("auth_phone","");
    }
    public void setIsPhone(boolean b) {
        editor.putBoolean("is_phone", b);
        editor.apply();
    }
    public boolean getIsPhone() {
        return sharedPreferences.getBoolean("is_phone",false);
    }

    public int get_user_id() {
        // 0 when no user id is stored.
        return sharedPreferences.getInt("user_id", 0);
    }

    public void store_pin(String pin) {
        editor.putString("user_pin", pin);
        editor.apply();
    }

    public String get_pin() {
        return sharedPreferences.getString("user_pin", "");
    }
    public void setDialog(boolean b) {
        editor.putBoolean("showNoticeDialog", b);
        editor.apply();
    }

    public boolean getDialog() {
        // Defaults to true, so the notice dialog shows until setDialog(false) has been stored.
        return sharedPreferences.getBoolean("showNoticeDialog", true);
    }

    public void clearData() {
        // Removes every key in the file, not only the login data.
        editor.clear();
        editor.apply();
    }
}
