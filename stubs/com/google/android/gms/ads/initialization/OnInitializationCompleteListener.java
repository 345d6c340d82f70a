// Stand-in for Google Mobile Ads (not served here): no ad network; called back once initialising is done.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {

    void onInitializationComplete(InitializationStatus status);
}
