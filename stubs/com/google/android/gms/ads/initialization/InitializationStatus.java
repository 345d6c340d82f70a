// Stand-in for Google Mobile Ads (not served here): no ad network; the status carries nothing.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
