/*
 * Lists purchasable offers as rows showing the offer name, validity in days, price in taka and an
 * optional discount label. Each row is inflated from drive_item_lay and bound by position from the
 * caller's list. A tap passes the list and the row's position to the OnDriveClick callback, which
 * picks the item itself.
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

import com.selnevel.app.R;
import com.selnevel.app.model.DriveModel;

import java.util.ArrayList;

public class DriveAdapter extends RecyclerView.Adapter<DriveAdapter.ViewHolder> {
    private final Context context;
    private final ArrayList<DriveModel> list;
    private final OnDriveClick onDriveClick;

    public DriveAdapter(Context context, ArrayList<DriveModel> list, OnDriveClick onDriveClick) {
        this.context = context;
        this.list = list;
        this.onDriveClick = onDriveClick;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.drive_item_lay, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        DriveModel model = list.get(position);
        // A discount of zero hides the label, and any other value, including a negative one, shows
        // it. Both branches set visibility because a recycled row may still carry the previous
        // row's state.
        if (model.getDiscount() == 0) {
            holder.discountTv.setVisibility(View.GONE);
        } else {
            holder.discountTv.setVisibility(View.VISIBLE);
        }
        // For example, a discount of 20 reads "Discount ৳20", a price of 99 reads "৳99" and a
        // validity of 30 reads "30 Days".
        holder.discountTv.setText("Discount ৳" + model.getDiscount());
        holder.offerTv.setText(model.getName());
        holder.durationTv.setText(model.getValidity() + " Days");
        holder.priceTv.setText("৳" + model.getPrice());

        // The position is captured when the row is bound, not read when the tap happens.
        holder.itemView.setOnClickListener(v -> onDriveClick.OnDrivePurchase(list, position));


    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageView operatorLogo;
        private final TextView offerTv;
        private final TextView statusTv;
        private final TextView discountTv;
        private final TextView priceTv;
        private final TextView durationTv;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            operatorLogo = itemView.findViewById(R.id.operatorLogo);
            offerTv = itemView.findViewById(R.id.offerTv);
            statusTv = itemView.findViewById(R.id.status_tv);
            discountTv = itemView.findViewById(R.id.discount_tv);
            priceTv = itemView.findViewById(R.id.price_tv);
            durationTv = itemView.findViewById(R.id.duration_tv);
        }
    }

    public interface OnDriveClick {
        void OnDrivePurchase(ArrayList<DriveModel> list, int position);
    }
}
