package com.selvadex.dreamtalkrecorder.record;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import com.selvadex.dreamtalkrecorder.R;

/**
 * The screen shown while a night is recorded. It starts the session once on creation, its button
 * ends it, and finishing the screen stops RecordService, which saves the last chunk.
 */
public class RecordActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record);

        RecordingHandlerWithRecordService recordingHandler = new RecordingHandlerWithRecordService(this);
        Button stopButton = findViewById(R.id.stopButton);
        stopButton.setOnClickListener(recordingHandler);

        if (savedInstanceState == null && !RecordService.isRecordingOn()) {
            recordingHandler.onClick(stopButton);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing()) {
            stopService(new Intent(this, RecordService.class));
        }
    }
}
