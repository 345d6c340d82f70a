package com.selvadex.dreamtalkrecorder;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The microphone in tests. Robolectric's recorder writes no file and hears nothing, so this one
 * reports the amplitude a test sets and, on start, leaves a real MP4 (the test's sample) at the
 * output path, as a recorder would.
 */
@Implements(MediaRecorder.class)
public class MicrophoneShadow extends ShadowMediaRecorder {

    public static volatile int amplitude;
    public static volatile String sample = "speech_4s.mp4";

    @Implementation
    protected int getMaxAmplitude() {
        return amplitude;
    }

    @Implementation
    @Override
    protected void start() {
        super.start();
        copyAudio(sample, new File(getOutputPath()));
    }

    @Resetter
    public static void resetMicrophone() {
        amplitude = 0;
        sample = "speech_4s.mp4";
    }

    /** Grants the permissions the app asks for: the microphone and storage. */
    public static void grantAppPermissions(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Copies one of the test audio files (src/test/resources/audio) to the given file. */
    public static File copyAudio(String name, File destination) {
        try (InputStream in = MicrophoneShadow.class.getResourceAsStream("/audio/" + name)) {
            destination.getParentFile().mkdirs();
            Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return destination;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
