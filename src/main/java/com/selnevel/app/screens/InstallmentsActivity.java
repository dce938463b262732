/*
 * Plugs installments into RecordListActivity. The base class calls layout() and endpoint() in
 * onCreate, calls adapter() once with its list, and calls row() for each item of every reply. When
 * a reply has no items, it shows emptyMessage().
 */
package com.selnevel.app.screens;

import androidx.recyclerview.widget.RecyclerView;

import com.selnevel.app.R;
import com.selnevel.app.adapters.InstallmentAdapter;
import com.selnevel.app.model.Installment;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The installments of the user's accepted and closed loans (opened from a loan record's
 * installment button). The list is fetched again on every resume.
 */
public class InstallmentsActivity extends RecordListActivity<Installment> {

    @Override
    protected int layout() {
        return R.layout.activity_installments;
    }

    @Override
    protected String endpoint() {
        // Returns the colon-separated native string, which RecordListActivity turns into the
        // request URL.
        return installments();
    }

    @Override
    protected RecyclerView.Adapter<?> adapter(ArrayList<Installment> list) {
        return new InstallmentAdapter(this, list);
    }

    @Override
    protected Installment row(JSONObject item) throws JSONException {
        Installment installment = new Installment();
        // getInt and getString throw JSONException on a missing key, which stops the refill in
        // fetch() before the adapter is notified.
        installment.setInstallment_id(item.getInt("installment_id"));
        // The amount is shown as the server writes it.
        installment.setNext_pay(item.getString("next_pay"));
        installment.setDue_date(item.getString("due_date"));
        installment.setStatus(item.getString("status"));
        return installment;
    }

    @Override
    protected String emptyMessage() {
        return "No installments found";
    }

    private native String installments();
}
