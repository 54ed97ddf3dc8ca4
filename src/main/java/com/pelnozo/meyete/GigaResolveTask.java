package com.pelnozo.meyete;

import android.content.Context;

/**
 * Asks the second conversion server for a direct audio link, after the first one failed. Its
 * failures are final (one retry spent).
 */
public class GigaResolveTask extends RhinoLinkTask {
    public GigaResolveTask(VideoItem video, Context context, boolean playback, ResolveListener listener) {
        super(video, context, playback, listener, R.string.giga_server_url, 0, 1);
    }
}
