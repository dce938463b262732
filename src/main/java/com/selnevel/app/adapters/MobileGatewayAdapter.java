/*
 * Lists mobile payment gateways, each row with a logo loaded by Glide, the gateway name, its
 * sending type and the account number. Rows come from mobile_gateway_layout and are bound by
 * position from the caller's list, which is held by reference. Tapping a row gives the bound
 * MobileGateway to the OnGatewayOneMethod callback passed to the constructor.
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
import com.selnevel.app.model.MobileGateway;

import java.util.ArrayList;

public class MobileGatewayAdapter extends RecyclerView.Adapter<MobileGatewayAdapter.ViewHolder> {
    private final Context context;
    private final ArrayList<MobileGateway> list;
    private final OnGatewayOneMethod gatewayOneMethod;

    public MobileGatewayAdapter(Context context, ArrayList<MobileGateway> list, OnGatewayOneMethod gatewayOneMethod) {
        this.context = context;
        this.list = list;
        this.gatewayOneMethod = gatewayOneMethod;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.mobile_gateway_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        MobileGateway model = list.get(position);
        Glide.with(context).load(model.getLogo()).into(holder.itemLogo);
        holder.nameTv.setText(model.getName());
        holder.transactionType.setText(model.getSending_type());
        holder.numberTv.setText(model.getNumber());

        // A fresh listener is set on every bind and captures that row's model, so a recycled view
        // always reports the item it currently shows.
        holder.itemView.setOnClickListener(v -> gatewayOneMethod.mobileGateway(model));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameTv;
        private final TextView transactionType;
        private final TextView numberTv;
        private final ImageView itemLogo;

        /**
         * Finds the row's three text views and its logo once, when the row is inflated.
         */
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            nameTv = itemView.findViewById(R.id.nameTv);
            transactionType = itemView.findViewById(R.id.transactionTypeTv);
            numberTv = itemView.findViewById(R.id.numberTv);
            itemLogo = itemView.findViewById(R.id.itemLogo);
        }
    }

    /**
     * Receives the tapped gateway object itself rather than a position.
     */
    public interface OnGatewayOneMethod {
        void mobileGateway(MobileGateway model);
    }
}
