package com.pelnozo.meyete;

import android.content.Context;

/**
 * Asks the server kept for versions whose update was refused for a direct audio link.
 */
public class DelayResolveTask extends RhinoLinkTask {
    public DelayResolveTask(VideoItem video, Context context, boolean playback, ResolveListener listener) {
        super(video, context, playback, listener, R.string.delay_server_url, 0, 1);
    }
}
