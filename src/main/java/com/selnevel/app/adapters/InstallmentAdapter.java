/*
 * Lists the installments of a loan as bills, each row with its bill number, the amount due next,
 * the due date and a pay marker. Rows are inflated from installments_item_layout and bound by
 * position from the caller's list. The marker is a TextView whose label and tint come from the
 * installment's status, and the adapter attaches no click handling to it.
 */
package com.selnevel.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.selnevel.app.R;
import com.selnevel.app.model.Installment;

import java.util.ArrayList;

public class InstallmentAdapter extends RecyclerView.Adapter<InstallmentAdapter.ViewHolder> {
    private final Context context;
    private ArrayList<Installment> list;

    public InstallmentAdapter(Context context, ArrayList<Installment> list) {
        this.context = context;
        this.list = list;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.installments_item_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Installment item = list.get(position);
        // For example, installment id 7 with a next payment of 500 renders as "Bill No: #7" and
        // "Amount: 500", and the due date value follows "Last Date: ".
        holder.orderIdTv.setText("Bill No: #" + item.getInstallment_id());
        holder.amountTv.setText("Amount: " + item.getNext_pay());
        holder.dateTv.setText("Last Date: " + item.getDue_date());

        // Only the exact lowercase values match: "unpaid" gives a red "Pay" and "paid" gives a
        // green "Paid". The status must be non-null, because switching on a null String throws
        // NullPointerException.
        switch (item.getStatus()) {
            case "unpaid":
                holder.payBtn.setText("Pay");
                holder.payBtn.setBackgroundResource(R.drawable.button_graphics_one);
                holder.payBtn.setBackgroundTintList(ContextCompat.getColorStateList(context, R.color.red));
                break;
            case "paid":
                holder.payBtn.setText("Paid");
                holder.payBtn.setBackgroundResource(R.drawable.button_graphics_one);
                holder.payBtn.setBackgroundTintList(ContextCompat.getColorStateList(context, R.color.green));
                break;
        }

    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView orderIdTv;
        private final TextView amountTv;
        private final TextView dateTv;
        private final TextView payBtn;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            orderIdTv = itemView.findViewById(R.id.billNoTv);
            amountTv = itemView.findViewById(R.id.dueTv);
            dateTv = itemView.findViewById(R.id.dateTv);
            payBtn = itemView.findViewById(R.id.payBTn);
        }
    }
}
