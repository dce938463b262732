/*
 * Renders a chat as a RecyclerView in which each message picks its bubble layout by sender.
 * getItemViewType compares the sender with the stored user id, and onCreateViewHolder inflates the
 * matching layout for that type. onBindViewHolder only sets the text, so both layouts must hold a
 * tvMessage view.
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
import com.selnevel.app.model.Chats;

import java.util.ArrayList;

/**
 * Shows a conversation as bubbles: messages the user sent on the sender side, everything else on
 * the receiver side.
 */
public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.ViewHolder> {
    /**
     * The two values only need to differ. RecyclerView keeps a separate pool of holders per type,
     * so a sent bubble is never reused for a received one, or the other way round.
     */
    private static final int TYPE_SENT = 1;
    private static final int TYPE_RECEIVED = 2;

    private final Context context;
    private final ArrayList<Chats> list;
    private final int userId;

    /**
     * userId is the logged-in user's id: a message whose sender_id equals it counts as sent.
     */
    public ChatAdapter(Context context, ArrayList<Chats> list, int userId) {
        this.context = context;
        this.list = list;
        this.userId = userId;
    }

    @Override
    public int getItemViewType(int position) {
        return list.get(position).getSender_id() == userId ? TYPE_SENT : TYPE_RECEIVED;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any view type other than TYPE_SENT falls to the receiver layout.
        int layout = viewType == TYPE_SENT ? R.layout.item_chat_sender : R.layout.item_chat_receiver;
        return new ViewHolder(LayoutInflater.from(context).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.tvMessage.setText(list.get(position).getMessage());
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvMessage;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvMessage = itemView.findViewById(R.id.tvMessage);
        }
    }
}
