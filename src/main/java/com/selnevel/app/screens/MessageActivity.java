/*
 * Shows a chat thread with one counterpart, whose id and name come from the launching Intent,
 * sends typed messages to that counterpart and keeps the thread current by polling. initViews
 * builds the send and fetch endpoints from native strings, starts polling, sets up the
 * RecyclerView and wires the buttons. A Handler runnable calls fetchChatMessages every 5 seconds,
 * and each successful fetch clears the shared chatList and refills it from the server. A
 * successful send appends the sent text locally. The scroll listener keeps isUserScrolling and
 * isScrolledToBottom current, and fetchChatMessages reads them to decide whether to follow the
 * newest message.
 */
package com.selnevel.app.screens;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.selnevel.app.R;
import com.selnevel.app.adapters.ChatAdapter;
import com.selnevel.app.extras.Helper;
import com.selnevel.app.extras.SharedPreferenceManager;
import com.selnevel.app.model.Chats;
import com.selnevel.app.utils.Base;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageActivity extends AppCompatActivity {

    private EditText chatEt;
    private Button sendBtn;
    private ImageView backBtn;
    private RecyclerView recyclerView;
    private TextView nameTv;
    /**
     * Id of the chat counterpart. It is sent as receiver_id when sending and appended to the fetch
     * URL when polling.
     */
    private int adminId;
    private ChatAdapter chatAdapter;
    private ArrayList<Chats> chatList;
    private SharedPreferenceManager preferenceManager;
    /**
     * Set true by an upward scroll and false by a downward one; a scroll with dy of 0 leaves it
     * unchanged, and it starts false.
     */
    private boolean isUserScrolling = false;
    private int previousTotalItemCount = 0;
    /**
     * Recomputed on every scroll callback and false until the first one arrives.
     */
    private boolean isScrolledToBottom = false;
    /**
     * The no-argument Handler binds to the thread that constructs the activity, so the polling
     * runnable runs on the main thread and may touch views.
     */
    private Handler handler = new Handler();
    private Runnable updateMessagesRunnable;
    /**
     * Each stays null if its native string does not split into exactly three ':'-separated parts.
     */
    private String sendParameter, fetchParameter;

    static {
        // Loads the library behind the two native methods; the static initializer runs before any
        // instance can call them.
        System.loadLibrary("native-lib");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
                .setAppearanceLightStatusBars(false);  // false = white text/icons
        setContentView(R.layout.activity_message);
        // EdgeToEdge lets content draw behind the system bars, so the root is padded by the bar
        // insets to keep the chat and input clear of them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        initViews();
    }

    private void initViews() {

        if (getIntent() != null) {
            // Defaults to 0 when the "id" extra is missing.
            adminId = getIntent().getIntExtra("id", 0);
        }

        // Build the endpoint from the three native-provided parts
        String[] params = sendMessage().split(":");
        if (params.length == 3) {
            // Only the first two parts go through Base.base68; the third is appended unchanged
            // after the decoded text.
            sendParameter = Base.base68(params[0], params[1]) + params[2];
        }

        // Build the endpoint from the three native-provided parts
        String[] fetchParams = getAllMessages().split(":");
        if (fetchParams.length == 3) {
            fetchParameter = Base.base68(fetchParams[0], fetchParams[1]) + fetchParams[2];
        }

        nameTv = findViewById(R.id.nameTv);
        backBtn = findViewById(R.id.backBtn);
        recyclerView = findViewById(R.id.chatRecyclerView);
        chatEt = findViewById(R.id.chatEt);
        sendBtn = findViewById(R.id.sendBtn);

        preferenceManager = new SharedPreferenceManager(MessageActivity.this);

        nameTv.setText(getIntent().getStringExtra("name"));
        Log.i("@@@", String.valueOf(adminId));
        // handler.post only queues the first fetch on the main looper, so it runs after initViews
        // returns, by which time setRecyclerView has created chatList and chatAdapter.
        startPollingForMessages();
        setRecyclerView();
        clickViews();
    }

    private void clickViews() {
        backBtn.setOnClickListener(v -> finish());

        sendBtn.setOnClickListener(view -> {
            String msg = chatEt.getText().toString().trim();

            // The text is trimmed first, so input made only of whitespace is rejected and never
            // sent.
            if (!msg.isEmpty()) {
                // Calls the two-argument overload, not the native no-argument sendMessage().
                sendMessage(msg, adminId);
            } else {
                chatEt.setError("Message is required...");
                chatEt.requestFocus();
            }
        });
    }

    private void startPollingForMessages() {
        // Define the runnable to fetch new messages
        updateMessagesRunnable = new Runnable() {
            @Override
            public void run() {
                fetchChatMessages();  // Fetch messages from the server
                // The runnable reposts itself on every run, so one removeCallbacks() in onPause
                // stops the whole chain, and onResume starts it again.
                handler.postDelayed(this, 5000);  // Repeat after 5 seconds (5000 ms)
            }
        };

        // Start the polling
        handler.post(updateMessagesRunnable);
    }

    private void setRecyclerView() {
        chatList = new ArrayList<>();
        // The adapter holds the same list instance that sendMessage and fetchChatMessages change,
        // so every change to chatList is followed by a notify call.
        chatAdapter = new ChatAdapter(MessageActivity.this, chatList, preferenceManager.get_user_id());

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(chatAdapter);

        recyclerView.setHasFixedSize(true);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                // Detect if the user is manually scrolling up, away from the newest messages
                if (dy < 0) {
                    isUserScrolling = true;
                } else if (dy > 0) {
                    isUserScrolling = false;
                }

                assert layoutManager != null;
                int totalItemCount = layoutManager.getItemCount();
                int visibleItemCount = layoutManager.getChildCount();
                // For example, with 20 items, the first visible at position 12 and 8 rows on
                // screen, 12 + 8 = 20 and isScrolledToBottom becomes true; with the first visible
                // at 10 it is false.
                int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();

                // Check if the user is at the bottom of the list
                isScrolledToBottom = (totalItemCount == pastVisibleItems + visibleItemCount);
            }
        });
    }

    /**
     * Posts the message and receiver id to sendParameter. On success it appends a locally built
     * Chats entry with no id instead of refetching, and the next poll replaces it with the
     * server's copy.
     */
    private void sendMessage(String msg, int adminId) {
        // Create the request object
        JSONObject requestObject = new JSONObject();
        try {
            requestObject.put("message", msg);
            requestObject.put("receiver_id", adminId);
        } catch (JSONException e) {
            // The checked exception is rethrown unchecked, so a failure here ends the click
            // handler without sending anything.
            throw new RuntimeException(e);
        }
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, sendParameter, requestObject,
                response -> {
                    try {
                        boolean success = response.getBoolean("success");
                        // If success is false, nothing is shown and the typed text stays in the
                        // field.
                        if (success) {
                            String successMessage = response.getString("message");
                            Chats newMessage = new Chats();
                            newMessage.setSender_id(preferenceManager.get_user_id());
                            newMessage.setReceiver_id(adminId);
                            newMessage.setMessage(msg);

                            chatList.add(newMessage);
                            chatAdapter.notifyItemInserted(chatList.size() - 1);
                            recyclerView.smoothScrollToPosition(chatList.size() - 1); // Scroll to last item
                            // The second scroll is posted so that it runs after the RecyclerView
                            // has laid out the inserted row.
                            recyclerView.post(() -> recyclerView.smoothScrollToPosition(chatList.size() - 1));

                            chatEt.setText("");

                            // The toast is delayed 100 ms through a new Handler on the main
                            // thread, where Volley delivers responses.
                            new Handler().postDelayed(() -> Toast.makeText(this, successMessage, Toast.LENGTH_SHORT).show(), 100);
                        }
                    } catch (JSONException e) {
                        Log.e("@@@", "Error1: " + e.getMessage());
                    }
                },
                error -> {
                    showErrorMessage("Network error: " + error.getMessage());

                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // The token is read each time headers are built, so a token changed in preferences
                // applies to the next request.
                headers.put("Authorization", "Bearer " + preferenceManager.get_auth_token());
                return headers;
            }
        };
        RequestQueue queue = Helper.requestQueue(this);
        queue.add(jsonObjectRequest);

    }

    /**
     * Sends a GET to fetchParameter with the counterpart id appended as text; for example, adminId
     * 7 adds "7". When the response has a messages array, chatList is replaced entirely, in server
     * order.
     */
    private void fetchChatMessages() {
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                fetchParameter + adminId,
                null,
                response -> {
                    try {
                        if (response.has("messages")) {
                            // Clearing first makes each poll a full replacement, which also drops
                            // the locally appended sent messages in favour of the server's
                            // records.
                            chatList.clear();
                            JSONArray dataArray = response.getJSONArray("messages");

                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject dataObject = dataArray.getJSONObject(i);

                                Chats model = new Chats();
                                // getInt and getString throw if a field is missing. The loop then
                                // stops with a partly rebuilt list, which the catch shows.
                                model.setId(dataObject.getInt("id"));
                                model.setSender_id(dataObject.getInt("sender_id"));
                                model.setReceiver_id(dataObject.getInt("receiver_id"));
                                model.setMessage(dataObject.getString("message"));
                                // Add the model to the list
                                chatList.add(model);

                                // Notify the adapter about the new item
                                chatAdapter.notifyItemInserted(chatList.size() - 1);

                                // Scroll to the latest message, unless the user has scrolled up
                                if (isScrolledToBottom || !isUserScrolling) {
                                    // The condition is false only when the last scroll was upward
                                    // and the list is not at the bottom. Before any scroll,
                                    // isUserScrolling is false, so the view always follows new
                                    // messages.
                                    recyclerView.smoothScrollToPosition(chatList.size() - 1);

                                    recyclerView.post(() -> recyclerView.smoothScrollToPosition(chatList.size() - 1));
                                }
                            }

                            // If the user was at the bottom, auto-scroll to the new message
                            if ((isScrolledToBottom || !isUserScrolling) && !chatList.isEmpty()) {
                                recyclerView.smoothScrollToPosition(chatList.size() - 1);
                            }

                            // Notify the adapter about the data changes
                            chatAdapter.notifyDataSetChanged();

                        } else {
                            // Shown on every poll while the key is missing, so this toast can
                            // repeat every 5 seconds.
                            showErrorMessage("No messages found.");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        chatAdapter.notifyDataSetChanged();
                    }
                },
                error -> {
                    // Polling continues after an error, because the runnable reposts itself
                    // whatever the response.
                    showErrorMessage("Error fetching messages");
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + preferenceManager.get_auth_token());
                return headers;
            }
        };

        RequestQueue queue = Helper.requestQueue(this);
        queue.add(request);
    }

    private void showErrorMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns a ':'-separated string of three parts that initViews turns into the fetch endpoint.
     */
    native private String getAllMessages();

    /**
     * Native counterpart of the send endpoint; it shares its name with the two-argument
     * sendMessage and differs only in parameters.
     */
    native private String sendMessage();

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the polling that onPause stopped; the chain posted in onCreate is replaced, so
        // only one runs.
        handler.removeCallbacks(updateMessagesRunnable);
        handler.post(updateMessagesRunnable);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stop polling to prevent unnecessary network calls when the activity is not visible
        if (handler != null && updateMessagesRunnable != null) {
            handler.removeCallbacks(updateMessagesRunnable);
        }
    }

}
