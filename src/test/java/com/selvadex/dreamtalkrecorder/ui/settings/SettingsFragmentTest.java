/*
 * Covers the settings tab: sensitivity, the live noise meter, the start-after and end-after bars
 * with their free-user caps, and the rate and remove-ads buttons. The class runs with
 * MicrophoneShadow installed, and the test sets its static amplitude and expects the meter to show
 * the same value. openSettings builds MainActivity and idles once for startup work, then switches
 * the bottom navigation and idles again. It keeps the controller so tearDown can destroy the
 * activity. drag imitates a user by setting progress and then firing the release callback, because
 * the start and end values are stored on release, while sensitivity is stored on each progress
 * change.
 */
package com.selvadex.dreamtalkrecorder.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.selvadex.dreamtalkrecorder.DataManager;
import com.selvadex.dreamtalkrecorder.MainActivity;
import com.selvadex.dreamtalkrecorder.MicrophoneShadow;
import com.selvadex.dreamtalkrecorder.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MicrophoneShadow.class)
public class SettingsFragmentTest {

    /**
     * Exact toast a free user gets when either bar goes past its cap; the tests compare it letter
     * for letter.
     */
    private static final String UNLOCK = "Please Unlock Pro to record unlimited hours and remove ads!";
    private Application app;
    private ActivityController<MainActivity> controller;
    private DataManager dataManager;

    @Before
    public void setUp() {
        DataManager.closeDataManager();
        app = RuntimeEnvironment.getApplication();
        MicrophoneShadow.grantAppPermissions(app);
    }

    @After
    public void tearDown() {
        // Stops the fragment's amplitude timer thread.
        controller.pause().stop().destroy();
    }

    /** Opens MainActivity, lets the inventory answer, and goes to the Settings tab. */
    private View openSettings() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Fetched after the activity starts, so the test reads and writes the same settings the
        // screen uses.
        dataManager = DataManager.getInstance(app);
        ((BottomNavigationView) controller.get().findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_settings);
        shadowOf(Looper.getMainLooper()).idle();
        NavHostFragment host = (NavHostFragment) controller.get().getSupportFragmentManager()
                .findFragmentById(R.id.nav_host_fragment);
        Fragment fragment = host.getChildFragmentManager().getPrimaryNavigationFragment();
        assertTrue(fragment instanceof SettingsFragment);
        return fragment.requireView();
    }

    /** Drags a bar to the value and lets go, as a user does. */
    private static void drag(SeekBar bar, int value) {
        bar.setProgress(value);
        // setProgress reports fromUser as false and does not fire the release, so
        // onStopTrackingTouch is called by hand through the shadow's stored listener.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    // Sensitivity stored for the recording service, noise meter shows the microphone,
    // start-after / end-after values within the free caps stored on release.
    @Test
    public void settingsAreStoredAndNoiseMeterFollowsMicrophone() throws Exception {
        MicrophoneShadow.amplitude = 1234;
        View screen = openSettings();

        SeekBar sensitivity = screen.findViewById(R.id.sensitivityLevel);
        // The bar starts at the stored sensitivity, and a plain setProgress of 800, with no
        // release, is enough to store it.
        assertEquals(dataManager.getSensitivity(), sensitivity.getProgress());
        sensitivity.setProgress(800);
        assertEquals(800, dataManager.getSensitivity());

        // The meter is polled on a timer thread from 2 s after resume; wait for it in real time.
        SeekBar noise = screen.findViewById(R.id.currentNoiseLevel);
        // Up to 50 tries of 200 ms, about 10 s of real time. Each try idles the main looper so
        // values posted from the timer thread reach the bar.
        for (int i = 0; i < 50 && noise.getProgress() != 1234; i++) {
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1234, noise.getProgress());

        // 20 minutes and 5 hours are within the free caps, so both are stored, shown in the
        // labels, and raise no toast.
        drag(screen.findViewById(R.id.startAfterSeekBar), 20);
        drag(screen.findViewById(R.id.endAfterSeekBar), 5);
        assertEquals(20, dataManager.getStartAfterMinutes());
        assertEquals(5, dataManager.getEndAfterHours());
        assertEquals("20", ((TextView) screen.findViewById(R.id.recStartAfterValue)).getText().toString());
        assertEquals("5", ((TextView) screen.findViewById(R.id.recEndAfterValue)).getText().toString());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    // Past the caps a free user snaps back to 30 min / the free hours with the toast;
    // a pro user keeps the value.
    @Test
    public void freeUserIsCappedAndProUserIsNot() {
        View screen = openSettings();
        SeekBar startAfter = screen.findViewById(R.id.startAfterSeekBar);
        SeekBar endAfter = screen.findViewById(R.id.endAfterSeekBar);
        // Read from DataManager rather than hard-coded, so the test follows whatever free limit it
        // reports.
        int freeHours = DataManager.getFreeRecordingHours();

        // 90 minutes is past the 30-minute free cap, so the stored value, the bar and the label
        // all return to 30.
        drag(startAfter, 90);
        assertEquals(UNLOCK, ShadowToast.getTextOfLatestToast());
        assertEquals(30, dataManager.getStartAfterMinutes());
        assertEquals(30, startAfter.getProgress());
        assertEquals("30", ((TextView) screen.findViewById(R.id.recStartAfterValue)).getText().toString());
        // Cleared so the next assertion sees the end-after toast, not the start-after one with the
        // same text.
        ShadowToast.reset();
        // Four hours over the limit; for example, if getFreeRecordingHours gave 8, dragging to 12
        // must store 8.
        drag(endAfter, freeHours + 4);
        assertEquals(UNLOCK, ShadowToast.getTextOfLatestToast());
        assertEquals(freeHours, dataManager.getEndAfterHours());
        assertEquals(freeHours, endAfter.getProgress());

        ShadowToast.reset();
        // Set with no resume in between, so the following drags must read the flag at release time
        // and keep 90 and freeHours + 4.
        dataManager.setRemoveAds(true);
        drag(startAfter, 90);
        drag(endAfter, freeHours + 4);
        assertEquals(90, dataManager.getStartAfterMinutes());
        assertEquals(freeHours + 4, dataManager.getEndAfterHours());
        assertEquals(90, startAfter.getProgress());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    // Rate app shows the rating dialog; Remove ads starts the purchase, which leaves the
    // app free; once pro, Remove ads and the unlock text are hidden.
    @Test
    public void rateRemoveAdsAndProHiding() {
        View screen = openSettings();
        screen.findViewById(R.id.rateApp).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rate.isShowing());
        assertEquals("Rate this app", shadowOf(rate).getTitle().toString());

        assertEquals(View.VISIBLE, screen.findViewById(R.id.removeAds).getVisibility());
        screen.findViewById(R.id.removeAds).performClick();
        // Five seconds of looper time are given to the purchase flow. Its failure is seen only
        // through MainActivity's log line starting "PurchaseListener: onError", and ads stay on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(ShadowLog.getLogsForTag("MainActivity").stream()
                .anyMatch(log -> log.msg.startsWith("PurchaseListener: onError")));
        assertFalse(dataManager.getRemoveAds());

        dataManager.setRemoveAds(true);
        // Pause/resume lets the screen re-read the pro flag before the two views are expected to
        // be GONE.
        controller.pause().resume();
        assertEquals(View.GONE, screen.findViewById(R.id.removeAds).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.unlockProText).getVisibility());
    }
}
