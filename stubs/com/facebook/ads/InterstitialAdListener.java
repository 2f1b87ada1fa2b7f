// Stand-in for the Facebook Audience Network interstitial listener (see InterstitialAd).
package com.facebook.ads;

public interface InterstitialAdListener {

    void a(Ad ad);

    void onError(Ad ad, AdError error);

    void b(Ad ad);

    /** The ad has loaded. */
    void c(Ad ad);

    void d(Ad ad);

    void e(Ad ad);
}
