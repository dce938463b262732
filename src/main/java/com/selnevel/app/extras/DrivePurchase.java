/*
 * Shows a dialog for buying a drive package. On creation it builds two request URLs from strings
 * returned by native-lib, fetches and shows the user's balance, name and photo, and wires the
 * confirm button. After the dialog is shown, the caller passes the chosen package through details,
 * which sets the package id and final price that the confirm handler later sends. Confirming
 * checks the number, the PIN length and the stored PIN, closes the dialog, shows a loading view
 * and posts the purchase with the saved bearer token; the loading view closes when the reply or
 * error arrives.
 */
package com.selnevel.app.extras;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.selnevel.app.R;
import com.selnevel.app.model.DriveModel;
import com.selnevel.app.utils.Base;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class DrivePurchase extends Dialog {
    static {
        // Runs when the class is first used, before any instance can call the native data and
        // drivePurchase methods.
        System.loadLibrary("native-lib");
    }
    private TextView mainBalanceTv, nameTv, amountTv, offerNameTv;
    private EditText numberEt, pinEt;
    private Button confirmButton;
    /**
     * Price minus discount, set by details and sent as the amount in the purchase body.
     */
    private double finalAmount;
    private CircleImageView profileImage;
    private SharedPreferenceManager preferenceManager;
    /**
     * Set by details; stays 0 if confirm is pressed before details has run.
     */
    private int packageId;
    private Loading loading;
    /**
     * Profile and purchase URLs built in onCreate. Each stays null when its native string does not
     * split into exactly three parts.
     */
    private String parameter, buyParameter;
    public DrivePurchase(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drive_purchase_layout);

        // The first two colon-separated parts go through Base.base68, and the third is appended
        // unchanged.
        String[] parts = data().split(":");
        if (parts.length == 3) {
            parameter = Base.base68(parts[0], parts[1]) + parts[2];
        }
        String[] buyParts = drivePurchase().split(":");
        if (buyParts.length == 3) {
            buyParameter = Base.base68(buyParts[0], buyParts[1]) + buyParts[2];
        }

        preferenceManager = new SharedPreferenceManager(getContext());
        findViewById(R.id.closeBtn).setOnClickListener(v -> dismiss());

        amountTv = findViewById(R.id.amountTv);
        offerNameTv = findViewById(R.id.offer_name_tv);
        mainBalanceTv = findViewById(R.id.mainBalanceTv);
        nameTv = findViewById(R.id.nameTv);
        profileImage = findViewById(R.id.profileImg);
        loading = new Loading(getContext());

        numberEt = findViewById(R.id.numberEt);
        pinEt = findViewById(R.id.pinEt);
        confirmButton = findViewById(R.id.confirmBtn);

        // Runs after the views are found, because the profile request's listener writes into them.
        data(mainBalanceTv, nameTv, profileImage);
        clickViews();

        // Dialog configuration
        Objects.requireNonNull(getWindow()).setBackgroundDrawable(
                new ColorDrawable(getContext().getResources().getColor(android.R.color.transparent))
        );
        // The dialog takes 90% of the screen width, e.g. 972 px on a 1080 px wide display.
        int width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.9);
        getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Not cancelable, so back presses and outside touches do nothing; only the close button or
        // a passing confirm closes it.
        setCancelable(false);
    }

    private void clickViews() {
        confirmButton.setOnClickListener(v -> {
            String number = numberEt.getText().toString();
            String pin = pinEt.getText().toString();

            // Only the character count is tested here, for both the number and the PIN.
            if (number.length() != 11) {
                numberEt.setError("Number must be 11 digits");
                numberEt.requestFocus();
                return;
            }
            if (pin.length() != 4) {
                pinEt.setError("Pin must be 4 digits");
                pinEt.requestFocus();
                return;
            }
            // The stored PIN defaults to an empty string, so with none saved every 4-character
            // entry is rejected. The comparison ignores case.
            if (!preferenceManager.get_pin().equalsIgnoreCase(pin)) {
                pinEt.setError("You entered wrong pin");
                pinEt.requestFocus();
                return;
            }
            // The dialog closes before the request goes out; the loading view stays until a reply
            // handler dismisses it.
            dismiss();
            loading.show();
            proceedToBuyPackage(number, packageId);
        });
    }

    private void proceedToBuyPackage(String number, int packageId) {
        JSONObject body = new JSONObject();
        try {
            body.put("package_id", packageId);
            body.put("number", number);
            body.put("amount", finalAmount);
        } catch (JSONException e) {
            // JSONObject.put fails only for values such as NaN or infinite doubles, and that
            // failure is rethrown unchecked.
            throw new RuntimeException(e);
        }

        // Create JsonObjectRequest
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                buyParameter, // Endpoint URL
                body, // Request body
                response -> {
                    try {
                        // The reply must carry a boolean status; a missing key or a wrong type
                        // goes to the JSONException branch below.
                        boolean status = response.getBoolean("status");
                        if (status) {
                            String successMessage = response.getString("message");
                            // The fields are cleared at once, but the loading view and the message
                            // wait 1500 ms.
                            numberEt.setText("");
                            pinEt.setText("");
                            new Handler().postDelayed(() -> {
                                loading.dismiss();
                                Toast.makeText(getContext(), successMessage, Toast.LENGTH_SHORT).show();
                            }, 1500);

                        } else {
                            // On failure the text is read from errors as a single string.
                            String errorMessage = response.getString("errors");
                            new Handler().postDelayed(() -> {
                                loading.dismiss();
                                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                            }, 1500);
                        }
                    } catch (JSONException e) {
                        Log.e("@@@", "Error1: "+ e.getMessage());
                        loading.dismiss();
                        Toast.makeText(getContext(), "Response parsing error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    // Network and HTTP errors close the loading view at once, without the 1500 ms
                    // delay used for replies.
                    loading.dismiss();
                    Log.e("@@@", "Error2: "+ error.toString());
                    Toast.makeText(getContext(), "Network error. Please try again.", Toast.LENGTH_SHORT).show();
                }
        )
        {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // The token saved at login. With none stored, the header is just "Bearer ".
                headers.put("Authorization", "Bearer " + preferenceManager.get_auth_token());
                return headers;
            }
        };

        // Not retried on a timeout: a resent POST could buy the package twice.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Add request to queue
        RequestQueue requestQueue = Helper.requestQueue(getContext());
        // Added to the app-wide queue, so it is not tied to this dialog, which is already
        // dismissed at this point.
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Loads the profile with a GET to parameter and fills the three views only when status is
     * true; a false status leaves them as laid out.
     */
    private void data(TextView mainBalanceTv, TextView nameTv, CircleImageView profileImage) {
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, parameter, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            boolean status = response.getBoolean("status");
                            if (status) {
                                JSONObject data = response.getJSONObject("data");
                                mainBalanceTv.setText(data.getDouble("balance")+"");
                                nameTv.setText("👋 Hello, "+data.getString("name"));
                                Glide.with(getContext())
                                        .load(data.getString("profile"))
                                        .placeholder(R.drawable.boy)
                                        .into(profileImage);
                            }
                        } catch (JSONException e) {
                            Log.e("@@@", "Error1: " + e.getMessage());
                        }
                    }
                }, error -> {
                    Toast.makeText(getContext(), "Network error: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                })
        {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + preferenceManager.get_auth_token());
                return headers;
            }
        };
        // Caching is off for this request, so each opening of the dialog fetches a fresh balance.
        jsonObjectRequest.setShouldCache(false);
        RequestQueue requestQueue = Helper.requestQueue(getContext());
        requestQueue.add(jsonObjectRequest);
        // Clears every cached reply in the shared queue, not only this request's.
        requestQueue.getCache().clear();
    }

    /**
     * Must be called after show(), because amountTv and offerNameTv are assigned in onCreate.
     * Example: price 500 with discount 50 gives finalAmount 450.0, shown as "450.0"; a zero
     * discount leaves the price unchanged.
     */
    public void details(ArrayList<DriveModel> driveModels, int position) {
        DriveModel driveModel = driveModels.get(position);
        packageId = driveModel.getId();
        if (driveModel.getDiscount() != 0) {
            finalAmount = driveModel.getPrice() - driveModel.getDiscount();
            amountTv.setText(finalAmount + "");
        } else {
            finalAmount = driveModel.getPrice();
            amountTv.setText(finalAmount + "");
        }
        // The title joins name, operator and type, then the word Package.
        offerNameTv.setText(driveModel.getName()+" "+driveModel.getOperator()+" "+driveModel.getType()+" Package");
    }
    /**
     * Implemented in native-lib. Each returns the colon-separated three-part string that onCreate
     * turns into a URL.
     */
    private native String data();
    private native String drivePurchase();
}
