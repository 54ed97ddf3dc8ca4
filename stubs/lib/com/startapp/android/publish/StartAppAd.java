// Stand-in for the StartApp interstitial (not served): it has no ad to load or show.
package com.startapp.android.publish;

import android.content.Context;

public class StartAppAd {
    public StartAppAd(Context context) {
    }

    public void loadAd() {
    }

    public boolean showAd() {
        return false;
    }

    public void onResume() {
    }

    public void onPause() {
    }
}
