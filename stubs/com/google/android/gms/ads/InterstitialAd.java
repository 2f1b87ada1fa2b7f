// Stand-in for the AdMob interstitial: there is no ad network here, so every load reports a
// failure to the listener, no ad is ever loaded, and showing does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        // Synchronous failure; real loads are asynchronous.
        listener.onAdFailedToLoad(2);
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
