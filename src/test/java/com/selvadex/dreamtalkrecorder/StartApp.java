package com.selvadex.dreamtalkrecorder;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start command (README), not a test: Robolectric hosts the app, which is opened the way
 * a user opens it, with the permissions it asks for granted; each tab is visited and its screen
 * written as a PNG under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        MicrophoneShadow.grantAppPermissions(RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BottomNavigationView navView = activity.findViewById(R.id.nav_view);
        File folder = new File("target/screens");
        folder.mkdirs();
        int[] tabs = {R.id.navigation_record, R.id.navigation_history, R.id.navigation_favourites, R.id.navigation_settings};
        for (int tab : tabs) {
            navView.setSelectedItemId(tab);
            shadowOf(Looper.getMainLooper()).idle();
            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File(folder, activity.getResources().getResourceEntryName(tab) + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen written: " + png.getAbsolutePath());
        }
    }
}
