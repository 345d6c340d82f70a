/*
 * This Robolectric test covers the favourites tab of MainActivity. Favourites are stored as type-2
 * Records backed by copies of a 4 s sample, and the tab is selected through the bottom navigation.
 * The ListView is then checked for row order and fields, the per-row play button, reloading on
 * FAVORITE_COPIED, and deleting by long press. idle() advances the main looper by 100 ms, so posts
 * delayed within that span also run. AsyncTasks run inline.
 */
package com.selvadex.dreamtalkrecorder.ui.favourites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import com.selvadex.dreamtalkrecorder.history.PlayFragment;
import com.selvadex.dreamtalkrecorder.model.Record;
import com.selvadex.dreamtalkrecorder.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class FavouritesFragmentTest {

    private Application app;
    private DataManager dataManager;

    @Before
    public void setUp() {
        DataManager.closeDataManager();
        app = RuntimeEnvironment.getApplication();
        dataManager = DataManager.getInstance(app);
        MicrophoneShadow.grantAppPermissions(app);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    // List newest first with its fields, play/stop per row, refresh on FAVORITE_COPIED,
    // long-press Delete removes row and file.
    @Test
    public void favouritesTabListsPlaysRefreshesAndDeletes() {
        long now = System.currentTimeMillis();
        // Older has date 1 h ago and creation 2 h ago; Newer has date 1 day ago but creation 1 min
        // ago. Newer being listed first shows the order follows creation date, not date.
        Record older = favourite("aaaaa_older.mp4", "Older", new Date(now - 3_600_000), new Date(now - 7_200_000));
        Record newer = favourite("bbbbb_newer.mp4", "Newer", new Date(now - 86_400_000), new Date(now - 60_000));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_favourites);
        idle();
        ListView list = activity.findViewById(android.R.id.list);

        assertEquals(2, list.getCount());
        View row = list.getChildAt(0);
        assertEquals("Newer", text(row, R.id.item_title));
        assertEquals(Util.getFormattedDate(newer.getDate()), text(row, R.id.item_date));
        // The trailing space is part of the shown text.
        assertEquals("(00:00:04) ", text(row, R.id.item_durationString));
        assertEquals(Util.size(new File(newer.getFileName()).length()), text(row, R.id.item_extraData));
        assertEquals("Older", text(list.getChildAt(1), R.id.item_title));

        // The row's button plays the file (pause art); a second press stops it (play art)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(newer.getFileName()),
                new ShadowMediaPlayer.MediaInfo(4000, 0));
        // The button's background resource shows the state: pause art while playing, play art when
        // stopped.
        View button = row.findViewById(R.id.item_nextButton);
        button.performClick();
        idle();
        assertEquals(R.drawable.world_button_pause, shadowOf(button.getBackground()).getCreatedFromResId());
        button.performClick();
        idle();
        assertEquals(R.drawable.world_button_play, shadowOf(button.getBackground()).getCreatedFromResId());

        // A favourite saved elsewhere shows once FAVORITE_COPIED arrives
        Record copied = favourite("ccccc_copied.mp4", "Copied", new Date(now), new Date(now));
        // Inserting a row alone does not change the list; it still shows 2 rows until the
        // broadcast arrives.
        assertEquals(2, list.getCount());
        // The current cursor is kept so the test can check that the reload closes it.
        Cursor shown = ((CursorAdapter) list.getAdapter()).getCursor();
        app.sendBroadcast(new Intent(PlayFragment.FAVORITE_COPIED));
        idle();
        assertTrue(shown.isClosed());
        assertEquals(3, list.getCount());
        assertEquals("Copied", text(row(list, 0), R.id.item_title));

        // Long-press the first row, choose "Delete": row and file gone, toast "Deleted"
        assertTrue(row(list, 0).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ListView items = menu.getListView();
        // Entry 2 of the long-press menu is "Delete"; the check guards the index clicked next.
        assertEquals("Delete", items.getAdapter().getItem(2).toString());
        shadowOf(menu).clickOnItem(2);
        idle();
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(copied.getFileName()).exists());
        assertEquals(2, list.getCount());
        assertEquals("Newer", text(row(list, 0), R.id.item_title));
        // Only the chosen favourite's file is removed; the others stay.
        assertTrue(new File(older.getFileName()).exists());
    }

    /**
     * Stores the file under the type-2 folder with the given name. The duration is set only as a
     * string, and the row type is 2.
     */
    private Record favourite(String fileName, String name, Date date, Date creationDate) {
        File file = MicrophoneShadow.copyAudio("speech_4s.mp4",
                new File(Util.getRecordingFileNameWithGivenName(app, 2, fileName)));
        Record record = new Record();
        record.setFileName(file.getAbsolutePath());
        record.setNameOfRecording(name);
        record.setDate(date);
        record.setCreationDate(creationDate);
        record.setDurationString("00:00:04");
        record.setType(2);
        dataManager.insertRecording(record);
        return record;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * setSelection scrolls the position into view first; getChildAt counts only laid-out children,
     * so the first visible position is subtracted.
     */
    private static View row(ListView list, int position) {
        list.setSelection(position);
        idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
