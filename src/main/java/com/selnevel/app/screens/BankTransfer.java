/*
 * Screen that collects payee bank details, an amount and a four-digit PIN, then posts them as JSON
 * with the stored bearer token. During setup two endpoint strings are built from native-method
 * results: the GET endpoint fills the bank spinner on every resume, and the POST endpoint receives
 * the transfer. The spinner callback and the fetch both write selectedBank. The four PIN boxes'
 * watchers rebuild the shared getPin field, which the send button checks before it calls
 * proceedToBankTransfer. Replies from either request dismiss the shared Loading dialog and report
 * through toasts.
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
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BankTransfer extends AppCompatActivity {
    private EditText accountNameEt, districtNameEt, accountNumberEt, referenceEt, amountEt;
    /**
     * Bank name sent as bank_name. It stays null until the spinner reports a selection or a fetch
     * returns at least one bank.
     */
    private String selectedBank;
    private Spinner spinner;
    private ArrayAdapter<String> adapter;
    private List<String> list;
    private SharedPreferenceManager preferenceManager;
    private ResponseMsg responseMsg;
    /**
     * parameter is the bank-list URL used by fetch, and transferParameter is the transfer URL used
     * by proceedToBankTransfer. Each stays null when its native string does not split into exactly
     * three parts.
     */
    private String parameter, transferParameter;
    private Handler handler;
    private Loading loading;
    private EditText pinOne, pinTwo, pinThree, pinFour;
    /**
     * The four-character PIN joined from the boxes, or null until all four boxes hold one
     * character. It is reset to null after each transfer reply that parses.
     */
    private String getPin;

    private Button tapForSend;

    static {
        // Runs once when the class is first initialised, so the library behind loadBanks and
        // bankTransfer is loaded before any instance calls them.
        System.loadLibrary("native-lib");
    }

    private native String loadBanks();

    private native String bankTransfer();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        // Passing false gives status-bar icons the light-on-dark look.
        insetsController.setAppearanceLightStatusBars(false);
        setContentView(R.layout.activity_bank_transfer);
        // Pads the root view by the system-bar insets, because edge-to-edge drawing otherwise
        // places content under the status and navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        initViews();
    }

    private void initViews() {
        // Each native string is split on colons. With exactly three parts, the first two go
        // through Base.base68 and the third is appended unchanged; any other count leaves the
        // field null.
        String[] params = loadBanks().split(":");
        if (params.length == 3) {
            parameter = Base.base68(params[0], params[1]) + params[2];
        }
        String[] transfer = bankTransfer().split(":");
        if (transfer.length == 3) {
            transferParameter = Base.base68(transfer[0], transfer[1]) + transfer[2];
        }

        accountNameEt = findViewById(R.id.accountNameEt);
        districtNameEt = findViewById(R.id.districtNameEt);
        accountNumberEt = findViewById(R.id.acNumberEt);
        referenceEt = findViewById(R.id.referenceEt);
        amountEt = findViewById(R.id.amountEt);

        pinOne = findViewById(R.id.pin_one);
        pinTwo = findViewById(R.id.pin_two);
        pinThree = findViewById(R.id.pin_three);
        pinFour = findViewById(R.id.pin_four);

        tapForSend = findViewById(R.id.tapForSend);
        spinner = findViewById(R.id.spinner);

        list = new ArrayList<>();
        loading = new Loading(this);
        preferenceManager = new SharedPreferenceManager(this);
        responseMsg = new ResponseMsg(this);

        // The adapter wraps this list object itself, so fetch fills list in place and calls
        // notifyDataSetChanged instead of replacing it.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, list);
        spinner.setAdapter(adapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedBank = parent.getItemAtPosition(position).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // pinOne has no previous box, so a delete in an empty first box is not consumed and passes
        // on to the EditText.
        setupTextWatchers(pinOne, pinTwo, null);
        setupTextWatchers(pinTwo, pinThree, pinOne);
        setupTextWatchers(pinThree, pinFour, pinTwo);
        // pinFour is passed as its own "next" box, so a digit typed there keeps focus in place.
        setupTextWatchers(pinFour, pinFour, pinThree);

        clickViews();
    }

    /**
     * Wires one PIN box. Typing one character moves focus to nextEditText and recomputes getPin
     * from all four boxes, and a delete in an empty box moves focus back to previousEditText when
     * one exists. Example: with boxes holding 1, 2 and 3, typing 4 in pinFour sets getPin to
     * "1234".
     */
    private void setupTextWatchers(EditText currentEditText, EditText nextEditText, EditText previousEditText) {
        currentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Focus advances only when the box holds exactly one character. getPin is rebuilt
                // on every change of any box, and is null while a box is empty, so an edited or
                // cleared digit is never sent stale.
                if (charSequence.length() == 1) {
                    nextEditText.requestFocus();
                }
                getPin = pinOne.length() == 1 && pinTwo.length() == 1 && pinThree.length() == 1 && pinFour.length() == 1
                        ? pinOne.getText().toString() + pinTwo.getText().toString() +
                        pinThree.getText().toString() + pinFour.getText().toString()
                        : null;
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        currentEditText.setOnKeyListener((view, keyCode, event) -> {
            // Only the key-down delete is handled. Returning true consumes it while the box is
            // empty, so focus moves back. A non-empty box returns false and the EditText deletes
            // its own character.
            if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                if (currentEditText.getText().toString().isEmpty() && previousEditText != null) {
                    previousEditText.requestFocus();
                    return true;
                }
            }
            return false;
        });
    }

    private void clickViews() {
        findViewById(R.id.backBtn).setOnClickListener(view -> finish());
        setupTap();
    }

    private void setupTap() {
        // Fields are checked in the order name, district, account number, amount, then PIN. The
        // first empty one gets an error and focus, and nothing is sent. The reference may be left
        // empty.
        tapForSend.setOnClickListener(view -> {
            String getAccountName = accountNameEt.getText().toString().trim();
            String getDistrict = districtNameEt.getText().toString().trim();
            String getAccountNumber = accountNumberEt.getText().toString().trim();
            String getReference = referenceEt.getText().toString().trim();
            String getAmount = amountEt.getText().toString().trim();

            if (getAccountName.isEmpty()) {
                accountNameEt.setError("Required...");
                accountNameEt.requestFocus();
            }
            else if (getDistrict.isEmpty()) {
                districtNameEt.setError("Required...");
                districtNameEt.requestFocus();
            }
            else if (getAccountNumber.isEmpty()) {
                accountNumberEt.setError("Required...");
                accountNumberEt.requestFocus();
            }
            else if (getAmount.isEmpty()) {
                amountEt.setError("Required...");
                amountEt.requestFocus();
            }
            else if (getPin == null || getPin.length() < 4) {
                Toast.makeText(this, "Enter your 4-digit PIN", Toast.LENGTH_SHORT).show();
            }
            else {
                // The Loading dialog shown here is dismissed by whichever POST listener runs.
                Helper.hideKeyboard(this);
                loading.show();
                proceedToBankTransfer(getAccountName, getDistrict, getAccountNumber, getReference, getAmount);
            }
        });
    }

    /**
     * Builds the JSON body from the form values plus selectedBank and getPin, then POSTs it to
     * transferParameter. If selectedBank is still null, org.json's put removes the bank_name key,
     * so the body omits it.
     */
    private void proceedToBankTransfer(String name, String district, String accountNumber, String reference, String amount) {
        JSONObject object = new JSONObject();
        try {
            object.put("bank_name", selectedBank);
            object.put("ac_name", name);
            object.put("ac_number", accountNumber);
            object.put("district_name", district);
            object.put("reference", reference);
            object.put("amount", amount);
            object.put("pin", getPin);
        } catch (JSONException e) {
            // A JSONException is rethrown unchecked, so it propagates out of the click handler and
            // no request is sent.
            throw new RuntimeException(e);
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST, transferParameter, object,
                response -> {
                    try {
                        // A status of true clears every form field and the PIN. A status of false
                        // clears only the PIN, so the payee details can be sent again, and marks
                        // the amount field with the server's errors text.
                        boolean status = response.getBoolean("status");
                        if (status) {
                            String successMessage = response.getString("message");
                            accountNameEt.setText("");
                            accountNumberEt.setText("");
                            districtNameEt.setText("");
                            referenceEt.setText("");
                            amountEt.setText("");
                            pinOne.setText("");
                            pinTwo.setText("");
                            pinThree.setText("");
                            pinFour.setText("");
                            getPin = null;

                            // The toast is posted 100 ms later on a Handler bound to the current
                            // (main) thread's looper, where Volley delivers responses.
                            new Handler().postDelayed(() -> Toast.makeText(this, successMessage, Toast.LENGTH_SHORT).show(), 100);
                        } else {
                            // A reply without errors throws here, before the PIN is cleared, and
                            // the catch reports a parsing error instead.
                            String errorMessage = response.getString("errors");
                            pinOne.setText("");
                            pinTwo.setText("");
                            pinThree.setText("");
                            pinFour.setText("");
                            getPin = null;

                            amountEt.setError(errorMessage);
                            new Handler().postDelayed(() -> Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show(), 100);
                        }

                        loading.dismiss();
                    } catch (JSONException e) {
                        Log.e("@@@", "Error1: " + e.getMessage());
                        showErrorMessage("Response parsing error: " + e.getMessage());
                        loading.dismiss();
                    }
                },
                error -> {
                    // Any transport or HTTP error, including a 401, only shows a toast here. The
                    // form and PIN stay as typed.
                    showErrorMessage("Network error: " + error.getMessage());
                    loading.dismiss();
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + preferenceManager.get_auth_token());
                return headers;
            }
        };

        RequestQueue queue = Helper.requestQueue(this);
        // The timeout is 10 s with no retry: a resent POST body could move the money twice.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(jsonObjectRequest);
    }

    /**
     * The bank list reloads each time the screen comes to the foreground; the chosen bank stays.
     */
    @Override
    protected void onResume() {
        super.onResume();
        fetch();
    }

    /**
     * GETs bank names from parameter and fills list. The Loading dialog shown first is dismissed
     * on every listener path.
     */
    private void fetch() {
        loading.show();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET, parameter, null,
                // SUCCESS LISTENER
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Check for a status flag
                            boolean status = response.getBoolean("status");

                            if (status) {
                                // 'data' may be either a JSON array or a JSON object keyed by id
                                Object dataObject = response.get("data");
                                // The list is cleared before parsing. An item without "name"
                                // throws partway, and the catch shows the part that was read.
                                list.clear();

                                if (dataObject instanceof JSONArray) {
                                    JSONArray dataArray = (JSONArray) dataObject;
                                    for (int i = 0; i < dataArray.length(); i++) {
                                        JSONObject dataItem = dataArray.getJSONObject(i);
                                        String name = dataItem.getString("name");
                                        list.add(name);
                                    }
                                }

                                else if (dataObject instanceof JSONObject) {
                                    JSONObject dataItem = (JSONObject) dataObject;

                                    // Keys are walked in JSONObject iteration order, which the
                                    // spinner order follows. Each value must itself be an object
                                    // with a name field.
                                    Iterator<String> keys = dataItem.keys();
                                    while (keys.hasNext()) {
                                        String key = keys.next();
                                        JSONObject entryObject = dataItem.getJSONObject(key);

                                        String name = entryObject.getString("name");
                                        list.add(name);
                                    }
                                }

                                adapter.notifyDataSetChanged();
                                // Setting selectedBank here keeps a value even if the spinner
                                // callback does not fire: the entry the spinner shows, which a
                                // reload keeps. An empty result leaves the previous value in place.
                                if (!list.isEmpty()) {
                                    // The spinner position is clamped to the list bounds. For
                                    // example, position 5 with 3 banks picks index 2, and
                                    // INVALID_POSITION (-1) picks index 0.
                                    selectedBank = list.get(Math.max(0, Math.min(spinner.getSelectedItemPosition(), list.size() - 1)));
                                }
                            }
                            // A status of false leaves the previous list and selection in place
                            // and only closes the loader.
                            loading.dismiss();
                        } catch (JSONException e) {
                            adapter.notifyDataSetChanged();
                            loading.dismiss();
                            Log.e("BankTransfer", "JSON Error during bank fetch: " + e.getMessage());
                            showErrorMessage("Error loading bank list.");
                        }
                    }
                },
                // ERROR LISTENER
                error -> {
                    loading.dismiss();

                    // networkResponse is present when the server answered with an HTTP error
                    // status. It is null for timeouts and connection failures, which go to the
                    // last branch.
                    if (error.networkResponse != null) {
                        int statusCode = error.networkResponse.statusCode;
                        String errorMsg = "An error occurred.";
                        String sessionErrorMsg = "";

                        try {
                            // The error body is parsed as JSON. A non-JSON body keeps the default
                            // message and an empty session text.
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

                        // On 401 the ResponseMsg dialog is shown with both messages and its logout
                        // is started. The toast prefers the session text when one was sent.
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
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + preferenceManager.get_auth_token());
                return headers;
            }
        };

        // Caching is off for this request, and the queue's cache is cleared after enqueueing, so
        // each resume reads a fresh list.
        jsonObjectRequest.setShouldCache(false);
        RequestQueue requestQueue = Helper.requestQueue(this);

        // Unlike the POST, this GET keeps Volley's default retry count, since repeating a read
        // moves nothing.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        requestQueue.add(jsonObjectRequest);
        requestQueue.getCache().clear();
    }

    /**
     * All failures on this screen surface as short toasts through here.
     */
    private void showErrorMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
