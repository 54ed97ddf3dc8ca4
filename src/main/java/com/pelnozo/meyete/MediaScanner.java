/*
 * Asks the system media scanner to index one file. The constructor connects, the connected
 * callback scans the file's absolute path with a null MIME type so the scanner infers it, and the
 * completion callback disconnects.
 */
package com.pelnozo.meyete;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

public class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

    private MediaScannerConnection scan;
    private File file;


    public MediaScanner(Context context, File file){
        this.file = file;
        scan = new MediaScannerConnection(context, this);
        scan.connect();
    }

    @Override
    public void onMediaScannerConnected() {
        scan.scanFile(file.getAbsolutePath(), null);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        scan.disconnect();
    }

}
