/*
 * Lazily builds one Picasso from the application context on first use and returns that same
 * instance on every later call. Because the method is synchronized, two threads calling at once
 * cannot build two instances.
 */
package com.pelnozo.meyete;

import android.content.Context;

import com.squareup.picasso.Picasso;

/**
 * Holds the one Picasso instance that loads thumbnails.
 */
public class RequestQueueHolder {
    private static Picasso picasso = null;

    public static synchronized Picasso getInstance(Context context) {
        if (picasso == null) {
            picasso = new Picasso.Builder(context.getApplicationContext()).build();
        }
        return picasso;
    }
}
