// Stand-in for the ad service's listener: the banner's callbacks, each doing nothing unless
// overridden.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
