/*
 * Shows the user's history list in a RecyclerView and reloads it from a server each time the
 * fragment resumes. onCreateView inflates the layout, and initViews builds the request URL from
 * the three colon-separated parts that the native histories() returns, creates the dialog helpers
 * and wires the adapter to the list. fetch sends an authorised Volley GET; when "status" is true,
 * the reply's "data" array replaces the list contents and the adapter redraws. Failures show a
 * toast, and an HTTP 401 also runs the logout path through ResponseMsg. The list is created once
 * in setRecycler and afterwards only cleared and refilled in place.
 */
package com.selnevel.app.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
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

public class HistoryFragment extends Fragment {
    static {
        // Runs when the class loads, so the library that provides histories() is present before
        // initViews calls it.
        System.loadLibrary("native-lib");
    }
    private RecyclerView recyclerView;
    /**
     * Rows handed to the adapter in setRecycler; fetch clears and refills this same instance.
     */
    private ArrayList<HistoryItem> list;
    private HistoryAdapter adapter;
    /**
     * Request URL; it stays null when the native string does not split into exactly three parts.
     */
    private String parameter;
    private ResponseMsg responseMsg;
    private Loading loading;
    private SharedPreferenceManager preferenceManager;
    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public HistoryFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_history, container, false);
        
        initViews(view);
        return view;
    }
    
    private void initViews(View view){
        // The split must give exactly three parts, e.g. "a:b:c" gives three and sets parameter,
        // while "a:b" gives two and leaves it unset.
        String[] keys = histories().split(":");
        if (keys.length == 3) {
            // The first two parts go through Base.base68 and the third is appended unchanged.
            parameter = Base.base68(keys[0], keys[1])+keys[2];
        }
        
        recyclerView = view.findViewById(R.id.itemRecycler);
        // requireContext throws if the fragment is not attached; here it is called from
        // onCreateView, where it is attached.
        responseMsg = new ResponseMsg(requireContext());
        loading = new Loading(requireContext());
        preferenceManager = new SharedPreferenceManager(requireContext());
        
        // Runs only after recyclerView has been found above, because setRecycler configures it.
        setRecycler();
    }
    
    private void setRecycler(){
        list = new ArrayList<>();
        adapter = new HistoryAdapter(getContext(), list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        // Tells the RecyclerView that changes to the items do not change its own size.
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // Reloads on every resume, so coming back to this screen refreshes the rows; loading
        // already exists because onCreateView runs before onResume.
        fetch();
    }
    
    private void fetch(){
        // Every outcome below dismisses this loader: a parsed reply, a parse failure and the
        // Volley error listener.
        loading.show();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, parameter, null,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // getBoolean throws JSONException when "status" is missing, which sends
                        // control to the catch block.
                        boolean status = response.getBoolean("status");
                        
                        // With a false status the list is left as it was, with no message; only
                        // the loader is dismissed.
                        if (status) {
                            JSONArray dataArray = response.getJSONArray("data");
                            
                            // Cleared before refilling, so repeated resumes replace the rows
                            // instead of appending duplicates.
                            list.clear();
                            
                            for (int i = 0; i < dataArray.length(); i++) {
                                // Each item in data array
                                JSONObject item = dataArray.getJSONObject(i);
                                
                                // Gather values from the item
                                int id = item.getInt("id");
                                // Each getString throws when its key is missing; the loop then
                                // stops, and the items already added stay in the list.
                                String history_type = item.getString("history_type");
                                String amount = item.getString("amount");
                                String statusText = item.getString("status");
                                String created_at = item.getString("created_at");
                                Map<String, String> details = new HashMap<>();
    
                                // Fetch details
                                JSONObject detailsJson = item.getJSONObject("details");
                                // Every key of "details" is copied into the map, with each value
                                // read through getString.
                                Iterator<String> keys = detailsJson.keys();
                                while (keys.hasNext()) {
                                    String key = keys.next();
                                    String value = detailsJson.getString(key);
                                    details.put(key, value);
                                }
                                // Fields are passed in the order the HistoryItem constructor takes
                                // them: id, type, amount, status, creation time, details.
                                HistoryItem historyItem = new HistoryItem(id, history_type, amount, statusText, created_at, details);
                                list.add(historyItem);
                            }
                            
                            // One refresh after the whole array is read, not one per row.
                            adapter.notifyDataSetChanged();
                        }
                        
                        loading.dismiss();
                        
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A reply of another shape shows the rows read so far and a message.
                        adapter.notifyDataSetChanged();
                        loading.dismiss();
                        showErrorMessage("Response parsing error: " + e.getMessage());
                    }
                }
            },
            (error) -> {
                // A null networkResponse means no HTTP reply arrived, for example after a timeout
                // or with no connection.
                if (error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    String errorMsg = "An error occurred.";
                    String sessionErrorMsg = "";
                    
                    try {
                        // The error body is read as UTF-8 JSON; if it does not parse, errorMsg
                        // keeps "An error occurred." and sessionErrorMsg stays empty.
                        String jsonString = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                        JSONObject jsonErrorResponse = new JSONObject(jsonString);
                        
                        // Falls back to the current errorMsg when the body has no "message".
                        errorMsg = jsonErrorResponse.optString("message", errorMsg);
                        
                        if (jsonErrorResponse.has("errors")) {
                            JSONObject errors = jsonErrorResponse.getJSONObject("errors");
                            if (errors.has("session")) {
                                sessionErrorMsg = errors.getString("session");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e("@@@",e.getMessage());
                    }
                    
                    // On 401 the ResponseMsg dialog is shown with both messages and its logout
                    // runs with the host activity and the loader; the toast shows the session
                    // message, which may be empty.
                    if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        responseMsg.show();
                        responseMsg.setMessage(errorMsg, sessionErrorMsg);
                        responseMsg.logout(getActivity(), loading);
                        showErrorMessage(sessionErrorMsg);
                        Log.e("@@@",sessionErrorMsg);
                    } else {
                        showErrorMessage("Error: " + errorMsg);
                        Log.e("@@@","Error: " + errorMsg);
                    }
                    
                } else {
                    showErrorMessage("Network error: " + error.getMessage());
                    Log.e("@@@","Network error: " + error.getMessage());
                }
                // Runs after every error branch, so the loader never stays up after a failure.
                loading.dismiss();
            }){
            
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // The token is read each time Volley builds the headers, not once when the
                // fragment is created.
                headers.put("Authorization", "Bearer " + preferenceManager.get_auth_token());
                return headers;
            }
        };
    
        // Replies are not stored in Volley's cache, so each resume gets fresh data.
        jsonObjectRequest.setShouldCache(false);
        RequestQueue requestQueue = Helper.requestQueue(getContext());
        // Timeout of 10000 ms (10 s), with Volley's default retry count and backoff multiplier, so
        // this GET may be sent again after a timeout.
        int socketTimeout = 10000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,DefaultRetryPolicy.DEFAULT_MAX_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjectRequest.setRetryPolicy(policy);
        requestQueue.add(jsonObjectRequest);
        // Also clears anything already held in the shared queue's cache.
        requestQueue.getCache().clear();
    }
    
    private void showErrorMessage(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Returns the colon-separated string that initViews splits into three parts.
     */
    private native String histories();
}
