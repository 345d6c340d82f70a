/*
 * Robolectric tests of the main screen's start-up. They check which tab opens, that each
 * bottom-navigation item shows its fragment, and that the billing inventory sets the ad-removal
 * flag. They also check that the rating prompt counts launches and when runtime permissions are
 * requested. Each test starts from a fresh DataManager, and the main looper is idled after launch
 * so posted work finishes before the assertions.
 */
package com.selvadex.dreamtalkrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.selvadex.dreamtalkrecorder.ui.favourites.FavouritesFragment;
import com.selvadex.dreamtalkrecorder.ui.history.HistoryFragment;
import com.selvadex.dreamtalkrecorder.ui.record.RecordFragment;
import com.selvadex.dreamtalkrecorder.ui.settings.SettingsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;

    @Before
    public void setUp() {
        // Drops the singleton so it is rebuilt for this test's application, not reused from an
        // earlier test.
        DataManager.closeDataManager();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * The nav host's primary navigation fragment is the screen currently shown for the selected
     * tab.
     */
    private static Fragment shown(MainActivity activity) {
        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.nav_host_fragment);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    private int launches() {
        // Reads the counter the rating prompt keeps in its own preferences file; it is 0 before
        // any launch.
        return app.getSharedPreferences("RateThisApp", Context.MODE_PRIVATE).getInt("launch_count", 0);
    }

    // Opens on Record, each tab shows its screen, inventory answers unpaid (banner loaded,
    // removeAds stored false), each launch is counted by the rating prompt, no request when granted.
    @Test
    public void launchShowsTabsAndLoadsUnpaid() {
        MicrophoneShadow.grantAppPermissions(app);
        // A stale "pro" flag must be overwritten by the unpaid inventory.
        app.getSharedPreferences("DreamTalkRecorder", Context.MODE_PRIVATE).edit()
                .putBoolean("removeAds", true).commit();
        int before = launches();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before + 1, launches());
        // The permissions were granted above, so no request may have been made.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        assertTrue(shown(activity) instanceof RecordFragment);
        BottomNavigationView nav = activity.findViewById(R.id.nav_view);
        int[] tabs = {R.id.navigation_history, R.id.navigation_favourites, R.id.navigation_settings,
                R.id.navigation_record};
        Class<?>[] screens = {HistoryFragment.class, FavouritesFragment.class, SettingsFragment.class,
                RecordFragment.class};
        // Record comes last, so the loop also checks the return to the opening tab after visiting
        // the others.
        for (int i = 0; i < tabs.length; i++) {
            nav.setSelectedItemId(tabs[i]);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(screens[i], shown(activity).getClass());
            assertEquals(tabs[i], nav.getSelectedItemId());
        }

        assertEquals("Ad", ((TextView) activity.findViewById(R.id.adView)).getText().toString());
        assertFalse(DataManager.getInstance(app).getRemoveAds());

        // A second launch must raise the counter by exactly one more.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(before + 2, launches());
    }

    // Without the permissions, MainActivity requests all three.
    @Test
    public void missingPermissionsAreRequested() {
        // Nothing is granted in this test, so the activity has to ask.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)));
        assertEquals(123, shadowOf(activity).getLastRequestedPermission().requestCode);
    }
}
