// Stand-in for the StartApp banner listener (not served).
package com.startapp.android.publish.banner;

import android.view.View;

public interface BannerListener {
    void onFailedToReceiveAd(View view);

    void onClick(View view);
}
