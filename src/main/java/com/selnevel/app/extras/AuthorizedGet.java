/*
 * Sends one authorized GET and routes its outcome. send builds a Volley JsonObjectRequest whose
 * success listener hands the reply to onReply. Its error listener turns an HTTP error body into
 * messages. The request is queued on Helper's queue with caching off, and callers put cleanup such
 * as dismissing Loading in onDone.
 */
package com.selnevel.app.extras;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The GET that the list screens send with the stored Bearer token. A reply goes to onReply. An HTTP
 * error shows the server's message; a 401 shows the session message and logs out on OK
 * (ResponseMsg.logout), once while its dialog is up. onDone runs after either.
 */
public final class AuthorizedGet {

    /** What a screen does with a reply. */
    public interface OnReply {
        /**
         * May throw JSONException. send catches and logs it, and onDone still runs afterwards.
         */
        void onReply(JSONObject response) throws JSONException;
    }

    private AuthorizedGet() {}

    public static void send(Activity activity, String url, Loading loading, ResponseMsg responseMsg,
                            OnReply onReply, Runnable onDone) {
        // Built once per call. getHeaders reads the token from it when Volley sends the request.
        SharedPreferenceManager preferenceManager = new SharedPreferenceManager(activity);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null, response -> {
            try {
                onReply.onReply(response);
            } catch (JSONException e) {
                // A malformed reply only reaches the log. The user sees no message, unlike on an
                // HTTP error.
                Log.e("@@@", "Error: " + e.getMessage());
            }
            onDone.run();
        }, error -> {
            // Without a networkResponse there is no status or body, so only the exception message
            // is shown.
            if (error.networkResponse != null) {
                int statusCode = error.networkResponse.statusCode;
                String errorMsg = "An error occurred.";
                // For example, a body {"message":"Unauthenticated","errors":{"session":"Expired"}}
                // gives errorMsg "Unauthenticated" and sessionErrorMsg "Expired". A body without
                // errors leaves the latter empty.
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
                if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    // A screen whose requests all fail on an expired session shows one dialog.
                    if (!responseMsg.isShowing()) {
                        responseMsg.show();
                        responseMsg.setMessage(errorMsg, sessionErrorMsg);
                        responseMsg.logout(activity, loading);
                        Toast.makeText(activity, sessionErrorMsg, Toast.LENGTH_SHORT).show();
                    }
                    // Logged on every 401, even when the dialog was already up and nothing else
                    // was done.
                    Log.e("@@@", sessionErrorMsg);
                } else {
                    Toast.makeText(activity, "Error: " + errorMsg, Toast.LENGTH_SHORT).show();
                    Log.e("@@@", "Error: " + errorMsg);
                }
            } else {
                Toast.makeText(activity, "Network error: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                Log.e("@@@", "Network error: " + error.getMessage());
            }
            onDone.run();
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + preferenceManager.get_auth_token());
                return headers;
            }
        };
        // With caching off, Volley neither answers from a stored reply nor stores this one, so
        // every call reaches the server.
        jsonObjectRequest.setShouldCache(false);
        RequestQueue requestQueue = Helper.requestQueue(activity);
        requestQueue.add(jsonObjectRequest);
        requestQueue.getCache().clear();
    }
}
