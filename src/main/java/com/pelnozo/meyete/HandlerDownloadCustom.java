/*
 * Decodes status results delivered to a ResultReceiver and forwards each one to a DownloadCallback
 * method. Every result carries an int id that is read first. The result code then decides which
 * other Bundle entries are read and which callback runs. Entries missing from the Bundle fall back
 * to the Bundle defaults of 0, false or null, and unlisted codes are dropped. The callback and
 * context are fixed at construction and shared by every result.
 */
package com.pelnozo.meyete;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import java.io.File;

/**
 * Turns each result sent to this receiver into one DownloadCallback call chosen by resultCode.
 * Bundle keys are looked up through ResourceStrings, so the sender must build its Bundle from the
 * same string resources. The callbacks run on the Handler's thread.
 */
public class HandlerDownloadCustom extends ResultReceiver {
    /**
     * Target of every decoded result; it must be non-null for any listed code to be delivered.
     */
    private DownloadCallback callback;
    /**
     * Used only to turn string resources into Bundle key names, once per lookup.
     */
    private Context context;

    public HandlerDownloadCustom(Handler handler,  DownloadCallback callback, Context context) {
        super(handler);
        this.callback = callback;
        this.context = context;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);

        // This is read before the switch, so resultData must be non-null for every code, and a
        // missing id key yields 0. The video codes ignore this int id and read a String id
        // instead.
        int id = resultData.getInt(ResourceStrings.getString(context, R.string.handler_id));
        switch (resultCode) {
            case 8203:
                int progress = resultData.getInt(ResourceStrings.getString(context, R.string.handler_progress));
                callback.onPlaybackProgressed(id, progress);
                break;
            case 8344:
                // Results with this code but no progress entry are ignored and reach no callback.
                if (resultData.containsKey(ResourceStrings.getString(context, R.string.handler_progress))) {
                    int downloadType = resultData.getInt(ResourceStrings.getString(context, R.string.handler_download_type), 0);
                    int downloadProgress = resultData.getInt(ResourceStrings.getString(context, R.string.handler_progress));
                    File file = null;
                    // A File is passed only at 100 percent and only if the sender attached one.
                    // For example, progress 60 yields a null file even when the file key is
                    // present.
                    if (downloadProgress == 100 && resultData.containsKey(ResourceStrings.getString(context, R.string.handler_file)))
                        file = (File) resultData.getSerializable(ResourceStrings.getString(context, R.string.handler_file));
                    callback.onDownloadFinished(id, downloadProgress, file, downloadType);
                }
                break;
            case 8202:
                int percent = resultData.getInt(ResourceStrings.getString(context, R.string.handler_progress));
                callback.onBufferingUpdated(id, percent);
                break;
            case 8333:
                // The containsKey check makes an absent entry read as false.
                boolean noSpace = resultData.containsKey(ResourceStrings.getString(context, R.string.handler_nospace)) && resultData.getBoolean(ResourceStrings.getString(context, R.string.handler_nospace));
                // A missing download type reads as 0, as in every other case that reads it.
                int downloadType = resultData.getInt(ResourceStrings.getString(context, R.string.handler_download_type), 0);
                callback.onDownloadFailed(id, noSpace, downloadType);
                break;
            case 8204:
                // The id read above is not forwarded for this code.
                callback.onPlaybackError();
                break;
            case 8200:
                callback.onPlaybackStopped(id);
                break;
            case 8201:
                String title = resultData.getString(ResourceStrings.getString(context, R.string.handler_title));
                boolean isNetwork = resultData.getBoolean(ResourceStrings.getString(context, R.string.handler_isnetwork));
                callback.onPlaybackStarted(id, title, isNetwork);
                break;
            case 8366:
                // Reuses the variable declared in an earlier case. Java switch cases share one
                // scope, so the variable is in scope here but must be assigned before it is used.
                downloadType = resultData.getInt(ResourceStrings.getString(context, R.string.handler_download_type), 0);
                callback.onDownloadResumed(id, downloadType);
                break;
            case 8377:
                int type = resultData.getInt(ResourceStrings.getString(context, R.string.handler_download_type), 0);
                callback.onDownloadCancelled(id, type);
                break;
            case 8322:
                downloadType = resultData.getInt(ResourceStrings.getString(context, R.string.handler_download_type), 0);
                callback.onDownloadRetrying(id, downloadType);
                break;
            case 8273:
                String streamVideoId = resultData.getString(ResourceStrings.getString(context, R.string.handler_video_id));
                int streamProgress = resultData.getInt(ResourceStrings.getString(context, R.string.handler_progress));
                callback.onVideoProgress(streamVideoId, streamProgress);
                break;
            case 8274:
                String videoId = resultData.getString(ResourceStrings.getString(context, R.string.handler_video_id));
                String videoTitle = resultData.getString(ResourceStrings.getString(context, R.string.handler_title));
                callback.onVideoFileMissing(videoId, videoTitle);
                break;
            case 8271:
                // videoId and videoTitle are the variables declared in the previous case, assigned
                // afresh here.
                videoId = resultData.getString(ResourceStrings.getString(context, R.string.handler_video_id));
                videoTitle = resultData.getString(ResourceStrings.getString(context, R.string.handler_title));
                // Read from the handler_isnetwork key, the same key that onPlaybackStarted receives
                // as isNetwork.
                boolean success = resultData.getBoolean(ResourceStrings.getString(context, R.string.handler_isnetwork));
                callback.onVideoStarted(videoId, videoTitle, success);
                break;
            case 8270:
                videoId = resultData.getString(ResourceStrings.getString(context, R.string.handler_video_id));
                callback.onVideoRemoved(videoId);
                // Any result code not listed leaves the switch with no callback.
                break;
        }
    }


    /**
     * Each method matches one result code handled in onReceiveResult. The video methods key on a
     * String id, the others on an int id.
     */
    interface DownloadCallback {
        void onDownloadFailed(int id, boolean noSpace, int downloadType);
        /**
         * file is null unless progress is 100 and the sender supplied one.
         */
        void onDownloadFinished(int id, int progress, File file, int downloadType);
        void onPlaybackStopped(int id);
        void onBufferingUpdated(int id, int percent);
        void onPlaybackStarted(int id, String title, boolean isNetwork);
        void onDownloadResumed(int id, int downloadType);
        void onDownloadRetrying(int id, int downloadType);
        void onPlaybackProgressed(int id, int progress);
        void onDownloadCancelled(int id, int downloadType);
        /**
         * Takes no id, unlike every other method here.
         */
        void onPlaybackError();

        void onVideoProgress(String id, int progress);
        void onVideoFileMissing(String id, String videoTitle);
        void onVideoStarted(String id, String videoTitle, boolean success);
        void onVideoRemoved(String id);
    }
}
