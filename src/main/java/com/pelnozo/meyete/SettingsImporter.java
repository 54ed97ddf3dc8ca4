/*
 * Restores an exported backup on a worker thread. It reads the whole settings file from the
 * download folder, parses the JSON starting at the first '{', and copies every settings entry into
 * the default SharedPreferences under the type it parsed as. It then adds the listed audio (type
 * 0) and video (type 1) files to DownloadDatabase. The preferences and the imported flag are
 * applied together at the end. Any exception is printed and ends the run, so onImportStarted is
 * then never followed by onImportFinished.
 */
package com.pelnozo.meyete;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.util.Iterator;

/**
 * Reads back the file that SettingsExporter writes: the settings, then the downloaded tracks and
 * videos into the download database, and marks the import done. A missing or unreadable file
 * changes nothing.
 */
public class SettingsImporter {
    private Context context;
    private ImportListener listener;

    public interface ImportListener {
        void onImportStarted();

        void onImportFinished();
    }

    public SettingsImporter(Context context, ImportListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void importSettings() {
        // Like the export, the file work runs off the calling thread and onImportFinished is
        // called from there, only after a successful import.
        listener.onImportStarted();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File file = new File(MainActivity.getDownloadFolder(context) + ResourceStrings.getString(context, R.string.setting_file_name));
                    // The buffer is sized to the file's length. For a missing file that length is
                    // 0 and the FileInputStream constructor then throws, which ends the import
                    // before anything is written.
                    byte[] data = new byte[(int) file.length()];
                    FileInputStream input = new FileInputStream(file);
                    input.read(data);
                    input.close();
                    String text = new String(data, ResourceStrings.getString(context, R.string.string_enc_001));
                    // The export starts with a comment line before the JSON object.
                    JSONObject object = new JSONObject(text.substring(text.indexOf('{')));
                    // getJSONObject and getJSONArray throw when a section is absent, so all three
                    // sections must exist before any setting or database row is written.
                    JSONObject settings = object.getJSONObject(ResourceStrings.getString(context, R.string.export_settings));
                    JSONArray tracks = object.getJSONArray(ResourceStrings.getString(context, R.string.export_tracks));
                    JSONArray videos = object.getJSONArray(ResourceStrings.getString(context, R.string.export_videos));

                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                    Iterator<String> keys = settings.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        Object value = settings.get(key);
                        // Parsed JSON numbers arrive as Integer, Long or Double, so the order of
                        // tests matters. An int-sized value is stored with putInt and a larger
                        // whole number with putLong. Any other number, such as 0.5, is stored as a
                        // float, and every non-number becomes a string.
                        if (value instanceof Boolean) {
                            editor.putBoolean(key, (Boolean) value);
                        } else if (value instanceof Integer) {
                            editor.putInt(key, (Integer) value);
                        } else if (value instanceof Long) {
                            editor.putLong(key, (Long) value);
                        } else if (value instanceof Number) {
                            editor.putFloat(key, ((Number) value).floatValue());
                        } else {
                            editor.putString(key, String.valueOf(value));
                        }
                    }
                    // Database rows are added before the preferences are applied. A failure inside
                    // the videos array therefore leaves the tracks already inserted but no
                    // settings written.
                    importFiles(tracks, 0);
                    importFiles(videos, 1);
                    // Putting the imported flag on the same editor commits it in the same apply as
                    // the restored settings.
                    editor.putBoolean(ResourceStrings.getString(context, R.string.settings_key_imported), true).apply();
                    listener.onImportFinished();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Inserts only entries whose id and type are not already stored, so importing the same file
     * twice adds no duplicates. An entry missing its id, path or title throws and stops the whole
     * import.
     */
    private void importFiles(JSONArray files, int type) throws Exception {
        DownloadDatabase database = DownloadDatabase.getInstance(context);
        for (int i = 0; i < files.length(); i++) {
            JSONObject file = files.getJSONObject(i);
            String videoId = file.getString(ResourceStrings.getString(context, R.string.export_video_id));
            if (!database.hasVideo(videoId, type)) {
                database.insertVideo(videoId, file.getString(ResourceStrings.getString(context, R.string.export_path)),
                        file.getString(ResourceStrings.getString(context, R.string.export_title)), type);
            }
        }
    }
}
