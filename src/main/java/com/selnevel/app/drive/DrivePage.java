/*
 * Loads and lists one operator's drive packages from the server. onCreateView inflates the
 * subclass layout and runs initViews, which builds the request URL from the native string, the
 * operator and the isRegular flag, then binds a shared list to a DriveAdapter. Every onResume
 * refetches through AuthorizedGet and rebuilds that list in place. Subclasses only choose the
 * layout and the operator, so fetching, parsing and empty-state handling are the same on every
 * tab.
 */
package com.selnevel.app.drive;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selnevel.app.R;
import com.selnevel.app.adapters.DriveAdapter;
import com.selnevel.app.extras.AuthorizedGet;
import com.selnevel.app.extras.DrivePurchase;
import com.selnevel.app.extras.Loading;
import com.selnevel.app.extras.ResponseMsg;
import com.selnevel.app.model.DriveModel;
import com.selnevel.app.utils.Base;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One operator's page of drive packages (a tab of screens.DrivePackage). The subclasses give only
 * the layout and the operator's tab title; the flag "isRegular" comes from the arguments that
 * pager.DrivePagerAdapter sets. Tapping a package opens DrivePurchase for it.
 */
public abstract class DrivePage extends Fragment {
    static {
        // This runs once, when the first DrivePage subclass is initialized, which is before any
        // drivePackages() call.
        System.loadLibrary("native-lib");
    }

    private RecyclerView recyclerView;
    private TextView no_data;
    private Loading loading;
    private ResponseMsg responseMsg;
    private ArrayList<DriveModel> list;
    private DriveAdapter adapter;

    // JNI URL with this page's operator and flag already appended.
    private String parameter;

    /** The page's layout: it holds recyclerView and no_data. */
    protected abstract int layout();

    /** The operator as the tab shows it and the server filters by ("Robi", "Grameen", ...). */
    protected abstract String operator();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(layout(), container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        // With no arguments, or no isRegular key, the page asks for regular=0.
        boolean isRegular = getArguments() != null && getArguments().getBoolean("isRegular", false);
        // The native string must split into exactly three parts; otherwise parameter stays null.
        String[] params = drivePackages().split(":");
        if (params.length == 3) {
            // For example, operator "Grameen" with isRegular true appends
            // ?operator=Grameen&regular=1 after the base68 result and the third part.
            parameter = Base.base68(params[0], params[1]) + params[2]
                    + "?operator=" + encode(operator()) + "&regular=" + (isRegular ? 1 : 0);
        }
        recyclerView = view.findViewById(R.id.recyclerView);
        no_data = view.findViewById(R.id.no_data);
        loading = new Loading(requireContext());
        responseMsg = new ResponseMsg(requireContext());
        setRecyclerView();
    }

    /**
     * URLEncoder uses form encoding: a space becomes + and reserved characters are
     * percent-escaped. UTF-8 is always supported on Java, so the catch never returns the raw value
     * in practice.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    private void setRecyclerView() {
        list = new ArrayList<>();
        adapter = new DriveAdapter(requireContext(), list, (packages, position) -> {
            // details() fills views that exist only after the dialog's onCreate, so show() first.
            DrivePurchase drivePurchase = new DrivePurchase(requireContext());
            drivePurchase.show();
            drivePurchase.details(packages, position);
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemViewCacheSize(13);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        fetch();
    }

    @SuppressLint("NotifyDataSetChanged")
    private void fetch() {
        // requireContext() throws when the fragment is detached, so nothing is sent then.
        if (!isAdded() || getContext() == null) {
            return;
        }
        // Shown only after the attach check, so a detached fragment never opens it. onDone closes
        // it after every reply or error.
        loading.show();
        // AuthorizedGet catches and logs any JSONException from this callback. A malformed package
        // therefore stops the loop after the list was cleared, and the notify and the visibility
        // updates are skipped.
        AuthorizedGet.send(requireActivity(), parameter, loading, responseMsg, response -> {
            boolean status = response.getBoolean("status");
            // A false status changes nothing on screen; only onDone runs and dismisses the dialog.
            if (status) {
                list.clear();
                // optJSONArray returns null when "data" is missing or is not an array. That is
                // treated as an empty list and shows no_data.
                JSONArray dataArray = response.optJSONArray("data");
                if (dataArray != null) {
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject dataObject = dataArray.getJSONObject(i);
                        DriveModel model = new DriveModel();
                        model.setId(dataObject.getInt("id"));
                        model.setName(dataObject.getString("name"));
                        model.setOperator(dataObject.getString("operator"));
                        model.setType(dataObject.getString("type"));
                        model.setValidity(dataObject.getInt("validity"));
                        model.setPrice(dataObject.getInt("price"));
                        model.setDiscount(dataObject.getInt("discount"));
                        list.add(model);
                    }
                }
                // The adapter is notified even when the list ends up empty, so rows from an
                // earlier fetch are removed.
                adapter.notifyDataSetChanged();
                if (list.isEmpty()) {
                    no_data.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    no_data.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }
        }, loading::dismiss);
    }

    /**
     * Supplied by native-lib; initViews splits its string on colons.
     */
    private native String drivePackages();
}
