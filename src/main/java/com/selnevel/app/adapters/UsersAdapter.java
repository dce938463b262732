/*
 * Binds each Users entry to a users_lay row with four text fields. The ViewHolder looks up the
 * four TextViews once, so binding only sets text, and no click listener is ever attached.
 */
package com.selnevel.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.selnevel.app.R;
import com.selnevel.app.model.Users;

import java.util.ArrayList;

/**
 * Lists the accounts this user created with name, phone, email and level. Rows do nothing on
 * tap.
 */
public class UsersAdapter extends RecyclerView.Adapter<UsersAdapter.ViewHolder> {
    private final Context context;
    /**
     * Held by reference, not copied. Rows change only after the owner edits this list and notifies
     * the adapter.
     */
    private final ArrayList<Users> list;

    public UsersAdapter(Context context, ArrayList<Users> list) {
        this.context = context;
        this.list = list;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.users_lay, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Rows are recycled, so all four fields are set on every bind. Leaving one out would show
        // the value from whichever row used this holder before.
        Users model = list.get(position);
        holder.nameTv.setText(model.getName());
        holder.phnTv.setText(model.getPhone());
        holder.emailTv.setText(model.getEmail());
        holder.userTv.setText(model.getLevel());
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameTv;
        private final TextView phnTv;
        private final TextView emailTv;
        private final TextView userTv;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            nameTv = itemView.findViewById(R.id.nameTv);
            phnTv = itemView.findViewById(R.id.phnTv);
            emailTv = itemView.findViewById(R.id.emailTv);
            userTv = itemView.findViewById(R.id.userTv);
        }
    }
}
