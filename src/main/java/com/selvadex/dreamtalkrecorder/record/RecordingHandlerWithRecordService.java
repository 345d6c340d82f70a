/*
 * Starts or stops a recording when the attached view is clicked. On start it holds a partial wake
 * lock sized from the DataManager settings and launches RecordService as a foreground service with
 * a ResultReceiver. On stop it drops the lock and closes the activity. The context must be a
 * FragmentActivity because it is cast to one. The wake lock is static, so it is shared by every
 * instance.
 */
package com.selvadex.dreamtalkrecorder.record;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.selvadex.dreamtalkrecorder.DataManager;

public class RecordingHandlerWithRecordService implements View.OnClickListener {


    private Context context;
    private static final String TAG = "RHWithRecordService";
    public static final String RECORDING_ENDED = "com.selvadex.dreamtalkrecorder.RECORDING_ENDED";

    /**
     * Callbacks run on the Handler of the thread that built this object. Any result code finishes
     * the activity.
     */
    private ResultReceiver mResultReceiver = new ResultReceiver(new Handler()) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            Log.i(TAG, "onReceiveResult from RecordService: " + resultCode);
            ((FragmentActivity) context).finish();
        }
    };

    public static PowerManager.WakeLock wakeLock;

    public RecordingHandlerWithRecordService(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(View view) {
        if (hasMicrophone()) {
            Intent intent = new Intent(context, RecordService.class);
            intent.setAction("REGISTER_RECEIVER");
            intent.putExtra("ResultReceiver", mResultReceiver);

            // When already recording, the click only ends the session here; the service intent
            // built above is not sent.
            if (RecordService.isRecordingOn()) {
                releaseWakeLock();
                ((FragmentActivity) context).finish();
            } else {
                // Get maximum run time
                keepDeviceRunning();
                DataManager.getInstance(context).setCurrentHistoryId(-1);
                context.startForegroundService(intent);
            }
        } else {
            Toast.makeText(context, "No microphone available", Toast.LENGTH_LONG).show();
        }

    }

    protected boolean hasMicrophone() {
        PackageManager pmanager = this.context.getPackageManager();
        return pmanager.hasSystemFeature(
                PackageManager.FEATURE_MICROPHONE);
    }

    private void keepDeviceRunning() {
        // Example: 8 end-after hours and 30 start-after minutes give 28,800,000 + 1,800,000 +
        // 300,000 = 30,900,000 ms.
        int extraTime = 300000; // 5 minute extra time
        // Calculate the maximum running time
        long runningTime = DataManager.getInstance(context).getEndAfterHours() * 60 * 60 * 1000 +
                DataManager.getInstance(context).getStartAfterMinutes() * 60 * 1000 +
                extraTime;
        // Drops any earlier lock before the static field is overwritten.
        releaseWakeLock();
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DreamTalk:Recording");
        // A timed acquire lets the lock lapse by itself after runningTime ms.
        wakeLock.acquire(runningTime);
    }

    /**
     * Reports false when no lock was ever created.
     */
    public static boolean isWakeLockOn() {
        if (wakeLock != null) {
            Log.i(TAG, "wakeLock.isHeld() " + wakeLock.isHeld());
            return wakeLock.isHeld();
        } else {
            return false;
        }
    }

    public static void releaseWakeLock() {
        // Calls release only on a held lock.
        if (isWakeLockOn()) {
            wakeLock.release();
            Log.i(TAG, "wakeLock.isHeld() " + wakeLock.isHeld());
        }
    }
}
