// Stand-in for the StartApp SDK entry point (not served): an ad service is not rebuilt here.
package com.startapp.android.publish;

import android.content.Context;

public class StartAppSDK {
    public static void init(Context context, String appId, boolean returnAds) {
    }
}
