/*
 * Shows a list of bank accounts as rows, each with the bank name, labelled holder name, account
 * number, IBN, branch and country, plus a logo that Glide loads from the model's logo value. Rows
 * are inflated from bank_item_layout and bound by position from the list passed in. The adapter
 * keeps that list by reference, so it reflects whatever the caller puts in it once notified.
 * Tapping a row hands the bound BankGateway to the OnGatewayTwoMethod callback supplied at
 * construction.
 */
package com.selnevel.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.selnevel.app.R;
import com.selnevel.app.model.BankGateway;

import java.util.ArrayList;

public class BankGatewayAdapter extends RecyclerView.Adapter<BankGatewayAdapter.ViewHolder> {
    private final Context context;
    private final ArrayList<BankGateway> list;
    private final OnGatewayTwoMethod gatewayTwoMethod;

    public BankGatewayAdapter(Context context, ArrayList<BankGateway> list, OnGatewayTwoMethod gatewayTwoMethod) {
        this.context = context;
        this.list = list;
        this.gatewayTwoMethod = gatewayTwoMethod;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.bank_item_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        BankGateway model = list.get(position);
        holder.bankNameTv.setText(model.getName());
        holder.holderName.setText("A/C Name: " + model.getHolder_name());
        holder.accountNo.setText("A/C No: " + model.getHolder_number());
        holder.ibnNo.setText("IBN No: " + model.getIbn());
        holder.branchName.setText("Branch: " + model.getBranch());
        holder.countryName.setText("Country: " + model.getCountry());
        Glide.with(context).load(model.getLogo()).into(holder.bankLogo);
        // The lambda captures this row's model and is replaced on every bind, so a recycled view
        // always reports the account it currently shows.
        holder.itemView.setOnClickListener(v -> gatewayTwoMethod.bankGateway(model));

    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView branchName;
        private final TextView holderName;
        private final TextView accountNo;
        private final TextView ibnNo;
        private final TextView countryName;
        private final ImageView bankLogo;
        private final TextView bankNameTv;

        /**
         * Looks up the seven child views once per inflated row, so binding never repeats
         * findViewById.
         */
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            branchName = itemView.findViewById(R.id.branchTv);
            holderName = itemView.findViewById(R.id.holderNameTv);
            accountNo = itemView.findViewById(R.id.accountTv);
            ibnNo = itemView.findViewById(R.id.ibnTv);
            countryName = itemView.findViewById(R.id.countryTv);
            bankLogo = itemView.findViewById(R.id.bankLogo);
            bankNameTv = itemView.findViewById(R.id.nameTv);
        }
    }

    /**
     * Callback for a row tap; it receives the whole BankGateway, so the receiver needs no index or
     * list of its own.
     */
    public interface OnGatewayTwoMethod {
        void bankGateway(BankGateway model);
    }
}
