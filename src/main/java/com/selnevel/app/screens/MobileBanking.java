/*
 * Collects a recipient number, an amount, a number type from a spinner and a four-digit PIN, then
 * posts them as a transfer for the service named in the "service" extra. initViews builds the
 * endpoint from the native mBankTransfer string and wires the spinner and the PIN boxes, and
 * setupTap checks the input when the send button is tapped. The text watchers and the send click
 * both write the shared getPin field, and the send click rebuilds it from all four boxes before
 * the request. proceedToMobileBanking sends the body once with the auth token. A 401 reply leads
 * to logout through ResponseMsg, and the loading dialog is dismissed on every path.
 */
package com.selnevel.app.screens;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileBanking extends AppCompatActivity {

    private TextView toolbarTitle;
    /**
     * transactionType stays null until the spinner listener first fires, and it then holds the
     * selected label text.
     */
    private String serviceName, transactionType;
    private EditText numberEt, amountEt, pinOne, pinTwo, pinThree, pinFour;
    private Button tapForSend;
    private Loading loading;
    private SharedPreferenceManager preferenceManager;
    private ResponseMsg responseMsg;
    /**
     * Holds the PIN. It is shared by the watchers, the send click and the response handlers, and
     * null means no complete PIN.
     */
    private String getPin;
    /**
     * Stays null if the native string does not split into exactly three ':'-separated parts.
     */
    private String parameter;

    static {
        // Loads the library behind mBankTransfer; the static initializer runs before any instance
        // can call it.
        System.loadLibrary("native-lib");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
                .setAppearanceLightStatusBars(false);  // false = white text/icons
        setContentView(R.layout.activity_mobile_banking);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        // A missing extra makes the title read "null Transfer" through string concatenation, and
        // null is also sent as mbank_name.
        serviceName = getIntent().getStringExtra("service");
        toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarTitle.setText(serviceName + " Transfer");
        initViews();
    }


    private void initViews() {
        // Build the endpoint from the three native-provided parts
        String[] transfer = mBankTransfer().split(":");
        if (transfer.length == 3) {
            // Only the first two parts go through Base.base68; the third is appended unchanged.
            parameter = Base.base68(transfer[0], transfer[1]) + transfer[2];
        }

        tapForSend = findViewById(R.id.tapForSend);

        numberEt = findViewById(R.id.numberEt);
        amountEt = findViewById(R.id.amountEt);
        pinOne = findViewById(R.id.pin_one);
        pinTwo = findViewById(R.id.pin_two);
        pinThree = findViewById(R.id.pin_three);
        pinFour = findViewById(R.id.pin_four);

        loading = new Loading(MobileBanking.this);
        preferenceManager = new SharedPreferenceManager(MobileBanking.this);
        responseMsg = new ResponseMsg(MobileBanking.this);

        Spinner spinner = findViewById(R.id.spinner);

        List<String> list = new ArrayList<>();
        list.add("Personal Number");
        list.add("Agent Number");

        ArrayAdapter<String> adapter = new ArrayAdapter<>(MobileBanking.this, android.R.layout.simple_spinner_dropdown_item, list);
        spinner.setAdapter(adapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                transactionType = parent.getItemAtPosition(position).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Each call links a box to the box after it, for typing, and the box before it, for
        // delete, chaining pinOne to pinFour.
        setupTextWatchers(pinOne, pinTwo, null);
        setupTextWatchers(pinTwo, pinThree, pinOne);
        setupTextWatchers(pinThree, pinFour, pinTwo);
        // pinFour passes itself as the next box, so a digit there keeps the focus where it is.
        setupTextWatchers(pinFour, pinFour, pinThree);  // No next for last PIN field

        clickViews();
    }

    private void setupTextWatchers(EditText currentEditText, EditText nextEditText, EditText previousEditText) {
        currentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Focus moves on only when the box holds exactly one character. Emptying a box
                // does not move focus back; the delete key listener below handles that.
                if (charSequence.length() == 1) {
                    nextEditText.requestFocus();
                    if (currentEditText == pinFour) {
                        // Reflects whatever the other boxes hold at that moment; for example,
                        // boxes "1", "", "3", "4" give "134". The send click rebuilds the PIN
                        // anyway.
                        getPin = pinOne.getText().toString() +
                                pinTwo.getText().toString() +
                                pinThree.getText().toString() +
                                pinFour.getText().toString();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Nothing
            }
        });
        currentEditText.setOnKeyListener((v, keyCode, event) -> {
            // Delete in a box that is already empty moves focus back. In a box that is not empty,
            // or in pinOne, which has no previous box, it returns false, so the EditText deletes
            // as usual.
            if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                if (currentEditText.getText().toString().isEmpty()) {
                    if (previousEditText != null) {
                        previousEditText.requestFocus();
                        return true;
                    }
                }
            }
            return false;
        });
    }

    private void clickViews() {

        findViewById(R.id.backBtn).setOnClickListener(v -> finish());

        setupTap();
    }

    private void setupTap() {
        tapForSend.setOnClickListener(v -> {

            String number = numberEt.getText().toString().trim();
            String amount = amountEt.getText().toString().trim();

            // Each box must hold exactly one character. Otherwise getPin becomes null, and the PIN
            // toast appears once number and amount pass their checks.
            if (pinOne.length() == 1 && pinTwo.length() == 1 && pinThree.length() == 1 && pinFour.length() == 1) {
                getPin = pinOne.getText().toString() +
                        pinTwo.getText().toString() +
                        pinThree.getText().toString() +
                        pinFour.getText().toString();
            } else {
                getPin = null;
            }

            // Checks run in order: number, amount, then PIN, so only the first missing field is
            // flagged.
            if (number.isEmpty()) {
                numberEt.setError("Required...");
                numberEt.requestFocus();
            } else if (amount.isEmpty()) {
                amountEt.setError("Required...");
                amountEt.requestFocus();
            } else if (getPin != null && getPin.length() >= 4) {
                Helper.hideKeyboard(this);
                // The loading dialog shown here is dismissed in each success, failure and
                // parse-error branch below.
                loading.show();
                proceedToMobileBanking(number, amount);
            } else {
                Toast.makeText(MobileBanking.this, "Enter your 4-digit PIN", Toast.LENGTH_SHORT).show();
                pinOne.requestFocus();
            }
        });
    }

    /**
     * Sends the transfer as a single POST. The amount goes as the typed string, and type goes as
     * the spinner label.
     */
    private void proceedToMobileBanking(String number, String amount) {

        JSONObject object = new JSONObject();
        try {
            object.put("mbank_name", serviceName);
            object.put("number", number);
            object.put("amount", amount);
            object.put("type", transactionType);
            object.put("pin", getPin);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, parameter, object,
                response -> {
                    try {
                        // When status is true, every input is cleared. When it is false, number
                        // and amount are kept, only the PIN is cleared, and the server's errors
                        // text is shown on the amount field.
                        if (response.getBoolean("status")) {
                            String successMessage = response.getString("message");

                            numberEt.setText("");
                            amountEt.setText("");
                            pinOne.setText("");
                            pinTwo.setText("");
                            pinThree.setText("");
                            pinFour.setText("");
                            getPin = null;

                            new Handler().postDelayed(() -> Toast.makeText(this, successMessage, Toast.LENGTH_SHORT).show(), 100);
                        } else {
                            String errorMessage = response.getString("errors");

                            pinOne.setText("");
                            pinTwo.setText("");
                            pinThree.setText("");
                            pinFour.setText("");
                            getPin = null;

                            amountEt.setError(errorMessage);

                            new Handler().postDelayed(() -> Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show(), 100);
                        }
                        // Dismissal is delayed 100 ms to match the toasts; if parsing throws, the
                        // catch dismisses the dialog at once.
                        new Handler().postDelayed(() -> loading.dismiss(), 100);
                    } catch (JSONException e) {
                        Log.e("@@@", "Error1: " + e.getMessage());
                        showErrorMessage("Response parsing error: " + e.getMessage());
                        loading.dismiss();
                    }
                },
                error -> {
                    // A null networkResponse means no HTTP reply arrived, for example on the
                    // 10-second timeout, so only the Volley message can be shown.
                    if (error.networkResponse != null) {
                        int statusCode = error.networkResponse.statusCode;

                        // Default error messages
                        String errorMsg = "An error occurred.";
                        String sessionErrorMsg = "";

                        try {
                            // Parse the error response JSON
                            String jsonString = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                            JSONObject jsonErrorResponse = new JSONObject(jsonString);

                            // Extract the general message
                            errorMsg = jsonErrorResponse.optString("message", errorMsg);
                            if (jsonErrorResponse.has("errors")) {
                                // getJSONObject throws if errors is not an object, but errorMsg
                                // has already taken the message value by then.
                                JSONObject errors = jsonErrorResponse.getJSONObject("errors");
                                if (errors.has("session")) {
                                    sessionErrorMsg = errors.getString("session");
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // On 401, ResponseMsg shows both messages and logs out. The toast prefers
                        // the session text and falls back to the general message when the session
                        // text is empty.
                        if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                            responseMsg.show();
                            responseMsg.setMessage(errorMsg, sessionErrorMsg);
                            responseMsg.logout(this, loading);

                            showErrorMessage(sessionErrorMsg.isEmpty() ? errorMsg : sessionErrorMsg);
                        } else {
                            // Any other status shows the server's message, or the default text
                            // when the body had none.
                            showErrorMessage("Error: " + errorMsg);
                        }
                    } else {
                        showErrorMessage("Network error: " + error.getMessage());
                    }
                    new Handler().postDelayed(() -> loading.dismiss(), 100);
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // The bearer token is read from preferences each time headers are built.
                headers.put("Authorization", "Bearer " + preferenceManager.get_auth_token());
                return headers;
            }
        };
        RequestQueue queue = Helper.requestQueue(this);
        // The request waits up to 10 seconds before timing out, and is not sent again: a resent
        // transfer could move the money twice.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                10000, // (10 seconds)
                0, // no retry
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)); // default backoff multiplier
        queue.add(jsonObjectRequest);

    }

    private void showErrorMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns a ':'-separated string of three parts that initViews turns into the transfer
     * endpoint.
     */
    private native String mBankTransfer();
}
