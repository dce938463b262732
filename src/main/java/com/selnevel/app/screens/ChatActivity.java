/*
 * Screen that lists admin users fetched from a server endpoint into a RecyclerView through
 * AdminAdapter. The endpoint string is built once in initViews from the native admins() result.
 * Each onResume shows the Loading dialog and GETs the list with the stored bearer token. The
 * success listener rebuilds the shared list in place and notifies the adapter, and HTTP and
 * network failures are reported with toasts and log lines.
 */
package com.selnevel.app.screens;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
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
import com.android.volley.toolbox.JsonObjectRequest;
import com.selnevel.app.R;
import com.selnevel.app.adapters.AdminAdapter;
import com.selnevel.app.extras.Helper;
import com.selnevel.app.extras.Loading;
import com.selnevel.app.extras.SharedPreferenceManager;
import com.selnevel.app.model.Users;
import com.selnevel.app.utils.Base;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends AppCompatActivity {
    /**
     * GET URL for the admin list. It is null if admins() does not split into exactly three
     * colon-separated parts.
     */
    private String parameter;
    private RecyclerView recyclerView;
    private ArrayList<Users> list;
    private AdminAdapter adapter;
    private Loading loading;
    private SharedPreferenceManager preferenceManager;

    static { System.loadLibrary("native-lib"); }

    private native String admins();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EdgeToEdge.enable(this);
        WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        insetsController.setAppearanceLightStatusBars(false);
        setContentView(R.layout.activity_chat);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        initViews();
    }

    private void initViews() {
        // Same three-part format as in BankTransfer: the first two parts go through Base.base68
        // and the third is appended.
        String[] params = admins().split(":");
        if (params.length == 3) {
            parameter = Base.base68(params[0], params[1]) + params[2];
        }

        findViewById(R.id.backBtn).setOnClickListener(view -> finish());

        recyclerView = findViewById(R.id.recyclerView);
        loading = new Loading(this);
        preferenceManager = new SharedPreferenceManager(this);

        setRecyclerView();
    }

    private void setRecyclerView() {
        // The adapter holds this same list instance, so fetch edits it in place and then notifies
        // the adapter.
        list = new ArrayList<>();
        adapter = new AdminAdapter(this, list);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(manager);
        // Keeps up to 13 off-screen item views attached before they return to the recycled pool.
        recyclerView.setItemViewCacheSize(13);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The loader is shown before each fetch, including the first one after onCreate, and every
        // listener path closes it.
        loading.show();
        fetch();
    }

    private void fetch() {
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
                                // A status of true without data hides the recycler and leaves the
                                // earlier rows in the adapter. A status of false skips straight to
                                // the delayed dismiss with the list unchanged.
                                if (response.has("data")) {
                                    list.clear();
                                    JSONArray dataArray = response.getJSONArray("data");
                                    Log.i("@@@", dataArray.toString());
                                    // An empty array empties the list and shows a toast. The
                                    // recycler's visibility is left unchanged in this branch.
                                    if (dataArray.length() > 0) {
                                        for (int i = 0; i < dataArray.length(); i++) {
                                            JSONObject dataObject = dataArray.getJSONObject(i);

                                            Users model = new Users();
                                            // Each entry must carry an integer "id" and a string
                                            // "name". A missing or mistyped field throws
                                            // JSONException, handled below.
                                            model.setId(dataObject.getInt("id"));
                                            model.setName(dataObject.getString("name"));
                                            list.add(model);
                                        }
                                        adapter.notifyDataSetChanged();
                                        recyclerView.setVisibility(View.VISIBLE);
                                    } else {
                                        adapter.notifyDataSetChanged();
                                        showErrorMessage("No data found error 1");
                                    }
                                } else {
                                    showErrorMessage("No data found error 2");
                                    recyclerView.setVisibility(View.GONE);
                                }
                            }
                            // The loader closes 400 ms after parsing, whatever the status.
                            new Handler().postDelayed(() -> loading.dismiss(), 400);
                        } catch (JSONException e) {
                            // A reply of another shape shows the rows read so far and a message.
                            adapter.notifyDataSetChanged();
                            loading.dismiss();
                            showErrorMessage("Response parsing error: " + e.getMessage());
                        }
                    }
                },
                // ERROR LISTENER
                error -> {
                    loading.dismiss();

                    // networkResponse is null for timeouts and connection failures, which fall to
                    // the network-error branch.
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
                            Log.e("@@@", e.getMessage());
                        }

                        // On 401 only the session text is shown, and it is empty when the body had
                        // no errors.session.
                        if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                            showErrorMessage(sessionErrorMsg);
                            Log.e("@@@", sessionErrorMsg);
                        } else {
                            showErrorMessage("Error: " + errorMsg);
                            Log.e("@@@", "Error: " + errorMsg);
                        }
                    } else {
                        showErrorMessage("Network error: " + error.getMessage());
                        Log.e("@@@", "Network error: " + error.getMessage());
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

        // Caching is disabled and the queue cache is cleared, so each resume reads a fresh admin
        // list.
        jsonObjectRequest.setShouldCache(false);
        RequestQueue requestQueue = Helper.requestQueue(this);
        // No retry policy is set on this request, so Volley's default timeout and retry count
        // apply.
        requestQueue.add(jsonObjectRequest);
        requestQueue.getCache().clear();
    }

    private void showErrorMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
