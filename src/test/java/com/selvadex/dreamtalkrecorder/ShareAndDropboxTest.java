/*
 * Robolectric tests of the two ways a recording leaves the device, sharing a short link and saving
 * to Dropbox. Each is driven from the player screen and from a favourite's long-press menu. setUp
 * seeds the database with one session holding a 4-second recording and one named favourite, each
 * backed by a real MP4 copied from the test resources. The helpers open a screen and trigger an
 * action by its visible label. They then read what the app started or stored: the chooser intent,
 * a toast, the bytes the share server received or the file under DropboxAPI.ROOT.
 */
package com.selvadex.dreamtalkrecorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import com.dropbox.client2.DropboxAPI;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.selvadex.dreamtalkrecorder.db.DBHandler;
import com.selvadex.dreamtalkrecorder.history.PlayActivity;
import com.selvadex.dreamtalkrecorder.history.PlayFragment;
import com.selvadex.dreamtalkrecorder.model.History;
import com.selvadex.dreamtalkrecorder.model.Record;
import com.selvadex.dreamtalkrecorder.util.Util;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Date;
import java.util.zip.CRC32;

import server.ShareServer;

@RunWith(RobolectricTestRunner.class)
public class ShareAndDropboxTest {

    /**
     * The hashtags the shared text must end with, each preceded by a space.
     */
    private static final String TAGS = " #dreamtalkrecorder #dreamtalk #sleeptalk #recording";
    /**
     * A fixed date keeps the Dropbox folder name, which is built from it, the same on every run.
     */
    private static final Date DATE = new Date(1_700_000_000_000L);

    private Application app;
    private DataManager dataManager;
    private File recording;
    private File favourite;

    @Before
    public void setUp() throws Exception {
        DataManager.closeDataManager();
        // Clearing the Dropbox root means any file found there afterwards was stored by this test.
        FileUtils.deleteDirectory(DropboxAPI.ROOT);
        app = RuntimeEnvironment.getApplication();
        dataManager = DataManager.getInstance(app);
        MicrophoneShadow.grantAppPermissions(app);
        // Runs every AsyncTask inline on the calling thread, so uploads and saves finish before
        // the next assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        recording = MicrophoneShadow.copyAudio("speech_4s.mp4",
                new File(Util.getRandomRecordingFileNameWithExtension(app, 1, ".mp4")));
        // The -1 id lets insertOrUpdateRecordingHistory create a new session, and its returned id
        // links the recording below. The session ends 60 000 ms after DATE and claims one
        // recording.
        int historyId = dataManager.insertOrUpdateRecordingHistory(new History(-1, DATE, new Date(DATE.getTime() + 60_000), 1));
        // Type 1 with that session id makes this the session's own recording, with its length
        // given as 4 and "00:00:04".
        dataManager.insertRecording(new Record(recording.getAbsolutePath(), DATE, 4, "00:00:04", 1, historyId));
        // Tells the shadow player the file lasts 4000 ms, so the player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(4000, 0));

