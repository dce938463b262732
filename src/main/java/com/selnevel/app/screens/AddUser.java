/*
 * Form screen that checks a new user's details and posts them to create an account at a level
 * picked from a spinner. initViews builds the request URL from the native createAccountTwo string,
 * finds the fields and fills the spinner; clickViews checks the inputs in a fixed order and stops
 * at the first failure. When every check passes, processToRegister maps the spinner label to a
 * lower-case level and sends a JSON POST with a bearer token. On success the form is cleared and
 * MyUser opens after 800 ms; server field errors go to the matching inputs, and a 401 runs the
 * logout path.
 */
package com.selnevel.app.screens;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;
import com.selnevel.app.R;
import com.selnevel.app.extras.Helper;
import com.selnevel.app.extras.Loading;
import com.selnevel.app.extras.ResponseMsg;
import com.selnevel.app.extras.SharedPreferenceManager;
import com.selnevel.app.utils.Base;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddUser extends AppCompatActivity {
    static {
        // Runs at class load, so the library that provides createAccountTwo() is present before
        // initViews calls it.
        System.loadLibrary("native-lib");
    }
    private EditText nameEt, emailEt, phoneEt, nidPassportEt, pinEt, passwordEt, confirmPasswordEt;
    private Button createAccountBtn;
    /**
     * parameter is the request URL; accountLevel holds the spinner label and levelConversion holds
     * the API value derived from it.
     */
    private String parameter,levelConversion,accountLevel;
    private Loading loading;
    private SharedPreferenceManager preferenceManager;
    private ResponseMsg responseMsg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_user);

        initViews();
    }

    private void initViews(){
        // The same three-part rule as elsewhere: exactly three colon-separated parts set the URL,
        // and any other count leaves parameter null.
        String[] keys = createAccountTwo().split(":");
        if (keys.length == 3) {
            parameter = Base.base68(keys[0], keys[1])+keys[2];
        }

        nameEt = findViewById(R.id.nameEt);
        emailEt = findViewById(R.id.emailEt);
        phoneEt = findViewById(R.id.phoneEt);
        nidPassportEt = findViewById(R.id.nidEt);
        pinEt = findViewById(R.id.pinEt);
        passwordEt = findViewById(R.id.passEt);
        confirmPasswordEt = findViewById(R.id.confirmPasswordEt);
        createAccountBtn = findViewById(R.id.create_account_btn);
        loading = new Loading(this);
        preferenceManager = new SharedPreferenceManager(this);
        responseMsg = new ResponseMsg(this);

        Spinner spinner = findViewById(R.id.spinner);
        List<String> list = new ArrayList<>();
        list.add("SubAdmin");
        list.add("DGM");
        list.add("Retailer");
        // These labels must match the switch cases in processToRegister exactly, e.g. "DGM" and
        // not "Dgm".
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, list);
        spinner.setAdapter(adapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stores the visible label; processToRegister converts it only when the form is
                // submitted.
                accountLevel = parent.getItemAtPosition(position).toString();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        clickViews();
    }

    private void clickViews(){
        findViewById(R.id.backBtn).setOnClickListener(v-> finish());

        createAccountBtn.setOnClickListener(v->{
            // Every value is trimmed, so input made only of spaces fails the emptiness checks, and
            // edge spaces in the password are dropped before the length check.
            String name = nameEt.getText().toString().trim();
            String email = emailEt.getText().toString().trim();
            String phone = phoneEt.getText().toString().trim();
            String nid_passport =Objects.requireNonNull(nidPassportEt.getText()).toString().trim();
            String pin = pinEt.getText().toString().trim();
            String password = passwordEt.getText().toString().trim();
            String confirm_password = confirmPasswordEt.getText().toString().trim();

            // Checks run in this order, and only the first failing field gets an error and focus;
            // later fields are not checked on that click.
            if (name.isEmpty()){
                nameEt.setError("Name is required");
                nameEt.requestFocus();
            }else if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()){
                emailEt.setError("Enter valid email address");
                emailEt.requestFocus();
            }else if (phone.isEmpty()){
                phoneEt.setError("Phone number is required");
                phoneEt.requestFocus();
            } else if (!Patterns.PHONE.matcher(phone).matches()) {
                phoneEt.setError("Enter a valid phone number");
                phoneEt.requestFocus();
            }else if (nid_passport.isEmpty()){
                nidPassportEt.setError("NID or Passport Number is required");
                nidPassportEt.requestFocus();
            } else if (pin.length() != 4) {
                pinEt.setError("Pin must be 4 digits");
                pinEt.requestFocus();
            } else if (password.length() < 6) {
                passwordEt.setError("Password must be at least 6 characters");
                passwordEt.requestFocus();
            } else if (!confirm_password.equals(password)){
                confirmPasswordEt.setError("Confirm password doesn't match");
                confirmPasswordEt.requestFocus();
            } else {
                // Shown before the request; the response and error listeners dismiss it.
                loading.show();
                Helper.hideKeyboard(this);
                // The NID or passport value is passed last, matching the parameter order of
                // processToRegister.
                processToRegister(name, email, phone, pin, password, nid_passport);
            }
        });
    }

    private void processToRegister(String name, String email, String phone, String pin, String password, String nid){
        // Maps the label to the API value, e.g. "SubAdmin" to "subAdmin"; if no case matches,
        // levelConversion keeps its earlier value.
        switch (accountLevel){
            case "SubAdmin":
                levelConversion = "subAdmin";
                break;
            case "DGM":
                levelConversion = "dgm";
                break;
            case "Retailer":
                levelConversion = "retailer";
                break;
        }

        JSONObject requestObject = new JSONObject();
        try {
            requestObject.put("name", name);
            requestObject.put("email", email);
            requestObject.put("phone", phone);
            requestObject.put("nid_passport", nid);
            requestObject.put("level", levelConversion);
            requestObject.put("pin_code", pin);
            requestObject.put("password", password);
        } catch (JSONException e) {
            // Any JSONException from building the body is rethrown unchecked, so no request is
            // sent.
            throw new RuntimeException(e);
        }

        // POST with the form as a JSON body; the response listener branches on the shape of the
        // reply.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, parameter, requestObject, response -> {
            try {
                Log.d("API Response", response.toString());

                // A missing or false "status" falls through to the "errors" and "level_error"
                // checks, and a reply with neither shows its message.
                if (response.has("status") && response.getBoolean("status")) {
                    // getString throws when "message" is missing, which leads to the catch block
                    // and its generic toast.
                    String successMessage = response.getString("message");
                    Toast.makeText(getApplicationContext(), successMessage, Toast.LENGTH_LONG).show();

                    nameEt.setText("");
                    emailEt.setText("");
                    phoneEt.setText("");
                    nidPassportEt.setText("");
                    pinEt.setText("");
                    passwordEt.setText("");
                    confirmPasswordEt.setText("");

                    // The 800 ms delay leaves the toast visible before MyUser opens, and finish()
                    // removes this form so Back does not return to it.
                    new Handler().postDelayed(()-> {
                        loading.dismiss();
                        startActivity(new Intent(this, MyUser.class));
                        finish();
                    }, 800);
                }
                else if (response.has("errors")) {
                    JSONObject errors = response.getJSONObject("errors");

                    // setError is called once per message, so when a field has several messages
                    // only the last stays shown, e.g. two email messages leave the second.
                    if (errors.has("email")) {
                        JSONArray emailErrors = errors.getJSONArray("email");
                        for (int i = 0; i < emailErrors.length(); i++) {
                            String errorMessage = emailErrors.getString(i);
                            emailEt.setError(errorMessage);
                        }
                    }
                    if (errors.has("phone")) {
                        JSONArray phoneErrors = errors.getJSONArray("phone");
                        for (int i = 0; i < phoneErrors.length(); i++) {
                            String errorMessage = phoneErrors.getString(i);
                            phoneEt.setError(errorMessage);
                        }
                    }
                    if (errors.has("nid_passport")) {
                        JSONArray phoneErrors = errors.getJSONArray("nid_passport");
                        for (int i = 0; i < phoneErrors.length(); i++) {
                            String errorMessage = phoneErrors.getString(i);
                            nidPassportEt.setError(errorMessage);
                            // Moves focus to the NID field whenever it has a server error, even
                            // when email or phone errors were also set.
                            nidPassportEt.requestFocus();
                        }
                    }
                    loading.dismiss();
                }
                else if (response.has("level_error")) {
                    // A "level_error" reply is shown only as a toast, with no field marked.
                    Toast.makeText(getApplicationContext(), response.getString("level_error"), Toast.LENGTH_LONG).show();
                    loading.dismiss();
                }
                else {
                    Toast.makeText(getApplicationContext(), response.optString("message", "An error occurred while processing your request."), Toast.LENGTH_LONG).show();
                    loading.dismiss();
                }

            } catch (JSONException e) {
                e.printStackTrace();
                loading.dismiss();
                Toast.makeText(getApplicationContext(), "An error occurred while processing your request.", Toast.LENGTH_LONG).show();
            }
        }, (error) -> {
            // A null networkResponse means no HTTP reply arrived, for example after a timeout or
            // with no connection.
            if (error.networkResponse != null) {
                int statusCode = error.networkResponse.statusCode;
                String errorMsg = "An error occurred.";
                String sessionErrorMsg = "";

                try {
                    // The error body is read as UTF-8 JSON; if it does not parse, the default
                    // message and an empty session message are kept.
                    String jsonString = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                    JSONObject jsonErrorResponse = new JSONObject(jsonString);

                    errorMsg = jsonErrorResponse.optString("message", errorMsg);

                    if (jsonErrorResponse.has("errors")) {
                        JSONObject errors = jsonErrorResponse.getJSONObject("errors");
                        if (errors.has("session")) {
                            sessionErrorMsg = errors.getString("session");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e("@@@",e.getMessage());
                }

                // On 401 the ResponseMsg dialog shows both messages and its logout runs with this
                // activity and the loader; the toast shows the session message, which may be
                // empty.
                if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    responseMsg.show();
                    responseMsg.setMessage(errorMsg, sessionErrorMsg);
                    responseMsg.logout(this, loading);
                    showErrorMessage(sessionErrorMsg);
                    Log.e("@@@",sessionErrorMsg);
                } else {
                    showErrorMessage("Error: " + errorMsg);
                    Log.e("@@@","Error: " + errorMsg);
                }

            } else {
                showErrorMessage("Network error: " + error.getMessage());
                Log.e("@@@","Network error: " + error.getMessage());
            }
            // The loader is dismissed 500 ms after any error branch.
            new Handler().postDelayed(()-> loading.dismiss(),500);
        }){

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // The token is read each time Volley builds the headers.
                headers.put("Authorization", "Bearer " + preferenceManager.get_auth_token());
                return headers;
            }
        };

        jsonObjectRequest.setShouldCache(false);
        // No caching, a 10 s (10000 ms) timeout, and no retry: a resent POST would try to create
        // the account again.
        RequestQueue requestQueue = Helper.requestQueue(this);
        int socketTimeout = 10000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,0,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjectRequest.setRetryPolicy(policy);
        requestQueue.add(jsonObjectRequest);
        // Also clears anything already held in the shared queue's cache.
        requestQueue.getCache().clear();
    }

    private void showErrorMessage(String message) {
        // Short toast shown on this activity.
        Toast.makeText(this, message,Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns the colon-separated string that initViews splits into three parts.
     */
    private native String createAccountTwo();
}
