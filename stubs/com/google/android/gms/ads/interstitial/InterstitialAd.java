// Stand-in for Google Mobile Ads (not served here): no ad network; an interstitial loads at once
// and shows as a plain "Ad" dialog.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;

public class InterstitialAd {

    private InterstitialAd() {
    }

    public static void load(Context context, String adUnitId, AdRequest request,
            InterstitialAdLoadCallback callback) {
        if (callback != null) {
            callback.onAdLoaded(new InterstitialAd());
        }
    }

    public void show(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("Ad")
                .setMessage("Interstitial ad (stand-in)")
                .setPositiveButton("Close", null)
                .show();
    }
}
