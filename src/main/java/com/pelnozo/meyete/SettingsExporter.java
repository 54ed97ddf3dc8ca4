/*
 * Exports the app's state as JSON on a background thread, then notifies a listener. The JSON holds
 * all default SharedPreferences except the imported-marker key, plus id, path and title for
 * downloaded audio and video entries from DownloadDatabase. It is written after a fixed comment
 * text into a file in the download folder. onExportStarted fires on the calling thread before the
 * work begins.
 */
package com.pelnozo.meyete;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsExporter {
    private Context context;
    private ExportListener listener;

    // Durumu güncelleme interface'i
    public interface ExportListener {
        void onExportStarted();
        void onExportFinished();
    }

    /**
     * The context is kept and used from the worker thread for resources, preferences and the
     * database.
     */
    public SettingsExporter(Context context, ExportListener listener) {
        this.context = context;
        this.listener = listener;
    }

    // Ayarları dışa aktar
    public void exportSettings() {
        listener.onExportStarted();

        // All file and database work runs on this new thread, so exportSettings returns right
        // away.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Output dosyasını belirle
                    File file = new File(MainActivity.getDownloadFolder(context) + ResourceStrings.getString(context, R.string.setting_file_name));
                    FileWriter writer = new FileWriter(file);

                    // Ayarları al
                    SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);

                    // Yazılacak json objesini oluştur
                    JSONObject object = new JSONObject();
                    // getAll() copies every stored key and value. The imported key is removed
                    // next, so an export never carries that marker.
                    JSONObject objectSettings = new JSONObject(sPref.getAll());
                    JSONArray objectTracks = new JSONArray();
                    JSONArray objectVideos = new JSONArray();

                    // Eğer ayar varsa onu çıkart
                    if (objectSettings.has(ResourceStrings.getString(context, R.string.settings_key_imported)))
                        objectSettings.remove(ResourceStrings.getString(context, R.string.settings_key_imported));

                    // Audio ve videoları getir
                    ArrayList<TrackFile> trackFiles = DownloadDatabase.getInstance(context).getAllItems(0);
                    // getAllItems is called with 0 to fill the tracks array and with 1 to fill the
                    // videos array.
                    ArrayList<TrackFile> videoFiles = DownloadDatabase.getInstance(context).getAllItems(1);


                    // Dosyaları json objelerine yaz
                    for (TrackFile tf : trackFiles) {
                        // Entries whose isDownloaded() is false are left out, so only downloaded
                        // items are exported.
                        if (tf.isDownloaded()) {
                            // Şarkı var ise ekle
                            JSONObject jsonTf = new JSONObject();
                            jsonTf.put(ResourceStrings.getString(context, R.string.export_video_id), tf.videoId);
                            jsonTf.put(ResourceStrings.getString(context, R.string.export_path), tf.path);
                            jsonTf.put(ResourceStrings.getString(context, R.string.export_title), tf.title);

                            objectTracks.put(jsonTf);
                        }
                    }
                    for (TrackFile vf : videoFiles) {
                        if (vf.isDownloaded()) {
                            // Video var ise ekle
                            JSONObject jsonVf = new JSONObject();
                            jsonVf.put(ResourceStrings.getString(context, R.string.export_video_id), vf.videoId);
                            jsonVf.put(ResourceStrings.getString(context, R.string.export_path), vf.path);
                            jsonVf.put(ResourceStrings.getString(context, R.string.export_title), vf.title);

                            objectVideos.put(jsonVf);
                        }
                    }

                    // Kök objenin içine diğer objelerden diziler yerleştir
                    object.put(ResourceStrings.getString(context, R.string.export_videos), objectVideos);
                    // The root object holds three keys: videos, tracks and settings, each named by
                    // a string resource.
                    object.put(ResourceStrings.getString(context, R.string.export_tracks), objectTracks);
                    object.put(ResourceStrings.getString(context, R.string.export_settings), objectSettings);

                    // Yaz
                    writer.write(ResourceStrings.getString(context, R.string.settings_comment_text) +
                            object.toString(2));
                    // Yazmayı bitir
                    writer.flush();
                    // The output is the comment text followed by the JSON indented by two spaces.
                    // onExportFinished then runs on this worker thread, not on the caller's
                    // thread.
                    writer.close();

                    // Bitti olarak güncelle
                    listener.onExportFinished();
                } catch (Exception e) {
                    // On any failure the error is only printed and onExportFinished is never
                    // called, so a listener waiting for it gets no signal.
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
