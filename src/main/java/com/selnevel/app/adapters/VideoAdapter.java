/*
 * Shows videos as thumbnail rows, one image view per row with no text. Each row is inflated from
 * video_item_lay, and Thumbnails.loadThumbnail fills its image from the video's URL. Tapping a row
 * passes the list and the row's position to the OnClickListeners callback.
 */
package com.selnevel.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.selnevel.app.R;
import com.selnevel.app.model.Videos;
import com.selnevel.app.utils.Thumbnails;

import java.util.ArrayList;

public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.ViewHolder> {
    private final Context context;
    private final ArrayList<Videos> list;
    private final OnClickListeners clickListeners;

    public VideoAdapter(Context context, ArrayList<Videos> list, OnClickListeners clickListeners) {
        this.context = context;
        this.list = list;
        this.clickListeners = clickListeners;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.video_item_lay, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Videos model = list.get(position);

        // The context, the URL and the target view are handed to Thumbnails.loadThumbnail, and the
        // adapter does no image loading of its own.
        Thumbnails.loadThumbnail(context, model.getUrl(), holder.thumbnailTv);
        // The position is captured when the row is bound, and the receiver looks up the video in
        // the list it is given.
        holder.itemView.setOnClickListener(v -> clickListeners.onVideo(list, position));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageView thumbnailTv;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            thumbnailTv = itemView.findViewById(R.id.videoTv);
        }
    }

    public interface OnClickListeners {
        void onVideo(ArrayList<Videos> list, int position);
    }
}
