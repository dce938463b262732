/*
 * Lets a user send a mobile recharge by collecting a number, an amount, a connection type and a
 * four-digit PIN, checking them, and POSTing them as JSON to a URL built from a string returned by
 * the native method. onCreate sets up the edge-to-edge layout and calls initViews, which finds the
 * views and wires the amount tiles, PIN boxes and number watcher, then calls clickViews, which
 * ends by calling setupTap; fields are filled in that order. The number watcher keeps
 * selectedOperator and subOperator in step with the typed prefix, and the send button reads them
 * along with selectedType and getPin. On reply the form is cleared on success or the PIN reset on
 * error, and a 401 hands off to ResponseMsg to log out.
 */
package com.selnevel.app.screens;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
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

public class Recharge extends AppCompatActivity {
    static{
        // The static block runs once, when the class is initialised, so the library is loaded
        // before initViews calls rechargeRequest; if it cannot be found, loadLibrary throws
        // UnsatisfiedLinkError.
        System.loadLibrary("native-lib");
    }
    private RelativeLayout amount1Lay, amount2Lay, amount3Lay, amount4Lay;
    private EditText amountEt, numberEt;
    private RadioButton prepaidBtn, postpaidBtn, skittoBtn;
    private ImageView operatorLogo;
    private Button tapForSend;
    private EditText pinOne, pinTwo, pinThree, pinFour;
    /**
     * Holds the four PIN characters joined together, or null when any box does not hold exactly
     * one character; setupTap recomputes it on every tap.
     */
    private String getPin;
    private Loading loading;
    private SharedPreferenceManager preferenceManager;
    /**
     * One-element arrays let the click lambdas in selectListeners change a shared value; all four
     * tiles use the same arrays, so only one tile is highlighted at a time.
     */
    private final RelativeLayout[] selectedAmountWrapper = new RelativeLayout[1];
    /**
     * Holds the text of the last tapped tile, but send reads amountEt, so an amount typed
     * afterwards wins.
     */
    private final String[] selectedAmount = new String[1];
    /**
     * parameter is the request URL and stays null unless the native string splits into exactly
     * three parts; selectedType stays null until clickViews gives it its default.
     */
    private String selectedOperator, selectedType, subOperator, parameter;
    private ResponseMsg responseMsg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(false);
        setContentView(R.layout.activity_recharge);
        // The root view is padded by the system bar insets so its content is not drawn under the
        // status and navigation bars that EdgeToEdge makes transparent.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        initViews();
    }

    private void initViews() {
        // The request URL is assembled from the parts supplied by the native library
        String[] request = rechargeRequest().split(":");
        if(request.length == 3){
            // The first two parts go through Base.base68 and the third is appended unchanged.
            parameter = Base.base68(request[0], request[1]) + request[2];
        }
        amount1Lay = findViewById(R.id.amount1Lay);
        amount2Lay = findViewById(R.id.amount2Lay);
        amount3Lay = findViewById(R.id.amount3Lay);
        amount4Lay = findViewById(R.id.amount4Lay);
        amountEt = findViewById(R.id.amountEt);
        numberEt = findViewById(R.id.numberEt);
        prepaidBtn = findViewById(R.id.prepaidBtn);
        operatorLogo = findViewById(R.id.operatorIcon);
        postpaidBtn = findViewById(R.id.postpaidBtn);
        skittoBtn = findViewById(R.id.skittoBtn);
        pinOne = findViewById(R.id.pin_one);
        pinTwo = findViewById(R.id.pin_two);
        pinThree = findViewById(R.id.pin_three);
        pinFour = findViewById(R.id.pin_four);
        tapForSend = findViewById(R.id.tapForSend);
        loading = new Loading(this);
        preferenceManager = new SharedPreferenceManager(this);
        responseMsg = new ResponseMsg(this);

        // Each tile gets its own click handler, but all of them share the wrapper and amount
        // arrays.
        selectListeners(selectedAmountWrapper, amount1Lay, amountEt, selectedAmount);
        selectListeners(selectedAmountWrapper, amount2Lay, amountEt, selectedAmount);
        selectListeners(selectedAmountWrapper, amount3Lay, amountEt, selectedAmount);
        selectListeners(selectedAmountWrapper, amount4Lay, amountEt, selectedAmount);

        // Focus chain: one character moves focus forward, and delete on an empty box moves it
        // back; pinOne has no previous box, and pinFour's next box is itself, so focus stops at
        // both ends.
        setupTextWatchers(pinOne, pinTwo, null);
        setupTextWatchers(pinTwo, pinThree, pinOne);
        setupTextWatchers(pinThree, pinFour, pinTwo);
        setupTextWatchers(pinFour, pinFour, pinThree);
        numberEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // The logo is hidden before every edit; autoSelectOperator shows it again only
                // when a prefix matches or Skitto is kept.
                operatorLogo.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Runs on every keystroke with trimmed text, so the operator follows the leading
                // digits; for example, "0181" gives Robi and RB.
                autoSelectOperator(charSequence.toString().trim());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        clickViews();
    }

    private void autoSelectOperator(String inputNumber) {
        // Prefixes are matched from the first character, so a number typed with a leading country
        // code matches none of them and falls to the last branch.
        if (inputNumber.startsWith("017") || inputNumber.startsWith("013")) {
            selectedOperator = "Gramenphone";
            subOperator = "GP";
            setOperatorAndOperatorName(View.VISIBLE, R.drawable.grameenphone);
        }else if(inputNumber.startsWith("018")){
            selectedOperator = "Robi";
            subOperator = "RB";
            setOperatorAndOperatorName(View.VISIBLE, R.drawable.robi);
        }else if(inputNumber.startsWith("016")){
            selectedOperator = "Airtel";
            subOperator = "AT";
            setOperatorAndOperatorName(View.VISIBLE, R.drawable.airtel);
        }else if (inputNumber.startsWith("019") || inputNumber.startsWith("014")) {
            selectedOperator = "Banglalink";
            subOperator = "BL";
            setOperatorAndOperatorName(View.VISIBLE, R.drawable.banglalink);
        }else if(inputNumber.startsWith("015")){
            selectedOperator = "Teletalk";
            subOperator = "TT";
            setOperatorAndOperatorName(View.VISIBLE, R.drawable.teletalk);
        }else {
            // Unmatched prefixes keep only Skitto, while it is checked and already the chosen
            // operator; otherwise no operator is chosen, and send asks for a valid number.
            if(skittoBtn.isChecked() && (selectedOperator != null && selectedOperator.equals("Skitto"))){
                selectedOperator = "Skitto";
                subOperator = "SK";
                setOperatorAndOperatorName(View.VISIBLE, R.drawable.skitto);
            } else {
                // Clearing both makes the send button show the operator toast instead of sending.
                selectedOperator = null;
                subOperator = null;
            }
        }
    }

    private void setOperatorAndOperatorName(int visiblity, int logo) {
        operatorLogo.setVisibility(visiblity);
        // Glide loads the drawable into the view asynchronously, tied to this activity's
        // lifecycle.
        Glide.with(Recharge.this)
                .load(logo)
                .into(operatorLogo);
    }

    private void clickViews() {
        // The null check sets the default only when no type has been set yet.
        if (selectedType == null) {
            selectedType = "Prepaid";
        }

        findViewById(R.id.backBtn).setOnClickListener(v -> finish());
        prepaidBtn.setOnClickListener(v -> {
            prepaidBtn.setChecked(true);
            postpaidBtn.setChecked(false);
            skittoBtn.setChecked(false);
            // Changing the type hides the logo but leaves selectedOperator as it is, so the
            // operator chosen earlier is still sent.
            operatorLogo.setVisibility(View.GONE);
            if (prepaidBtn.isChecked()) {
                selectedType = "Prepaid";
            }
        });

        postpaidBtn.setOnClickListener(v -> {
            postpaidBtn.setChecked(true);
            prepaidBtn.setChecked(false);
            skittoBtn.setChecked(false);
            operatorLogo.setVisibility(View.GONE);
            if (postpaidBtn.isChecked()) {
                selectedType = "Postpaid";
            }
        });

        skittoBtn.setOnClickListener(v -> {
            postpaidBtn.setChecked(false);
            prepaidBtn.setChecked(false);
            skittoBtn.setChecked(true);
            operatorLogo.setVisibility(View.GONE);
            if (skittoBtn.isChecked()) {
                selectedType = "Skitto";
                // With an empty number Skitto is chosen directly; otherwise autoSelectOperator
                // decides. For an unmatched prefix such as "012", Skitto is kept only if it was
                // already the operator, so a first Skitto tap leaves selectedOperator null.
                if (numberEt.getText().length() == 0) {
                    selectedOperator = "Skitto";
                    subOperator = "SK";
                    setOperatorAndOperatorName(View.VISIBLE, R.drawable.skitto);
                } else {
                    autoSelectOperator(numberEt.getText().toString().trim());
                }
            }
        });
        setupTap();
    }

    private void setupTap() {
        tapForSend.setOnClickListener(v -> {
            String number = numberEt.getText().toString().trim();
            String amount = amountEt.getText().toString().trim();
            // Any box that does not hold exactly one character resets getPin to null, so a PIN
            // left over from the text watcher is not sent.
            if (pinOne.length() == 1 && pinTwo.length() == 1 && pinThree.length() == 1 && pinFour.length() == 1) {
                getPin = pinOne.getText().toString() + pinTwo.getText().toString() + pinThree.getText().toString() + pinFour.getText().toString();
            } else {
                getPin = null;
            }

            // The checks run in this order and only the first failure is shown; for example, a
            // 10-character number stops here even if the amount is empty.
            if(number.length() != 11){
                numberEt.setError("Number must be 11 digits");
                numberEt.requestFocus();
            } else if (amount.isEmpty()) {
                amountEt.setError("Required...");
                amountEt.requestFocus();
            } else if (getPin == null || getPin.length() < 4) {
                Toast.makeText(Recharge.this, "Enter your 4-digit PIN", Toast.LENGTH_SHORT).show();
                pinOne.requestFocus();
            } else if(!number.startsWith("0")){
                numberEt.setError("Recharge number starts with 0");
                numberEt.requestFocus();
            } else if (!amount.matches("\\d+") || Double.parseDouble(amount) < 20) {
                amountEt.setError("Recharge amount must be 20 or higher");
                amountEt.requestFocus();
            } else if (selectedOperator == null || selectedOperator.isEmpty()) {
                Toast.makeText(Recharge.this, "Please enter a valid operator number.", Toast.LENGTH_SHORT).show();
                numberEt.requestFocus();
            }else{
                Helper.hideKeyboard(Recharge.this);
                // Every response and error path below dismisses this dialog again.
                loading.show();
                proceedToRechargeRequest(number, amount, selectedType, selectedOperator);
            }
        });
    }

    /**
     * The selectedType and selectedOperator parameters shadow the fields, while subOperator and
     * getPin are read from the fields directly; the amount is sent as a string.
     */
    private void proceedToRechargeRequest(String number, String amount, String selectedType, String selectedOperator) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("number", number);
            jsonObject.put("sub_operator", subOperator);
            jsonObject.put("operator_name", selectedOperator);
            jsonObject.put("type", selectedType);
            jsonObject.put("amount", amount);
            jsonObject.put("pin", getPin);
        } catch (JSONException e) {
            // The exception is rethrown unchecked, so a failure here ends the tap without sending
            // anything and leaves the loading dialog showing.
            throw new RuntimeException(e);
        }

        // Volley delivers both callbacks on the main thread, which is why they can update views
        // directly.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, parameter, jsonObject, response -> {
            try {
                // A missing "status" throws and lands in the catch below. When status is false and
                // there is no "errors" key, neither branch runs and only the loading dialog is
                // dismissed.
                boolean status = response.getBoolean("status");
                if (status) {
                    String message = response.getString("message");
                    numberEt.setText("");
                    amountEt.setText("");
                    prepaidBtn.setChecked(false);
                    postpaidBtn.setChecked(false);
                    skittoBtn.setChecked(false);
                    // No type button is checked again, so the type goes back to its default.
                    Recharge.this.selectedType = "Prepaid";
                    pinOne.setText("");
                    pinTwo.setText("");
                    pinThree.setText("");
                    pinFour.setText("");
                    getPin = null;

                    // Handler() with no arguments uses the current main looper, so the toast
                    // appears about 100 ms later.
                    new Handler().postDelayed(() -> Toast.makeText(Recharge.this, message, Toast.LENGTH_SHORT).show(), 100);
                } else if (response.has("errors")) {
                    String message = response.getString("errors");
                    pinOne.setText("");
                    pinTwo.setText("");
                    pinThree.setText("");
                    pinFour.setText("");
                    getPin = null;
                    // The number and amount are kept, so the user can retry after entering the PIN
                    // again; the server's text is shown on the amount field.
                    amountEt.setError(message);

                    new Handler().postDelayed(() -> Toast.makeText(Recharge.this, message, Toast.LENGTH_SHORT).show(), 100);
                }
                new Handler().postDelayed(() -> loading.dismiss(), 100);
            }catch (JSONException e) {
                Log.e("@@@", "Error1: " + e.getMessage());
                showErrorMessage("Response parsing error: " + e.getMessage());
                loading.dismiss();
            }
        }, error -> {
            Log.e("@@@", "" + error.toString());
            if (error.networkResponse != null) {
                int statusCode = error.networkResponse.statusCode;
                String errorMessage = "An error occurred.";
                String sessionErrorMessage = "";
                try {
                    // The error body is decoded as UTF-8 and parsed; if parsing fails, the default
                    // "An error occurred." and an empty session message are kept.
                    String responseData = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                    JSONObject errorResponse = new JSONObject(responseData);
                    errorMessage = errorResponse.optString("message", errorMessage);
                    if (errorResponse.has("errors")) {
                        // getJSONObject throws if "errors" is not an object, for example a plain
                        // string, and the catch keeps any "message" already read.
                        JSONObject errors = errorResponse.getJSONObject("errors");
                        if (errors.has("session")) {
                            sessionErrorMessage = errors.getString("session");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // A 401 is treated as an ended session: ResponseMsg is shown and asked to log out,
                // and the toast prefers the session text when there is one.
                if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    responseMsg.show();
                    responseMsg.setMessage(errorMessage, sessionErrorMessage);
                    responseMsg.logout(Recharge.this, loading);
                    showErrorMessage(sessionErrorMessage.isEmpty() ? errorMessage : sessionErrorMessage);
                } else {
                    showErrorMessage("Error: " + errorMessage);
                }
            } else {
                // No networkResponse means no HTTP reply arrived at all, as with a timeout or no
                // connection.
                showErrorMessage("Network error: " + error.getMessage());
            }
            new Handler().postDelayed(() -> loading.dismiss(), 100);
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // The token is read from preferences when Volley builds the request, so each send
                // uses the current token.
                headers.put("Authorization", "Bearer " + preferenceManager.get_auth_token());
                return headers;
            }
        };

        // Each send goes through the app's one queue.
        RequestQueue queue = Helper.requestQueue(this);
        // Volley waits 10 s and does not retry: a resent recharge could be paid twice.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(jsonObjectRequest);
    }

    private void setupTextWatchers(EditText currentEditText, EditText nextEditText, EditText previousEditText) {
        currentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Only a length of exactly 1 advances focus, so pasting two characters into a box
                // does not move on.
                if (charSequence.length() == 1) {
                    nextEditText.requestFocus();
                    if (currentEditText == pinFour) {
                        getPin = pinOne.getText().toString() + pinTwo.getText().toString() + pinThree.getText().toString() + pinFour.getText().toString();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });

        currentEditText.setOnKeyListener((v, keyCode, event) -> {
            // Only ACTION_DOWN is handled, so one press moves focus once; the key is consumed only
            // when focus actually moves back.
            if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                if (currentEditText.getText().toString().isEmpty() && previousEditText != null) {
                    previousEditText.requestFocus();
                    return true;
                }
            }
            return false;
        });
    }

    private void selectListeners(RelativeLayout[] selectedLayoutWrapper, RelativeLayout relativeLayout, EditText guessAmount, String[] selected) {
        // The tile's first child is cast to TextView, so a tile laid out any other way fails with
        // ClassCastException.
        TextView textView = (TextView) relativeLayout.getChildAt(0);
        relativeLayout.setOnClickListener(v -> {
            // Tapping the tile that is already selected does nothing, even if the amount field has
            // been edited since.
            if (selectedLayoutWrapper[0] != relativeLayout) {
                if (selectedLayoutWrapper[0] != null) {
                    selectedLayoutWrapper[0].setBackgroundResource(R.drawable.edittext_stroke_bg);
                    TextView previousTextView = (TextView) selectedLayoutWrapper[0].getChildAt(0);
                    previousTextView.setTextColor(ContextCompat.getColor(this, R.color.black));
                }
                relativeLayout.setBackgroundResource(R.drawable.login_reg_button_bg);
                textView.setTextColor(ContextCompat.getColor(this, R.color.white));
                selected[0] = textView.getText().toString().trim();
                // The tile's text becomes the amount field's text, so it must be plain digits to
                // pass the check in setupTap.
                guessAmount.setText(selected[0]);
                selectedLayoutWrapper[0] = relativeLayout;
            }
        });
    }

    private void showErrorMessage(String message) {
        Toast.makeText(Recharge.this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns a colon-separated string that initViews uses only when it has exactly three parts.
     */
    private native String rechargeRequest();
}
