package com.pelnozo.meyete;

import android.content.Context;

/**
 * Asks the video conversion server for a direct video link (download type 1). There is no second
 * video server, so its failures are final.
 */
public class EdgeResolveTask extends RhinoLinkTask {
    public EdgeResolveTask(VideoItem video, Context context, boolean playback, ResolveListener listener) {
        super(video, context, playback, listener, R.string.edge_server_url, 1, 1);
    }
}
