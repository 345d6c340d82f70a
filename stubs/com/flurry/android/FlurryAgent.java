// Stand-in for Flurry analytics (not served here): events and errors go to the Android log only.
package com.flurry.android;

import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.i(TAG, "event " + eventId + " " + parameters);
    }

    public static void onError(String errorId, String message, Throwable exception) {
        Log.e(TAG, "error " + errorId + ": " + message, exception);
    }
}
