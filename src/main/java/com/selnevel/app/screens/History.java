/*
 * Activity screen that shows the user's transaction history in a RecyclerView and reloads it from
 * the server each time the screen resumes. initViews builds the GET URL from a native string
 * through Base.base68 and creates the helpers, and setRecycler binds a HistoryAdapter to a list
 * that fetch later clears and refills in place. Each array item becomes a HistoryItem holding its
 * fields and its details as a string map. Failures toast; a 401 also goes through ResponseMsg and
 * its logout.
 */
package com.selnevel.app.screens;

import android.annotation.SuppressLint;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.selnevel.app.R;
import com.selnevel.app.adapters.HistoryAdapter;
import com.selnevel.app.extras.Helper;
import com.selnevel.app.extras.Loading;
import com.selnevel.app.extras.ResponseMsg;
import com.selnevel.app.extras.SharedPreferenceManager;
import com.selnevel.app.model.HistoryItem;
import com.selnevel.app.utils.Base;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class History extends AppCompatActivity {
    private RecyclerView recyclerView;
    private Loading loading;
    private ResponseMsg responseMsg;
    private SharedPreferenceManager preferenceManager;
    /**
     * Shared by reference with the adapter, so fetch changes it in place; replacing it would leave
     * the adapter on the old list.
     */
    private ArrayList<HistoryItem> list;
    private HistoryAdapter adapter;
    /**
     * GET URL for the history; left unset when the native string does not split into three parts.
     */
    private String parameter;
    /**
     * Pads the root view by the system bar insets for edge-to-edge layout, then wires the screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(false); // Use true for dark text
        setContentView(R.layout.activity_history);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        initViews();
    }
    private void initViews(){
        // The native string holds the encoded endpoint as "part:part:suffix"
        String[] parts = histories().split(":");
        // Base.base68 gets the first two parts, and the third is added after its result.
        if (parts.length == 3) {
            parameter = Base.base68(parts[0],parts[1])+parts[2];
        }
        recyclerView = findViewById(R.id.itemRecycler);
        responseMsg = new ResponseMsg(this);
        loading = new Loading(this);
        preferenceManager = new SharedPreferenceManager(this);
        findViewById(R.id.backBtn).setOnClickListener(view -> finish());
        setRecycler();
    }
    private void setRecycler(){
        // Starts empty; rows appear only after the first fetch succeeds.
        list = new ArrayList<>();
        adapter = new HistoryAdapter(this,list);
        // Set the layout manager for the RecyclerView
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The list's size doesn't depend on its rows.
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Runs after onCreate on every return, so the list is refetched and loading and parameter are
     * already set.
     */
    @Override
    public void onResume() {
        super.onResume();
        fetch();
    }
    /**
     * GETs parameter and rebuilds list from the "data" array. Status false leaves the old rows and
     * only dismisses the dialog.
     */
    private void fetch() {
        loading.show();
        @SuppressLint("NotifyDataSetChanged") JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, parameter, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    boolean status = response.getBoolean("status");

                    if (status) {
                        // data is read before the clear, so a missing or non-array data throws
                        // with the old rows still in place.
                        JSONArray dataArray = response.getJSONArray("data");
                        list.clear();
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject item = dataArray.getJSONObject(i);
                            // Every field is required. One missing key in any item aborts the
                            // whole batch; the catch shows the rows already parsed.
                            int id = item.getInt("id");
                            String historyType = item.getString("history_type");
                            String amount = item.getString("amount");
                            String statusText = item.getString("status");
                            String createdAt = item.getString("created_at");
                            // Every key of details is kept with its value read as a string, so
                            // {"operator":"X","number":5} gives operator to "X" and number to "5".
                            Map<String, String> details = new HashMap<>();
                            JSONObject detailsJson = item.getJSONObject("details");
                            Iterator<String> keys = detailsJson.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                details.put(key, detailsJson.getString(key));
                            }
                            HistoryItem historyItem = new HistoryItem(id, historyType, amount, statusText, createdAt, details);
                            list.add(historyItem);
                        }
                        // Update RecyclerView
                        adapter.notifyDataSetChanged();
                    }
                    // Dismissed 100 ms later on the main looper whether or not status was true.
                    new Handler().postDelayed(() -> loading.dismiss(), 100);
                } catch (JSONException e) {
                    e.printStackTrace();
                    adapter.notifyDataSetChanged();
                    loading.dismiss();
                    showErrorMessage("Response parsing error: " + e.getMessage());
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
                    // The body is read as UTF-8 JSON; if it isn't JSON, the default message and an
                    // empty session text are kept.
                    String jsonString = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                    JSONObject jsonErrorResponse = new JSONObject(jsonString);

                    // Extract the error message and session error message
                    errorMsg = jsonErrorResponse.optString("message", errorMsg);

                    // Extract the session error message if it exists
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

                // Handle 401 Unauthorized vs other errors
                if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    responseMsg.show();
                    responseMsg.setMessage(errorMsg, sessionErrorMsg);
                    responseMsg.logout(this, loading);
                    showErrorMessage(sessionErrorMsg);
                    Log.e("@@@", sessionErrorMsg);
                } else {
                    showErrorMessage("Error: " + errorMsg);
                    Log.e("@@@", "Error: " + errorMsg);
                }
            } else {
                // Handle network errors (e.g., no internet connection)
                showErrorMessage("Network error: " + error.getMessage());
                Log.e("@@@", "Network error: " + error.getMessage());
            }
            new Handler().postDelayed(() -> loading.dismiss(), 100);
        }){
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + preferenceManager.get_auth_token());
                return headers;
            }
        };
        // With caching off and the cache cleared after queuing, each resume reads from the server.
        jsonObjectRequest.setShouldCache(false);
        // Add the request to the RequestQueue
        RequestQueue requestQueue = Helper.requestQueue(this);
        // Reading the history keeps Volley's default retry count.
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
        Toast.makeText(History.this,message,Toast.LENGTH_SHORT).show();
    }
    /**
     * Returns the colon-separated string initViews turns into the URL.
     */
    private native String histories();

    static {
        // Runs when the class is first initialized, before initViews calls histories().
        System.loadLibrary("native-lib");
    }
}
