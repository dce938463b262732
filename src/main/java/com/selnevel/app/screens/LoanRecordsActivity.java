/*
 * Shows the user's loans in a list fetched from a GET endpoint. onCreate builds the endpoint from
 * a native string, shows the loading dialog and attaches an adapter over an empty list, and
 * onResume then calls getLoansInfo, which refills that list from the response's data array and
 * refreshes the adapter. setLoan has to run before getLoansInfo, because the response handler
 * writes to list and adapter. The request sends the stored auth token as a bearer header.
 */
package com.selnevel.app.screens;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.selnevel.app.R;
import com.selnevel.app.adapters.LoanRecordsAdapter;
import com.selnevel.app.extras.Helper;
import com.selnevel.app.extras.Loading;
import com.selnevel.app.extras.SharedPreferenceManager;
import com.selnevel.app.model.LoanRecords;
import com.selnevel.app.utils.Base;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoanRecordsActivity extends AppCompatActivity {

    static {
        // Must be loaded before getAllRecords() is called in initViews.
        System.loadLibrary("native-lib");
    }

    /**
     * Records URL; it stays null when getAllRecords() does not split into exactly three parts.
     */
    private String parameter;
    private SharedPreferenceManager preferenceManager;
    private RecyclerView recyclerView;
    private LoanRecordsAdapter adapter;
    /**
     * Created once in setLoan and passed to the adapter; getLoansInfo clears and refills this same
     * object.
     */
    private ArrayList<LoanRecords> list;
    private Loading loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        WindowInsetsControllerCompat windowInsetsController = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        windowInsetsController.setAppearanceLightStatusBars(false);
        setContentView(R.layout.activity_loan_records);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        initViews();
    }


    private void initViews() {
        // Split on ':'; the first two parts go through Base.base68 and the third is appended
        // unchanged.
        String[] getAllRecordKeys = getAllRecords().split(":");
        if (getAllRecordKeys.length == 3) {
            parameter = Base.base68(getAllRecordKeys[0], getAllRecordKeys[1]) + getAllRecordKeys[2];
        }
        recyclerView = findViewById(R.id.loanRecords);
        loading = new Loading(this);

        preferenceManager = new SharedPreferenceManager(this);

        findViewById(R.id.backBtn).setOnClickListener(v -> finish());

        setLoan();
    }


    private void setLoan() {
        list = new ArrayList<>();
        // Shown here and dismissed by the response, its catch block and the error listener.
        loading.show();
        adapter = new LoanRecordsAdapter(this, list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        // Tells RecyclerView that changes to its items do not change its own size.
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(13);
        recyclerView.setAdapter(adapter);
    }

    private void getLoansInfo() {

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, parameter, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            Log.i("@@@", response.toString());
                            boolean status = response.getBoolean("status");

                            if (status) {

                                // When status is true but there is no data key, the list keeps its
                                // old rows and only the dialog is dismissed.
                                if (response.has("data")) {

                                    // Cleared before parsing, so a reload on return to this screen
                                    // does not duplicate rows.
                                    list.clear();
                                    JSONArray dataArray = response.getJSONArray("data");
                                    for (int i = 0; i < dataArray.length(); i++) {

                                        JSONObject dataObject = dataArray.getJSONObject(i);
                                        LoanRecords loanRecords = new LoanRecords();

                                        // Every field is required. A missing key throws and stops
                                        // the loop; the catch shows the rows already added.
                                        loanRecords.setAmount(dataObject.getInt("amount"));
                                        loanRecords.setInstallments(dataObject.getString("installments"));
                                        loanRecords.setPerInstallment(dataObject.getDouble("per_installment"));
                                        loanRecords.setStatus(dataObject.getString("status"));
                                        loanRecords.setTotalAmount(dataObject.getString("total_amount"));
                                        loanRecords.setPaid_installment(dataObject.getString("paid_installment"));

                                        list.add(loanRecords);
                                    }
                                    adapter.notifyDataSetChanged();
                                }
                            } else {
                                Toast.makeText(LoanRecordsActivity.this, "Data not found", Toast.LENGTH_SHORT).show();
                            }

                            // The dialog closes 400 ms later on both the true and the false status
                            // paths.
                            new Handler().postDelayed(() -> {
                                loading.dismiss();
                            }, 400);

                        } catch (Exception e) {
                            // Also reached when status is missing or data is not an array;
                            // notifyDataSetChanged shows whatever list holds at that point.
                            Log.e("@@@", "Error 1 " + e.getMessage());
                            e.printStackTrace();
                            adapter.notifyDataSetChanged();
                            loading.dismiss();
                            Toast.makeText(LoanRecordsActivity.this, "Response parsing error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley errors such as timeouts carry no message, and Log rejects null
                Log.e("@@@", String.valueOf(error.getMessage()));
                // Dismissed at once, without the 400 ms delay of the response path.
                loading.dismiss();
                Toast.makeText(LoanRecordsActivity.this, "Network error: " + error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + preferenceManager.get_auth_token());
                return headers;
            }
        };
        // Unlike the requests in LoanActivity, this one keeps Volley's default retry policy and
        // response caching.
        RequestQueue requestQueue = Helper.requestQueue(this);
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Returns the text that initViews splits into the three parts of the records URL.
     */
    private native String getAllRecords();

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first show and on every return to this screen, through the app's one request
        // queue.
        getLoansInfo();
    }
}
