/*
 * Lists loan records, each row showing the per-installment amount, paid over total installments,
 * the total amount, the outstanding amount and a status badge. Rows come from loan_history_items
 * and are bound by position from the list passed in. The status sets the badge's label and tint,
 * and it also decides whether a button leading to InstallmentsActivity appears. The context given
 * at construction inflates rows, resolves tints and starts that activity.
 */
package com.selnevel.app.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.selnevel.app.R;
import com.selnevel.app.model.LoanRecords;
import com.selnevel.app.screens.InstallmentsActivity;

import java.util.ArrayList;

public class LoanRecordsAdapter extends RecyclerView.Adapter<LoanRecordsAdapter.ViewHolder> {
    private final Context context;
    private ArrayList<LoanRecords> list;

    public LoanRecordsAdapter(Context context, ArrayList<LoanRecords> list) {
        this.context = context;
        this.list = list;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.loan_history_items, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        LoanRecords item = list.get(position);
        // Appending "" turns the value into a String, so a number is never passed to the
        // setText(int) overload, which reads its argument as a string resource id. The same holds
        // for the amount below.
        holder.perInstallment.setText(item.getPerInstallment() + "");
        // The raw status is set first and stays as the badge text for any value the switch below
        // does not match.
        holder.statusTv.setText(item.getStatus());
        // For example, 3 paid out of 12 installments reads "3/12".
        holder.totalInstallmetns.setText(item.getPaid_installment() + "/" + item.getInstallments());
        holder.totalAmountTv.setText(item.getTotalAmount());
        holder.totalDueAmountTv.setText(item.getAmount() + "");

        // The installments button is shown only for accepted or closed loans, ignoring case, and
        // hidden again when a recycled row is bound to another loan. It opens InstallmentsActivity
        // with no extras.
        if (item.getStatus().equalsIgnoreCase("accepted") || item.getStatus().equalsIgnoreCase("closed")) {
            holder.installmentBtn.setVisibility(View.VISIBLE);
            holder.installmentBtn.setOnClickListener(v -> {
                context.startActivity(new Intent(context, InstallmentsActivity.class));
            });
        } else {
            holder.installmentBtn.setVisibility(View.GONE);
        }

        // Matching here is exact and case-sensitive, unlike the visibility test above. Each
        // recognised value gets a display label and the shared button_graphics_one shape, tinted
        // yellow, green, red or blue. A null status throws at the equalsIgnoreCase call above
        // before it reaches this point.
        switch (item.getStatus()) {
            case "pending":
                holder.statusTv.setText("Pending");
                holder.statusTv.setBackgroundResource(R.drawable.button_graphics_one);
                holder.statusTv.setBackgroundTintList(ContextCompat.getColorStateList(context, R.color.yellow));
                break;
            case "accepted":
                holder.statusTv.setText("Accepted");
                holder.statusTv.setBackgroundResource(R.drawable.button_graphics_one);
                holder.statusTv.setBackgroundTintList(ContextCompat.getColorStateList(context, R.color.green));
                break;
            case "rejected":
                holder.statusTv.setText("Rejected");
                holder.statusTv.setBackgroundResource(R.drawable.button_graphics_one);
                holder.statusTv.setBackgroundTintList(ContextCompat.getColorStateList(context, R.color.red));
                break;
            case "closed":
                holder.statusTv.setText("Loan Closed");
                holder.statusTv.setBackgroundResource(R.drawable.button_graphics_one);
                holder.statusTv.setBackgroundTintList(ContextCompat.getColorStateList(context, R.color.blue));
                break;
        }

    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView totalDueAmountTv;
        private final TextView totalInstallmetns;
        private final TextView statusTv;
        private final TextView totalAmountTv;
        private final TextView perInstallment;
        private final TextView installmentBtn;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            totalDueAmountTv = itemView.findViewById(R.id.totalDueAmountTv);
            totalInstallmetns = itemView.findViewById(R.id.totalInstallments);
            statusTv = itemView.findViewById(R.id.statusTv);
            totalAmountTv = itemView.findViewById(R.id.totalAmountTv);
            perInstallment = itemView.findViewById(R.id.perInstallment);
            installmentBtn = itemView.findViewById(R.id.installmentBtn);
        }
    }
}
