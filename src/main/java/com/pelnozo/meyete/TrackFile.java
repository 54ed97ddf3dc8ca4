package com.pelnozo.meyete;

import java.io.File;
import java.io.Serializable;

/**
 * One downloaded file as the drawers, the download database and the player know it.
 */
public class TrackFile implements Serializable {
    public String title;
    public String path;
    public String videoId;
    public boolean localPlayback;

    public TrackFile(String title, String path, String videoId) {
        this.title = title;
        this.path = path;
        this.videoId = videoId;
    }

    public boolean isDownloaded() {
        return path != null && new File(path).exists();
    }
}
