package com.pelnozo.meyete;

/**
 * Told by a resolver when it starts, which direct media link it got, or why it got none.
 * downloadType is 0 for audio and 1 for video.
 */
public interface ResolveListener {
    void onStart(VideoItem video, boolean playback, int downloadType);

    void onResolved(VideoItem video, boolean playback, String url, int downloadType);

    void onFailed(VideoItem video, boolean playback, int retries, String errorCode, int type);
}
