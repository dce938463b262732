/*
 * Lets the user pick one of six amount tiles and one of four duration tiles, then POSTs a loan
 * application with those choices and the interest fetched earlier. onCreate sets up the
 * edge-to-edge layout and calls initViews, which builds both endpoint URLs from native strings,
 * wires the tiles through selectListeners and checks the choices on submit. Each onResume calls
 * load, which GETs the interest into maxInterest and its label, and processToApplicationForLoan
 * then sends that value. Both requests send the stored auth token as a bearer header, and a
 * successful application opens LoanRecordsActivity and closes this screen.
 */
package com.selnevel.app.screens;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Button;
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
import androidx.core.view.WindowInsetsControllerCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.selnevel.app.R;
import com.selnevel.app.extras.Helper;
import com.selnevel.app.extras.Loading;
import com.selnevel.app.extras.SharedPreferenceManager;
import com.selnevel.app.utils.Base;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoanActivity extends AppCompatActivity {

    static {
        // Runs once when the class is initialised and must finish before basic() or
        // loanApplication() is called in initViews.
        System.loadLibrary("native-lib");
    }

    /**
     * POST endpoint for the application, built in initViews; it stays null if loanApplication()
     * does not split into exactly three parts.
     */
    private String parameter;
    /**
     * GET endpoint for the interest, built the same way from basic().
     */
    private String basicParameter;
    private SharedPreferenceManager preferenceManager;
    private Loading loading;
    private Button submitBtn;
    private RelativeLayout amount1Lay;
    private RelativeLayout amount2Lay;
    private RelativeLayout amount3Lay;
    private RelativeLayout amount4Lay;
    private RelativeLayout amount5Lay;
    private RelativeLayout amount6Lay;
    private RelativeLayout month1Lay;
    private RelativeLayout month2Lay;
    private RelativeLayout month3Lay;
    private RelativeLayout month4Lay;
    private TextView guessAmountTv;
    private TextView loanTimeTv;
    private TextView maxInterestTv;

    /**
     * Interest text from the last successful load; it is null until then and is sent in the
     * request body as it stands.
     */
    private String maxInterest;

    /**
     * One-element arrays let the click lambdas in selectListeners replace the current choice;
     * these two hold the chosen tile's trimmed label text.
     */
    private final String[] selectedAmount = new String[1];
    private final String[] selectedMonth = new String[1];
    /**
     * The tile currently highlighted in each group, or null before the first click.
     */
    private final RelativeLayout[] selectedAmountWrapper = new RelativeLayout[1];
    private final RelativeLayout[] selectedMonthWrapper = new RelativeLayout[1];


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        WindowInsetsControllerCompat windowInsetsController = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        // With false, the status-bar icons use their light colouring.
        windowInsetsController.setAppearanceLightStatusBars(false);
        setContentView(R.layout.activity_loan);
        // Pads the root view by the system-bar insets so that content drawn edge to edge is not
        // hidden under the status or navigation bar; the insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        initViews();
    }


    private void initViews() {
        // The native string must split on ':' into exactly three parts: the first two go through
        // Base.base68 and the third is appended unchanged, while any other count leaves the URL
        // null.
        String[] basicKeys = basic().split(":");
        if (basicKeys.length == 3) {
            basicParameter = Base.base68(basicKeys[0], basicKeys[1]) + basicKeys[2];
        }

        String[] parameterKeys = loanApplication().split(":");
        if (parameterKeys.length == 3) {
            parameter = Base.base68(parameterKeys[0], parameterKeys[1]) + parameterKeys[2];
        }


        preferenceManager = new SharedPreferenceManager(this);
        loading = new Loading(this);

        //Amount & Month layout
        amount1Lay = findViewById(R.id.amount1Lay);
        amount2Lay = findViewById(R.id.amount2Lay);
        amount3Lay = findViewById(R.id.amount3Lay);
        amount4Lay = findViewById(R.id.amount4Lay);
        amount5Lay = findViewById(R.id.amount5Lay);
        amount6Lay = findViewById(R.id.amount6Lay);
        month1Lay = findViewById(R.id.month1Lay);
        month2Lay = findViewById(R.id.month2Lay);
        month3Lay = findViewById(R.id.month3Lay);
        month4Lay = findViewById(R.id.month4Lay);

        //TextViews
        guessAmountTv = findViewById(R.id.guessAmountTv);
        loanTimeTv = findViewById(R.id.loanTimeTv);
        maxInterestTv = findViewById(R.id.maxInterestTv);


        //Amount Selection
        selectListeners(selectedAmountWrapper, amount1Lay, guessAmountTv, selectedAmount);
        // Every amount tile shares selectedAmountWrapper and selectedAmount, so choosing one
        // deselects the previous one, and guessAmountTv shows the new choice.
        selectListeners(selectedAmountWrapper, amount2Lay, guessAmountTv, selectedAmount);
        selectListeners(selectedAmountWrapper, amount3Lay, guessAmountTv, selectedAmount);
        selectListeners(selectedAmountWrapper, amount4Lay, guessAmountTv, selectedAmount);
        selectListeners(selectedAmountWrapper, amount5Lay, guessAmountTv, selectedAmount);
        selectListeners(selectedAmountWrapper, amount6Lay, guessAmountTv, selectedAmount);

        //Month Selection
        selectListeners(selectedMonthWrapper, month1Lay, loanTimeTv, selectedMonth);
        // The four month tiles form a second, separate group that writes to selectedMonth and
        // loanTimeTv.
        selectListeners(selectedMonthWrapper, month2Lay, loanTimeTv, selectedMonth);
        selectListeners(selectedMonthWrapper, month3Lay, loanTimeTv, selectedMonth);
        selectListeners(selectedMonthWrapper, month4Lay, loanTimeTv, selectedMonth);


        //submit
        submitBtn = findViewById(R.id.submitBtn);

        findViewById(R.id.backBtn).setOnClickListener(v -> finish());

        // Checks the amount first and then the month, showing one toast and sending nothing if
        // either is missing; only when both are set does it show the dialog and send.
        submitBtn.setOnClickListener(v -> {

            if (selectedAmount[0] == null) {
                Toast.makeText(this, "Select loan amount", Toast.LENGTH_SHORT).show();
            } else if (selectedMonth[0] == null) {
                Toast.makeText(this, "Select duration", Toast.LENGTH_SHORT).show();
            } else {
                // Each branch of the response and error listeners in processToApplicationForLoan
                // dismisses this dialog.
                loading.show();
                processToApplicationForLoan(selectedAmount[0], selectedMonth[0], maxInterest);
            }

        });
    }

    /**
     * Turns the duration label into a number, POSTs amount, month and interest as JSON to
     * parameter, and reports the result. For example, "12 Months" becomes "12", and a label that
     * matches none of the four is sent unchanged. After a parsed response, both the success and
     * failure branches wait 1800 ms before they dismiss the dialog and toast the server's message.
     */
    private void processToApplicationForLoan(String amount, String months, String interest) {

        if (months.equalsIgnoreCase("6 Months")) {months = "6";}
        if (months.equalsIgnoreCase("12 Months")) {months = "12";}
        if (months.equalsIgnoreCase("18 Months")) {months = "18";}
        if (months.equalsIgnoreCase("24 Months")) {months = "24";}

        JSONObject requestObject = new JSONObject();
        try {
            requestObject.put("amount", amount);
            requestObject.put("month", months);
            // If interest is null, JSONObject.put removes the key, so the body then carries only
            // amount and month.
            requestObject.put("interest", interest);

        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST, parameter, requestObject,
                response -> {
                    try {
                        // If "status" or "message" is missing, the catch dismisses the dialog and
                        // says so.
                        boolean status = response.getBoolean("status");
                        String message = response.getString("message");

                        // After the delay, success opens LoanRecordsActivity and finishes this
                        // screen, so going back does not return to the form.
                        if (status) {
                            //navigate to loan record
                            new Handler().postDelayed(() -> {
                                loading.dismiss();
                                Toast.makeText(LoanActivity.this, message, Toast.LENGTH_LONG).show();
                                Intent intent = new Intent(LoanActivity.this, LoanRecordsActivity.class);
                                startActivity(intent);
                                finish();
                            }, 1800);

                        } else {
                            //toast wrong
                            new Handler().postDelayed(() -> {
                                loading.dismiss();
                                Toast.makeText(LoanActivity.this, message, Toast.LENGTH_LONG).show();
                            }, 1800);

                        }
                    } catch (JSONException e) {
                        // Reached when status or message is missing or has the wrong type; the
                        // dialog closes at once, without the 1800 ms delay.
                        Log.e("@@@", "Error1: " + e.getMessage());
                        loading.dismiss();
                        Toast.makeText(LoanActivity.this, "Response parsing error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    // Every kind of error shows the same toast, and the error type only changes
                    // the log line.
                    loading.dismiss();
                    if (error instanceof TimeoutError) {
                        Log.e("@@@", "Network timeout error");
                    } else if (error instanceof NoConnectionError) {
                        Log.e("@@@", "No internet connection");
                    } else {
                        Log.e("@@@", "Error2: " + error.toString());
                    }
                    Toast.makeText(LoanActivity.this, "Network error. Please try again.", Toast.LENGTH_SHORT).show();
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // Volley calls getHeaders when it sends the request, so the token is the one
                // stored at that time.
                headers.put("Authorization", "Bearer " + preferenceManager.get_auth_token());
                return headers;
            }
        };
        jsonObjectRequest.setShouldCache(false);
        RequestQueue requestQueue = Helper.requestQueue(getApplicationContext());
        // 10000 ms timeout and no retry: a resent POST body would apply for the loan again.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(jsonObjectRequest);
        // Clears the whole cache of the queue that Helper returns, not only entries for this
        // request.
        requestQueue.getCache().clear();

    }


    /**
     * Makes a tile a single-choice option within the group defined by the wrapper array its tiles
     * share. Clicking a tile other than the current one gives the old tile the deselected
     * background and black text, highlights this tile, stores its trimmed label in selected[0] and
     * shows it in guessTime. Clicking the current tile again does nothing, so a choice can be
     * changed but never cleared.
     */
    private void selectListeners(RelativeLayout[] selectedLayoutWrapper,
                                 RelativeLayout relativeLayout,
                                 TextView guessTime,
                                 String[] selected) {

        // The tile's first child must be its TextView, or this cast throws.
        TextView textView = (TextView) relativeLayout.getChildAt(0);

        relativeLayout.setOnClickListener(v -> {
            if (selectedLayoutWrapper[0] != relativeLayout) {
                if (selectedLayoutWrapper[0] != null) {
                    selectedLayoutWrapper[0].setBackgroundResource(R.drawable.loan_item_deselect);
                    TextView previousTextView = (TextView) selectedLayoutWrapper[0].getChildAt(0);
                    previousTextView.setTextColor(ContextCompat.getColor(this, R.color.black));
                }

                relativeLayout.setBackgroundResource(R.drawable.button_graphics_one);
                textView.setTextColor(ContextCompat.getColor(this, R.color.white));
                selected[0] = textView.getText().toString().trim();
                guessTime.setText(selected[0]);
                selectedLayoutWrapper[0] = relativeLayout;
            }
        });
    }

    /**
     * Returns the text that initViews splits into three ':'-separated parts for the interest URL.
     */
    private native String basic();

    private native String loanApplication();


    /**
     * A false status, or a body without data.interest, leaves maxInterest and its text unchanged.
     */
    private void load() {

        // GETs basicParameter; when status is true, it reads data.interest into maxInterest and
        // shows it with a " %" suffix, and other outcomes are only logged.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, basicParameter, null,
                response -> {

                    try {
                        boolean status = response.getBoolean("status");

                        if (status) {
                            JSONObject object = response.getJSONObject("data");
                            maxInterest = object.getString("interest");
                            maxInterestTv.setText(maxInterest + " %");
                        }

                    } catch (JSONException e) {
                        Log.e("@@@", "Error1: " + e.getMessage());
                    }
                },
                error -> {
                    Log.e("@@@", error.toString());
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + preferenceManager.get_auth_token());
                return headers;
            }
        };
        jsonObjectRequest.setShouldCache(false);
        RequestQueue requestQueue = Helper.requestQueue(this);
        // Unlike the application POST, this read keeps Volley's default retry count, because
        // sending it again submits nothing.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(jsonObjectRequest);
        requestQueue.getCache().clear();

    }


    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the interest each time the screen comes to the foreground, so a submit uses the
        // latest value that has arrived.
        load();
    }


}
