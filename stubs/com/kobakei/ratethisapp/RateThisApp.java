// Stand-in for the RateThisApp rating prompt (not served here): counts launches and days since
// install in SharedPreferences and shows a plain rating dialog once both thresholds are met.
package com.kobakei.ratethisapp;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

/**
 * Counts launches and days since the first onCreate in SharedPreferences, and shows a dialog once
 * both reach the Config values. This stub stores no opt-out, so the dialog comes back on each
 * later check even after Rate now, unlike the library, which stops asking at that point.
 */
public final class RateThisApp {

    private static final String TAG = "RateThisApp";
    private static final String PREFS = "RateThisApp";
    private static final String KEY_INSTALL_DATE = "install_date";
    private static final String KEY_LAUNCH_COUNT = "launch_count";
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private static Config config = new Config(7, 10);

    private RateThisApp() {
    }

    public static class Config {

        final int daysSinceInstall;
        final int launches;

        public Config(int daysSinceInstall, int launches) {
            this.daysSinceInstall = daysSinceInstall;
            this.launches = launches;
        }
    }

    public static void init(Config newConfig) {
        config = newConfig;
    }

    public static void onCreate(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (!prefs.contains(KEY_INSTALL_DATE)) {
            editor.putLong(KEY_INSTALL_DATE, System.currentTimeMillis());
        }
        editor.putInt(KEY_LAUNCH_COUNT, prefs.getInt(KEY_LAUNCH_COUNT, 0) + 1);
        editor.apply();
    }

    public static boolean showRateDialogIfNeeded(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long installDate = prefs.getLong(KEY_INSTALL_DATE, System.currentTimeMillis());
        long days = (System.currentTimeMillis() - installDate) / DAY_MILLIS;
        int launches = prefs.getInt(KEY_LAUNCH_COUNT, 0);
        if (days >= config.daysSinceInstall && launches >= config.launches) {
            showRateDialog(context);
            return true;
        }
        return false;
    }

    public static void showRateDialog(final Context context) {
        new AlertDialog.Builder(context)
                .setTitle("Rate this app")
                .setMessage("If you enjoy this app, please take a moment to rate it.")
                .setPositiveButton("Rate now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        try {
                            context.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Log.w(TAG, "No app store to open", e);
                        }
                    }
                })
                .setNegativeButton("Later", null)
                .show();
    }
}
