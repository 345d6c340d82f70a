/*
 * These Robolectric tests drive PlayActivity over a stored session. Each test stores a History row
 * whose recordings are copies of a 4 s sample, then opens the activity with that History in its
 * intent. It then clicks views, dialog items and seek-bar listeners, and checks what plays, the
 * shown label, toasts, broadcasts, database rows and files. Every MediaPlayer the code creates is
 * collected, so the newest one can be inspected. AsyncTasks run inline and the main looper is
 * idled after each action, so results are in place before the assertions read them.
 */
package com.selvadex.dreamtalkrecorder.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.selvadex.dreamtalkrecorder.DataManager;
import com.selvadex.dreamtalkrecorder.MicrophoneShadow;
import com.selvadex.dreamtalkrecorder.R;
import com.selvadex.dreamtalkrecorder.db.DBHandler;
import com.selvadex.dreamtalkrecorder.model.History;
import com.selvadex.dreamtalkrecorder.model.Record;
import com.selvadex.dreamtalkrecorder.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayActivityTest {

    /**
     * Fixed time base in epoch milliseconds: recording i is dated START + i minutes, so labels can
     * be rebuilt from date(i) alone.
     */
    private static final long START = 1_600_000_000_000L;

    private Application app;
    private DataManager dataManager;
    /**
     * Holds the files of every session() call in a test, in creation order, so indexes run on
     * across sessions: in refusedActions the first session's file is 0 and the second session's
     * files are 1 and 2.
     */
    private final List<File> files = new ArrayList<>();
    /**
     * Filled by the create listener set in setUp, so the last entry is always the most recently
     * created player.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private PlayActivity activity;

    @Before
    public void setUp() {
        // Closed before getInstance is called below, so the DataManager used here is fetched after
        // this test's setup starts.
        DataManager.closeDataManager();
        app = RuntimeEnvironment.getApplication();
        MicrophoneShadow.grantAppPermissions(app);
        dataManager = DataManager.getInstance(app);
        // Records each MediaPlayer the activity creates; playing() and the pause and seek checks
        // read the latest one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Runs AsyncTask work on the calling thread at once, so work the activity hands to an
        // AsyncTask is done by the time the click that started it returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Stores a session with recordings (real 4 s files, one a minute) of the given extensions. */
    private int session(String... extensions) {
        // The session spans START to one hour later; the id the call returns links the recordings
        // inserted below.
        int id = dataManager.insertOrUpdateRecordingHistory(new History(-1, new Date(START), new Date(START + 3_600_000), 0));
        for (int i = 0; i < extensions.length; i++) {
            // The content is always the MP4 sample, even for a ".3gp" extension; only the file
            // name carries the type.
            File file = MicrophoneShadow.copyAudio("speech_4s.mp4",
                    new File(Util.getRandomRecordingFileNameWithExtension(app, 1, extensions[i])));
            files.add(file);
            // Tells ShadowMediaPlayer this path lasts 4000 ms. Without an entry, the shadow player
            // fails on setDataSource for that path.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(4000, 0));
            // Stored as type 1 with a 4 s duration and "00:00:04" string, matching the sample
            // length.
            dataManager.insertRecording(new Record(file.getAbsolutePath(), date(i), 4, "00:00:04", 1, id));
        }
        return id;
    }

    /**
     * For example, date(2) is START + 120000 ms.
     */
    private static Date date(int i) {
        return new Date(START + i * 60_000L);
    }

    /** Starts the player as the History tab does: PlayActivity with the stored History as "HISTORY". */
    private void open(int historyId) {
        // Scans every stored History and keeps the one with the wanted id; history stays null if
        // none matches.
        DBHandler.HistoryCursor cursor = dataManager.getHistory();
        History history = null;
        while (cursor.moveToNext()) {
            if (cursor.getHistory().getId() == historyId) history = cursor.getHistory();
        }
        cursor.close();
        Intent intent = new Intent(app, PlayActivity.class).putExtra("HISTORY", history);
        activity = Robolectric.buildActivity(PlayActivity.class, intent).setup().get();
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * position and count are what the screen shows, while recording indexes files. They differ
     * after deletes: label(1, 2, 1) means recording 1 shown as "(1/2)".
     */
    private String label(int position, int count, int recording) {
        return "(" + position + "/" + count + ") " + Util.dateToString(date(recording))
                + " (" + Util.size(files.get(recording).length()) + ")";
    }

    /** True when the player is playing the file of the given recording. */
    private boolean playing(int recording) {
        // The latest player is the one that should be playing; earlier entries belong to
        // recordings shown before.
        MediaPlayer player = players.get(players.size() - 1);
        return player.isPlaying() && DataSource.toDataSource(files.get(recording).getAbsolutePath())
                .equals(shadowOf(player).getDataSource());
    }

    /**
     * Opens the action menu and clicks list entry item; the tests use 0 for Save to Favourites and
     * 3 for combining.
     */
    private void action(int item) {
        click(R.id.showActionButton);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        idle();
    }

    private void saveToFavourites(String name) {
        action(0);
        // The name prompt is the dialog fragment tagged "text" that the action opens.
        DialogFragment enter = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("text");
        AlertDialog dialog = (AlertDialog) enter.getDialog();
        ((EditText) dialog.getCurrentFocus()).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Looks through every broadcast the application has sent since the test began, not only the
     * latest one.
     */
    private boolean broadcast(String action) {
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(intent -> action.equals(intent.getAction()));
    }

    // Plays at once, label/duration, play-pause, seek, next/previous, recordings bar, auto-play chain, PLAY_FINISHED.
    @Test
    public void playSession() {
        open(session(".mp4", ".mp4", ".mp4"));
        assertTrue(playing(0));
        assertEquals(label(1, 3, 0), text(R.id.idOfRecording));
        assertEquals("00:00:04", text(R.id.playDurationValue));

        // The first click pauses; the second resumes the same recording.
        click(R.id.playButton);
        assertFalse(players.get(players.size() - 1).isPlaying());
        click(R.id.playButton);
        assertTrue(playing(0));
        SeekBar position = activity.findViewById(R.id.playRecorderDuration);
        // setProgress alone is not enough; the seek is driven through onStopTrackingTouch, called
        // here as a finished drag would call it. 2000 is in milliseconds, half of the 4000 ms
        // media.
        position.setProgress(2000);
        shadowOf(position).getOnSeekBarChangeListener().onStopTrackingTouch(position);
        idle();
        assertEquals(2000, players.get(players.size() - 1).getCurrentPosition());

        click(R.id.playNext);
        assertTrue(playing(1));
        assertEquals(label(2, 3, 1), text(R.id.idOfRecording));
        click(R.id.playPrevious);
        assertTrue(playing(0));
        assertEquals(label(1, 3, 0), text(R.id.idOfRecording));

        SeekBar bar = activity.findViewById(R.id.playNumberOfRecording);
        // Progress 2 on the recordings bar selects recording index 2, shown as 3 of 3; true marks
        // the change as coming from the user.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2, true);
        idle();
        assertTrue(playing(2));
        assertEquals(label(3, 3, 2), text(R.id.idOfRecording));

        // Steps back to recording 1, so auto-play has one recording left to chain into.
        click(R.id.playPrevious);
        assertFalse(dataManager.isAutoPlay());
        click(R.id.playAutoPlayToggleButton);
        assertTrue(dataManager.isAutoPlay());
        // After 4.1 s recording 1 has ended and auto-play has moved to recording 2. No finish
        // broadcast is sent yet; it only comes once the last recording ends, after another 4.1 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4100));
        assertTrue(playing(2));
        assertFalse(broadcast("PlayActivity.PLAY_FINISHED_EVENT"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4100));
        assertTrue(broadcast("PlayActivity.PLAY_FINISHED_EVENT"));
    }

    // Delete removes file and row, shows the next (or the previous at the end); the last delete closes the screen.
    @Test
    public void deleteCurrentRecording() {
        int id = session(".mp4", ".mp4", ".mp4");
        open(id);

        // Deleting recording 0 leaves recordings 1 and 2, and the screen moves to recording 1,
        // shown as 1 of 2.
        click(R.id.deleteButton);
        assertFalse(files.get(0).exists());
        assertEquals(2, dataManager.getHistoryRecordingCount(id));
        assertEquals(label(1, 2, 1), text(R.id.idOfRecording));
        assertEquals("Recording deleted!", ShadowToast.getTextOfLatestToast());

        // Moves to recording 2, the last one. Deleting it falls back to the previous recording, 1,
        // now shown as 1 of 1.
        click(R.id.playNext);
        click(R.id.deleteButton);
        assertFalse(files.get(2).exists());
        assertEquals(1, dataManager.getHistoryRecordingCount(id));
        assertEquals(label(1, 1, 1), text(R.id.idOfRecording));

        // Deleting the only remaining recording makes the activity finish.
        click(R.id.deleteButton);
        assertFalse(files.get(1).exists());
        assertEquals(0, dataManager.getHistoryRecordingCount(id));
        assertTrue(activity.isFinishing());
    }

    // "Save to Favourites" + a name: prefixed copy in the favourites folder, type-2 row, FAVORITE_COPIED, toast.
    @Test
    public void saveToFavourites() {
        open(session(".mp4"));
        saveToFavourites("Midnight talk");

        assertEquals("Saved to favorites", ShadowToast.getTextOfLatestToast());
        assertTrue(broadcast(PlayFragment.FAVORITE_COPIED));
        DBHandler.RecordCursor favourites = dataManager.getFavorites();
        assertEquals(1, favourites.getCount());
        favourites.moveToFirst();
        Record favourite = favourites.getRecord();
        favourites.close();
        assertEquals("Midnight talk", favourite.getNameOfRecording());
        assertEquals(4, favourite.getDuration());
        File copy = new File(favourite.getFileName());
        // The dummy name "x" only serves to get the favourites folder for type 2, which the copy
        // must share.
        assertEquals(new File(Util.getRecordingFileNameWithGivenName(app, 2, "x")).getParentFile(), copy.getParentFile());
        // The copy's name is five non-underscore characters, an underscore, then the original
        // name; the dot is escaped for the regex.
        assertTrue(copy.getName().matches("[^_]{5}_" + files.get(0).getName().replace(".", "\\.")));
        // Equal lengths show the file was copied whole.
        assertEquals(files.get(0).length(), copy.length());
    }

    // Sixteen 4 s MP4s become one ~64 s file in one row with its whole duration; the other rows and old files go.
    @Test
    public void combineRecordings() {
        // Sixteen 4 s recordings give 64 s in total, shown as "00:01:04" and stored as 64.
        String[] sixteen = new String[16];
        Arrays.fill(sixteen, ".mp4");
        int id = session(sixteen);
        open(id);
        action(3);

        assertEquals("Files combined successfully.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, dataManager.getHistoryRecordingCount(id));
        DBHandler.RecordCursor rows = dataManager.getHistoryRecordings(id);
        rows.moveToFirst();
        Record combined = rows.getRecord();
        rows.close();
        assertTrue(new File(combined.getFileName()).exists());
        // Measured length of the merged file, allowed to be off by up to 1000 ms.
        assertEquals(64000, Util.getAudioLength(combined.getFileName()), 1000);
        assertEquals("00:01:04", combined.getDurationString());
        assertEquals(64, combined.getDuration());
        assertTrue(files.stream().noneMatch(File::exists));
    }

    // Favourites and combine error paths: empty favourites name stores nothing; one recording and 3GP are not merged.
    @Test
    public void refusedActions() {
        open(session(".mp4"));
        // An empty name is refused: the toast appears, no favourite row is stored and no broadcast
        // is sent.
        saveToFavourites("");
        assertEquals("Please enter a favorites name", ShadowToast.getTextOfLatestToast());
        assertEquals(0, dataManager.getFavorites().getCount());
        assertFalse(broadcast(PlayFragment.FAVORITE_COPIED));

        // The activity still shows the single recording, so combining is refused.
        action(3);
        assertEquals("Already single file", ShadowToast.getTextOfLatestToast());

        // This second session's files are files 1 (.3gp) and 2 (.mp4). Opening it replaces the
        // activity under test.
        int id = session(".3gp", ".mp4");
        open(id);
        action(3);
        assertEquals("Sorry, merging of recording file type (3GP) is not supported.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, dataManager.getHistoryRecordingCount(id));
        // The refusal keeps both files and both rows.
        assertTrue(files.get(1).exists() && files.get(2).exists());
    }
}
