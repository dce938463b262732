package com.selnevel.app.screens;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.selnevel.app.R;
import com.selnevel.app.adapters.UsersAdapter;
import com.selnevel.app.extras.Loading;
import com.selnevel.app.extras.ResponseMsg;
import com.selnevel.app.extras.SharedPreferenceManager;
import com.selnevel.app.model.Users;
import com.selnevel.app.utils.Base;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The accounts this user created (AddUser opens it after creating one). The list is fetched again
 * on every resume.
 */
public class MyUser extends AppCompatActivity {

    static {
        System.loadLibrary("native-lib");
    }

    private String parameter;
    private RecyclerView recyclerView;
    private ArrayList<Users> list;
    private UsersAdapter adapter;
    private Loading loading;
    private ResponseMsg responseMsg;
    private SharedPreferenceManager preferenceManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_user);
        initViews();
    }

    private void initViews() {
        // Only a value with exactly three colon-separated parts is used. Otherwise parameter stays
        // null.
        String[] params = myUsers().split(":");
        if (params.length == 3) {
            parameter = Base.base68(params[0], params[1]) + params[2];
        }
        recyclerView = findViewById(R.id.recyclerView);
        loading = new Loading(this);
        responseMsg = new ResponseMsg(this);
        preferenceManager = new SharedPreferenceManager(this);

        findViewById(R.id.backBtn).setOnClickListener(v -> finish());

        setRecyclerView();
    }

    private void setRecyclerView() {
        // fetch() clears and refills this same list, so it is never reassigned.
        list = new ArrayList<>();
        adapter = new UsersAdapter(this, list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemViewCacheSize(13);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        fetch();
    }

    @SuppressLint("NotifyDataSetChanged")
    private void fetch() {
        loading.show();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, parameter, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    boolean status = response.getBoolean("status");
                    if (status) {
                        JSONArray dataArray = response.getJSONArray("data");
                        list.clear();
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject dataObject = dataArray.getJSONObject(i);
                            Users user = new Users();
                            user.setId(dataObject.getInt("id"));
                            user.setName(dataObject.getString("name"));
                            user.setEmail(dataObject.getString("email"));
                            user.setPhone(dataObject.getString("phone"));
                            user.setLevel(dataObject.getString("level"));
                            list.add(user);
                        }
                        adapter.notifyDataSetChanged();
                        if (list.isEmpty()) {
                            showErrorMessage("No users found");
                        }
                    } else {
                        showErrorMessage("Data not found");
                    }
                } catch (JSONException e) {
                    Log.e("@@@", "Error: " + e.getMessage());
                }
                new Handler(Looper.getMainLooper()).postDelayed(() -> loading.dismiss(), 100);
            }
        }, error -> {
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
                    Log.e("@@@", String.valueOf(e.getMessage()));
                }
                if (statusCode == 401) {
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
                showErrorMessage("Network error: " + error.getMessage());
                Log.e("@@@", "Network error: " + error.getMessage());
            }
            new Handler(Looper.getMainLooper()).postDelayed(() -> loading.dismiss(), 100);
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + preferenceManager.get_auth_token());
                return headers;
            }
        };
        jsonObjectRequest.setShouldCache(false);
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(jsonObjectRequest);
        requestQueue.getCache().clear();
    }

    private void showErrorMessage(String message) {
        Toast.makeText(MyUser.this, message, Toast.LENGTH_SHORT).show();
    }

    private native String myUsers();
}
