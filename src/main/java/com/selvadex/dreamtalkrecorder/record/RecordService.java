/*
 * Records microphone audio as a foreground service and splits it into clips at pauses, keeping
 * only clips long enough to store. A start command either registers a result receiver and opens a
 * new history entry, or resumes the stored session until its saved end time. Both paths post a
 * message to a background handler thread, where record() turns a session on or off. A session
 * first records in a discard-only phase until the start delay passes, then an end countdown runs
 * until stopSelf. Two Timer tasks sample peak amplitude and decide when to close one clip and
 * begin the next, saving it through the DataManager or deleting it. The Timer thread, the handler
 * thread and the main thread share state through fields and static flags.
 */
package com.selvadex.dreamtalkrecorder.record;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.ResultReceiver;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.flurry.android.FlurryAgent;
import com.selvadex.dreamtalkrecorder.DataManager;
import com.selvadex.dreamtalkrecorder.R;
import com.selvadex.dreamtalkrecorder.model.History;
import com.selvadex.dreamtalkrecorder.model.Record;
import com.selvadex.dreamtalkrecorder.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class RecordService extends Service {
    private static final String TAG         = "RecordService";
    private static final String CHANNEL_ID = "DTR";

    /**
     * Created once in init() and reused for every clip via reset(); released only in onDestroy.
     */
    private              MediaRecorder recorder;
    private              Record        record;
    private              History       history;
    /**
     * Points at the current clip's file, and is set only after the recorder starts. It is cleared
     * after a successful save, so a later stopRecording(false) cannot delete a stored clip.
     */
    private              File          recordingFile;
    /**
     * Runs the amplitude and restart tasks on its own thread, separate from the recording thread.
     */
    private              Timer         silenceTimer;
    /**
     * Counts only consecutive silent time in the current clip, because any loud sample resets it
     * to 0.
     */
    private              long          silenceMilliseconds   = 0;
    /**
     * Accumulates loud sample time in the current clip, 200 ms per loud tick.
     */
    private              long          recordingMilliseconds = 0;
    private volatile     Looper        mServiceLooper;
    private volatile     ServiceHandler mServiceHandler;
    private              Date          recordingStartDate;
    /**
     * Set by every stopRecording call, so the history end date advances with each clip.
     */
    private              Date          historyEndDate;
    private              ResultReceiver mReceiver;

    private RecordingThread recordingThread;

    /**
     * Clips shorter than this are not stored, and a clip can only be closed-and-saved once sound
     * plus silence reaches it.
     */
    private static final long MIN_RECORDING_MILLISECONDS         = 3000;
    private static final long RECORDING_SILENCE_MILLISECONDS     = 1000;
    /**
     * Period of the restart check; the amplitude task runs every 200 ms, so counters move by one
     * or two ticks between checks.
     */
    private static final long RECORDING_RESTART_AFTER_MILLISECONDS = 500;
    private static final long RECORDING_TIME_INCREMENTS_MILLISECONDS = 200;

    /**
     * True during the start delay. Clips made then are never stored: restarts pass save=false, and
     * saveRecordingFileInfo rejects them.
     */
    private static boolean fakeRecording;
    /**
     * Set and checked under the RecordService.class lock so only one stop-and-start runs at a
     * time.
     */
    private static volatile boolean restartingRecording;
    /**
     * True only between a successful recorder start and the next stopRecording; the timer tasks do
     * nothing while it is false.
     */
    private static boolean recording;
    /**
     * Session flag. It is static and publicly settable, and startRecording refuses to begin a clip
     * while it is false.
     */
    private static boolean recordingOn = false;

    private CountDownTimer recordStartTimer;
    private CountDownTimer recordEndTimer;
    /**
     * Delay before real recording starts, in milliseconds.
     */
    private long startAfter = 0;
    private long endAfter   = 0;
    /**
     * Stored session end time read back on a resume.
     */
    public static long endAfterTime  = 0;

    /**
     * Peak amplitude above this counts as sound; it is loaded from the sensitivity setting in
     * init().
     */
    private int threshHold = 1000;

    private Context context;

    /**
     * Relies on context, which init() sets; a call before init() passes null.
     */
    public DataManager getDataManager() {
        return DataManager.getInstance(context);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.i(TAG, "RecordService onCreate()");

        init();

        // The thread is started before getLooper(), which waits until the thread's looper exists.
        // Binding ServiceHandler to it makes record() and everything it calls run off the main
        // thread.
        recordingThread = new RecordingThread();
        recordingThread.start();
        recordingThread.setContextClassLoader(getClass().getClassLoader());
        mServiceLooper  = recordingThread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);

        createNotificationChannel();

        Notification notification =
                new Notification.Builder(this, CHANNEL_ID)
                        .setContentTitle("Recording")
                        .setContentText("Recording is on")
                        .setSmallIcon(R.drawable.ic_mic_white_24dp)
                        .setTicker("DreamTalkRecorder")
                        .build();

        // Uses id 99, apart from the id 0 of the start notification, so cancelling id 0 at session
        // end leaves this one in place.
        startForeground(99, notification);
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            CharSequence    name        = "DTR";
            String          description = "Dream Talk Recorder notifications";
            NotificationChannel channel =
                    new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager =
                    getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Converts settings to milliseconds, e.g. 30 minutes gives 1,800,000 and 8 hours gives
        // 28,800,000.
        startAfter = getDataManager().getStartAfterMinutes() * 60 * 1000;
        endAfter   = getDataManager().getEndAfterHours() * 60 * 60 * 1000;
        // A zero delay becomes 5 s, so a fresh session still begins with a short discard-only
        // phase.
        if (startAfter == 0)
            startAfter = 5000;

        Log.i(TAG, "Service onStartCommand endAfter:" + endAfter);

        if (intent != null && "REGISTER_RECEIVER".equals(intent.getAction())) {
            mReceiver = intent.getParcelableExtra("ResultReceiver");
            Calendar calEndDate = Calendar.getInstance();
            // Stores now plus the session length so a later resume knows when to stop; e.g. 8
            // hours adds 28,800,000 ms.
            calEndDate.add(Calendar.MILLISECOND, (int) endAfter);
            getDataManager().setRecordingEndTime(calEndDate.getTimeInMillis());
            initHistoryData();
        } else {
            // Reached by any other start, including a null-intent restart under START_STICKY. A
            // zero delay makes the start timer finish at once, ending the discard phase
            // immediately.
            startAfter = 0;
            endAfterTime = getDataManager().getRecordingEndTime();

            Calendar nowTime = Calendar.getInstance();
            Calendar endTime = Calendar.getInstance();
            endTime.setTimeInMillis(endAfterTime);

            // Once the stored end time has passed, the service stops and returns START_NOT_STICKY
            // so it is not restarted again.
            if (nowTime.after(endTime)) {
                stopSelf();
                return Service.START_NOT_STICKY;
            } else {
                // Only the remaining time is recorded, e.g. an end at 07:00 resumed at 05:30 gives
                // 5,400,000 ms.
                endAfter = endTime.getTimeInMillis() - nowTime.getTimeInMillis();
                int historyId = getDataManager().getCurrentHistoryId();
                // Reuses the stored history id so later insertOrUpdateRecordingHistory calls carry
                // the same id.
                history = new History(historyId, new Date());
            }
        }

        // record() toggles, so a start command arriving while a session is on ends that session.
        recordingThread.startRecording();

        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cleared first so any restart still running on the Timer thread cannot start a new clip
        // during teardown.
        recordingOn = false;
        if (silenceTimer != null) {
            silenceTimer.cancel();
            silenceTimer = null;
        }

        Log.i(TAG, "RecordService onDestroy()");

        RecordingHandlerWithRecordService.releaseWakeLock();
        // Saves the last clip and closes the history before the recorder is released below.
        stopRecordingHistory();

        if (recorder != null) {
            recorder.reset();
            recorder.release();
            recorder = null;
        }

        // Ends RecordingThread; handler messages are no longer processed after this.
        if (mServiceLooper != null) {
            mServiceLooper.quit();
        }
    }

    private void init() {
        context = this;

        getDataManager();

        recorder = new MediaRecorder();

        String state = Environment.getExternalStorageState();
        // A storage state other than mounted is only logged; init() continues either way.
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            try {
                throw new IOException("SD Card is not mounted. It is " + state + ".");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        threshHold = getDataManager().getSensitivity();
    }

    public static void setRecordingOn(boolean on) {
        recordingOn = on;
    }

    public static boolean isRecordingOn() {
        return recordingOn;
    }

    //TimerTask tasks, made for each session start in initRecordingHistory
    TimerTask checkAmplitude;

    TimerTask checkRestartRecording;

    /**
     * Checking sound Amplitude to determine if silence is there
     */
    private void checkAmplitude() {

        int amplitude = 0;
        // Runs on the Timer thread. If getMaxAmplitude throws while recording, amplitude stays 0
        // and the tick counts as silence.
        if (recorder != null && recording) {
            try {
                amplitude = recorder.getMaxAmplitude();
            } catch (Exception ex) {
            }
        }

        // Used only in the log lines; an amplitude of 0 yields negative infinity.
        double db = 20 * Math.log((double) amplitude / 2700);
        // getMaxAmplitude returns the peak since the previous call, so each 200 ms tick judges
        // only its own interval.
        if (recording && amplitude > threshHold) {
            silenceMilliseconds = 0;
            recordingMilliseconds += RECORDING_TIME_INCREMENTS_MILLISECONDS;

            Log.i(TAG, "==> Recording...maxAmplitude:" + amplitude + ",threshHold=" + threshHold + " , recordingMilliseconds=" + recordingMilliseconds + ", db=" + db);

        } else if (recording) {
            silenceMilliseconds += RECORDING_TIME_INCREMENTS_MILLISECONDS;
            Log.i(TAG, "Silence...maxAmplitude:" + amplitude + ",threshHold=" + threshHold + ", silenceMilliseconds=" + silenceMilliseconds + ", db=" + db);
        }
    }

    private void checkIfRecordingRestartIsNeeded() {
        if (recording) {
            // Example: 2,000 ms of sound then 1,000 ms of silence gives 3,000 total, so the clip
            // is closed and saved, or discarded in the fake phase.
            if ((recordingMilliseconds + silenceMilliseconds) >= MIN_RECORDING_MILLISECONDS && silenceMilliseconds >= RECORDING_SILENCE_MILLISECONDS && recording) {
                Log.d(TAG, "Timer_Restart_Recording. silenceMilliseconds=" + silenceMilliseconds + ", stopping & re-starting recording");

                if (fakeRecording)
                    restartRecording(false);
                else
                    restartRecording(true);

            } else if (silenceMilliseconds >= 2000 && recording) {
                Log.d(TAG, "Timer_Restart_Recording. silenceMilliseconds=" + silenceMilliseconds + ", stopping & re-starting recording");
                restartRecording(false);
            } else
                Log.d(TAG, "Timer_Restart_Recording. continue recording. recordingMilliseconds=" + recordingMilliseconds);
        }
    }

    private void restartRecording(boolean save) {
        // Called from the Timer thread and from the start timer on the recording thread. A restart
        // that arrives while one is running is dropped, not queued.
        synchronized (RecordService.class) {
            if (restartingRecording) // if already restarting
                return;

            restartingRecording = true;
        }
        stopRecording(save);
        startRecording();
        restartingRecording = false;
    }

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Any message, whatever its what value, toggles the session.
            record();
        }
    }

    //STARTRECORDING SERVICES
    private void record() {
        Log.i(TAG, "record() : isRecordingOn(): " + isRecordingOn());
        // A session already on is ended; otherwise a new one begins.
        if (isRecordingOn()) {
            setRecordingOn(false);

            stopRecordingHistory();
        } else {
            // START RECORDING
            initRecordingHistory();
        }
    }

    private void initHistoryData() {
        Calendar beginTime = Calendar.getInstance();
        Calendar endTime = Calendar.getInstance();
        endTime.add(Calendar.MILLISECOND, getDataManager().getEndAfterHours() * 60 * 60 * 1000);
        // Creates the history only once per service instance. The id is kept both on the object
        // and in the DataManager so a resumed start can rebuild it through getCurrentHistoryId.
        if (history == null) {
            history = new History(-1, beginTime.getTime(), endTime.getTime(), 0);
            int historyId = getDataManager().insertOrUpdateRecordingHistory(history);
            history.setId(historyId);
            getDataManager().setCurrentHistoryId(historyId);
        }
    }

    private void initRecordingHistory() {
        Log.i(TAG, "recording startAfter: " + getDataManager().getStartAfterMinutes() + " minutes");
        Log.i(TAG, "recording endAfter: " + getDataManager().getEndAfterHours() + " hours");

        // recordingOn must be true before startRecording below, or it returns without recording.
        recordingOn = true;
        fakeRecording = true;

        // Stops tasks left from an earlier session so two sets never run together.
        if (silenceTimer != null) {
            silenceTimer.cancel();
        }
        silenceTimer = null;
        silenceTimer = new Timer();
        // A TimerTask can be scheduled only once, so each session start, including one again in
        // this service, gets fresh tasks.
        checkAmplitude = new TimerTask() {
            @Override public void run() {
                checkAmplitude();
            }
        };
        checkRestartRecording = new TimerTask() {
            @Override public void run() {
                checkIfRecordingRestartIsNeeded();
            }
        };
        // Both tasks begin at once with no initial delay.
        silenceTimer.schedule(checkAmplitude, 0, RECORDING_TIME_INCREMENTS_MILLISECONDS);
        silenceTimer.schedule(checkRestartRecording, 0, RECORDING_RESTART_AFTER_MILLISECONDS);

        if (recordStartTimer != null)
            recordStartTimer.cancel();
        recordStartTimer = null;
        // Created on the recording thread, where its callbacks then run; when it finishes, the
        // fake phase ends and the end countdown begins.
        recordStartTimer = new RecordStartTimer(startAfter, 1000);
        recordStartTimer.start();

        showRecordingStartNotification();
        startRecording();
    }

    private void stopRecordingHistory() {
        if (recordStartTimer != null)
            recordStartTimer.cancel();
        recordStartTimer = null;

        if (recordEndTimer != null)
            recordEndTimer.cancel();
        recordEndTimer = null;

        // Cleared before stopping so startRecording refuses any racing restart.
        recordingOn = false;

        // A clip made in the fake phase is deleted here instead of stored, by
        // saveRecordingFileInfo.
        stopRecording(true);

        if (history != null) {
            // historyEndDate was just set by stopRecording.
            history.setEndDate(historyEndDate);
            getDataManager().insertOrUpdateRecordingHistory(history);
        }

        context.sendBroadcast(new Intent(RecordingHandlerWithRecordService.RECORDING_ENDED));
        context.sendBroadcast(new Intent("RecordOnFragment.CLOSE_RECORD_ACTIVITY"));

        showRecordingEndNotification();

        if (mReceiver != null) {
            // Signals the registered receiver with result code 0 and no data.
            mReceiver.send(0, null);
        }
    }

    protected boolean hasMicrophone() {
        PackageManager pmanager = context.getPackageManager();
        return pmanager.hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    }

    /**
     * Kept between tries so a failure in initMediaRecorder can switch the next try to the 3GP
     * fallback.
     */
    private int outputFormat = MediaRecorder.OutputFormat.MPEG_4;

    public void startRecording() {

        boolean startedSuccessfully = false;
        Log.i(TAG, "starting recording...");

        // Guards keep a second clip from starting over a running one or outside a session.
        if (recording) {
            Log.d(TAG, "already recording...");
            return;
        }

        if (!recordingOn) {
            Log.d(TAG, "startRecording()..recordingOn = false...returning");
            return;
        }

        recordingStartDate = new Date();
        // Always forced to 44100, so the MPEG_4 branch also sets the 96,000 bit rate.
        getDataManager().setSampleRate(44100);

        outputFormat = MediaRecorder.OutputFormat.MPEG_4;

        int tries = 0;
        // A failed first try switches outputFormat to THREE_GPP, so the second try uses AMR_NB
        // and a .3gp file. At most two tries are made.
        while (!startedSuccessfully && tries++ < 2) {
            startedSuccessfully = initMediaRecorder();
        }

        // Failure is only reported. recording stays false, so the timer tasks skip their work
        // until another start succeeds.
        if (!startedSuccessfully) {
            Map<String, String> eventInfo = new HashMap<String, String>();
            eventInfo.put("sampleRate", getDataManager().getSampleRate() + "");
            eventInfo.put("RecordingDidNotStartOnDevice", Build.MODEL);

            String message = "RecordingDidNotStart on " + Build.MODEL;
            Log.e(TAG, message);
            FlurryAgent.logEvent("RecordingDidNotStart", eventInfo);
        }
    }

    private boolean initMediaRecorder() {
        boolean startedSuccessfully = false;
        try {
            if (recorder == null) {
                Log.i(TAG, "recorder is null");
                return startedSuccessfully;
            }

            try {
                // Returns the recorder to its initial state so it can be configured again; a
                // failure is logged and configuration is still tried.
                recorder.reset();
            } catch (Exception e) {
                Log.e(TAG, "Failed to reset MediaRecorder");
            }

            String path = Util.getRandomRecordingFileNameWithExtension(
                    context, 1, ".mp4");

            // MediaRecorder requires the source before the output format, and the encoder and
            // output file after it.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            Log.i(TAG, "dataManager.getSampleRate(): " + getDataManager().getSampleRate());
            if (outputFormat == MediaRecorder.OutputFormat.MPEG_4) {
                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                recorder.setOutputFile(path);
                recorder.setAudioSamplingRate(getDataManager().getSampleRate());
                if (getDataManager().getSampleRate() == 44100) {
                    recorder.setAudioEncodingBitRate(96000);
                }
            } else {
                Log.i(TAG, "No valid sample rate, so using default recording settings");
                path = Util.getRandomRecordingFileNameWithExtension(context, 1, ".3gp");

                recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                recorder.setOutputFile(path);
            }

            // prepare() must precede start(); either can throw and send control to the catch
            // blocks.
            recorder.prepare();
            recorder.start(); //STARTING RECORDING

            // Set only after start() returns, so a failed try never marks recording as on.
            recording = true;
            startedSuccessfully = true;

            // On failure this line is skipped and recordingFile keeps its earlier value.
            recordingFile = new File(path);
            if (recordingFile.exists()) {
                Log.d(TAG, "Recording file exists: " + path);
            }

        } catch (IllegalStateException ise) {

            startedSuccessfully = false;
            // Switches the next try to THREE_GPP with AMR_NB.
            outputFormat = MediaRecorder.OutputFormat.THREE_GPP;
            ise.printStackTrace();

            Map<String, String> eventInfo = new HashMap<String, String>();
            eventInfo.put("sampleRate", getDataManager().getSampleRate() + "");
            FlurryAgent.logEvent("IllegalStateException", eventInfo);

            CharSequence message = ise.getMessage() + ", sampleRate:" + getDataManager().getSampleRate();
            FlurryAgent.onError(ise.getClass().getName(), message.toString(), ise);

        } catch (Exception e) {
            startedSuccessfully = false;
            outputFormat = MediaRecorder.OutputFormat.THREE_GPP;
            e.printStackTrace();

            Map<String, String> eventInfo = new HashMap<String, String>();
            eventInfo.put("sampleRate", getDataManager().getSampleRate() + "");
            FlurryAgent.logEvent("Exception", eventInfo);

            CharSequence message = e.getMessage() + ", sampleRate:" + getDataManager().getSampleRate();
            FlurryAgent.onError(e.getClass().getName(), message.toString(), e);
        }
        return startedSuccessfully;
    }

    public void stopRecording(boolean isToSave) {
        Log.d(TAG, "stoppping recording...saveFile=" + isToSave);

        try {
            // stop() is called only when a clip was started; a failure there is logged and reset
            // still runs.
            if (recording) {
                recorder.stop();
            }
        } catch (Exception e) {
            Log.d(TAG, "recorder.stop() failed, as it might be in invalid state");
        }

        try {
            if (recorder != null)
                recorder.reset();
        } catch (Exception e) {
            Log.e(TAG, "Failed to reset MediaRecorder", e);
        }

        // Used only in the log lines below.
        long totalRecordingDuration = (recordingMilliseconds + silenceMilliseconds);

        if (isToSave) {

            saveRecordingFileInfo();

            Log.i(TAG, "save=true , totalRecordingDuration=" + totalRecordingDuration + ", recordingMilliseconds="
                    + recordingMilliseconds + ", silenceMilliseconds=" + silenceMilliseconds + ", fakeRecording=" + fakeRecording + " recording file: " + recordingFile);

        } else // Going to delete the file
        {
            // Deletes unsaved clips; after a successful save recordingFile is null, so nothing is
            // deleted.
            if (recordingFile != null && recordingFile.exists()) {
                boolean deleted = recordingFile.delete();
                Log.i(TAG, "deleted=? " + deleted + ", totalRecordingDuration=" + totalRecordingDuration + ", recordingMilliseconds="
                        + recordingMilliseconds + ", silenceMilliseconds=" + silenceMilliseconds + ", fakeRecording=" + fakeRecording + " recording file: " + recordingFile);
            }
        }

        historyEndDate = new Date();
        if (history != null) {
            history.setEndDate(historyEndDate);
            getDataManager().insertOrUpdateRecordingHistory(history);
        }

        // Clears state so the next clip's counters start from zero.
        recording = false;
        silenceMilliseconds = 0;
        recordingMilliseconds = 0;

    }

    private void saveRecordingFileInfo() {
        if (recordingFile == null)
            return;

        // For example, 3,725,000 ms is 3725 s, which is shown as "01:02:05" and stored as 3725.
        long durationTimeInMillis = Util.getAudioLength(recordingFile.getAbsolutePath());
        long durationInSeconds = durationTimeInMillis / 1000;
        int hours = (int) (durationInSeconds / 3600);
        int mins = (int) ((durationInSeconds / 60) % 60);
        int secs = (int) (durationInSeconds % 60);
        String duration = (hours < 10 ? "0" + hours : "" + hours) + ":" + (mins < 10 ? "0" + mins : "" + mins) + ":" + (secs < 10 ? "0" + secs : "" + secs);

        Log.i(TAG, "durationTimeInMillis..." + durationTimeInMillis + ", durationString: " + duration);

        if (durationTimeInMillis >= MIN_RECORDING_MILLISECONDS && fakeRecording == false)
        //recording should be at least MIN_RECORDING_MILLISECONDS long and not a fake one
        {
            try {
                // If history is null, the exception lands in the catch below and the file is
                // deleted.
                record = new Record(recordingFile.getAbsolutePath(), recordingStartDate, (int) durationInSeconds, duration, 1, history.getId());
                getDataManager().insertRecording(record);
                Log.i(TAG, "save recording file containing recording..." + recordingFile);
                // Cleared so the stored file is never deleted by a later discard.
                recordingFile = null;

            } catch (Exception ex) {
                Log.e(TAG, "Failed to save recording file containing recording..." + recordingFile);
                if (recordingFile != null && recordingFile.exists()) {
                    boolean recordingDeleted = recordingFile.delete();
                    Log.i(TAG, "deleted=? " + recordingDeleted + " recording file. " + recordingFile);
                }
            }
        } else {
            // Deletes clips shorter than 3,000 ms and every clip from the fake phase.
            if (recordingFile != null && recordingFile.exists()) {
                boolean recordingDeleted = recordingFile.delete();
                Log.i(TAG, "deleted=? " + recordingDeleted + " XXXX recording file containing less than 2 seconds..." + recordingFile);
            }
        }
    }

    private void showRecordingStartNotification() {
        Resources res = context.getResources();
        Intent intent = new Intent(this, RecordActivity.class);
        // Tapping the notification opens RecordActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setTicker(res.getString(R.string.app_name))
                .setSmallIcon(R.drawable.app_logo_114_114)
                .setContentTitle("Dream Talk Recorder")
                .setContentText("Recording started")
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build();

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Log.i(TAG, "RecordService showRecordingStartNotification()");
        // Id 0 is the one showRecordingEndNotification cancels.
        mNotificationManager.notify(0, notification);

    }

    private void showRecordingEndNotification() {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Log.i(TAG, "RecordService showRecordingEndNotification()");
        mNotificationManager.cancel(0);
    }

    class RecordStartTimer extends CountDownTimer {
        public RecordStartTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            // The end countdown starts only after the delay, so a session lasts startAfter plus
            // endAfter; its 5 s ticks only log.
            recordEndTimer = new RecordEndTimer(endAfter, 5000);
            recordEndTimer.start();
            recordStartTick.run();
        }
    }

    class RecordEndTimer extends CountDownTimer {
        public RecordEndTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            Log.i(TAG, "RecordEndTimer.. time to finish: " + Util.getTimeFromMillis(millisUntilFinished) + " " + history);
        }

        @Override
        public void onFinish() {
            // Ends the service, whose onDestroy closes the session.
            recordEndTick.run();
        }
    }

    // Runnables run when the start and end timers finish
    private Runnable recordStartTick = new Runnable() {
        public void run() {
            Log.d(TAG, "recordStartTick");
            // Acts once: it ends the fake phase, drops the current clip and starts the first clip
            // that can be stored.
            if (fakeRecording) {
                fakeRecording = false;
                restartRecording(false);
            }
        }
    };

    private Runnable recordEndTick = new Runnable() {
        public void run() {
            Log.d(TAG, "recordEndTick");
            // onDestroy then saves the final clip and releases the recorder.
            stopSelf();
        }
    };

    class RecordingThread extends HandlerThread {
        private static final String TAG = "RecordingThread";

        public RecordingThread() {
            super("RecordingThread");
        }

        public void startRecording() {
            try {
                // mServiceHandler is assigned in onCreate after this thread starts; a failure to
                // post is only logged.
                mServiceHandler.sendEmptyMessage(0);
            } catch (Exception ex) {
                Log.e(TAG, "Failed in RecordingThread startRecording(): " + mServiceHandler, ex);
            }
        }
    }
}
