/*
 * Shows offers as rows with a title and an image that Glide loads from the offer's image value.
 * Rows come from offer_item_lay and are bound by position from the list passed in. A tap gives the
 * OnClickListeners callback the whole list and the row's position, leaving the lookup to the
 * receiver.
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
import com.selnevel.app.model.Offer;

import java.util.ArrayList;

public class OfferAdapter extends RecyclerView.Adapter<OfferAdapter.ViewHolder> {
    private final Context context;
    private final ArrayList<Offer> list;
    private final OnClickListeners clickListeners;

    public OfferAdapter(Context context, ArrayList<Offer> list, OnClickListeners clickListeners) {
        this.context = context;
        this.list = list;
        this.clickListeners = clickListeners;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.offer_item_lay, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Offer model = list.get(position);
        holder.titleTv.setText(model.getTitle());
        Glide.with(context).load(model.getImage()).into(holder.thumbnailTv);
        // The position is captured at bind time and indexes this adapter's own list, which is the
        // list passed along.
        holder.itemView.setOnClickListener(v -> clickListeners.onOffer(list, position));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageView thumbnailTv;
        private final TextView titleTv;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            thumbnailTv = itemView.findViewById(R.id.thumbnailTv);
            titleTv = itemView.findViewById(R.id.titleTv);
        }
    }

    /**
     * Shares its name with VideoAdapter.OnClickListeners, but it is a separate type whose single
     * method is onOffer.
     */
    public interface OnClickListeners {
        void onOffer(ArrayList<Offer> list, int position);
    }
}
