/*
 * Holds one search result's metadata together with mutable download, playback and status fields
 * that ResultsAdapter reads when binding a card. It formats the duration for display. It finds
 * downloaded audio or video files, first from cached File fields and then from DownloadDatabase,
 * and caches what it finds.
 */
package com.pelnozo.meyete;

import android.content.Context;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class VideoItem implements Serializable
{

    public String title;
    public String channelTitle;
    public String thumbnailUrl;
    public String watchUrl;
    public String videoId;
    public String tag = null;

    public int audioHint = 0;
    public int audioProgress = 0;
    public int videoProgress = 0;
    public int extraFlag = 0;

    /**
     * ResultsAdapter maps these codes to button looks: 0 download, 3 downloaded, 4 downloading
     * with progress, 5 and 7 preparing, 2 preparing in red, -1 error. playState uses 0 for play, 2
     * for stop, and 1 and 3 for preparing.
     */
    public int audioState = 0;
    public int videoState = 0;
    public int playState = 0;
    public int retryCount = 0;

    /**
     * When true, the adapter shows the downloaded label unless a preparing or downloading state
     * takes precedence.
     */
    public boolean audioEnabled;
    public boolean videoEnabled;

    public String statusText = null;
    /**
     * -1 means unknown and makes formatDuration return the no-time resource string.
     */
    public long durationMs = -1;

    public String viewCount = "";
    public String likeCount = "";

    /**
     * Random value from 0 to Integer.MAX_VALUE - 1, drawn per instance. The adapter's lookups and
     * view tags use it as the row identity, and nothing here stops two items from drawing the same
     * value.
     */
    public int uniqueId = (int) (Math.random() * Integer.MAX_VALUE);
    public File localAudioFile;
    public File localVideoFile;

    public VideoItem(Context context, String title, String channelTitle, String thumbnailUrl,
                     String watchUrl, String videoId, boolean audioEnabled, boolean videoEnabled)
    {
        this.title = title;
        this.channelTitle = channelTitle;
        this.thumbnailUrl = thumbnailUrl;
        this.watchUrl = watchUrl;
        this.videoId = videoId;
        this.audioEnabled = audioEnabled;
        this.videoEnabled = videoEnabled;
    }

    public String formatDuration(Context context)
    {
        String strValue = "";
        if (durationMs == -1)
        {
            strValue = ResourceStrings.getString(context, R.string.string_no_time_error);
        }
        else{
            // Starts from today's midnight and sets SECOND to the whole duration, and the lenient
            // Calendar rolls the overflow into minutes and hours. For example, 3725000 ms gives
            // 3725 s, which is 1 h 2 min 5 s. Leftover milliseconds are dropped, and 24 hours or
            // more wrap into the next day.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.MILLISECOND, 0);
            cal.set(Calendar.SECOND, (int)(durationMs/1000));
            // The hour pattern is used from 3600000 ms on.
            SimpleDateFormat simpleDateFormat =
                    new SimpleDateFormat(durationMs >= 3600000 ? ResourceStrings.getString(context, R.string.hh_mm_ss) : ResourceStrings.getString(context, R.string.mm_ss), Locale.US);
            strValue = simpleDateFormat.format(cal.getTime());
        }

        return strValue;
    }

    public String getLocalPath(Context context, int mode)
    {
        File file = resolveLocalFile(context, mode);
        return file != null ? file.getAbsolutePath() : null;
    }

    /**
     * Mode 0 checks the cached audio file and mode 1 the cached video file. A missing or deleted
     * cached file falls through to the database path for the same mode. Any exception, including
     * the one the File constructor throws if the database returns null, is printed and yields
     * null.
     */
    public File resolveLocalFile(Context context, int mode)
    {
        try {
            if (mode == 0 && localAudioFile != null && localAudioFile.exists())
            {
                return localAudioFile;
            }
            else if (mode == 1 && localVideoFile != null && localVideoFile.exists()) {
                return localVideoFile;
            } else {
                DownloadDatabase database = DownloadDatabase.getInstance(context);
                String datapath = database.getPath(videoId, mode);
                File file = new File(datapath);
                if (file.exists()) {
                    // Caches the found file so later calls skip the database.
                    setLocalFile(file, mode);
                    return file;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 0 sets the audio file, and every other value sets the video file.
     */
    public void setLocalFile(File file, int i)
    {
        if(i == 0)
            localAudioFile = file;
        else
            localVideoFile = file;
    }

    public boolean isAudioEnabled()
    {
        return audioEnabled;
    }

    public boolean isVideoEnabled()
    {
        return videoEnabled;
    }
}
