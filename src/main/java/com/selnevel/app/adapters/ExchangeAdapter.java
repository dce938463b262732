/*
 * Shows currency exchange rates, each row with a flag image loaded through GlideApp, the currency
 * name, the rate and a change percentage. Rows are inflated from the exchange_rates layout and
 * bound by position from the list given at construction. The percentage text alone decides whether
 * a row shows the rise or the fall icon and color.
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
import com.selnevel.app.model.ExchangeRates;
import com.selnevel.app.utils.GlideApp;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class ExchangeAdapter extends RecyclerView.Adapter<ExchangeAdapter.EmonHolder> {
    private List<ExchangeRates> list;
    private Context context;

    public ExchangeAdapter(List<ExchangeRates> list, Context context) {
        this.list = list;
        this.context = context;
    }

    @NonNull
    @Override
    public EmonHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new EmonHolder(LayoutInflater.from(context).inflate(R.layout.exchange_rates, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull EmonHolder holder, int position) {
        ExchangeRates item = list.get(position);
        GlideApp.with(context).load(item.getFlag()).into(holder.flag);
        holder.currencyName.setText(item.getCurrency_name());
        holder.exchangeRates.setText(item.getExchange_rates());
        holder.percentage.setText(item.getPercentage());
        // Any text containing a plus sign counts as a rise and gets the increase icon in green.
        // Everything else, such as "-0.5%" or "0.00%", gets the decrease icon in red. Both
        // branches set the icon and the color, so a recycled row never keeps the other state. The
        // percentage must not be null here.
        if(item.getPercentage().contains("+")){
            holder.percentIcon.setImageResource(R.drawable.increase);
            holder.percentage.setTextColor(context.getResources().getColor(R.color.green));
        }
        else{
            holder.percentIcon.setImageResource(R.drawable.decrease);
            holder.percentage.setTextColor(context.getResources().getColor(R.color.red));
        }

    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Caches the flag, the three text views and the arrow icon of one row.
     */
    public static class EmonHolder extends RecyclerView.ViewHolder {
        private CircleImageView flag;
        private TextView currencyName,exchangeRates, percentage;
        private ImageView percentIcon;

        public EmonHolder(@NonNull View itemView) {
            super(itemView);
            flag = itemView.findViewById(R.id.flagTv);
            currencyName = itemView.findViewById(R.id.currencyNameTv);
            exchangeRates = itemView.findViewById(R.id.exchangeRates);
            percentage = itemView.findViewById(R.id.ud_percentage);
            percentIcon = itemView.findViewById(R.id.ud_icon);

        }
    }
}
