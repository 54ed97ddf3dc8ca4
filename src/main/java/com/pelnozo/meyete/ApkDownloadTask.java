/*
 * Fetches the update package over HTTP into a cache folder on a background thread, and reports
 * start, percent progress and the result to a DownloadListener. The main-thread callbacks
 * (onPreExecute, onProgressUpdate, onPostExecute) only forward to the listener. doInBackground
 * does the network and file work and returns the written File, or null on a non-200 reply or any
 * exception. onPostExecute turns that into onSuccess or onFailure.
 */
package com.pelnozo.meyete;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the update file from the app's server into the external cache folder, reporting its
 * progress in percent.
 */
public class ApkDownloadTask extends AsyncTask<Object, Integer, File> {
    private Context context;
    private DownloadListener listener;

    public ApkDownloadTask(Context context, DownloadListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        listener.onStart();
    }

    @Override
    protected File doInBackground(Object... params) {
        // Falls back to the internal cache folder when getExternalCacheDir returns null, which
        // happens when external storage is unavailable.
        File folder = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
        File outputFile = new File(folder, ResourceStrings.getString(context, R.string.update_apk_name));
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(ResourceStrings.getString(context, R.string.update_apk_url)).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            // A non-200 reply returns before the output file is opened, so nothing is written and
            // onFailure follows.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            // getContentLength gives -1 when the server sends no length, and then no progress is
            // ever published.
            long length = connection.getContentLength();
            InputStream input = connection.getInputStream();
            OutputStream output = new FileOutputStream(outputFile);
            byte[] data = new byte[4096];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
                total += count;
                if (length > 0) {
                    // Percent of bytes received so far. For example, 2048 of 8192 gives 25. total
                    // is a long, so total * 100 cannot overflow an int for large files.
                    publishProgress((int) (total * 100 / length));
                }
            }
            output.close();
            input.close();
            connection.disconnect();
            return outputFile;
        } catch (Exception e) {
            e.printStackTrace();
            // Removes a partly written file after a failure; if the file was never created, delete
            // just returns false.
            outputFile.delete();
            return null;
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        listener.onProgressUpdate(values[0]);
    }

    @Override
    protected void onPostExecute(File outputFile) {
        if (outputFile != null) {
            listener.onSuccess(outputFile);
        } else {
            listener.onFailure();
        }
    }

    public interface DownloadListener {
        void onStart();

        void onProgressUpdate(int progress);

        void onSuccess(File outputFile);

        void onFailure();
    }
}
