/*
 * Hosts a PlayFragment built from the History passed in the intent. While the screen is in front
 * it listens for the "PlayActivity.LOAD_AD_EVENT" broadcast, which loads an interstitial and shows
 * it as soon as it loads, unless the ad-removal setting is on.
 */
package com.selvadex.dreamtalkrecorder.history;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import androidx.fragment.app.Fragment;

import com.selvadex.dreamtalkrecorder.DataManager;
import com.selvadex.dreamtalkrecorder.SingleFragmentActivity;
import com.selvadex.dreamtalkrecorder.model.History;
import com.selvadex.dreamtalkrecorder.util.Util;

/**
 * Hosts the player for the session in the "HISTORY" extra and shows an interstitial to free users
 * when the player reaches the last recording.
 */
public class PlayActivity extends SingleFragmentActivity {

    private static final String INTERSTITIAL_ID = "ca-app-pub-0000000000000000/0000000000";

    /**
     * Reads the ad-removal setting again on every event, so a purchase stored earlier in the
     * screen's life stops further ads.
     */
    private final BroadcastReceiver loadAdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!DataManager.getInstance(PlayActivity.this).getRemoveAds()) {
                Util.initializeInterstitial(PlayActivity.this, INTERSTITIAL_ID, true,
                        (AudioManager) getSystemService(Context.AUDIO_SERVICE));
            }
        }
    };

    @Override
    protected Fragment createFragment() {
        return PlayFragment.newInstance((History) getIntent().getSerializableExtra(PlayFragment.EXTRA_HISTORY));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only between onResume and onPause, so the event is handled only while this
        // screen is in front; each register is matched by the unregister in onPause.
        registerReceiver(loadAdReceiver, new IntentFilter("PlayActivity.LOAD_AD_EVENT"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(loadAdReceiver);
    }
}
