/*
 * Turns a link into an image source and hands it to Glide in one call. A YouTube video link is
 * rewritten to the still-image URL for its id. Any other string, and null, goes to Glide
 * unchanged. There is no state, so calls from several screens need no order.
 */
package com.selnevel.app.utils;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loads a video's preview picture into an ImageView.
 */
public class Thumbnails {
    /**
     * Finds the video id in youtu.be/ID, youtube.com/watch?v=ID (v may follow other parameters)
     * and youtube.com/embed/ID links.
     */
    private static final Pattern YOUTUBE_ID = Pattern.compile(
            "(?:youtu\\.be/|youtube(?:-nocookie)?\\.com/(?:watch\\?(?:[^#]*&)?v=|embed/))([A-Za-z0-9_-]+)");

    /**
     * A YouTube link loads the still YouTube serves for that video id; any other URL is loaded as
     * the image itself. Glide replaces any request still pending on the view.
     */
    public static void loadThumbnail(Context context, String url, ImageView imageView) {
        String source = url;
        // A null url skips the matcher, so source stays null.
        if (url != null) {
            Matcher matcher = YOUTUBE_ID.matcher(url);
            if (matcher.find()) {
                source = "https://img.youtube.com/vi/" + matcher.group(1) + "/0.jpg";
            }
        }
        Glide.with(context).load(source).into(imageView);
    }
}
