/*
 * Signs a user in with a phone number and a four-digit PIN through a JSON POST. On success it
 * stores the credentials and token and opens MainActivity. At start-up the request URL is
 * assembled from the native login() result, and the device address arrives asynchronously from
 * LocationHelper; verifyPin reads both later. A Loading dialog covers the request and is dismissed
 * on every outcome and whenever the activity pauses or is destroyed.
 */
package com.selnevel.app.auth.step;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.selnevel.app.MainActivity;
import com.selnevel.app.R;
import com.selnevel.app.extras.Helper;
import com.selnevel.app.extras.Loading;
import com.selnevel.app.extras.LocationHelper;
import com.selnevel.app.extras.SharedPreferenceManager;
import com.selnevel.app.utils.Base;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    private EditText phoneEt,pinEt;
    private AppCompatButton proceedBtn;
    private Loading loading;
    private SharedPreferenceManager preferenceManager;
    /**
     * location stays null until the LocationHelper callback delivers an address, and parameter
     * holds the request URL built in initViews.
     */
    private String location,parameter;
    @SuppressLint("DefaultLocale")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login2);

       initViews();
    }

    @SuppressLint("DefaultLocale")
    private void initViews() {
        // When the split does not give exactly three parts, parameter is not assigned here.
        String[] parts = login().split(":");
        // The request URL is built from the three parts returned by the native library
        if (parts.length == 3) {
            parameter = Base.base68(parts[0],parts[1]) + parts[2];
        }

        phoneEt = findViewById(R.id.phoneEt);
        pinEt = findViewById(R.id.pinEt);
        proceedBtn = findViewById(R.id.proceedBtn);
        preferenceManager = new SharedPreferenceManager(this);
        loading = new Loading(this);

        // The address may arrive after the user has already submitted, in which case the request
        // goes out without it.
        LocationHelper locationHelper = new LocationHelper(this, (latitude, longitude, address) ->
                location = address);
        locationHelper.fetchLocation();

        // getIsPhone becomes true after a successful login, which calls setIsPhone, so a returning
        // user sees the saved phone number filled in and locked.
        if(preferenceManager.getIsPhone()){
            phoneEt.setText(preferenceManager.getPhone());
            phoneEt.setEnabled(false);
        }else{
            phoneEt.setEnabled(true);
        }

        pinEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Enabled only at exactly four characters, so typing a fifth or deleting down to
                // three disables the button again.
                proceedBtn.setEnabled(s.length() == 4);
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });

        clickViews();
    }

    @SuppressLint("SetTextI18n")
    private void clickViews() {
        proceedBtn.setOnClickListener(v->{
            String pin = pinEt.getText().toString().trim();
            String number = phoneEt.getText().toString().trim();
            if(pin.isEmpty()){
                pinEt.setError("পিন দিন");
                pinEt.requestFocus();
            }else {
                try {
                    // Shows the dialog only while the activity is alive and the dialog is not
                    // already up, so repeated taps do not stack show calls.
                    if(!isFinishing() && !isDestroyed() && loading!=null && !loading.isShowing())
                        loading.show();
                    verifyPin(pin,number);
                } catch (JSONException e) {
                    // A JSONException can only come from building the request body in verifyPin.
                    throw new RuntimeException(e);
                }
            }
        });
    }

    private void verifyPin(String pin,String number) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("pin",pin);
        jsonObject.put("phone",number);
        // If no address has arrived, location is null, and JSONObject.put with a null value leaves
        // the key out of the body.
        jsonObject.put("location",location);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST, // The HTTP method (POST, GET, etc.)
                parameter, // The URL you want to send the request to
                jsonObject, // The JSON object body to send (null if not needed)
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Success needs status present and true. The token under data is then
                            // saved with the phone, PIN and flag, and finish() removes login from
                            // the back stack.
                            if(response.has("status") &&
                                    response.getBoolean("status")) {
                                String token = response.getJSONObject("data").getString("token");
                                preferenceManager.setIsPhone(true);
                                preferenceManager.store_phone(number);
                                preferenceManager.store_pin(pin);
                                preferenceManager.store_auth_token(token);
                                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                                finish();
                            } else {
                                // message is read as an object whose phone and pin keys become
                                // field errors. Both can apply, and each one re-enables the
                                // button.
                                if(response.has("message")){
                                    JSONObject jsonObjectMessage = response.getJSONObject("message");
                                    if (jsonObjectMessage.has("phone")) {
                                        String phoneErrorMessage = jsonObjectMessage.getString("phone");
                                        phoneEt.requestFocus();
                                        phoneEt.setError(phoneErrorMessage);
                                        Toast.makeText(LoginActivity.this, phoneErrorMessage, Toast.LENGTH_SHORT).show();
                                        proceedBtn.setEnabled(true);
                                    }
                                    if (jsonObjectMessage.has("pin")) {
                                        String passwordErrorMessage = jsonObjectMessage.getString("pin");
                                        pinEt.requestFocus();
                                        pinEt.setError(passwordErrorMessage);
                                        Toast.makeText(LoginActivity.this, passwordErrorMessage, Toast.LENGTH_SHORT).show();
                                        proceedBtn.setEnabled(true);
                                    }
                                }
                            }
                            // The dialog is dismissed after either branch of the response has been
                            // handled.
                            safeDismissDialog();
                        } catch (JSONException e) {
                            safeDismissDialog();
                            Toast.makeText(LoginActivity.this, "Response parsing error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                error -> {
                    safeDismissDialog();
                    // Prefers Volley's error message, then the HTTP status code, and otherwise
                    // falls back to a generic text, which is logged and shown as a toast.
                    String msg = "Unknown error occurred";
                    if (error.getMessage() != null) {
                        msg = error.getMessage();
                    } else if (error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    msg = "Error Code: " + statusCode;
                    }
                    Log.e("@@@", msg);
                    Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_SHORT).show();
                });
        // The response is never cached, and the queue's cache is cleared right after the request
        // is queued.
        jsonObjectRequest.setShouldCache(false);
        RequestQueue requestQueue = Helper.requestQueue(this);
        requestQueue.add(jsonObjectRequest);
        requestQueue.getCache().clear();
    }

    /**
     * Dismissing a dialog of a finishing or destroyed activity can fail, so the state is checked
     * first; onPause and onDestroy rely on this guard.
     */
    private void safeDismissDialog() {
        if (!isFinishing() && !isDestroyed() && loading != null && loading.isShowing()) {
            loading.dismiss();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        safeDismissDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        safeDismissDialog();
    }

    static {
        // Runs once when the class loads, before initViews calls the native login().
        System.loadLibrary("native-lib"); // Load native library
    }

    private native String login();
}
