/*
 * Takes a manual deposit for the one gateway picked in the AddMoney list. onCreate reads the
 * gateway's id, name and logo from the intent, initViews builds the request URL from a native
 * string and shows the name and logo, and initClicks wires the back and submit buttons. Submit
 * checks the four fields, then proceedToDeposit POSTs them with the gateway id as JSON under a
 * bearer token. A true status clears the form after a short delay, and a false status with errors
 * marks the PIN field. HTTP errors go through handleNetworkError, where a 401 starts ResponseMsg's
 * logout.
 */
package com.selnevel.app.addmoney;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.selnevel.app.R;
import com.selnevel.app.extras.Helper;
import com.selnevel.app.extras.Loading;
import com.selnevel.app.extras.ResponseMsg;
import com.selnevel.app.extras.SharedPreferenceManager;
import com.selnevel.app.utils.Base;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddmoneyActivity extends AppCompatActivity {
    private ImageView itemLogo;
    private TextView nameTv;
    private EditText senderNumberEt, trxIdEt, amountEt, pinEt;
    private Button submitBtn;
    private Loading loading;
    private ResponseMsg responseMsg;
    private SharedPreferenceManager preferenceManager;
    /**
     * Set to 0 when the launching intent has no id extra. It is sent as id in the deposit body.
     */
    private int gatewayId;
    private String mName, logo;

    // JNI Urls
    private String parameter;

    static {
        // Loads native-lib once per class load, so mBankAddMoneyRequest() can be called from
        // initViews.
        System.loadLibrary("native-lib");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Content is drawn behind the system bars. Passing false gives light status-bar icons, and
        // the insets listener below pads the root so content is not hidden under the bars.
        EdgeToEdge.enable(this);
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(false);
        setContentView(R.layout.activity_addmoney);
        // Pads R.id.main by the system-bar insets. The insets are returned unconsumed, so child
        // views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        gatewayId = getIntent().getIntExtra("id", 0);
        mName = getIntent().getStringExtra("name");
        logo = getIntent().getStringExtra("logo");
        initViews();
    }

    private void initViews() {
        // Splits the native string on ':'. Exactly three parts give parameter: Base.base68 of the
        // first two plus the third. Any other count leaves it null for proceedToDeposit.
        String[] params = mBankAddMoneyRequest().split(":");
        if (params.length == 3) {
            parameter = Base.base68(params[0], params[1]) + params[2];
        }
        itemLogo = findViewById(R.id.mBankLogo);
        nameTv = findViewById(R.id.nameTv);
        amountEt = findViewById(R.id.amountEt);
        senderNumberEt = findViewById(R.id.senderNumberEt);
        trxIdEt = findViewById(R.id.trxIdEt);
        pinEt = findViewById(R.id.pinEt);
        submitBtn = findViewById(R.id.submitBtn);
        loading = new Loading(this);
        preferenceManager = new SharedPreferenceManager(this);
        responseMsg = new ResponseMsg(this);

        nameTv.setText(mName);
        // Glide loads the logo extra in the background and binds the load to this activity's
        // lifecycle.
        Glide.with(this).load(logo).into(itemLogo);
        initClicks();
    }

    private void initClicks() {
        findViewById(R.id.backBtn).setOnClickListener(v -> finish());

        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All four inputs are trimmed first, so spaces around them don't count toward the
                // length checks.
                String senderNumber = senderNumberEt.getText().toString().trim();
                String trxId = trxIdEt.getText().toString().trim();
                String amount = amountEt.getText().toString().trim();
                String pin = pinEt.getText().toString().trim();

                // The checks run in order and stop at the first failure, which gets the error and
                // the focus. For example, a 10-character sender number with an empty trxId only
                // flags the number.
                if (senderNumber.length() != 11) {
                    senderNumberEt.setError("Number must be 11 digits...");
                    senderNumberEt.requestFocus();
                } else if (trxId.isEmpty()) {
                    trxIdEt.setError("Enter transaction id...");
                    trxIdEt.requestFocus();
                } else if (amount.isEmpty()) {
                    amountEt.setError("Deposit amount is required");
                    amountEt.requestFocus();
                } else if (pin.length() != 4) {
                    pinEt.setError("Pin must be 4 digits");
                    pinEt.requestFocus();
                } else {
                    // The dialog shown here is dismissed by proceedToDeposit's success or error
                    // listener.
                    Helper.hideKeyboard(AddmoneyActivity.this);
                    loading.show();
                    proceedToDeposit(senderNumber, trxId, amount, gatewayId, pin);
                }
            }
        });
    }

    private void proceedToDeposit(String senderNumber, String trxId, String amount, int id, String pin) {
        // The body keys are senderNumber, trxID, amount, id and pin. amount is sent as a string
        // and id as an int.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("senderNumber", senderNumber);
            jsonObject.put("trxID", trxId);
            jsonObject.put("amount", amount);
            jsonObject.put("id", id);
            jsonObject.put("pin", pin);
        } catch (JSONException e) {
            // put only throws for a null name, and every name here is a literal, so this rethrow
            // is not reached with these values.
            throw new RuntimeException(e);
        }
        // Create the volley request
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                parameter,
                jsonObject,
                response -> {
                    // Handle the response
                    try {
                        // A missing status throws into the catch, which logs and dismisses loading
                        // without a message to the user.
                        boolean success = response.getBoolean("status");
                        if (success) {
                            String successMessage = response.getString("message");
                            // A Handler on the main thread, where Volley delivers responses,
                            // clears the form and shows the toast 500 ms later. Loading is
                            // dismissed right away below.
                            new Handler().postDelayed(() -> {
                                senderNumberEt.setText("");
                                trxIdEt.setText("");
                                amountEt.setText("");
                                pinEt.setText("");
                                Toast.makeText(this, successMessage, Toast.LENGTH_SHORT).show();
                            }, 500);
                        } else if (response.has("errors")) {
                            // The server's errors string is shown on the PIN field, whichever
                            // input it concerns.
                            pinEt.setError(response.getString("errors"));
                            pinEt.requestFocus();
                            Toast.makeText(this, response.getString("errors"), Toast.LENGTH_SHORT).show();
                            Log.e("@@@", "Res Error: " + response);
                        }
                        loading.dismiss();
                    } catch (JSONException e) {
                        Log.e("@@@", "Error1: " + e.getMessage());
                        loading.dismiss();
                    }
                },
                error -> {
                    // Handle the error
                    loading.dismiss();

                    // A server reply with an error status has its body parsed. Without any reply,
                    // only Volley's message is shown.
                    if (error.networkResponse != null) {
                        handleNetworkError(error);
                    } else {
                        showErrorMessage("Network error: " + error.getMessage());
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + preferenceManager.get_auth_token());
                return headers;
            }
        };
        // Not retried on a timeout: a resent POST could send the deposit request twice.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Add the request to the RequestQueue
        Helper.requestQueue(getApplicationContext()).add(jsonObjectRequest);
    }

    /**
     * Called only when networkResponse is non-null, so statusCode can be read without a check.
     */
    private void handleNetworkError(VolleyError error) {
        int statusCode = error.networkResponse.statusCode;
        // Default error message if parsing fails
        String errorMsg = "An error occurred.";
        String sessionErrorMsg = "";
        try {
            // Convert the error response data to a string
            String jsonString = new String(error.networkResponse.data);
            // Parse the JSON string
            JSONObject jsonErrorResponse = new JSONObject(jsonString);
            // Use opt functions for safe access to values
            errorMsg = jsonErrorResponse.optString("message", errorMsg);
            if (jsonErrorResponse.has("errors")) {
                JSONObject errors = jsonErrorResponse.getJSONObject("errors");
                if (errors.has("session")) {
                    sessionErrorMsg = errors.getString("session");
                }
            }
        } catch (JSONException e) {
            // On a body that isn't valid JSON, errorMsg stays "An error occurred." and
            // sessionErrorMsg stays empty.
            e.printStackTrace();
            // Parsing error
        }
        // Handle the status code
        if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            // ResponseMsg shows the server message and the session reason, then logs out with this
            // activity and the loading dialog. The toast repeats the session reason, which is
            // empty when the body had none.
            responseMsg.show();
            responseMsg.setMessage(errorMsg, sessionErrorMsg);
            responseMsg.logout(this, loading);
            showErrorMessage(sessionErrorMsg);
        } else {
            showErrorMessage("Error: " + errorMsg);
        }
    }

    private void showErrorMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }


    // Native methods
    private native String mBankAddMoneyRequest();
}
