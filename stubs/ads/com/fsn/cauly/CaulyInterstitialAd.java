/*
 * Stand-in for the ad SDK's full-screen ad, which no registry here serves. It never has an ad:
 * every request ends in onFailedToReceiveInterstitialAd, so show() has nothing to show.
 */
package com.fsn.cauly;

import android.app.Activity;

public class CaulyInterstitialAd {
    /** The code the request fails with: there is no ad to fill it. */
    public static final int NO_FILLED_AD = 200;

    private CaulyAdInfo adInfo;
    private CaulyInterstitialAdListener listener;

    public void setAdInfo(CaulyAdInfo adInfo) {
        this.adInfo = adInfo;
    }

    public void setInterstialAdListener(CaulyInterstitialAdListener listener) {
        this.listener = listener;
    }

    public void requestInterstitialAd(Activity activity) {
        if (listener != null) {
            listener.onFailedToReceiveInterstitialAd(this, NO_FILLED_AD, "No ad for " + adInfo.appCode);
        }
    }

    public void show() {
    }
}
