/*
 * Drives the record screen. The record button checks microphone and storage permissions and starts
 * RecordActivity once they are held, and an ad button opens an interstitial unless the stored
 * remove-ads setting is on. Permission results reach EasyPermissions through
 * onRequestPermissionsResult, which reruns checksPermissions after a grant. A recording-ended
 * receiver is registered between onResume and onPause and only logs the broadcast action.
 */
package com.selvadex.dreamtalkrecorder.ui.record;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selvadex.dreamtalkrecorder.DataManager;
import com.selvadex.dreamtalkrecorder.R;
import com.selvadex.dreamtalkrecorder.record.RecordActivity;
import com.selvadex.dreamtalkrecorder.record.RecordingHandlerWithRecordService;
import com.selvadex.dreamtalkrecorder.util.Util;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

public class RecordFragment extends Fragment {

    private static final String TAG = "RecordFragment";

    private static final String[] MICROPHONE_AND_STORAGE = {android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.RECORD_AUDIO};
    private static final int RC_MIC_STORAGE_PERM = 123;


    /**
     * Only logs the action it receives; no state changes.
     */
    private BroadcastReceiver recordingFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "BroadcastReceiver.onReceive: " + intent.getAction());
        }
    };

    public static final String EXTRA_DATA = "RecordFragment.EXTRA_DATA";

    private Context context;
    private Button adButton;
    private Boolean mainPage;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_record,container,false);

        TextView appName = view.findViewById(R.id.dreamTalkAppName);

        Button recordButton = view.findViewById(R.id.recordButton);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checksPermissions();
            }
        });

        // Set after the listeners are attached. It is still ready before any click can call
        // startRecordActivity.
        context = getActivity();


        adButton = view.findViewById(R.id.adButton);
        adButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Each tap asks Util to set up an interstitial for the current activity.
                Util.initializeInterstitial(getActivity(), "YOUR_INTERSTITIAL_AD_UNIT_ID",
                        true, null);
            }
        });

        // Hides the ad button when the view is created; onResume repeats this so a setting changed
        // while away takes effect.
        checkRemoveAds();

        return view;
    }

    @AfterPermissionGranted(RC_MIC_STORAGE_PERM)
    private void checksPermissions()
    {
        // With all three permissions granted the record screen opens; otherwise the request is
        // built with this fragment, so the system returns the result to onRequestPermissionsResult
        // below.
        if (EasyPermissions.hasPermissions(getActivity(), MICROPHONE_AND_STORAGE))
        {

            startRecordActivity();
        }
        else
        {
            // Ask for the permissions
            EasyPermissions.requestPermissions(
                    new PermissionRequest.Builder(this, RC_MIC_STORAGE_PERM, MICROPHONE_AND_STORAGE)
                            .setTheme(R.style.Theme_AppCompat_NoActionBar)
                            .setRationale("This app needs access to microphone and files storage to work properly")
                            .build());
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to EasyPermissions, which runs checksPermissions once all are granted.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    private void startRecordActivity() {
        Intent recIntent = new Intent(getActivity(), RecordActivity.class);
        context.startActivity(recIntent);
    }


    @Override
    public void onResume()
    {
        super.onResume();

        IntentFilter filter = new IntentFilter(RecordingHandlerWithRecordService.RECORDING_ENDED);
        // Paired with the unregister in onPause, so the receiver is only active while the fragment
        // is resumed.
        getActivity().registerReceiver(recordingFinishedReceiver, filter);

        checkRemoveAds();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        getActivity().unregisterReceiver(recordingFinishedReceiver);
    }



    /**
     * Only hides the button; once hidden, it stays gone for the life of this view even if the
     * setting changes back.
     */
    private void checkRemoveAds()
    {
        DataManager dm = DataManager.getInstance(getActivity());
        if (dm.getRemoveAds()) {
            adButton.setVisibility(View.GONE);
        }
    }

}
