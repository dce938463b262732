/*
 * Binds each Users entry to one admins_lay row that shows only the name. A click listener attached
 * on every bind starts MessageActivity with that entry's id and name.
 */
package com.selnevel.app.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.selnevel.app.R;
import com.selnevel.app.model.Users;
import com.selnevel.app.screens.MessageActivity;

import java.util.ArrayList;

/**
 * Lists the admins the user can chat with, by name. Tapping one opens the conversation with that
 * admin.
 */
public class AdminAdapter extends RecyclerView.Adapter<AdminAdapter.ViewHolder> {
    private final Context context;
    /**
     * Held by reference, not copied: the caller owns it and must notify this adapter after
     * changing it.
     */
    private final ArrayList<Users> list;

    public AdminAdapter(Context context, ArrayList<Users> list) {
        this.context = context;
        this.list = list;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.admins_lay, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The listener is set again on every bind, so a recycled row opens the admin it now shows,
        // not the one it showed before.
        Users model = list.get(position);
        holder.nameTv.setText(model.getName());
        // MessageActivity reads the admin's id as an int extra and shows the name in its title.
        holder.itemView.setOnClickListener(v -> context.startActivity(new Intent(context, MessageActivity.class)
                .putExtra("id", model.getId())
                .putExtra("name", model.getName())));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameTv;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            nameTv = itemView.findViewById(R.id.nameTv);
        }
    }
}
