/*
 * Runs downloads of VideoItem resources inside a started Android service, one worker thread per
 * request, and reports to callers through the ResultReceiver carried in the intent and through
 * notifications. onStartCommand either cancels a running download, found by key in activeThreads,
 * or posts a first notification, picks a free output file and starts a DownloadTask thread. The
 * task follows one redirect itself, copies the response body into the file, then tags audio
 * output, asks for a media scan and records the file in DownloadDatabase. Any failure goes to
 * handleDownloadError, which re-sends the same intent while the network is up, the retry count is
 * under maxRetries and the cause is not lack of space, or else marks the item failed and posts a
 * notification whose tap re-sends the intent. Notification ids throughout are uniqueId for type 0
 * and uniqueId plus 1000 otherwise.
 */
package com.pelnozo.meyete;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class ServiceDownloadCustom extends Service {
    /**
     * PendingIntent wrapping an empty Intent, used as the tap action of queued and in-progress
     * notifications; it is built in onCreate, so it exists before any onStartCommand or
     * DownloadTask uses it.
     */
    private PendingIntent dummyIntent;
    /**
     * Retry limit per item: handleDownloadError increments vi.retryCount first and retries only
     * while the new count is below this, so the failure that raises the count to 10 ends the
     * retries.
     */
    private static int maxRetries = 10;
    /**
     * Running threads keyed by videoId plus a suffix string for type 1 and an empty suffix
     * otherwise, so an audio and a video download of one item have separate entries;
     * cancelDownload must build the key the same way.
     */
    private Map<String, Thread> activeThreads = new HashMap<String, Thread>();

    public ServiceDownloadCustom() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; they drive the service only with start
        // intents.
        return null;
    }

    @Override
    public void onCreate() {
        dummyIntent = PendingIntent.getService(this, 0, new Intent(), 0);
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The stop extra is checked first, so an intent carrying both a stop and a track extra is
        // handled as a cancel.
        if (intent != null && intent.hasExtra(ResourceStrings.getString(this,R.string.intent_extra_stop))) {
            String stopId = intent.getStringExtra(ResourceStrings.getString(this, R.string.intent_extra_stop));
            // The cancel request reads its type from the intent_extra_type key, while a start
            // request reads intent_extra_download_type.
            int downloadType = intent.getIntExtra(ResourceStrings.getString(this,R.string.intent_extra_type),0);
            int listId = intent.getIntExtra(ResourceStrings.getString(this,R.string.id_string_name),0);
            ResultReceiver receiver = intent.getParcelableExtra(ResourceStrings.getString(this, R.string.intent_extra_receiver));
            cancelDownload(stopId,listId,downloadType,receiver);
        } else if (intent != null && intent.hasExtra(ResourceStrings.getString(this,R.string.intent_extra_track))) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

            VideoItem vi = (VideoItem) intent.getSerializableExtra(ResourceStrings.getString(this,R.string.intent_extra_track));
            int downloadType = intent.getIntExtra(ResourceStrings.getString(this,R.string.intent_extra_download_type),0);
            ResultReceiver receiver = intent.getParcelableExtra(ResourceStrings.getString(this, R.string.intent_extra_receiver));
            builder.setContentTitle(vi.title)
                    .setContentText(ResourceStrings.getString(this,R.string.string_resource_062)).setContentIntent(dummyIntent)
                    .setProgress(100, 0, true).setSmallIcon(R.mipmap.ic_launcher);

            // Notification id is the uniqueId for audio and the uniqueId plus 1000 for video, so an
            // audio and a video download of the same item keep separate notifications. Example:
            // uniqueId 7 gives 7 for audio and 1007 for video.
            int nId = vi.uniqueId + (downloadType == 0 ? 0 : 1000);
            notificationManager.notify(nId, builder.build());

            Bundle bundle = new Bundle();
            bundle.putInt(ResourceStrings.getString(this,R.string.id_string_name), vi.uniqueId);
            bundle.putInt(ResourceStrings.getString(this, R.string.intent_extra_download_type), downloadType);
            // Result code 8366 with uniqueId and type is sent before the output file is chosen, so
            // the receiver hears of the request even when no folder is found just after.
            receiver.send(8366, bundle);

            File outputFile = resolveOutputFile(vi,downloadType);
            if (outputFile != null) {
                Thread thread = new Thread(new DownloadTask(vi,outputFile,receiver,downloadType,startId,intent,this));
                activeThreads.put(vi.videoId + (downloadType==1?ResourceStrings.getString(this,R.string.video_string_extra):ResourceStrings.emptyString()),thread);
                thread.start();
            } else {
                // A null file means no download folder; wrapping it in an IOException with the
                // no-space text makes handleDownloadError's message check match, so this case is
                // reported without a retry.
                Exception ex = new IOException(ResourceStrings.getString(this,R.string.no_space_let_text));
                handleDownloadError(outputFile,intent,ex,vi,downloadType,startId);
            }
        }
        // With START_REDELIVER_INTENT, if the process is killed the system restarts the service
        // and redelivers the intents not yet finished with stopSelf(startId).
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void cancelDownload(String id, int listId, int downloadType, ResultReceiver receiver) {
        if (activeThreads == null || activeThreads.isEmpty()) {
            return;
        }
        // The id must be the videoId used when the thread was stored, and downloadType must match,
        // or no thread is found and nothing is sent.
        Thread thread = activeThreads.get(id+(downloadType==1?ResourceStrings.getString(this,R.string.video_string_extra):ResourceStrings.emptyString()));
        if (thread != null) {
            // interrupt only sets the thread's flag; DownloadTask checks it after each written
            // chunk, so the copy stops at the next chunk, while code 8377 below is sent at once.
            thread.interrupt();
            Bundle bundle = new Bundle();
            bundle.putInt(ResourceStrings.getString(this,R.string.id_string_name), listId);
            bundle.putInt(ResourceStrings.getString(this,R.string.intent_extra_download_type), downloadType);
            // Sends listId from the cancel intent, not the item's uniqueId.
            receiver.send(8377, bundle);
        }
    }

    /**
     * Called on the worker thread from DownloadTask.run, or on the main thread from onStartCommand
     * when no output file could be resolved.
     */
    private void handleDownloadError(File outputFile, Intent intent, Exception ex, VideoItem vi,
                                     int downloadType, int startId) {
        if (vi == null) {
            return;
        }
        // The count rises before the limit check below, so each failure counts, including the one
        // that ends retrying.
        vi.retryCount++;
        if (outputFile != null) {
            deleteFile(outputFile);
        }
        // nospace is set only for an IOException whose message equals the no-space resource text,
        // as in the exception built in onStartCommand.
        boolean nospace = false;
        if (ex != null && ex instanceof IOException) {
            if (ex.getMessage() != null && ex.getMessage().equals(ResourceStrings.getString(this, R.string.no_space_let_text))) {
                nospace = true;
            }
        }
        // The receiver is read again from the original intent, the same one that is re-sent for a
        // retry.
        ResultReceiver receiver = intent.getParcelableExtra(ResourceStrings.getString(this, R.string.intent_extra_receiver));
        Bundle bundle = new Bundle();
        bundle.putInt(ResourceStrings.getString(this,R.string.id_string_name), vi.uniqueId);
        bundle.putInt(ResourceStrings.getString(this,R.string.intent_extra_download_type),downloadType);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        // Retry branch: needs a connected network, a count under maxRetries and a cause other than
        // lack of space; state 2 is set and code 8322 sent.
        if (isNetworkAvailable() && vi.retryCount < maxRetries && !nospace) {
            if (downloadType == 0) {
                vi.audioState = 2;
            } else {
                vi.videoState = 2;
            }
            receiver.send(8322, bundle);
            PendingIntent replyPendingIntent = PendingIntent.getService(this, 0, new Intent(), 0);
            builder.setContentTitle(vi.title)
                    .setContentText(ResourceStrings.getString(this, R.string.string_resource_041))
                    .setContentIntent(replyPendingIntent).setProgress(0, 0, false).setSmallIcon(R.mipmap.ic_launcher)
                    .setOngoing(false);
            int nId = vi.uniqueId + (downloadType == 0 ? 0 : 1000);
            notificationManager.notify(nId, builder.build());
            // Starting the service with the same intent goes back through onStartCommand, which
            // resolves a new output file and starts a new thread.
            startService(intent);
        } else {
            // Reset so that a later manual retry from the notification starts counting from zero.
            vi.retryCount = 0;
            if (downloadType == 0) {
                vi.audioState = -1;
            } else {
                vi.videoState = -1;
            }
            // The nospace flag travels with code 8333 and also picks which failure text the
            // notification shows.
            bundle.putBoolean(ResourceStrings.getString(this, R.string.nospace_string), nospace);
            receiver.send(8333, bundle);
            builder.setContentTitle(vi.title)
                    .setContentText(nospace?ResourceStrings.getString(this,R.string.string_resource_039):ResourceStrings.getString(this,R.string.string_resource_065))
                    .setProgress(0, 0, false)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setOngoing(false);
            // The request code is the notification id, so each failed download keeps its own retry
            // intent, and FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
            PendingIntent retryPendingIntent = PendingIntent.getService(this, vi.uniqueId + (downloadType == 0 ? 0 : 1000), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(retryPendingIntent);
            builder.setAutoCancel(true);
            int nId = vi.uniqueId+ (downloadType==0?0:1000);
            notificationManager.notify(nId, builder.build());
            // stopSelf(startId) stops the service only if startId is the latest start request, so
            // other running downloads keep it alive.
            stopSelf(startId);
        }
    }

    private void deleteFile(File f) {
        if (f == null) {
            return;
        }
        if (f.exists()) {
            f.delete();
        }
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // False both when there is no active network and when it exists but is not connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Builds a free file path in the download folder from the title and a type-specific extension;
     * returns null only when MainActivity gives no folder.
     */
    private File resolveOutputFile(VideoItem vi, int downloadType) {
        File outputDir = MainActivity.getDownloadFolder(this);
        String parentDir;
        String outputFileName;
        if (outputDir != null) {
            parentDir = outputDir.getAbsolutePath();
        } else {
            return null;
        }
        String typeExtension = downloadType == 0 ? ResourceStrings.getString(this,R.string.mp3_extension_string) : ResourceStrings.getString(this,R.string.avi_extension_string);
        outputFileName = vi.title + typeExtension;
        // Each character in the class, such as | ? * < " : > + [ ] / ' and backslash, is replaced,
        // so a title "a/b" becomes "a", the replacement string, then "b".
        outputFileName = outputFileName.replaceAll("[|\\?*<\":>+\\[\\]/'\\\\]", ResourceStrings.getString(this,R.string.alt_tire_string));
        String destinationPath = parentDir + ResourceStrings.getString(this,R.string.slash_string) + outputFileName;
        File file = new File(destinationPath);
        // Creates the download folder if missing so the FileOutputStream opened later can write
        // into it.
        file.getParentFile().mkdirs();
        // add counts clash attempts: if the plain name and the names with counters 1 and 2 exist,
        // the loop settles on counter 3.
        int add = 0;
        while (file.exists()) {
            // On a name clash, the last four characters, meant to be the extension, are dropped
            // and a counter is appended, counting up until a free name is found. The rebuilt name
            // keeps the download type's extension.
            destinationPath = parentDir + ResourceStrings.getString(this,R.string.slash_string) + outputFileName.substring(0,outputFileName.length() - 4)
                    +ResourceStrings.getString(this,R.string.parantez_ac)+ (++add) + ")" + typeExtension;
            file = new File(destinationPath);
        }
        return file;
    }

    /**
     * One download request; the service, receiver, start id and original intent are kept so the
     * thread can report, stop the service and hand the same intent to handleDownloadError.
     */
    private class DownloadTask implements Runnable {
        private VideoItem track;
        private File outputFile;
        private ResultReceiver receiver;
        private int downloadType;
        private int startId;
        private Intent intent;
        private Context context;

        DownloadTask(VideoItem track,File outputFile,ResultReceiver receiver, int downloadType, int startId, Intent intent,Context context) {
            this.track = track;
            this.outputFile = outputFile;
            this.receiver = receiver;
            this.downloadType = downloadType;
            this.startId = startId;
            this.intent = intent;
            this.context=context;
        }

        @Override
        public void run() {
            try {
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

                // track.tag holds the address to fetch.
                URL url = new URL(track.tag);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(20000);
                // Automatic redirects are off on this first connection so the code can read the
                // Location header and rewrite spaces itself; the second connection keeps the
                // default redirect handling.
                connection.setInstanceFollowRedirects(false);
                // The first getResponseCode call sends the request; later calls return the stored
                // code. 307 is written as a literal because HttpURLConnection has no constant for
                // it.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM || connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP
                        || connection.getResponseCode() == HttpURLConnection.HTTP_SEE_OTHER || connection.getResponseCode() == 307) {
                    String location = connection.getHeaderField(ResourceStrings.getString(context,R.string.string_location_name));
                    if (location != null) {
                        connection.disconnect();
                        url = new URL(location.replace(ResourceStrings.getString(context,R.string.string_space_name), ResourceStrings.getString(context,R.string.string_percenttwenty_name)));
                        connection = (HttpURLConnection) url.openConnection();
                        connection.setConnectTimeout(10000);
                        connection.setReadTimeout(20000);
                    }
                }
                // For a connection already used by getResponseCode, connect has no further effect;
                // for the redirected connection it opens the request.
                connection.connect();
                // The content length is the divisor for the percentage below.
                long fileLength = connection.getContentLength();
                InputStream input = new BufferedInputStream(connection.getInputStream());
                OutputStream output = new FileOutputStream(outputFile);

                builder.setContentTitle(track.title)
                        .setContentText(ResourceStrings.getString(ServiceDownloadCustom.this, R.string.string_resource_042))
                        .setContentIntent(dummyIntent)
                        .setProgress(100, 0, true)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setOngoing(true);

                byte data[] = new byte[1024];
                long total = 0;
                int count;
                // Sentinels of -50 make the first computed percentage pass both thresholds: at 0,
                // -50 <= -1 and -50 <= -10 both hold.
                int prevProgress = -1;
                int prevProgressSent = -50;
                int prevProgressNotify = -50;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // Example: 51200 bytes read of 102400 gives 51200 * 100 / 102400 = 50.
                    int progress = (int) (total * 100 / fileLength);
                    if (prevProgress != progress) {
                        // The receiver gets code 8344 on each percentage change, while the
                        // notification below updates only every 10 points, e.g. at 0, 10, 20, to
                        // limit notification traffic.
                        if (prevProgressSent <=  progress - 1) {
                            Bundle resultData = new Bundle();
                            resultData.putInt(ResourceStrings.getString(context, R.string.handler_progress), progress);
                            resultData.putInt(ResourceStrings.getString(ServiceDownloadCustom.this,R.string.id_string_name), track.uniqueId);
                            resultData.putInt(ResourceStrings.getString(context,R.string.intent_extra_download_type),downloadType);
                            receiver.send(8344, resultData);
                            prevProgressSent = progress;
                        }
                        if (prevProgressNotify <= progress -10) {
                            builder.setProgress(100, progress, false)
                                    .setContentText(ResourceStrings.getString(ServiceDownloadCustom.this,R.string.string_resource_042))
                                    .setOngoing(true);
                            int nId = track.uniqueId + (downloadType == 0 ? 0 : 1000);
                            notificationManager.notify(nId, builder.build());
                            prevProgressNotify = progress;
                        }
                    }
                    prevProgress = progress;
                    output.write(data, 0, count);

                    // interrupted() also clears the flag. Cancellation closes the streams, removes
                    // the notification and deletes the partial file, sending no result from here.
                    if (Thread.interrupted()) {
                        input.close();
                        output.flush();
                        output.close();
                        connection.disconnect();
                        int nId = track.uniqueId + (downloadType == 0 ? 0 : 1000);
                        notificationManager.cancel(nId);
                        // Stops the service only if this request is the latest start; the partial
                        // file is deleted after.
                        stopSelf(startId);
                        deleteFile(outputFile);
                        return;
                    }
                }

                output.flush();
                output.close();
                input.close();
                connection.disconnect();
                //send the progress to update progressbars
                Bundle resultData = new Bundle();
                resultData.putInt(ResourceStrings.getString(context, R.string.handler_progress), 100);
                resultData.putInt(ResourceStrings.getString(ServiceDownloadCustom.this,R.string.id_string_name), track.uniqueId);
                resultData.putSerializable(ResourceStrings.getString(context, R.string.handler_file), outputFile);
                resultData.putInt(ResourceStrings.getString(context,R.string.intent_extra_download_type), downloadType);
                receiver.send(8344, resultData);

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ServiceDownloadCustom.this);
                // Tagging, media scan and database steps each have their own catch, so a failure
                // in one is logged and neither skips the others nor starts a retry.
                try {
                    if (downloadType == 0) {
                        // write tags for mp3 files
                        TrackTagger ttagger = new TrackTagger(track, outputFile, context, sharedPreferences.getBoolean(ResourceStrings.getString(ServiceDownloadCustom.this,R.string.settings_thumb_key), false));
                        ttagger.writeTags();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                try {
                    // Newer SDKs scan just the one file; on FROYO and older a media-mounted
                    // broadcast covers the whole external storage.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
                        Intent mediaIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        mediaIntent.setData(Uri.fromFile(outputFile));
                        context.sendBroadcast(mediaIntent);
                    } else {
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                                Uri.parse(ResourceStrings.getString(context, R.string.file_string_name) + Environment.getExternalStorageDirectory())));
                    }
                    new MediaScanner(getApplicationContext(),outputFile);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                try {
                    if (outputFile != null) {
                        DownloadDatabase downloadDatabase = DownloadDatabase.getInstance(context);
                        downloadDatabase.insertVideo(track.videoId,outputFile.getAbsolutePath(),track.title,downloadType);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // With settings_clear_key on, the notification is removed when done; otherwise it
                // becomes a dismissible notice that opens the file.
                if (sharedPreferences.getBoolean(ResourceStrings.getString(ServiceDownloadCustom.this, R.string.settings_clear_key), false)) {
                    int nId = track.uniqueId + (downloadType == 0 ? 0 : 1000);
                    notificationManager.cancel(nId);
                } else {
                    builder.setContentIntent(dummyIntent);
                    builder.setContentText( ResourceStrings.getString(ServiceDownloadCustom.this,R.string.string_resource_064))
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setProgress(0, 0, false)
                            .setOngoing(false);
                    // This local intent hides the field of the same name; the field, the original
                    // request, is not changed.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Only types 0 and 1 set a data URI and MIME type; any other type gets a bare
                    // ACTION_VIEW intent.
                    if (downloadType == 0) {
                        intent.setDataAndType(Uri.fromFile(outputFile), ResourceStrings.getString(context,R.string.audio_mpeg));
                    } else if (downloadType == 1) {
                        intent.setDataAndType(Uri.fromFile(outputFile), ResourceStrings.getString(context,R.string.video_mpeg));
                    }
                    int nId = track.uniqueId + (downloadType==0?0:1000);
                    // All completion notices use request code 0, but PendingIntent matching
                    // compares data and type, so different files get separate pending intents;
                    // FLAG_UPDATE_CURRENT refreshes an identical one.
                    builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
                    builder.setAutoCancel(true);
                    notificationManager.notify(nId, builder.build());
                }
                stopSelf(startId);
            } catch (Exception e) {
                e.printStackTrace();
                handleDownloadError(outputFile,intent,e,track,downloadType,startId);
            }
        }
    }

}
