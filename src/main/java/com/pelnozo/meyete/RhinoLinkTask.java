package com.pelnozo.meyete;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONObject;

/**
 * Asks the first conversion server for a direct audio link to a video's watch URL. The server
 * answers with the link, or with an error code that MainActivity describes. A failure here is
 * reported with 0 retries, so the caller may still try the second server.
 */
public class RhinoLinkTask extends AsyncTask<Object, Void, String> {
    private VideoItem video;
    private Context context;
    private boolean playback;
    private ResolveListener listener;
    private int serverUrl;
    private int downloadType;
    private int retries;
    private String errorCode = "0";

    public RhinoLinkTask(VideoItem video, Context context, boolean playback, ResolveListener listener) {
        this(video, context, playback, listener, R.string.rhino_server_url, 0, 0);
    }

    protected RhinoLinkTask(VideoItem video, Context context, boolean playback, ResolveListener listener,
                            int serverUrl, int downloadType, int retries) {
        this.video = video;
        this.context = context;
        this.playback = playback;
        this.listener = listener;
        this.serverUrl = serverUrl;
        this.downloadType = downloadType;
        this.retries = retries;
    }

    @Override
    protected void onPreExecute() {
        listener.onStart(video, playback, downloadType);
    }

    @Override
    protected String doInBackground(Object... params) {
        try {
            String url = String.format(ResourceStrings.getString(context, serverUrl), UrlEncoder.encodeUrl(video.watchUrl, context));
            JSONObject reply = new JSONObject(HttpClient.fetch(url, context));
            if (reply.has(ResourceStrings.getString(context, R.string.resolve_link))) {
                return reply.getString(ResourceStrings.getString(context, R.string.resolve_link));
            }
            errorCode = reply.optString(ResourceStrings.getString(context, R.string.resolve_error), errorCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(String link) {
        if (link != null) {
            listener.onResolved(video, playback, link, downloadType);
        } else {
            listener.onFailed(video, playback, retries, errorCode, downloadType);
        }
    }
}
