/*
 * A template for list screens. onCreate calls the subclass hooks to set the layout, turn
 * endpoint() into a URL and build the adapter over the shared list, and onResume calls fetch().
 * fetch() shows Loading and sends one GET through AuthorizedGet. A true status clears the list,
 * fills it with row() per item and notifies the adapter; a false status shows the "Data not found"
 * toast. The finishing callback dismisses Loading 100 ms later on the main thread.
 */
package com.selnevel.app.screens;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selnevel.app.R;
import com.selnevel.app.extras.AuthorizedGet;
import com.selnevel.app.extras.Loading;
import com.selnevel.app.extras.ResponseMsg;
import com.selnevel.app.utils.Base;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A screen of backBtn and recyclerView that lists the rows of one GET, fetched again on every
 * resume (InstallmentsActivity, MyUser). Subclasses give the layout, their native endpoint, the
 * adapter and how a row is read.
 */
public abstract class RecordListActivity<T> extends AppCompatActivity {

    static {
        // Loads the library that holds subclass natives such as installments() and myUsers(); it
        // must be loaded before onCreate calls endpoint().
        System.loadLibrary("native-lib");
    }

    // fetch() clears and refills this same list, so it is never reassigned.
    private final ArrayList<T> list = new ArrayList<>();
    private String parameter;
    private RecyclerView.Adapter<?> adapter;
    private Loading loading;
    private ResponseMsg responseMsg;

    /**
     * Called once in onCreate, before any view is looked up.
     */
    protected abstract int layout();

    /** The native endpoint string, HOST:PORT:PATH. */
    protected abstract String endpoint();

    /**
     * Called once with the list that fetch() refills; the adapter must keep that same reference
     * for refreshes to show.
     */
    protected abstract RecyclerView.Adapter<?> adapter(ArrayList<T> list);

    /**
     * Called for each element of data; a thrown JSONException leaves the list partly refilled.
     */
    protected abstract T row(JSONObject item) throws JSONException;

    /** The toast for an empty list. */
    protected abstract String emptyMessage();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView comes first because backBtn and recyclerView are looked up right after
        // it.
        setContentView(layout());
        // Only a value with exactly three colon-separated parts is used. Otherwise parameter stays
        // null.
        String[] params = endpoint().split(":");
        // For example, "h:p:/x" gives base68("h", "p") + "/x"; a trailing ':' or a PATH that
        // contains ':' changes the part count, so nothing is assigned.
        if (params.length == 3) {
            parameter = Base.base68(params[0], params[1]) + params[2];
        }
        loading = new Loading(this);
        responseMsg = new ResponseMsg(this);

        findViewById(R.id.backBtn).setOnClickListener(v -> finish());

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        adapter = adapter(list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Keeps up to 13 off-screen item views ready to reappear without rebinding.
        recyclerView.setItemViewCacheSize(13);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, so changes made elsewhere show up without a manual
        // refresh.
        fetch();
    }

    @SuppressLint("NotifyDataSetChanged")
    private void fetch() {
        // Shown here; only the finishing callback below dismisses it.
        loading.show();
        // The finishing callback posts the dismiss to the main looper 100 ms later, so it runs on
        // the UI thread whichever thread calls it.
        AuthorizedGet.send(this, parameter, loading, responseMsg, response -> {
            if (response.getBoolean("status")) {
                JSONArray dataArray = response.getJSONArray("data");
                // Cleared only after data was read, so a reply without data keeps the previous
                // rows.
                list.clear();
                for (int i = 0; i < dataArray.length(); i++) {
                    list.add(row(dataArray.getJSONObject(i)));
                }
                // Notified before the empty check, so an empty reply also clears the rows shown by
                // the last fetch.
                adapter.notifyDataSetChanged();
                if (list.isEmpty()) {
                    showErrorMessage(emptyMessage());
                }
            } else {
                showErrorMessage("Data not found");
            }
        }, () -> new Handler(Looper.getMainLooper()).postDelayed(() -> loading.dismiss(), 100));
    }

    private void showErrorMessage(String message) {
        // One short toast is used for both the empty and the failed cases.
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
