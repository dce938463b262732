/*
 * Activity screen that loads operator names into a spinner each time it resumes and posts a top-up
 * once the user gives a number, an amount and a four-box PIN matching the stored one. At setup,
 * two native strings are split on colons and passed through Base.base68 to form the GET URL for
 * the list and the POST URL for the top-up. The PIN boxes' watchers keep getPin current, and the
 * spinner listener keeps selectedOperator current. Both requests send the stored auth token as a
 * Bearer header, go through Helper.requestQueue and show the Loading dialog while they run.
 */
package com.selnevel.app.screens;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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
import com.codecollection.modernbutton.ModernButton;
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

public class GlobalRecharge extends AppCompatActivity {
    private Spinner spinner;
    /**
     * Backing list of the adapter; fetch clears and refills this same object, so the adapter never
     * needs a new list.
     */
    private List<String> list;
    private ArrayAdapter<String> adapter;
    private Loading loading;
    private SharedPreferenceManager preferenceManager;
    private ResponseMsg responseMsg;
    private ModernButton sendBtn;
    private EditText numberEt, amountEt;
    private EditText pinOne, pinTwo, pinThree, pinFour;
    /**
     * Written only by the PIN watchers and read by the send handler.
     */
    private String getPin;
    /**
     * Null until the spinner reports a selection, which needs fetch to have filled the list first.
     */
    private String selectedOperator;
    /**
     * GET URL for the operator list; left unset when the native string does not split into three
     * parts.
     */
    private String parameter;
    /**
     * POST URL for the top-up, built the same way from globalTopupRequest().
     */
    private String topupParameter;
    /**
     * Pads the root view by the system bar insets so content clears the status and navigation bars
     * in edge-to-edge mode.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(false); // Use true for dark text
        setContentView(R.layout.activity_global_recharge);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        initViews();
    }
    private void initViews(){
        // The native string holds the encoded endpoint as "part:part:suffix"
        String[] parts = loadRecharges().split(":");
        // Any other part count leaves parameter unset.
        if (parts.length == 3) {
            parameter = Base.base68(parts[0],parts[1])+parts[2];
        }
        String[] topupParts = globalTopupRequest().split(":");
        if (topupParts.length == 3) {
            topupParameter = Base.base68(topupParts[0],topupParts[1])+topupParts[2];
        }
        spinner = findViewById(R.id.spinner);
        loading = new Loading(this);
        preferenceManager = new SharedPreferenceManager(this);
        responseMsg = new ResponseMsg(this);
        sendBtn = findViewById(R.id.sendBtn);
        numberEt = findViewById(R.id.numberEt);
        amountEt = findViewById(R.id.amountEt);
        pinOne = findViewById(R.id.pin_one);
        pinTwo = findViewById(R.id.pin_two);
        pinThree = findViewById(R.id.pin_three);
        pinFour = findViewById(R.id.pin_four);
        list = new ArrayList<>();
        // The adapter wraps list itself, so fetch's changes show after notifyDataSetChanged.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, list);
        spinner.setAdapter(adapter);
        // The chosen name is what proceedToGlobalRecharge sends as "operator".
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Handle the selected item here
                selectedOperator = parent.getItemAtPosition(position).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Move focus to the next field or handle completion
        setupTextWatchers(pinOne, pinTwo, null);
        // pinOne gets null as previous, so backspace in an empty first box is left to the system.
        setupTextWatchers(pinTwo, pinThree, pinOne);
        setupTextWatchers(pinThree, pinFour, pinTwo);
        // pinFour is its own next box, so a digit there keeps focus in place.
        setupTextWatchers(pinFour, pinFour, pinThree);
        clickViews();
    }
    /**
     * Gives one PIN box a watcher that moves focus forward and rebuilds getPin from all four
     * boxes, plus a key listener for backspace. Every box gets its own pair, but all of them write
     * the one getPin field.
     */
    private void setupTextWatchers(final EditText currentEditText, final EditText nextEditText, final EditText previousEditText) {
        currentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Focus moves only at exactly one character; clearing a box to length 0 leaves
                // focus where it is.
                if (s.length() == 1) {
                    // Move focus to the next EditText
                    nextEditText.requestFocus();
                }
                // getPin follows every box: "1","2","3","4" gives "1234", and while any box is
                // empty, such as after the form is cleared, it is null.
                getPin = pinOne.length() == 1 && pinTwo.length() == 1 && pinThree.length() == 1 && pinFour.length() == 1
                        ? pinOne.getText().toString() + pinTwo.getText().toString() +
                        pinThree.getText().toString() + pinFour.getText().toString()
                        : null;
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // Backspace in an empty box moves back and is consumed; in a filled box it returns false
        // so the box deletes its own character.
        currentEditText.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                if (currentEditText.getText().toString().isEmpty() && previousEditText != null) {
                    // Move focus to the previous EditText when backspace is pressed
                    previousEditText.requestFocus();
                    return true;
                }
            }
            return false;
        });
    }
    private void clickViews(){
        findViewById(R.id.backBtn).setOnClickListener(view -> finish());
        // Runs when the button's progress completes, not on a plain click. Checks go in order and
        // the first failure stops the send: empty number, empty amount, incomplete PIN, PIN
        // unequal to the stored one.
        sendBtn.setOnProgressCompleteListener(() -> {
            String number = numberEt.getText().toString().trim();
            String amount = amountEt.getText().toString().trim();
            if (number.isEmpty()) {
                numberEt.setError("Required...");
                numberEt.requestFocus();
            }else if (amount.isEmpty()) {
                amountEt.setError("Required...");
                amountEt.requestFocus();
            }else if (getPin == null) {
                Toast.makeText(this, "Enter your pin", Toast.LENGTH_SHORT).show();
            }else if (!getPin.equalsIgnoreCase(preferenceManager.get_pin())){
                Toast.makeText(this, "Your pin is wrong...", Toast.LENGTH_SHORT).show();
            }else {
                // The dialog shown here is dismissed by the response or error handler of the
                // request.
                Helper.hideKeyboard(this);
                loading.show();
                proceedToGlobalRecharge(number,amount);
            }
        });
    }
    /**
     * Posts number, amount and operator as JSON to topupParameter; amount goes as the trimmed text
     * typed, not as a number. Status true clears the form and toasts the server message; status
     * false puts the server errors on the amount field and in a toast.
     */
    private void proceedToGlobalRecharge(String number, String amount){
        JSONObject postData = new JSONObject();
        try {
            postData.put("number", number);
            postData.put("amount", amount);
            postData.put("operator", selectedOperator);
        }catch (JSONException e){
            // Keys are constants and values strings, so this is not expected; a null
            // selectedOperator makes put remove the key, so the body then has only number and
            // amount.
            throw new RuntimeException(e);
        }
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, topupParameter, postData, response -> {
            try {
                // A missing or unreadable status lands in the catch below.
                boolean status = response.getBoolean("status");
                if (status) {
                    String success = response.getString("message");
                    // Clearing the PIN boxes fires the watchers, which set getPin back to null.
                    numberEt.setText("");
                    amountEt.setText("");
                    pinOne.setText("");
                    pinTwo.setText("");
                    pinThree.setText("");
                    pinFour.setText("");
                    new Handler().postDelayed(() -> {
                        Toast.makeText(GlobalRecharge.this, success, Toast.LENGTH_SHORT).show();
                    },100);
                } else {
                    // "errors" is read as a string here. A missing key lands in the catch below,
                    // which shows the parse error and dismisses the dialog.
                    String errors = response.getString("errors");
                    amountEt.setError(errors);
                    new Handler().postDelayed(() -> {
                        Toast.makeText(GlobalRecharge.this,errors,Toast.LENGTH_SHORT).show();
                    },100);
                }
                // Both branches end here; the toasts and this dismissal are all posted 100 ms
                // later on the main looper.
                new Handler().postDelayed(() -> {
                    loading.dismiss();
                },100);
            } catch (JSONException e) {
                Log.e("@@@","Error1: " + e.getMessage());
                showErrorMessage("Response parsing error: " + e.getMessage());
                loading.dismiss();
            }
        }, error -> {
            // Any HTTP or network failure only dismisses and toasts; the form keeps what was typed
            // so it can be sent again.
            loading.dismiss();
            // Handle Error
            String errorMessage = "Error1: " + error.getMessage();
            Log.e("@@@",errorMessage);
            showErrorMessage("Network error: " + error.getMessage());
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + preferenceManager.get_auth_token());
                return headers;
            }
        };
        // Each call goes through the app's one queue.
        RequestQueue queue = Helper.requestQueue(this);
        // Timeout is 10 s with no retry: a resent top-up could be paid twice.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                10 * 1000, // 10 seconds
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));
        queue.add(jsonObjectRequest);
    }

    /**
     * Reloads the operator list on every return to the screen; onCreate has already set loading
     * and parameter.
     */
    @Override
    protected void onResume() {
        super.onResume();
        fetch();
    }
    /**
     * GETs parameter and refills list with names. data may be an array of objects or an object
     * whose values are objects, each giving its "name": [{"name":"A"},{"name":"B"}] and
     * {"x":{"name":"A"},"y":{"name":"B"}} both yield A and B.
     */
    private void fetch() {
        loading.show();
        @SuppressLint("NotifyDataSetChanged") JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, parameter, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    boolean status = response.getBoolean("status");
                    // With status false the old list stays and only the dialog is dismissed.
                    if (status) {
                        list.clear();
                        Object dataObject = response.get("data");
                        // Any other type of data leaves the list empty after the clear, and the
                        // adapter is still notified.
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
                    }
                    new Handler().postDelayed(() -> {
                        loading.dismiss();
                    },100);
                } catch (JSONException e) {
                    // A bad item stops the refill partway; the spinner shows what was read.
                    adapter.notifyDataSetChanged();
                    loading.dismiss();
                    showErrorMessage("Error loading operator list.");
                }
            }
        }, error -> {
            // A non-null networkResponse means the server answered with an HTTP error status.
            if (error.networkResponse != null) {
                int statusCode = error.networkResponse.statusCode;
                String errorMsg = "An error occurred."; // Default error message
                String sessionErrorMsg = "";

                // Attempt to parse the error response
                try {
                    // The body is read as UTF-8 JSON; a body that isn't JSON keeps the default
                    // message and an empty session text.
                    String jsonString = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                    JSONObject jsonErrorResponse = new JSONObject(jsonString);

                    // Extract the error message and session error message
                    errorMsg = jsonErrorResponse.optString("message", errorMsg);

                    // Extract the session error message if it exists
                    if (jsonErrorResponse.has("errors")) {
                        // An "errors" value that isn't an object throws here, keeping the message
                        // already read.
                        JSONObject errors = jsonErrorResponse.getJSONObject("errors");
                        if (errors.has("session")) {
                            sessionErrorMsg = errors.getString("session");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Handle 401 Unauthorized vs other errors
                if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    responseMsg.show();
                    responseMsg.setMessage(errorMsg, sessionErrorMsg);
                    responseMsg.logout(this, loading);
                    showErrorMessage(sessionErrorMsg);
                } else {
                    showErrorMessage("Error: " + errorMsg);
                }
            } else {
                // Handle network errors (e.g., no internet connection)
                showErrorMessage("Network error: " + error.getMessage());
            }
            new Handler().postDelayed(() -> {
                loading.dismiss();
            },100);
        }){
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + preferenceManager.get_auth_token());
                return headers;
            }
        };
        // With caching off and the cache cleared below, each resume reads from the server.
        jsonObjectRequest.setShouldCache(false);
        // Add the request to the RequestQueue
        RequestQueue requestQueue = Helper.requestQueue(this);
        // Unlike the top-up, this read keeps Volley's default retry count.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                10 * 1000, // 10 seconds
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));
        requestQueue.add(jsonObjectRequest);
        // Clears every entry in the queue's cache, not only this request's.
        requestQueue.getCache().clear();
    }
    // Custom method to show an error message
    private void showErrorMessage(String message) {
        Toast.makeText(GlobalRecharge.this,message,Toast.LENGTH_SHORT).show();
    }

    /**
     * Return the colon-separated strings that initViews turns into the two URLs.
     */
    private native String loadRecharges();
    private native String globalTopupRequest();

    static {
        // Runs when the class is first initialized, before onCreate can call the native methods.
        System.loadLibrary("native-lib");
    }
}
