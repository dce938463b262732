/*
 * Lets a signed-in user send a remittance to a recipient at a bank picked from a server-supplied
 * list. On every resume, fetch GETs the bank names into the list behind the spinner and presets
 * selectedBank. The send button checks the five text fields and the four single-digit PIN boxes,
 * then proceedToSendRemittance POSTs them all as one JSON body. Both URLs are built once in
 * initViews from strings returned by the native library, which works because onCreate runs before
 * the first onResume. Both requests send the stored auth token as a bearer header, and a 401 reply
 * hands off to ResponseMsg, which logs the user out.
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

public class RemittanceActivity extends AppCompatActivity {
    private EditText recipientNumber, recipientName, transferAmount, senderName, senderNumber, pinFour, pinThree, pinTwo, pinOne;
    private List<String> list;
    private ArrayAdapter<String> adapter;
    private Button tapForSend;
    private Spinner spinner;
    /**
     * getPin is the four PIN digits joined, or null when the boxes are incomplete or a reply has
     * arrived; selectedBank is the name sent as bankName; parameter and remitParameter are the
     * fetch and send URLs and stay null if their native string does not split into three parts.
     */
    private String getPin, selectedBank, parameter, remitParameter;
    private ResponseMsg responseMsg;
    private SharedPreferenceManager preferenceManager;
    private Loading loading;
    static {
        // Loads the native library when the class initializes, so the native loadRemittance and
        // sendRemittance declared at the end of the class can be bound before initViews calls
        // them.
        System.loadLibrary("native-lib");
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        // Passing false asks for light status bar icons instead of dark ones.
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(false);
        setContentView(R.layout.activity_remittance);
        // Edge-to-edge lets the layout draw under the system bars, so the root view is padded by
        // their insets to keep controls out from under them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        initViews();
        // Chains the PIN boxes one to four. pinFour's next box is itself, so focus stays there
        // after the last digit, and pinOne has no previous box, so delete on an empty first box
        // does nothing extra.
        setupTextWatchers(pinOne, pinTwo, null);
        setupTextWatchers(pinTwo, pinThree, pinOne);
        setupTextWatchers(pinThree, pinFour, pinTwo);
        setupTextWatchers(pinFour, pinFour, pinThree);
    }

    /**
     * Adds two listeners to one PIN box: a text watcher that moves focus forward once the box
     * holds a character, and a key listener that moves focus back when delete is pressed in an
     * empty box.
     */
    private void setupTextWatchers(EditText currentEditText, EditText nextEditText, EditText previousEditText) {
        currentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Focus moves forward only when the box holds exactly one character. For example,
                // typing 7 into pinTwo moves focus to pinThree. Clearing a box gives length 0, so
                // setText("") after a reply moves no focus.
                if (charSequence.length() == 1) {
                    nextEditText.requestFocus();
                    // Only the last box assembles getPin here, and setupTap rebuilds it from the
                    // boxes on every tap.
                    if (currentEditText == pinFour) {
                        getPin = pinOne.getText().toString() + pinTwo.getText().toString() +
                                pinThree.getText().toString() + pinFour.getText().toString();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });

        // Returning true consumes the delete key only when focus jumps back. In a non-empty box it
        // returns false, so the character is deleted as usual.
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

    private void initViews() {
        // Endpoints are assembled from the "prefix:key:path" parts supplied by the native library
        String[] params = loadRemittance().split(":");
        // Any split other than exactly three parts leaves the URL null.
        if (params.length == 3) {
            parameter = Base.base68(params[0], params[1]) + params[2];
        }

        String[] remits = sendRemittance().split(":");
        if (remits.length == 3) {
            remitParameter = Base.base68(remits[0], remits[1]) + remits[2];
        }
        spinner = findViewById(R.id.spinner);
        recipientNumber = findViewById(R.id.recipient_number);
        recipientName = findViewById(R.id.recipient_name);
        transferAmount = findViewById(R.id.transfer_amount);
        senderNumber = findViewById(R.id.sender_number);
        senderName = findViewById(R.id.sender_name);
        pinOne = findViewById(R.id.pin_one);
        pinTwo = findViewById(R.id.pin_two);
        pinThree = findViewById(R.id.pin_three);
        pinFour = findViewById(R.id.pin_four);
        tapForSend = findViewById(R.id.tapForSend);
        loading = new Loading(this);
        preferenceManager = new SharedPreferenceManager(this);
        responseMsg = new ResponseMsg(this);
        list = new ArrayList<>();
        // The adapter wraps list itself, so fetch refills list in place and calls
        // notifyDataSetChanged instead of building a new adapter.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, list);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // selectedBank follows the spinner; fetch also sets it to the shown entry after a
                // load.
                selectedBank = parent.getItemAtPosition(position).toString();
            }
            // When the selection clears, selectedBank keeps its last value.
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        clickViews();
    }
    private void clickViews() {
        findViewById(R.id.backBtn).setOnClickListener(v -> finish());
        setupTap();
    }
    private void setupTap() {
        // Fields are checked top to bottom, and only the first empty one gets the error mark and
        // focus, so a form with several gaps is fixed one field per tap.
        tapForSend.setOnClickListener(v -> {
            String recNumber = recipientNumber.getText().toString().trim();
            String recName = recipientName.getText().toString().trim();
            String tAmount = transferAmount.getText().toString().trim();
            String sNumber = senderNumber.getText().toString().trim();
            String sName = senderName.getText().toString().trim();
            // The PIN is rebuilt from the boxes at tap time. Any box whose length is not exactly 1
            // sets getPin to null. For example, boxes 1, 2, empty, 4 give null and the PIN toast.
            if (pinOne.length() == 1 && pinTwo.length() == 1 && pinThree.length() == 1 && pinFour.length() == 1) {
                getPin = pinOne.getText().toString() + pinTwo.getText().toString() +
                        pinThree.getText().toString() + pinFour.getText().toString();
            }else {
                getPin = null;
            }
            if (recNumber.isEmpty()){
                recipientNumber.setError("Required...");
                recipientNumber.requestFocus();
            }else if (recName.isEmpty()){
                recipientName.setError("Required...");
                recipientName.requestFocus();
            }else if (tAmount.isEmpty()){
                transferAmount.setError("Required...");
                transferAmount.requestFocus();
            }else if (sNumber.isEmpty()){
                senderNumber.setError("Required...");
                senderNumber.requestFocus();
            }else if (sName.isEmpty()){
                senderName.setError("Required...");
                senderName.requestFocus();
            }else if (getPin == null || getPin.length() < 4){
                Toast.makeText(this, "Enter your 4-digit PIN", Toast.LENGTH_SHORT).show();
                pinOne.requestFocus();
            }else {
                // The loader is shown before the request is queued, and one of the two callbacks
                // in proceedToSendRemittance dismisses it.
                Helper.hideKeyboard(this);
                loading.show();
                proceedToSendRemittance(recNumber, recName, tAmount, sNumber, sName);
            }
        });
    }
    /**
     * Sends every field as a string. Under org.json, a null selectedBank (no bank list loaded)
     * leaves the bankName key out of the body.
     */
    private void proceedToSendRemittance(String recNumber, String recName, String tAmount, String sNumber, String sName) {
        JSONObject object = new JSONObject();
        try {
            object.put("recipientNumber", recNumber);
            object.put("recipientName", recName);
            object.put("transferAmount", tAmount);
            object.put("senderNumber", sNumber);
            object.put("senderName", sName);
            object.put("bankName", selectedBank);
            object.put("pin", getPin);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        // Volley delivers both callbacks on the main thread, so they can change views directly.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, remitParameter, object,
            response -> {
                try {
                    // The reply must hold a boolean status. On true it also needs message, and on
                    // false it needs errors. A missing key throws JSONException and ends in the
                    // catch below.
                    boolean status = response.getBoolean("status");

                    if (status) {
                        String successMessage = response.getString("message");
                        // Success clears every input and the PIN, leaving the form ready for a new
                        // remittance.
                        recipientNumber.setText("");
                        recipientName.setText("");
                        transferAmount.setText("");
                        senderNumber.setText("");
                        senderName.setText("");
                        pinOne.setText("");
                        pinTwo.setText("");
                        pinThree.setText("");
                        pinFour.setText("");
                        getPin = null;
                        // new Handler() binds to the main looper here, so the toast appears 100 ms
                        // later on the UI thread.
                        new Handler().postDelayed(() -> {
                            Toast.makeText(this, successMessage, Toast.LENGTH_SHORT).show();
                        }, 100);
                    } else {
                        String errorMessage = response.getString("errors");
                        // A refusal clears only the PIN boxes and keeps recipient, sender and
                        // amount for another try. The server text is shown both on the amount
                        // field and as a toast.
                        pinOne.setText("");
                        pinTwo.setText("");
                        pinThree.setText("");
                        pinFour.setText("");
                        getPin = null;
                        transferAmount.setError(errorMessage);
                        new Handler().postDelayed(() -> {
                            Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
                        }, 100);
                    }
                    new Handler().postDelayed(() -> {
                        loading.dismiss();
                    }, 100);
                } catch (JSONException e) {
                    Log.e("@@@", "Error1: " + e.getMessage());
                    showErrorMessage("Response parsing error: " + e.getMessage());
                    loading.dismiss();
                }
            },
            error -> {
                // No networkResponse means no HTTP reply arrived, such as a timeout after the
                // single 10 s attempt or no connection, so only a generic message is shown.
                loading.dismiss();
                if (error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    String errorMsg = "Network error. Please try again.";
                    String sessionErrorMsg = "";
                    try {
                        // The error body is decoded as UTF-8 JSON. Its message replaces the
                        // default, and errors.session is picked up when present. If the body is
                        // not JSON, or errors is not an object, the exception is logged and the
                        // defaults stay.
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
                        Log.e("@@@", "Volley JSON Parse Error: " + e.getMessage());
                    }

                    // On 401, the ResponseMsg dialog gets both messages and logout runs. The toast
                    // prefers the session text. For example,
                    // {"message":"Unauthenticated","errors":{"session":"Expired"}} toasts Expired.
                    if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        responseMsg.show();
                        responseMsg.setMessage(errorMsg, sessionErrorMsg);
                        responseMsg.logout(this, loading);
                        showErrorMessage(sessionErrorMsg.isEmpty() ? errorMsg : sessionErrorMsg);
                    } else {
                        showErrorMessage("Error: " + errorMsg);
                    }
                } else {
                    showErrorMessage("Network error. Please try again.");
                }
                Log.e("@@@", "Error2: " + error.toString());
            }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + preferenceManager.get_auth_token());
                return headers;
            }
        };
        RequestQueue queue = Helper.requestQueue(this);
        // 10 s timeout and no retry: a resent remittance could move the money twice.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(jsonObjectRequest);
    }
    @Override
    protected void onResume() {
        super.onResume();
        fetch();
    }
    private void fetch() {
        loading.show();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, parameter, null,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        boolean status = response.getBoolean("status");
                        if (status) {
                            // The list is cleared only when status is true, so a false status
                            // keeps the previous banks on screen.
                            list.clear();
                            // data may be an array of objects or an object whose values are
                            // objects. Either way, each entry's name is added in iteration order,
                            // and any other type of data leaves the list empty.
                            Object dataObject = response.get("data");
                            if (dataObject instanceof JSONArray) {
                                JSONArray dataArray = (JSONArray) dataObject;
                                for (int i = 0; i < dataArray.length(); i++) {
                                    JSONObject dataItem = dataArray.getJSONObject(i);
                                    String name = dataItem.getString("name");
                                    list.add(name);
                                }
                            } else if (dataObject instanceof JSONObject) {
                                JSONObject dataItem = (JSONObject) dataObject;
                                Iterator<String> keys = dataItem.keys();
                                while (keys.hasNext()) {
                                    String key = keys.next();
                                    JSONObject entryObject = dataItem.getJSONObject(key);
                                    String name = entryObject.getString("name");
                                    list.add(name);
                                }
                            }
                            adapter.notifyDataSetChanged();
                            // Presets the bank the spinner shows (the first one on the first load,
                            // the chosen one on a reload), so a send without touching the spinner
                            // still carries a bank name.
                            if (!list.isEmpty()) {
                                // Clamps the spinner position into the new list. For example, if
                                // the spinner was on position 2 and the reload returns two banks,
                                // min(2, 1) picks index 1. If nothing is selected, the position is
                                // -1 and max picks index 0.
                                selectedBank = list.get(Math.max(0, Math.min(spinner.getSelectedItemPosition(), list.size() - 1)));
                            }
                        }
                        new Handler().postDelayed(() -> {
                            loading.dismiss();
                        }, 100);
                    } catch (JSONException e) {
                        // A parse failure can stop the loop partway, so the adapter is refreshed
                        // to show whatever names were already added.
                        adapter.notifyDataSetChanged();
                        Log.e("Remittance", "JSON Error during bank fetch: " + e.getMessage());
                        showErrorMessage("Error loading bank list.");
                        loading.dismiss();
                    }
                }
            },
            error -> {
                // Parses error bodies the same way as the send request, but a missing HTTP reply
                // shows Volley's own message, and the loader is dismissed after 100 ms at the end.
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
                new Handler().postDelayed(() -> {
                    loading.dismiss();
                }, 100);
            }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer "+ preferenceManager.get_auth_token());
                return headers;
            }
        };
        // The GET keeps Volley's default retry count, unlike the POST. Response caching is off,
        // and afterwards the queue's whole cache is cleared.
        jsonObjectRequest.setShouldCache(false);
        RequestQueue requestQueue = Helper.requestQueue(this);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(jsonObjectRequest);
        requestQueue.getCache().clear();
    }
    private void showErrorMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
    /**
     * Each native method returns the colon-separated string that initViews splits into three parts
     * for one URL.
     */
    private native String loadRemittance();
    private native String sendRemittance();
}
