// Stand-in for the old Dropbox SDK (not served here): sign-in opens no browser; starting it marks
// it done, and finishing it issues a local token.
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AppKeyPair;

import java.util.UUID;

public class AndroidAuthSession {

    private final AppKeyPair appKeyPair;
    private String accessToken;
    private boolean authenticationPending;

    public AndroidAuthSession(AppKeyPair appKeyPair) {
        this.appKeyPair = appKeyPair;
    }

    public void setOAuth2AccessToken(String token) {
        accessToken = token;
    }

    public String getOAuth2AccessToken() {
        return accessToken;
    }

    public boolean isLinked() {
        return accessToken != null;
    }

    public void startOAuth2Authentication(Context context) {
        authenticationPending = true;
    }

    public boolean authenticationSuccessful() {
        return authenticationPending;
    }

    public void finishAuthentication() {
        if (!authenticationPending) {
            throw new IllegalStateException("No sign-in was started");
        }
        accessToken = appKeyPair.key + "-" + UUID.randomUUID();
        authenticationPending = false;
    }
}
