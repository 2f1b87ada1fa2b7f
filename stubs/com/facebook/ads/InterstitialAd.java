// Stand-in for the Facebook Audience Network interstitial: there is no ad network here, so every
// load reports an error to the listener, no ad is ever loaded, and showing does nothing.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd implements Ad {

    private InterstitialAdListener listener;

    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        // Synchronous failure; real loads are asynchronous.
        listener.onError(this, new AdError(1000, "Network Error"));
    }

    public boolean isAdLoaded() {
        return false;
    }

    public void show() {
    }
}
