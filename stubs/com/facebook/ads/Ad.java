// Stand-in for the Facebook Audience Network ad type (see InterstitialAd).
package com.facebook.ads;

public interface Ad {
}
