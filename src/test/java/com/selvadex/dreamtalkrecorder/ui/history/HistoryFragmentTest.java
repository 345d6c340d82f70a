/*
 * Drives MainActivity's history tab under Robolectric, with a DataManager that setUp closes and
 * then reopens for each test. The session helper stores one History spanning one hour, plus the
 * requested number of Record rows, each pointing at its own copied audio file. The files list
 * keeps those copies so deletes can later be checked on disk. openHistory builds the activity,
 * switches the bottom navigation to history and drains the main looper. row then lays out the
 * ListView so real row views can be read. Before each refresh the tests keep the adapter's cursor
 * and afterwards assert it was closed.
 */
package com.selvadex.dreamtalkrecorder.ui.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.selvadex.dreamtalkrecorder.DataManager;
import com.selvadex.dreamtalkrecorder.MainActivity;
import com.selvadex.dreamtalkrecorder.MicrophoneShadow;
import com.selvadex.dreamtalkrecorder.R;
import com.selvadex.dreamtalkrecorder.db.DBHandler;
import com.selvadex.dreamtalkrecorder.history.PlayActivity;
import com.selvadex.dreamtalkrecorder.model.History;
import com.selvadex.dreamtalkrecorder.model.Record;
import com.selvadex.dreamtalkrecorder.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HistoryFragmentTest {

    /**
     * Broadcast by browseSessions itself to stand in for a finished recording and make the list
     * reload.
     */
    private static final String RECORDING_ENDED = "com.selvadex.dreamtalkrecorder.RECORDING_ENDED";

    private Application app;
    private DataManager dataManager;
    private ActivityController<MainActivity> controller;
    /**
     * Copies from every session, in creation order, so index 0 is the first recording of the first
     * session created.
     */
    private final List<File> files = new ArrayList<>();

    @Before
    public void setUp() {
        // Closed before getInstance so each test starts from a new DataManager rather than one
        // left by an earlier test.
        DataManager.closeDataManager();
        app = RuntimeEnvironment.getApplication();
        MicrophoneShadow.grantAppPermissions(app);
        dataManager = DataManager.getInstance(app);
    }

    /** Stores a session starting at the given time with that many recordings, each a real file. */
    private int session(long start, int recordings) {
        // The returned id links each Record through its last argument, and the end date is start
        // plus 3,600,000 ms, which is one hour.
        int id = dataManager.insertOrUpdateRecordingHistory(
                new History(-1, new Date(start), new Date(start + 3_600_000), 0));
        for (int i = 0; i < recordings; i++) {
            File file = MicrophoneShadow.copyAudio("speech_4s.mp4",
                    new File(Util.getRandomRecordingFileNameWithExtension(app, 1, ".mp4")));
            files.add(file);
            // Recording i starts i seconds into the session, so with start S the second recording
            // is at S + 1000 ms.
            dataManager.insertRecording(new Record(file.getAbsolutePath(), new Date(start + i * 1000L), 4, "00:00:04", 1, id));
        }
        return id;
    }

    private ListView openHistory() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        BottomNavigationView nav = controller.get().findViewById(R.id.nav_view);
        nav.setSelectedItemId(R.id.navigation_history);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get().findViewById(android.R.id.list);
    }

    private View row(ListView list, int position) {
        // A ListView has no children until it is measured and laid out. This fixed 1080x1920 pass
        // creates the visible rows. The position is a child index, which matches the adapter
        // position only while the list is at the top.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(position);
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    // Newest first with start, end, "(count) "; refresh on RECORDING_ENDED and on resume; opening a session.
    @Test
    public void browseSessions() {
        // The second session is one day (86,400,000 ms) newer and has no recordings, so it must be
        // row 0 with "(0) ".
        long older = 1_600_000_000_000L;
        int full = session(older, 2);
        session(older + 86_400_000L, 0);
        ListView list = openHistory();

        assertEquals(2, list.getAdapter().getCount());
        View top = row(list, 0);
        assertEquals(Util.getFormattedDate(new Date(older + 86_400_000L)), text(top, R.id.item_startDate));
        assertEquals(Util.getFormattedDate(new Date(older + 86_400_000L + 3_600_000)), text(top, R.id.item_endDate));
        assertEquals("(0) ", text(top, R.id.item_numOfRecordings));
        View second = row(list, 1);
        assertEquals(Util.getFormattedDate(new Date(older)), text(second, R.id.item_startDate));
        assertEquals("(2) ", text(second, R.id.item_numOfRecordings));

        // A session without recordings opens nothing; one with recordings opens the player with it.
        top.findViewById(R.id.item_nextButton).performClick();
        // An empty queue means clicking the empty session's button started no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
        second.findViewById(R.id.item_nextButton).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(full, ((History) started.getSerializableExtra("HISTORY")).getId());
        // Clicking the row itself must open the same session as its button, passed as the
        // "HISTORY" extra.
        list.performItemClick(second, 1, list.getAdapter().getItemId(1));
        started = shadowOf(app).getNextStartedActivity();
        assertEquals(full, ((History) started.getSerializableExtra("HISTORY")).getId());

        // A session stored while the screen is shown appears on RECORDING_ENDED.
        int ended = session(older + 2 * 86_400_000L, 1);
        // Kept before the broadcast to prove the reload closes the old cursor instead of leaking
        // it.
        Cursor shown = cursor(list);
        app.sendBroadcast(new Intent(RECORDING_ENDED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown.isClosed());
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(ended, ((DBHandler.HistoryCursor) list.getAdapter().getItem(0)).getHistory().getId());
        assertEquals("(1) ", text(row(list, 0), R.id.item_numOfRecordings));

        // Another one stored while away appears on resume.
        session(older + 3 * 86_400_000L, 3);
        shown = cursor(list);
        // A pause/resume cycle with no broadcast must pick up the session stored at three days
        // with three recordings.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown.isClosed());
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("(3) ", text(row(list, 0), R.id.item_numOfRecordings));
    }

    // Long-press -> Delete removes the session, its recordings' rows and files; toast "Deleted".
    @Test
    public void deleteSessionFromContextMenu() {
        int doomed = session(1_600_000_000_000L, 2);
        // 100,000,000,000 ms (about 1,157 days) later than doomed, so kept is row 0 and
        // delete(list, 1) targets doomed.
        int kept = session(1_600_100_000_000L, 1);
        ListView list = openHistory();
        // AsyncTask work now runs inline on the calling thread, so the delete completes within the
        // next looper idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        Cursor shown = cursor(list);
        delete(list, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown.isClosed());

        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(1, dataManager.getHistory().getCount());
        assertEquals(0, dataManager.getHistoryRecordingCount(doomed));
        // Files 0 and 1 are doomed's two recordings and file 2 is kept's, following the order of
        // the session calls above.
        assertFalse(files.get(0).exists());
        assertFalse(files.get(1).exists());
        assertTrue(files.get(2).exists());
        assertEquals(1, dataManager.getHistoryRecordingCount(kept));
        assertEquals(1, list.getAdapter().getCount());

        // A delete that finishes after the screen is gone leaves no cursor open.
        delete(list, 0);
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, dataManager.getHistory().getCount());
        // Even after destruction, the adapter's cursor must be closed rather than left open by the
        // late completion.
        assertTrue(cursor(list).isClosed());
    }

    private static Cursor cursor(ListView list) {
        return ((CursorAdapter) list.getAdapter()).getCursor();
    }

    /** Long-press on the row, then "Delete". */
    private void delete(ListView list, int position) {
        // showContextMenuForChild returns false when no menu is shown. The menu then comes up as a
        // dialog whose first item, index 0, is taken as Delete.
        assertTrue(list.showContextMenuForChild(row(list, position)));
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(menu);
        menu.getListView().performItemClick(null, 0, 0);
    }
}
