/*
 * Shows the mobile gateways a user can add money through. On every resume it sends an authorized
 * GET to a URL that initViews built from a native string, refills the shared list from the reply's
 * data array and refreshes the adapter. Tapping a row copies that gateway's number to the
 * clipboard and opens AddmoneyActivity with the row's logo, name and id. The adapter and fetch
 * share one ArrayList, so fetch clears and refills it in place. onCreateView runs initViews before
 * onResume, so parameter, loading and the views exist by the time fetch uses them.
 */
package com.selnevel.app.addmoney;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.selnevel.app.R;
import com.selnevel.app.adapters.MobileGatewayAdapter;
import com.selnevel.app.extras.Helper;
import com.selnevel.app.extras.Loading;
import com.selnevel.app.extras.ResponseMsg;
import com.selnevel.app.extras.SharedPreferenceManager;
import com.selnevel.app.model.MobileGateway;
import com.selnevel.app.utils.Base;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddMoney extends Fragment {
    private RecyclerView recyclerView;
    private TextView no_data;
    private Loading loading;
    private SharedPreferenceManager preferenceManager;
    /**
     * Backs the adapter. fetch clears and refills this same instance, so reassigning it after
     * setRecyclerView would leave the adapter showing a stale list.
     */
    private ArrayList<MobileGateway> list;
    private MobileGatewayAdapter adapter;
    private ResponseMsg responseMsg;

    // JNI Urls
    private String parameter;

    static {
        // Runs once when the class is first loaded, before any instance can call the native
        // mobileGateways().
        System.loadLibrary("native-lib");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_add_money, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        // The native string is split on ':'. Only a result of exactly three parts builds
        // parameter: Base.base68 of the first two, joined with the third. Any other count leaves
        // parameter null when fetch uses it as the request URL.
        String[] params = mobileGateways().split(":");
        if (params.length == 3) {
            parameter = Base.base68(params[0], params[1]) + params[2];
        }
        recyclerView = view.findViewById(R.id.itemRecyclerView);
        no_data = view.findViewById(R.id.no_data);
        // The dialog and helper objects are built from the fragment's context here, which runs
        // before onResume triggers fetch.
        loading = new Loading(requireContext());
        preferenceManager = new SharedPreferenceManager(requireContext());
        responseMsg = new ResponseMsg(requireContext());
        setRecyclerView();
    }

    private void setRecyclerView() {
        list = new ArrayList<>();
        // The callback gets the tapped MobileGateway. AddmoneyActivity reads these extras back
        // under the same keys, and takes id as an int that defaults to 0.
        adapter = new MobileGatewayAdapter(requireContext(), list, model -> {
            Helper.copyToClipBoard(requireContext(), model.getNumber());
            startActivity(new Intent(getContext(), AddmoneyActivity.class)
                    .putExtra("logo", model.getLogo())
                    .putExtra("name", model.getName())
                    .putExtra("id", model.getId()));
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(requireActivity());
        recyclerView.setLayoutManager(layoutManager);
        // Keeps up to 13 off-screen item views before they are handed to the recycled pool.
        recyclerView.setItemViewCacheSize(13);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Fetches on every resume, not only on creation, so coming back from AddmoneyActivity reloads
     * the gateway list.
     */
    public void onResume() {
        super.onResume();
        fetch();
    }

    @SuppressLint("NotifyDataSetChanged")
    private void fetch() {
        // The success and error listeners below both dismiss this dialog.
        loading.show();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, parameter, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // getBoolean throws when status is missing, which sends control to the catch.
                    // A false status leaves the list and both views as they were.
                    boolean status = response.getBoolean("status");
                    if (status) {
                        if (response.has("data")) {
                            // The list is cleared only when data is present, so a reply without
                            // data keeps the previous items while the empty message is shown.
                            list.clear();
                            JSONArray dataArray = response.getJSONArray("data");
                            if (dataArray.length() > 0) {
                                for (int i = 0; i < dataArray.length(); i++) {
                                    JSONObject dataObject = dataArray.getJSONObject(i);
                                    MobileGateway model = new MobileGateway();
                                    // Each getter throws if its key is missing or has the wrong
                                    // type, which ends the loop partway.
                                    model.setId(dataObject.getInt("id"));
                                    model.setName(dataObject.getString("name"));
                                    model.setNumber(dataObject.getString("number"));
                                    model.setSending_type(dataObject.getString("sending_type"));
                                    model.setLogo(dataObject.getString("logo"));
                                    list.add(model);
                                }
                                // The adapter is notified once after the whole loop, not once per
                                // item.
                                adapter.notifyDataSetChanged();
                                no_data.setVisibility(View.GONE);
                                recyclerView.setVisibility(View.VISIBLE);
                            } else {
                                no_data.setVisibility(View.VISIBLE);
                                recyclerView.setVisibility(View.GONE);
                            }
                        } else {
                            no_data.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                        }
                    }
                    loading.dismiss();
                } catch (JSONException e) {
                    // A reply of another shape shows what was read and a message.
                    adapter.notifyDataSetChanged();
                    loading.dismiss();
                    showErrorMessage("Response parsing error: " + e.getMessage());
                }
            }
        }, error -> {
            // networkResponse is set when the server answered with an error status. A null value
            // means no HTTP reply arrived, as with a timeout or no connection, and the else branch
            // handles that.
            if (error.networkResponse != null) {
                int statusCode = error.networkResponse.statusCode;
                // Default error message if parsing fails
                String errorMsg = "An error occurred.";
                String sessionErrorMsg = "";
                // A body that fails to parse leaves errorMsg at its default and sessionErrorMsg
                // empty, and the status-code branch below still runs.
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
            loading.dismiss();
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + preferenceManager.get_auth_token());
                return headers;
            }
        };

        jsonObjectRequest.setShouldCache(false); // Disable caching

        // requireContext() throws IllegalStateException when the fragment is detached, so this
        // check has to come before the queue is fetched.
        if (!isAdded() || getContext() == null) {
            // Fragment is not attached to context, skip the request
            return;
        }

        // The cache is cleared after the add, on top of setShouldCache(false) above, so no earlier
        // reply stored in the shared queue is reused.
        RequestQueue requestQueue = Helper.requestQueue(requireContext());
        requestQueue.add(jsonObjectRequest);
        requestQueue.getCache().clear(); // Clear volley's cache
    }


    private void showErrorMessage(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns the colon-separated string that initViews turns into the gateway-list URL. It is
     * implemented in native-lib.
     */
    private native String mobileGateways();
}
