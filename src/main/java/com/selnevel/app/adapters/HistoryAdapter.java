/*
 * Lists transaction history entries, each showing its type, amount in BDT, status, creation time
 * and a block of free-form details. The details come as a key-value map on each item and are
 * flattened into one multi-line string during binding. The status text also picks the status
 * color. Rows are inflated with the parent's context, while colors are resolved through the
 * context passed to the constructor.
 */
package com.selnevel.app.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selnevel.app.R;
import com.selnevel.app.model.HistoryItem;

import java.util.ArrayList;
import java.util.Map;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.ViewHolder> {
    private final Context context;
    private final ArrayList<HistoryItem> list;

    public HistoryAdapter(Context context, ArrayList<HistoryItem> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.history_item_lay, parent, false));
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        HistoryItem historyItem = list.get(position);

        // Set the basic fields
        holder.historyType.setText(historyItem.getHistoryType());
        // For example, an amount of 250 is shown as "250 BDT".
        holder.priceTv.setText(historyItem.getAmount() + " BDT");
        holder.statusTv.setText(historyItem.getStatus());
        holder.dateTv.setText(historyItem.getCreatedAt());

        // Build the details string and set it to the details TextView
        StringBuilder detailsBuilder = new StringBuilder();
        // The lines follow the map's own entry order, so the map type decides how the details are
        // ordered. An empty map leaves the details view blank.
        Map<String, String> detailsMap = historyItem.getDetails();

        // Each pair becomes a "key: value" line ending in a newline, and the trim below drops the
        // final newline, so {a=1, b=2} becomes "a: 1\nb: 2".
        for (Map.Entry<String, String> entry : detailsMap.entrySet()) {
            // Append each key-value pair to the details string
            detailsBuilder.append(entry.getKey()).append(": ").append(entry.getValue()).append("\n");
        }

        // Set the final details text
        holder.details.setText(detailsBuilder.toString().trim());

        // Set color based on the status
        if ("success".equalsIgnoreCase(historyItem.getStatus())) {
            // Matching ignores case and tolerates null. Success, accepted and approved are green,
            // pending is yellow, cancelled is red and rejected is dark yellow. Any other status,
            // or null, falls back to login_text_color, so "SUCCESS" is green and "failed" gets the
            // fallback. Every branch sets a color, so a recycled row never keeps the previous
            // row's color.
            holder.statusTv.setTextColor(context.getResources().getColor(R.color.green));
        } else if ("accepted".equalsIgnoreCase(historyItem.getStatus())) {
            holder.statusTv.setTextColor(context.getResources().getColor(R.color.green));
        } else if ("approved".equalsIgnoreCase(historyItem.getStatus())) {
            holder.statusTv.setTextColor(context.getResources().getColor(R.color.green));
        } else if ("pending".equalsIgnoreCase(historyItem.getStatus())) {
            holder.statusTv.setTextColor(context.getResources().getColor(R.color.yellow));
        } else if ("cancelled".equalsIgnoreCase(historyItem.getStatus())) {
            holder.statusTv.setTextColor(context.getResources().getColor(R.color.red));
        } else if ("rejected".equalsIgnoreCase(historyItem.getStatus())) {
            holder.statusTv.setTextColor(context.getResources().getColor(R.color.dark_yellow));
        } else {
            holder.statusTv.setTextColor(context.getResources().getColor(R.color.login_text_color));
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView historyType;
        TextView orderId;
        TextView priceTv;
        TextView statusTv;
        TextView dateTv;
        TextView details;

        public ViewHolder(View itemView) {
            super(itemView);
            historyType = itemView.findViewById(R.id.history_type);
            orderId = itemView.findViewById(R.id.order_id);
            priceTv = itemView.findViewById(R.id.priceTv);
            statusTv = itemView.findViewById(R.id.statusTv);
            dateTv = itemView.findViewById(R.id.date_tv);
            details = itemView.findViewById(R.id.details);
        }
    }
}
