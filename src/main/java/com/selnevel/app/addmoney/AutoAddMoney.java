/*
 * Runs an automatic deposit through the bdautopay payment view in the layout. initViews builds two
 * URLs from native strings, calls fetchKey to get a brand key for autoPay.initialize, and
 * registers the payment listener and the pay button. Pressing pay swaps the amount form for the
 * payment view and starts a payment with the static name and email from BkashDashboardFragment.
 * When the view reports a verified payment, update_balance sends its customer, amount, transaction
 * and status fields to the server by POST and shows the outcome in a ResponseMsg dialog. The
 * cancel and error callbacks only clear the amount and show a toast.
 */
package com.selnevel.app.addmoney;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.codecollection.bdautopay.bdautopay;
import com.selnevel.app.R;
import com.selnevel.app.extras.Helper;
import com.selnevel.app.extras.Loading;
import com.selnevel.app.extras.ResponseMsg;
import com.selnevel.app.extras.SharedPreferenceManager;
import com.selnevel.app.fragments.BkashDashboardFragment;
import com.selnevel.app.utils.Base;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AutoAddMoney extends Fragment {
    private EditText amountEt;
    /**
     * The payment view from the layout. A verified payment hides it and shows autoPayLay again.
     */
    private bdautopay autoPay;
    private LinearLayout autoPayLay;
    private Button payBtn;
    private Loading loading;
    private SharedPreferenceManager preferenceManager;
    private ResponseMsg responseMsg;
    // JNI URLs
    private String parameter;
    /**
     * URL for the brand-key GET. initViews builds it before calling fetchKey.
     */
    private String keyParameter;

    static {
        // Loads native-lib once when the class loads, before the native autoAddMoney() and
        // getKey() are called.
        System.loadLibrary("native-lib");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_auto_add_money, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        // Exactly three ':'-separated parts give parameter, the URL update_balance posts to. Any
        // other count leaves it null.
        String[] params = autoAddMoney().split(":");
        if (params.length == 3) {
            parameter = Base.base68(params[0], params[1]) + params[2];
        }
        // Built the same way for the key request. It must be set before fetchKey runs on the next
        // line's path.
        String[] keyParams = getKey().split(":");
        if (keyParams.length == 3) {
            keyParameter = Base.base68(keyParams[0], keyParams[1]) + keyParams[2];
        }
        amountEt = view.findViewById(R.id.amountEt);
        payBtn = view.findViewById(R.id.payBtn);
        autoPayLay = view.findViewById(R.id.autoPayLay);
        autoPay = view.findViewById(R.id.autoPayment);
        loading = new Loading(requireContext());
        preferenceManager = new SharedPreferenceManager(requireContext());
        responseMsg = new ResponseMsg(requireContext());
        // fetchKey only queues the request. autoPay.initialize runs later, in its success
        // listener, once the key arrives.
        fetchKey();
        autoPay.setPaymentListener(new bdautopay.PaymentListener() {
            @Override
            public void onPaymentVerified(String status, JSONObject response) {
                // Swaps back to the amount form. Loading stays shown until update_balance's
                // listeners dismiss it.
                autoPay.setVisibility(View.GONE);
                autoPayLay.setVisibility(View.VISIBLE);
                amountEt.setText("");
                loading.show();
                // The payment view's response is passed on as it is. update_balance reads
                // cus_name, cus_email, amount, transaction_id, payment_method and status from it.
                update_balance(response);
                Log.e("BDPayService", "Add Money: " + status + " Response: " + response);
            }

            @Override
            public void onPaymentCancelled(String url) {
                // Cancel resets only the amount. The payment view stays visible and autoPayLay
                // stays hidden.
                amountEt.setText("");
                Toast.makeText(getContext(), "Payment Cancelled", Toast.LENGTH_LONG).show();
                Log.e("BDPayService", "Failed: " + url);
            }

            @Override
            public void onPaymentError(String errorMessage) {
                // Same as cancel: only the amount is cleared, and the view swap made in clickViews
                // stays in place.
                amountEt.setText("");
                Toast.makeText(getContext(), "Payment Error: " + errorMessage, Toast.LENGTH_LONG).show();
                Log.e("BDPayService", "Payment Error: " + errorMessage);
            }
        });
        clickViews();
    }

    /**
     * Asks the server for the brand key with the bearer token. On success, the key initializes the
     * payment view.
     */
    private void fetchKey() {
        loading.show();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, keyParameter, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    boolean status = response.getBoolean("status");
                    if (status) {
                        // A true status must carry key, or getString throws into the catch. A
                        // false status skips initialize, and the payment view never gets a key.
                        String brandKey = response.getString("key");
                        autoPay.initialize(getActivity(), brandKey);
                    }
                    // Loading is dismissed 100 ms after the reply through a main-thread Handler,
                    // not at once.
                    new Handler().postDelayed(() -> {
                        loading.dismiss();
                    }, 100);
                } catch (JSONException e) {
                    loading.dismiss();
                    showErrorMessage("Response parsing error: " + e.getMessage());
                }
            }
        }, error -> {
            // A non-null networkResponse means the server replied with an error status. null means
            // no reply, such as a timeout or no connection.
            if (error.networkResponse != null) {
                int statusCode = error.networkResponse.statusCode;
                // Default error message if parsing fails
                String errorMsg = "An error occurred.";
                String sessionErrorMsg = "";
                try {
                    // Convert the error response data to a string
                    String jsonString = new String(error.networkResponse.data, StandardCharsets.UTF_8);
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
                    e.printStackTrace();
                    Log.e("@@@", e.getMessage());
                }
                // Handle the status code
                if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    // A 401 shows the server message and the session reason through ResponseMsg,
                    // then runs its logout with the host activity and the loading dialog.
                    responseMsg.show();
                    responseMsg.setMessage(errorMsg, sessionErrorMsg);
                    responseMsg.logout(getActivity(), loading);
                    showErrorMessage(sessionErrorMsg);
                    Log.e("@@@", sessionErrorMsg); // Detailed error message
                } else {
                    showErrorMessage("Error: " + errorMsg);
                    Log.e("@@@", "Error: " + errorMsg); // Detailed error message
                }
            } else {
                // Handle network error
                showErrorMessage("Network error: " + error.getMessage());
                Log.e("@@@", "Network error: " + error.getMessage());
            }
            // Dismissed on the same 100 ms delay as the success path.
            new Handler().postDelayed(() -> {
                loading.dismiss();
            }, 100);
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // Volley calls this at send time, so the token currently stored in preferences
                // goes in the header.
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + preferenceManager.get_auth_token());
                return headers;
            }
        };

        // Together with the cache clear below, this keeps every key fetch going to the server.
        jsonObjectRequest.setShouldCache(false); // Disable caching

        // requireContext() throws when the fragment is detached, so the request is dropped before
        // the queue is fetched.
        if (!isAdded() || getContext() == null) {
            // Fragment is not attached to context, skip the request
            return;
        }

        // requireContext is safe to call here because of the attach check just above.
        RequestQueue requestQueue = Helper.requestQueue(requireContext());
        requestQueue.add(jsonObjectRequest);
        requestQueue.getCache().clear(); // Clear volley's cache
    }

    private void showErrorMessage(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Reports a verified payment to the server. A missing field makes getString throw, and the
     * JSONException is rethrown as a RuntimeException before any request is sent.
     */
    private void update_balance(JSONObject autoPayResponse) {
        JSONObject jsonObject = new JSONObject();
        try {
            String name = autoPayResponse.getString("cus_name");
            String email = autoPayResponse.getString("cus_email");
            String amount = autoPayResponse.getString("amount");
            String trx_id = autoPayResponse.getString("transaction_id");
            String payment_method = autoPayResponse.getString("payment_method");
            String status = autoPayResponse.getString("status");
            // Sends cus_name as name, cus_email as email and transaction_id as trx_id. Every value
            // goes as a string.
            jsonObject.put("name", name);
            jsonObject.put("email", email);
            jsonObject.put("amount", amount);
            jsonObject.put("trx_id", trx_id);
            jsonObject.put("payment_method", payment_method);
            jsonObject.put("status", status);
        } catch (JSONException e) {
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
                        // A false status must carry errors as a string. Without it, getString
                        // throws into the catch, which only logs and dismisses loading.
                        boolean success = response.getBoolean("status");
                        if (success) {
                            String successMessage = response.getString("message");
                            amountEt.setText("");
                            // After 100 ms the loading dialog closes, and ResponseMsg shows
                            // "Congrats" with the server message, set up by normalOk, plus a
                            // matching toast.
                            new Handler().postDelayed(() -> {
                                loading.dismiss();
                                responseMsg.show();
                                responseMsg.setMessage("Congrats", successMessage);
                                responseMsg.normalOk();
                                Toast.makeText(getContext(), successMessage, Toast.LENGTH_SHORT).show();
                            }, 100);
                        } else {
                            String errorMessage = response.getString("errors");
                            // Same 100 ms sequence as success, but titled "Sorry" and showing the
                            // server's errors text.
                            new Handler().postDelayed(() -> {
                                loading.dismiss();
                                responseMsg.show();
                                responseMsg.setMessage("Sorry", errorMessage);
                                responseMsg.normalOk();
                                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                            }, 100);
                        }
                    } catch (JSONException e) {
                        Log.e("@@@", "Error1: " + e.getMessage());
                        loading.dismiss();
                    }
                },
                error -> {
                    // Unlike fetchKey, this listener doesn't look at the status code or the error
                    // body. Every failure gets the same toast.
                    loading.dismiss();
                    // Handle the error
                    Log.e("@@@", "Error2: " + error.toString());
                    Toast.makeText(getContext(), "Network error. Please try again.", Toast.LENGTH_SHORT).show();
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + preferenceManager.get_auth_token());
                return headers;
            }
        };
        // Not retried on a timeout: a resent POST could report the payment twice.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Add the request to the RequestQueue
        Helper.requestQueue(requireContext()).add(jsonObjectRequest);
    }

    private void clickViews() {
        // Only an empty amount is rejected. The text goes to startPayment as typed, and is read
        // again from amountEt.
        payBtn.setOnClickListener(v -> {
            String amount = amountEt.getText().toString().trim();
            if (amount.isEmpty()) {
                amountEt.setError("Deposit amount is required");
                amountEt.requestFocus();
            } else {
                Helper.hideKeyboard(requireActivity());
                autoPayLay.setVisibility(View.GONE);
                autoPay.setVisibility(View.VISIBLE);
                // BkashDashboardFragment.name and email are static fields read at tap time, so the
                // payment view gets whatever they hold then.
                autoPay.startPayment(BkashDashboardFragment.name, BkashDashboardFragment.email, amountEt.getText().toString());
            }
        });
    }


    // Native methods
    private native String autoAddMoney();

    /**
     * Returns the colon-separated string that initViews turns into keyParameter. It is implemented
     * in native-lib.
     */
    private native String getKey();
}
