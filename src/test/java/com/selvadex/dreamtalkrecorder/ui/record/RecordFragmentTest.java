/*
 * Checks MainActivity's record tab in three areas: the Record button opening RecordActivity, the
 * runtime permission flow when permissions are missing, and the ad button with and without ads
 * removed. setUp closes the DataManager and clears RecordService's recording flag through its
 * static setter, so values from another test don't carry over. recordScreen finds the destination
 * the NavHostFragment currently shows and insists it is RecordFragment. answer fakes the system's
 * reply to a permission prompt by handing the prompt's own intent back to the activity with a
 * result per permission name. Robolectric queues started activities, so the tests drain or read
 * that queue in order.
 */
package com.selvadex.dreamtalkrecorder.ui.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.selvadex.dreamtalkrecorder.DataManager;
import com.selvadex.dreamtalkrecorder.MainActivity;
import com.selvadex.dreamtalkrecorder.MicrophoneShadow;
import com.selvadex.dreamtalkrecorder.R;
import com.selvadex.dreamtalkrecorder.record.RecordActivity;
import com.selvadex.dreamtalkrecorder.record.RecordService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RecordFragmentTest {

    private Application app;

    @Before
    public void setUp() {
        DataManager.closeDataManager();
        RecordService.setRecordingOn(false);
        app = RuntimeEnvironment.getApplication();
    }

    private static Fragment recordScreen(MainActivity activity) {
        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.nav_host_fragment);
        // The primary navigation fragment is the destination on screen, which on launch must be
        // the record screen.
        Fragment fragment = host.getChildFragmentManager().getPrimaryNavigationFragment();
        assertTrue(fragment instanceof RecordFragment);
        return fragment;
    }

    // The user's answer to a permission prompt, as the system hands it back.
    private static void answer(Activity activity, Intent prompt, int result) {
        // The same names are echoed back, each with the given result. For example, two names
        // answered PERMISSION_DENIED give {-1, -1}.
        String[] names = prompt.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, result);
        // Returning the prompt's own intent lets the activity route it as a permission result
        // rather than an ordinary activity result.
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    // With permissions the Record button opens RecordActivity; the ad button shows an interstitial.
    @Test
    public void recordOpensRecordActivityAndAdButtonShowsInterstitial() {
        MicrophoneShadow.grantAppPermissions(app);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View screen = recordScreen(activity).requireView();
        // Empties the started-activity queue of anything launched during setup, so the next read
        // sees only the Record button's launch.
        while (shadowOf(activity).getNextStartedActivity() != null) { }

        screen.findViewById(R.id.recordButton).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecordActivity.class.getName(), started.getComponent().getClassName());
        // With permissions already granted in this test, pressing Record must not request any.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        View adButton = screen.findViewById(R.id.adButton);
        assertEquals(View.VISIBLE, adButton.getVisibility());
        adButton.performClick();
        // Idled so a posted dialog show has run before the latest alert dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog ad = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ad.isShowing());
        assertEquals("Ad", shadowOf(ad).getTitle().toString());
    }

    // Without permissions (launch prompt denied) the button asks for them and opens nothing
    // until they are granted; once ads are removed the ad button is gone on resume.
    @Test
    public void recordWithoutPermissionsRequestsThemAndProHidesAdButton() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment fragment = recordScreen(activity);
        // Without granted permissions, the launch itself queues a permission prompt, which is
        // answered as denied here.
        Intent launchPrompt = shadowOf(activity).getNextStartedActivity();
        answer(activity, launchPrompt, PackageManager.PERMISSION_DENIED);

        fragment.requireView().findViewById(R.id.recordButton).performClick();
        Intent prompt = shadowOf(activity).getNextStartedActivity();
        // The button's request is a prompt with the same action as the launch one, and nothing
        // else, such as RecordActivity, was started.
        assertEquals(launchPrompt.getAction(), prompt.getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.RECORD_AUDIO));
        // Granting them hands the result (code 123) to EasyPermissions, which opens RecordActivity.
        shadowOf(app).grantPermissions(shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        answer(activity, prompt, PackageManager.PERMISSION_GRANTED);
        assertEquals(RecordActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        assertEquals(View.VISIBLE, fragment.requireView().findViewById(R.id.adButton).getVisibility());
        DataManager.getInstance(app).setRemoveAds(true);
        // The flag is set while the screen is shown, and visibility is checked only after a
        // pause/resume cycle lets the fragment read it.
        controller.pause().resume();
        assertEquals(View.GONE, fragment.requireView().findViewById(R.id.adButton).getVisibility());
    }
}
