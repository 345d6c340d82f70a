package com.selvadex.dreamtalkrecorder.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import com.selvadex.dreamtalkrecorder.DataManager;
import com.selvadex.dreamtalkrecorder.MicrophoneShadow;
import com.selvadex.dreamtalkrecorder.R;
import com.selvadex.dreamtalkrecorder.db.DBHandler;
import com.selvadex.dreamtalkrecorder.model.History;
import com.selvadex.dreamtalkrecorder.model.Record;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MicrophoneShadow.class)
public class RecordServiceTest {

    private static final String RECORDING_ENDED = "com.selvadex.dreamtalkrecorder.RECORDING_ENDED";

    private Application app;
    private DataManager data;
    private final List<ServiceController<RecordService>> services = new ArrayList<>();

    @Before
    public void setUp() {
        DataManager.closeDataManager();
        RecordService.setRecordingOn(false);
        MicrophoneShadow.amplitude = 0;
        MicrophoneShadow.sample = "speech_4s.mp4";
        app = RuntimeEnvironment.getApplication();
        MicrophoneShadow.grantAppPermissions(app);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        data = DataManager.getInstance(app);
        data.setStartAfterMinutes(0);
    }

    @After
    public void tearDown() {
        for (ServiceController<RecordService> service : services) {
            service.destroy(); // stops its Timer and RecordingThread
        }
        RecordService.setRecordingOn(false);
        MicrophoneShadow.amplitude = 0;
        MicrophoneShadow.sample = "speech_4s.mp4";
    }

    // RecordActivity starts a foreground RecordService with a new session; after the start
    // delay a chunk of sound above the sensitivity cut by 1 s of silence is saved, the warm-up and
    // a short last chunk are deleted; the stop button ends the session.
    @Test
    public void recordANight() throws Exception {
        ActivityController<RecordActivity> screen = Robolectric.buildActivity(RecordActivity.class).setup();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("REGISTER_RECEIVER", start.getAction());
        RecordService service = startService(start);

        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertFalse(shadowOf(service).isForegroundStopped());
        int historyId = data.getCurrentHistoryId();
        assertNotEquals(-1, historyId);
        assertNotNull(history(historyId));
        assertTrue(RecordService.isRecordingOn());
        assertEquals(1, recordingFiles().length); // the warm-up chunk

        // The 5 s start delay passes: the warm-up chunk is dropped, a real chunk begins.
        shadowOf(recordingLooper()).idleFor(Duration.ofSeconds(5));
        MicrophoneShadow.sample = "speech_2s.mp4"; // for the chunk after the next cut
        MicrophoneShadow.amplitude = data.getSensitivity() + 50;
        Thread.sleep(2200);
        MicrophoneShadow.amplitude = data.getSensitivity() - 50;
        for (int i = 0; i < 40 && data.getHistoryRecordingCount(historyId) == 0; i++) {
            Thread.sleep(100);
        }
        List<Record> saved = recordings(historyId);
        assertEquals(1, saved.size());
        assertEquals(1, saved.get(0).getType());
        assertEquals("00:00:04", saved.get(0).getDurationString());
        assertTrue(new File(saved.get(0).getFileName()).exists());

        // The user stops: the screen finishes, its destruction stops the service.
        screen.get().findViewById(R.id.stopButton).performClick();
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertNotNull(stopped);
        assertEquals(RecordService.class.getName(), stopped.getComponent().getClassName());
        services.remove(0).destroy();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(RecordService.isRecordingOn());
        assertEquals(1, recordings(historyId).size());
        File[] files = recordingFiles();
        assertEquals(1, files.length); // the 2 s last chunk is deleted
        assertEquals(saved.get(0).getFileName(), files[0].getAbsolutePath());
        assertTrue(history(historyId).getEndDate().getTime() <= System.currentTimeMillis());
        assertTrue(broadcastSent(RECORDING_ENDED));
    }

    // A restarted service (null intent) stops past the stored end time, otherwise
    // resumes the stored session, so its last chunk lands there.
    @Test
    public void restartedServiceStopsOrResumes() throws Exception {
        data.setRecordingEndTime(System.currentTimeMillis() - 1000);
        RecordService over = startService(null);
        assertTrue(shadowOf(over).isStoppedBySelf());
        services.remove(0).destroy();

        int historyId = data.insertOrUpdateRecordingHistory(new History(-1, new Date(), new Date(), 0));
        data.setCurrentHistoryId(historyId);
        data.setRecordingEndTime(System.currentTimeMillis() + 3600_000);
        RecordService resumed = startService(null);
        assertFalse(shadowOf(resumed).isStoppedBySelf());
        assertTrue(RecordService.isRecordingOn());
        // A second start command ends the session and saves its chunk; a third starts it again.
        services.get(0).startCommand(0, 2);
        shadowOf(recordingLooper()).idle();
        assertFalse(RecordService.isRecordingOn());
        services.get(0).startCommand(0, 3);
        shadowOf(recordingLooper()).idle();
        assertTrue(RecordService.isRecordingOn());
        services.remove(0).destroy();
        List<Record> saved = recordings(historyId);
        assertEquals(2, saved.size());
        assertEquals("00:00:04", saved.get(1).getDurationString());
    }

    // The end-after time ends the session by itself and closes the record screen;
    // without a microphone the screen shows a toast and starts no service.
    @Test
    public void endAfterTimeAndNoMicrophone() throws Exception {
        data.setEndAfterHours(1);
        ActivityController<RecordActivity> screen = Robolectric.buildActivity(RecordActivity.class).setup();
        RecordService service = startService(shadowOf(app).getNextStartedService());
        shadowOf(recordingLooper()).idleFor(Duration.ofHours(1).plusSeconds(6));
        assertTrue(shadowOf(service).isStoppedBySelf());
        services.remove(0).destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.get().isFinishing());
        assertTrue(broadcastSent(RECORDING_ENDED));

        shadowOf(app).clearStartedServices();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, false);
        Robolectric.buildActivity(RecordActivity.class).setup();
        assertEquals("No microphone available", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** Builds the service from the intent as the system would and waits for record() to run. */
    private RecordService startService(Intent intent) {
        ServiceController<RecordService> controller = Robolectric.buildService(RecordService.class, intent);
        services.add(controller);
        controller.create().startCommand(0, 1);
        shadowOf(recordingLooper()).idle();
        return controller.get();
    }

    /** The looper of the service's "RecordingThread", which runs record() and the CountDownTimers. */
    private Looper recordingLooper() {
        return ReflectionHelpers.getField(services.get(services.size() - 1).get(), "mServiceLooper");
    }

    private History history(int id) {
        try (DBHandler.HistoryCursor cursor = data.getHistory()) {
            while (cursor.moveToNext()) {
                if (cursor.getHistory().getId() == id) {
                    return cursor.getHistory();
                }
            }
        }
        return null;
    }

    private List<Record> recordings(int historyId) {
        List<Record> list = new ArrayList<>();
        try (DBHandler.RecordCursor cursor = data.getHistoryRecordings(historyId)) {
            while (cursor.moveToNext()) {
                list.add(cursor.getRecord());
            }
        }
        return list;
    }

    private static File[] recordingFiles() {
        File[] files = new File(Environment.getExternalStorageDirectory(), "DreamTalkRecorder/Recordings").listFiles();
        return files == null ? new File[0] : files;
    }

    private boolean broadcastSent(String action) {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }
}