        favourite = MicrophoneShadow.copyAudio("speech_2s.mp4",
                new File(Util.getRecordingFileNameWithGivenName(app, 2, "abcde_x.mp4")));
        Record record = new Record();
        record.setFileName(favourite.getAbsolutePath());
        record.setNameOfRecording("Snore");
        record.setDate(DATE);
        record.setCreationDate(new Date());
        record.setDurationString("00:00:02");
        // No historyId is set; type 2 alone lists it among the favourites.
        record.setType(2);
        dataManager.insertRecording(record);
    }

    // Player "Share..." and favourite "Share" upload the file, shorten its link and open the
    // chooser with name (when there is one), link, hashtags and the SIM's country tag.
    @Test
    public void shareUploadsFileAndOpensChooserWithShortLink() throws Exception {
        // Listens on the standard HTTP and HTTPS ports so the app's requests reach it.
        ShareServer server = ShareServer.start(80, 443);
        try {
            TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
            // The SIM country "de" must add " #de" after the hashtags; the empty country set
            // before the favourite share adds no tag.
            shadowOf(telephony).setSimCountryIso("de");
            shareAction(player().get(), "Share...");
            assertArrayEquals(Files.readAllBytes(recording.toPath()), server.uploaded(recording.getName()));
            assertEquals(shortLink("http://media.audio-share.example/" + recording.getName()) + TAGS + " #de",
                    sharedText());

            shadowOf(telephony).setSimCountryIso("");
            favouriteAction(favourites().get(), "Share");
            assertArrayEquals(Files.readAllBytes(favourite.toPath()), server.uploaded(favourite.getName()));
            // A favourite with a name puts that name and a space before the link; the two flows
            // expect different hosts in the long URL.
            assertEquals("Snore " + shortLink("http://media.sample-host.example/" + favourite.getName()) + TAGS,
                    sharedText());
        } finally {
            // Stopping in finally frees the ports, so the shares below find no server.
            server.stop();
        }

        // With the server unreachable, both report the failure and open no chooser.
        shareAction(player().get(), "Share...");
        assertEquals("Failed to process file. Please try later", ShadowToast.getTextOfLatestToast());
        favouriteAction(favourites().get(), "Share");
        assertEquals("Failed to process file. Please try later", ShadowToast.getTextOfLatestToast());
        // Neither failed share may have started the chooser or any other activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    // "Save to Dropbox" unlinked starts sign-in, the return (onResume) stores the token, and
    // the next save stores the file as "date folder/file name" (player, then favourite).
    @Test
    public void saveToDropboxSignsInThenStoresFileUnderDateFolder() throws Exception {
        ActivityController<PlayActivity> player = player();
        shareAction(player.get(), "Save to Dropbox");
        // The first save only starts sign-in, so no token is stored yet.
        assertNull(dataManager.getDropBoxOAuthKey());
        // Pausing and resuming acts as the return from sign-in; onResume stores the token.
        player.pause().resume();
        assertNotNull(dataManager.getDropBoxOAuthKey());
        // Sign-in stored no file, so the Dropbox root is still absent.
        assertFalse(DropboxAPI.ROOT.exists());
        shareAction(player.get(), "Save to Dropbox");
        assertStoredInDropbox(recording);

        // Clearing the token makes the favourite flow sign in again from the start.
        dataManager.setDropBoxOAuthKey(null);
        ActivityController<MainActivity> main = favourites();
        favouriteAction(main.get(), "Save to Dropbox");
        assertNull(dataManager.getDropBoxOAuthKey());
        main.pause().resume();
        // Lets the work posted by the resume run before the token is checked.
        idle();
        assertNotNull(dataManager.getDropBoxOAuthKey());
        favouriteAction(main.get(), "Save to Dropbox");
        assertStoredInDropbox(favourite);
    }

    private ActivityController<PlayActivity> player() {
        // The first row is the one session created in setUp; the cursor is closed once its History
        // is read.
        DBHandler.HistoryCursor cursor = dataManager.getHistory();
        cursor.moveToFirst();
        History history = cursor.getHistory();
        cursor.close();
        Intent intent = new Intent(app, PlayActivity.class).putExtra(PlayFragment.EXTRA_HISTORY, history);
        ActivityController<PlayActivity> controller = Robolectric.buildActivity(PlayActivity.class, intent).setup();
        idle();
        return controller;
    }

    private ActivityController<MainActivity> favourites() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ((BottomNavigationView) controller.get().findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_favourites);
        idle();
        return controller;
    }

    /** The player's actions button, then the dialog item with this label. */
    private void shareAction(Activity player, String label) {
        // Clears earlier recorded activity starts, so sharedText and the final null check see only
        // what this action started.
        shadowOf(app).clearNextStartedActivities();
        player.findViewById(R.id.showActionButton).performClick();
        idle();
        // The actions button opens an appcompat dialog whose list holds the labels.
        pick(((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView(), label);
    }

    /** Long-press on the favourite's row, then the context menu item with this label. */
    private void favouriteAction(Activity main, String label) {
        shadowOf(app).clearNextStartedActivities();
        ListView list = main.findViewById(android.R.id.list);
        // The long press must be handled, or no context menu opens.
        assertTrue(list.getChildAt(0).performLongClick());
        pick(ShadowAlertDialog.getLatestAlertDialog().getListView(), label);
    }

    private static void pick(ListView items, String label) {
        for (int i = 0; i < items.getCount(); i++) {
            // Matches by the adapter item's text; a missing label fails the test with its name.
            if (label.equals(items.getAdapter().getItem(i).toString())) {
                items.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("No item " + label);
    }

    private String sharedText() {
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the ACTION_SEND intent, which carries the shared text.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The short link the stand-in shortener makes for this long URL. */
    private static String shortLink(String longUrl) {
        CRC32 crc = new CRC32();
        crc.update(longUrl.getBytes(StandardCharsets.UTF_8));
        // The CRC32 of the URL's UTF-8 bytes, written in base 36, is the path that the expected
        // short link ends with.
        return "http://s.example/" + Long.toString(crc.getValue(), 36);
    }

    private static void assertStoredInDropbox(File file) throws Exception {
        // The expected path is DATE formatted as yyyy-MM-dd for the folder, then the local file's
        // name; the stored bytes must equal the original's.
        File stored = new File(DropboxAPI.ROOT, Util.getFormattedDateForDirectoryName(DATE) + "/" + file.getName());
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(stored.toPath()));
    }

    private static void idle() {
        // Advances the main looper's clock by 100 ms and runs everything due by then, including
        // short delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
