/*
 * Lets a signed-in user transfer an amount to an account number, confirmed by a four-digit PIN
 * typed into four single-character boxes. initViews finds the views, builds the POST URL from the
 * native sendMoney string, chains the PIN boxes and attaches the click handlers. The send button
 * checks the inputs, and proceedToSendMoney posts a JSON body with the stored token as a bearer
 * header. A success clears every input, a refusal clears only the PIN, and a 401 reply hands off
 * to ResponseMsg, which logs the user out.
 */
package com.selnevel.app.screens;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.selnevel.app.R;
import com.selnevel.app.extras.Helper;
import com.selnevel.app.extras.Loading;
import com.selnevel.app.extras.ResponseMsg;
import com.selnevel.app.extras.SharedPreferenceManager;
import com.selnevel.app.utils.Base;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SendMoney extends AppCompatActivity {
    private EditText accountNumberEt, amountEt, pinFour, pinThree, pinTwo, pinOne;
    private Button tapForSend;
    /**
     * getPin holds the joined digits or null. parameter stays null unless the native string splits
     * into exactly three parts.
     */
    private String getPin, parameter;
    private SharedPreferenceManager preferenceManager;
    private Loading loading;
    private ResponseMsg responseMsg;
    static {
        // The native library must be loaded before sendMoney can be called from initViews.
        System.loadLibrary("native-lib");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(false);
        setContentView(R.layout.activity_send_money);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        initViews();
    }
    private void initViews(){
        accountNumberEt =  findViewById(R.id.ac_numberEt);
        amountEt =  findViewById(R.id.amountEt);
        tapForSend =  findViewById(R.id.tapForSend);
        pinOne =  findViewById(R.id.pin_one);
        pinTwo =  findViewById(R.id.pin_two);
        pinThree =  findViewById(R.id.pin_three);
        pinFour =  findViewById(R.id.pin_four);
        loading =  new Loading(this);
        preferenceManager =  new SharedPreferenceManager(this);
        responseMsg =  new ResponseMsg(this);
        // Endpoint is assembled from the "prefix:key:path" parts supplied by the native library
        String[] params = sendMoney().split(":");
        if (params.length == 3) {
            parameter = Base.base68(params[0], params[1]) + params[2];
        }
        // Links each PIN box to its neighbours. The last box points forward to itself and the
        // first has no box behind it.
        setupTextWatchers(pinOne, pinTwo, null);
        setupTextWatchers(pinTwo, pinThree, pinOne);
        setupTextWatchers(pinThree, pinFour, pinTwo);
        setupTextWatchers(pinFour, pinFour, pinThree);
        clickViews();
    }
    /**
     * Once a box holds one character, focus moves to the next box. Delete in an empty box moves
     * focus back and consumes the key, and otherwise the key goes through untouched.
     */
    private void setupTextWatchers(EditText currentEditText, EditText nextEditText, EditText previousEditText) {
        currentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (charSequence.length() == 1) {
                    nextEditText.requestFocus();
                    // Only the fourth box assembles getPin here, and setupTap rebuilds it on every
                    // tap anyway.
                    if (currentEditText == pinFour) {
                        getPin = pinOne.getText().toString() + pinTwo.getText().toString() +
                                pinThree.getText().toString() + pinFour.getText().toString();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });

        currentEditText.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                if (currentEditText.getText().toString().isEmpty() && previousEditText != null) {
                    previousEditText.requestFocus();
                    return true;
                }
            }
            return false;
        });
    }
    private void clickViews(){
        findViewById(R.id.backBtn).setOnClickListener(v -> finish());
        setupTap();
    }
    private void setupTap(){
        // The account number, then the amount, then the PIN are checked, and the first failure
        // stops the tap with an error mark or toast.
        tapForSend.setOnClickListener(v -> {
            String accountNumber = accountNumberEt.getText().toString().trim();
            String amount = amountEt.getText().toString().trim();
            // Each box must hold exactly one character, or getPin becomes null. For example, 1, 2,
            // 3 and an empty box give null.
            if (pinOne.length() == 1 && pinTwo.length() == 1 && pinThree.length() == 1 && pinFour.length() == 1) {
                getPin = pinOne.getText().toString() + pinTwo.getText().toString() +
                        pinThree.getText().toString() + pinFour.getText().toString();
            }else {
                getPin = null;
            }
            if (accountNumber.isEmpty()){
                accountNumberEt.setError("Required...");
                accountNumberEt.requestFocus();
            }else if (amount.isEmpty()){
                amountEt.setError("Required...");
                amountEt.requestFocus();
            }else if (getPin == null || getPin.length() < 4){
                Toast.makeText(this, "Enter your 4-digit PIN", Toast.LENGTH_SHORT).show();
                pinOne.requestFocus();
            }else {
                Helper.hideKeyboard(this);
                loading.show();
                proceedToSendMoney(accountNumber, amount);
            }
        });
    }
    /**
     * Sends ac_number, amount and pin as JSON strings. The amount is sent as typed, and only
     * emptiness was checked before.
     */
    private void proceedToSendMoney(String accountNumber, String amount){
        JSONObject object = new JSONObject();
        try {
            object.put("ac_number", accountNumber);
            object.put("amount", amount);
            object.put("pin", getPin);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, parameter, object,
            response -> {
                try {
                    // status must be a boolean. true also needs message and false needs errors,
                    // and any missing key lands in the JSONException catch.
                    boolean status = response.getBoolean("status");
                    if (status) {
                        String successMessage = response.getString("message");
                        // Success empties every field and resets getPin, so the next transfer
                        // starts from a blank form.
                        accountNumberEt.setText("");
                        amountEt.setText("");
                        pinOne.setText("");
                        pinTwo.setText("");
                        pinThree.setText("");
                        pinFour.setText("");
                        getPin = null;
                        new Handler().postDelayed(() -> {
                            Toast.makeText(this, successMessage, Toast.LENGTH_SHORT).show();
                        }, 100);
                    } else {
                        String errorMessage =  response.getString("errors");
                        // A refusal clears only the PIN, keeps the account and amount, and marks
                        // the amount field with the server text.
                        pinOne.setText("");
                        pinTwo.setText("");
                        pinThree.setText("");
                        pinFour.setText("");
                        getPin = null;
                        amountEt.setError(errorMessage);
                        new Handler().postDelayed(() -> {
                            Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
                        }, 100);
                    }
                    // The loader is dismissed at once here, while the result toast is posted 100
                    // ms later on the main looper.
                    loading.dismiss();
                } catch (JSONException e) {
                    Log.e("@@@", "Error1: " + e.getMessage());
                    showErrorMessage("Response parsing error: " + e.getMessage());
                    loading.dismiss();
                }
            },
            error -> {
                // A missing networkResponse means no HTTP reply arrived, and Volley's message is
                // shown. Otherwise the body's message and errors.session replace the defaults if
                // the JSON parses.
                if (error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    String errorMsg = "An error occurred.";
                    String sessionErrorMsg = "";
                    try {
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
                    }
                    // 401 opens the ResponseMsg dialog and logs out, then toasts the session text
                    // if any, else the message. Other status codes toast Error: plus the message.
                    if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        responseMsg.show();
                        responseMsg.setMessage(errorMsg, sessionErrorMsg);
                        responseMsg.logout(this, loading);
                        showErrorMessage(sessionErrorMsg.isEmpty() ? errorMsg : sessionErrorMsg);
                    } else {
                        showErrorMessage("Error: " + errorMsg);
                    }
                } else {
                    showErrorMessage("Network error: " + error.getMessage());
                }
                loading.dismiss();
            }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + preferenceManager.get_auth_token());
                return headers;
            }
        };
        RequestQueue queue = Helper.requestQueue(this);
        // 10 s timeout and no retry: a transfer sent again could move the money twice.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(jsonObjectRequest);
    }
    private void showErrorMessage(String msg){
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns the colon-separated string that initViews turns into the transfer URL.
     */
    private native String sendMoney();
}
