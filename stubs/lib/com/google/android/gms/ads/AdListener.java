// Stand-in for the Google Mobile Ads listener, under the member names the app calls
// (b: closed, c: left the app, d: opened).
package com.google.android.gms.ads;

public abstract class AdListener {
    public void b() {
    }

    public void c() {
    }

    public void d() {
    }

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
