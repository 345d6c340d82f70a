/*
 * Static helpers used across the app. They build paths under a per-type folder on external
 * storage, delete files, and read an audio file's length from its MP4 movie header. They also
 * format that length, dates and byte sizes as text, make random name suffixes, hide the action bar
 * and load interstitial ads. No helper keeps state apart from the shared SecureRandom.
 */
package com.selvadex.dreamtalkrecorder.util;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Environment;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import org.mp4parser.IsoFile;
import org.mp4parser.boxes.iso14496.part12.MovieHeaderBox;

import java.io.File;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

/**
 * Helpers shared by the screens and the recording service: files, audio lengths, text and ads.
 */
public class Util {

    private static final String FOLDER = "DreamTalkRecorder";
    private static final String RANDOM_CHARACTERS = "abcdefghijklmnopqrstuvwxyz0123456789";
    /**
     * SecureRandom makes the file-name suffixes hard to predict; one instance serves all calls.
     */
    private static final Random RANDOM = new SecureRandom();

    /**
     * Type 1 (a session's recordings) and type 2 (favourites) each have their own folder.
     */
    private static File getFolder(int type) {
        File folder = new File(Environment.getExternalStorageDirectory(),
                FOLDER + File.separator + (type == 2 ? "Favorites" : "Recordings"));
        // mkdirs also creates the DreamTalkRecorder parent when it is missing and leaves existing
        // folders alone, so callers can build paths right away.
        folder.mkdirs();
        return folder;
    }

    public static String getRandomRecordingFileNameWithExtension(Context context, int type, String extension) {
        // The name is the current local time as yyyyMMdd_HHmmss, an underscore, six random
        // characters from the 36-character alphabet, and then the extension as given, which must
        // bring its own dot, as in ".mp4".
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date())
                + "_" + randomString(6) + extension;
        return new File(getFolder(type), name).getAbsolutePath();
    }

    public static String getRecordingFileNameWithGivenName(Context context, int type, String name) {
        return new File(getFolder(type), name).getAbsolutePath();
    }

    public static boolean deleteFile(String path) {
        // A null path returns false without touching the file system.
        return path != null && new File(path).delete();
    }

    /**
     * The length in milliseconds read from the MP4/3GP movie header, or 0 if it can't be read.
     */
    public static long getAudioLength(String path) {
        try (IsoFile isoFile = new IsoFile(path)) {
            MovieHeaderBox header = isoFile.getMovieBox().getMovieHeaderBox();
            // The duration is counted in timescale units per second, so 176400 units at a
            // timescale of 44100 give 4000 ms. Any failure lands in the catch and yields 0, such
            // as a missing file, a file with no movie box or a zero timescale.
            return header.getDuration() * 1000 / header.getTimescale();
        } catch (Exception e) {
            return 0;
        }
    }

    public static String getAudioLengthDurationString(String path) {
        return getTimeFromMillis(getAudioLength(path));
    }

    public static String getTimeFromMillis(long millis) {
        long seconds = millis / 1000;
        // 3725000 ms gives 3725 s, which is 1 hour, 2 minutes and 5 seconds, printed "01:02:05";
        // hours are not capped at 24.
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    public static String dateToString(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
    }

    public static String getFormattedDate(Date date) {
        return new SimpleDateFormat("EEE, d MMM yyyy HH:mm", Locale.US).format(date);
    }

    public static String getFormattedDateForDirectoryName(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    }

    public static String size(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        // The exponent of 1024 picks the unit letter: for 1536 bytes it is 1.06, truncated to 1,
        // so 1536/1024 prints "1.5 KB".
        int unit = (int) (Math.log(bytes) / Math.log(1024));
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(1024, unit), "KMGTPE".charAt(unit - 1));
    }

    public static String randomString(int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(RANDOM_CHARACTERS.charAt(RANDOM.nextInt(RANDOM_CHARACTERS.length())));
        }
        return builder.toString();
    }

    public static void hideActionBar(AppCompatActivity activity) {
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    public static AdRequest getAdRequest() {
        return new AdRequest.Builder().build();
    }

    /**
     * Loads an interstitial for the unit and, when showWhenLoaded, shows it as soon as it is
     * loaded. The audio manager may be null.
     */
    public static void initializeInterstitial(final Activity activity, String adUnitId,
                                              final boolean showWhenLoaded, AudioManager audioManager) {
        // The ad is shown only when showWhenLoaded is set; a failed load has no callback here and
        // ends silently.
        InterstitialAd.load(activity, adUnitId, getAdRequest(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                if (showWhenLoaded) {
                    interstitialAd.show(activity);
                }
            }
        });
    }
}
