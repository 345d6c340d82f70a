/*
 * Settings screen that edits recording options kept in DataManager and shows a live microphone
 * level meter. onCreate loads the stored values and onCreateView applies them to the seek bars,
 * whose listeners write changes back; free users are capped on the start delay and end time. Each
 * onResume checks microphone and storage permissions; once granted, it starts a MediaRecorder and
 * a Timer that polls the recorder's peak amplitude into the noise bar. onPause releases both, so
 * every resume starts them fresh. The screen also opens the rating dialog and the subscription
 * purchase flow.
 */
package com.selvadex.dreamtalkrecorder.ui.settings;

import android.Manifest;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.kobakei.ratethisapp.RateThisApp;
import com.selvadex.dreamtalkrecorder.DataManager;
import com.selvadex.dreamtalkrecorder.MainActivity;
import com.selvadex.dreamtalkrecorder.R;
import com.selvadex.dreamtalkrecorder.util.Util;

import java.util.Timer;
import java.util.TimerTask;

import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.BillingRequests;
import org.solovyev.android.checkout.Checkout;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

public class SettingsFragment extends Fragment {

    private static final String TAG = "SettingsFragment";
    private static final String[] MICROPHONE_AND_STORAGE = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO };
    private static final int RC_MIC_STORAGE_PERM = 123;
    private SeekBar currentNoiseLevelBar;
    private SeekBar sensitivityLevelBar;
    private SeekBar startAfterSeekBar;
    private SeekBar endAfterSeekBar;
    private TextView recStartAfterValue;
    private TextView recEndAfterValue;
    private View senLevelLayout;
    private View noiseLevelLayout;
    private Button removeAdsButton;
    private TextView unlockProText;

    /**
     * Replaced on every setup and set to null in onPause, so at most one polling timer exists.
     */
    private Timer amplitudeTimer;
    /**
     * Read once in onCreate; when false, updateUI leaves the noise bar untouched and the level
     * layouts are meant to be hidden.
     */
    private boolean skipSilence = false;
    /**
     * DEFAULT_NOISE_LEVEL is a compile-time constant, so using it before its declaration still
     * gives 350.
     */
    private int currentSensitivityLevel = DEFAULT_NOISE_LEVEL;
    /**
     * Written by checkAmplitude on each timer tick and reset to the default when reading fails.
     */
    private int currentNoiseLevel = DEFAULT_NOISE_LEVEL;
    /**
     * Both the sensitivity bar and the live noise bar use this 0–2500 scale, so their thumbs can
     * be compared by eye.
     */
    private static final int MAX_SEEKBAR_VALUE = 2500;
    private static final int DEFAULT_NOISE_LEVEL = 350;
    /**
     * Longest start delay in minutes that a user without the remove-ads purchase may keep.
     */
    private static final int FREE_START_AFTER_MINUTES = 30;

    private ActivityCheckout mCheckout;

    /**
     * Created in onCreate, released and set to null in onPause, and recreated by
     * setupMediaRecorder when null.
     */
    private MediaRecorder recorder;

    // Reference to Data Manager
    private DataManager dataManager;

    // Runnable to refresh the noise level bar while the fragment is visible
    private Runnable updateUIRunnable = new Runnable() {
        @Override
        public void run()
        {
            if (isVisible()) {
                updateUI();
            }
        }
    };

    // Runnable to show or hide the level layouts after the skip silence setting changes
    private Runnable updateUIOnSkipSilenceChange = new Runnable() {
        @Override
        public void run()
        {
            if (isVisible()) {
                updateOnSkipSilenceChange();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stored settings are loaded here, before any view exists, so onCreateView can apply them.
        dataManager = DataManager.getInstance(getActivity());
        skipSilence = dataManager.getSkipSilence();
        currentSensitivityLevel = dataManager.getSensitivity();
        // The cast requires the host activity to be MainActivity; any other host throws
        // ClassCastException here.
        mCheckout = ((MainActivity)getActivity()).getActivityCheckout();
        recorder = new MediaRecorder();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_settings2, container, false);

        sensitivityLevelBar = root.findViewById(R.id.sensitivityLevel);
        currentNoiseLevelBar = root.findViewById(R.id.currentNoiseLevel);
        senLevelLayout = root.findViewById(R.id.senLevelLayout);
        noiseLevelLayout = root.findViewById(R.id.noiseLevelLayout);
        startAfterSeekBar = root.findViewById(R.id.startAfterSeekBar);
        endAfterSeekBar = root.findViewById(R.id.endAfterSeekBar);
        recStartAfterValue = root.findViewById(R.id.recStartAfterValue);
        recEndAfterValue = root.findViewById(R.id.recEndAfterValue);
        unlockProText = root.findViewById(R.id.unlockProText);

        sensitivityLevelBar.setMin(0);
        sensitivityLevelBar.setMax(MAX_SEEKBAR_VALUE);
        // The listener is attached only after this call, so applying the stored value does not
        // write it back to DataManager.
        sensitivityLevelBar.setProgress(currentSensitivityLevel);
        sensitivityLevelBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every change, including drags in progress, is saved immediately with no cap.
                currentSensitivityLevel = progress;
                dataManager.setRecordingSensitivity(currentSensitivityLevel);
                Log.i(TAG, "SkipSilenceFragment. currentSensitivityLevel: onProgressChanged " + progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        currentNoiseLevelBar.setMin(0);
        currentNoiseLevelBar.setMax(MAX_SEEKBAR_VALUE);
        currentNoiseLevelBar.setFocusable(false);
        currentNoiseLevelBar.setClickable(false);
        // Consuming every touch event makes the bar display-only; only updateUI moves it.
        currentNoiseLevelBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        startAfterSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // During a drag only the label follows the thumb; the value is saved on release.
                recStartAfterValue.setText(progress + "");
                Log.i(TAG, "startAfterSeekBar: onProgressChanged " + progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();
                // On release, a non-pro value above 30 is rejected: e.g. a drag to 45 shows the
                // toast, stores 30 and snaps the bar to 30, and that setProgress runs
                // onProgressChanged, which sets the label to 30.
                if (!dataManager.getRemoveAds() && seekBar.getProgress() > FREE_START_AFTER_MINUTES) {
                    Toast toast = Toast.makeText(getActivity(), "Please Unlock Pro to record unlimited hours and remove ads!", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP | Gravity.LEFT, 0, 0);
                    toast.show();
                    dataManager.setStartAfterMinutes(FREE_START_AFTER_MINUTES);
                    seekBar.setProgress(FREE_START_AFTER_MINUTES);
                } else {
                    recStartAfterValue.setText(progress + "");
                    dataManager.setStartAfterMinutes(progress);
                    Log.i(TAG, "recStartAfterValue: onProgressChanged " + progress);
                }
            }
        });

        endAfterSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                recEndAfterValue.setText(progress + "");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();
                // Same rule as the start delay, but the cap in hours comes from
                // DataManager.getFreeRecordingHours().
                if (!dataManager.getRemoveAds() && seekBar.getProgress() > DataManager.getFreeRecordingHours()) {
                    Toast toast = Toast.makeText(getActivity(), "Please Unlock Pro to record unlimited hours and remove ads!", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP | Gravity.LEFT, 0, 0);
                    toast.show();
                    dataManager.setEndAfterHours(DataManager.getFreeRecordingHours());
                    seekBar.setProgress(DataManager.getFreeRecordingHours());
                } else {
                    recEndAfterValue.setText(progress + "");
                    dataManager.setEndAfterHours(progress);
                    Log.i(TAG, "endAfterSeekBar: onProgressChanged " + progress);
                }
            }
        });

        // These calls run after the listeners are attached, so onProgressChanged fills the labels.
        // Programmatic changes do not call onStopTrackingTouch, so nothing is saved again.
        startAfterSeekBar.setProgress(dataManager.getStartAfterMinutes());
        endAfterSeekBar.setProgress(dataManager.getEndAfterHours());

        Button rateAppButton = root.findViewById(R.id.rateApp);

        rateAppButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showRatingDialog();
            }
        });

        removeAdsButton = root.findViewById(R.id.removeAds);

        removeAdsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showPurchaseDialog();
            }
        });

        // checkRemoveAds repeats this on every resume, so a purchase finished while the screen was
        // away also hides these views.
        if (dataManager.getRemoveAds()) {
            removeAdsButton.setVisibility(View.GONE);
            unlockProText.setVisibility(View.GONE);
        }

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void setupMediaRecorder() {

        // Any failure in setup is only logged, and the recorder is kept. Later getMaxAmplitude
        // calls may then fail and are caught in checkAmplitude.
        try {
            // The recorder is released in onPause, so create it again when coming back
            if (recorder == null) {
                recorder = new MediaRecorder();
            }
            // MediaRecorder needs this order: source, output format, encoder, output file,
            // prepare, start.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            // The audio goes to a file named "max_amplitude"; the recording is needed so that
            // getMaxAmplitude has samples to report.
            String tmpFile = Util.getRecordingFileNameWithGivenName(getContext(), MediaRecorder.OutputFormat.THREE_GPP,"max_amplitude");
            recorder.setOutputFile(tmpFile);
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            Log.e(TAG, "Failed to start AudioRecorder", e);
        }
    }

    private void destroyMediaRecorder() {
        if (recorder != null) {
            // After reset and release the recorder cannot be reused. Nulling it makes
            // checkAmplitude skip its reads and makes setupMediaRecorder build a new one.
            recorder.reset();
            recorder.release();
            recorder = null;
        }
    }

    private void scheduleAmplitudeTimer() {
        // Cancelling the previous timer stops repeated resumes from stacking timers. The first
        // read comes after 2000 ms, then one every 200 ms (five per second).
        if (amplitudeTimer != null) {
            amplitudeTimer.cancel();
        }
        amplitudeTimer = null;
        amplitudeTimer = new Timer();
        TimerTask amplitudeTask = createTimerTask();
        long delay = 2000L;
        long period = 200L;
        amplitudeTimer.schedule(amplitudeTask, delay, period);
    }

    private void destroyAmplitudeTimer() {
        if (amplitudeTimer != null) {
            amplitudeTimer.cancel();
            amplitudeTimer = null;
        }
    }

    private void updateOnSkipSilenceChange() {

        if (skipSilence) {
            senLevelLayout.setVisibility(View.VISIBLE);
            noiseLevelLayout.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE hides the layouts but keeps their space, so the screen does not shift when
            // the setting changes.
            senLevelLayout.setVisibility(View.INVISIBLE);
            noiseLevelLayout.setVisibility(View.INVISIBLE);
        }
    }

    private void updateUI() {
        if (skipSilence) {
            // The bar animates to the latest peak amplitude; readings still happen when
            // skipSilence is false, but the bar stays still.
            currentNoiseLevelBar.setProgress(currentNoiseLevel, true);
        }
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume()");
        super.onResume();
        // Runs on every resume; the recorder and timer start only when all three permissions are
        // granted, otherwise the permission request is shown.
        beforeSetup();
        Util.hideActionBar((AppCompatActivity)getActivity());
        checkRemoveAds();

    }

    @Override
    public void onPause() {
        Log.i(TAG, "onPause()");
        super.onPause();
        // If a timer tick fires between these two calls, it finds the recorder null and skips.
        destroyMediaRecorder();
        destroyAmplitudeTimer();

    }

    private TimerTask createTimerTask() {
        // java.util.Timer runs its tasks on a background thread, so the read is posted to the main
        // thread before any view is touched.
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        checkAmplitude();
                    }
                });
            }
        };
        return timerTask;
    }

    // Reads the recorder's max amplitude and refreshes the noise level bar
    private void checkAmplitude() {
        // Guards against ticks that arrive after onPause has released the recorder.
        if (recorder != null) {
            try {
                // MediaRecorder returns the peak amplitude since the previous call, so each 200 ms
                // tick shows the peak of that interval.
                currentNoiseLevel = recorder.getMaxAmplitude();
                // This already runs on the UI thread, so the runnable executes at once; it updates
                // the bar only while the fragment is visible.
                getActivity().runOnUiThread(updateUIRunnable);
                double maxAmplitude = currentNoiseLevel;
                // The decibel value is only logged; an amplitude of 0 gives negative infinity.
                double db = Math.log(maxAmplitude / 2700.0) * 20.0;
                Log.d(TAG, "maxAmplitude:" + currentNoiseLevel + ", db=" + db);
            } catch (Exception e) {
                currentNoiseLevel = DEFAULT_NOISE_LEVEL;
                Log.e(TAG, "Failed to check getMaxAmplitude ", e);
            }
        }
    }

    /**
     * EasyPermissions calls this method again once every permission requested with
     * RC_MIC_STORAGE_PERM is granted.
     */
    @AfterPermissionGranted(RC_MIC_STORAGE_PERM)
    private void beforeSetup() {
        if (EasyPermissions.hasPermissions(getActivity(), MICROPHONE_AND_STORAGE)) {
            // Already have permission, do the thing
            setup();
        } else {
            // Do not have permissions, request them now
            askForPermissions();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to EasyPermissions, which runs the @AfterPermissionGranted method.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    private void askForPermissions() {
        // Request microphone and storage permissions
        EasyPermissions.requestPermissions(
                new PermissionRequest.Builder(this, RC_MIC_STORAGE_PERM, MICROPHONE_AND_STORAGE)
                        .setTheme(R.style.Theme_AppCompat_NoActionBar)
                        .setRationale("This app needs access to microphone and files storage to work properly")
                        .build());
    }

    private void setup() {
        // The recorder must start before the timer, because every tick reads from it.
        setupMediaRecorder();
        scheduleAmplitudeTimer();
    }

    // Rate My App Module
    private void showRatingDialog() {
        RateThisApp.showRateDialog(getActivity());
    }


    //////////////////////////////////////////////InApp Module////////////////////////////////////

    private void checkRemoveAds() {
        // Hides the purchase button and text after a purchase made while the screen was paused.
        if(dataManager.getRemoveAds()) {
            removeAdsButton.setVisibility(View.GONE);
            unlockProText.setVisibility(View.GONE);
        }
    }

    private void showPurchaseDialog() {
        // whenReady holds the request until the billing connection is ready. The result goes to
        // the activity's purchase flow, not to this fragment.
        mCheckout.whenReady(new Checkout.EmptyListener() {
            @Override
            public void onReady(BillingRequests requests) {
                Log.i(TAG, "mCheckout: onReady " + requests);
                // Starts a subscription purchase for this product id without a developer payload.
                requests.purchase("subs", "dreamtalkrecorderpro_inapp", null, mCheckout.getPurchaseFlow());
            }
        });
    }
}
