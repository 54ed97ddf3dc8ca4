package com.pelnozo.meyete;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import org.json.JSONObject;

/**
 * Asks the app's server about updates for this package and its version code. The server may name
 * another package: the app has moved, and that name is kept for the next start.
 */
public class RemoteInfoTask extends AsyncTask<Object, Void, String> {
    private Context context;
    private RemoteInfoListener listener;
    private boolean answered;
    private boolean force;
    private boolean direct;

    public RemoteInfoTask(Context context, RemoteInfoListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Object... params) {
        try {
            int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            String url = String.format(ResourceStrings.getString(context, R.string.update_info_url), context.getPackageName(), versionCode);
            JSONObject info = new JSONObject(HttpClient.fetch(url, context));
            force = info.optBoolean(ResourceStrings.getString(context, R.string.update_info_force));
            direct = info.optBoolean(ResourceStrings.getString(context, R.string.update_info_direct));
            answered = true;
            return offeredPackage(info, versionCode);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the package to offer: another package the server names, this one when the server
     * knows a newer version code, or null when there is nothing to offer.
     */
    private String offeredPackage(JSONObject info, int versionCode) {
        String packageName = info.optString(ResourceStrings.getString(context, R.string.update_info_package), context.getPackageName());
        if (!packageName.equals(context.getPackageName())) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(ResourceStrings.getString(context, R.string.prefs_packages_string_name), packageName).apply();
            return packageName;
        }
        return info.optInt(ResourceStrings.getString(context, R.string.update_info_version)) > versionCode ? packageName : null;
    }

    @Override
    protected void onPostExecute(String packageName) {
        if (answered) {
            listener.onPackageInfo(packageName, force, direct);
        } else {
            listener.onDone();
        }
    }

    public interface RemoteInfoListener {
        void onPackageInfo(String packageUrl, boolean force, boolean useDirectDownload);

        void onAdInfo(int width, String height, String sourceUrl, String destinationUrl);

        void onDone();
    }
}
