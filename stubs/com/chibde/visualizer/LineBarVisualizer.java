// Stand-in for the LineBarVisualizer audio view (not served here): draws vertical bars from the
// waveform of an audio session.
package com.chibde.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.audiofx.Visualizer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class LineBarVisualizer extends View {

    private static final String TAG = "LineBarVisualizer";

    private final Paint paint = new Paint();
    private Visualizer visualizer;
    private byte[] waveform;
    private float density = 50;

    public LineBarVisualizer(Context context) {
        this(context, null);
    }

    public LineBarVisualizer(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLUE);
    }

    public void setPlayer(int audioSessionId) {
        if (visualizer != null) {
            visualizer.release();
            visualizer = null;
        }
        try {
            visualizer = new Visualizer(audioSessionId);
            visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
            visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
                @Override
                public void onWaveFormDataCapture(Visualizer v, byte[] bytes, int samplingRate) {
                    waveform = bytes;
                    postInvalidate();
                }

                @Override
                public void onFftDataCapture(Visualizer v, byte[] bytes, int samplingRate) {
                }
            }, Visualizer.getMaxCaptureRate() / 2, true, false);
            visualizer.setEnabled(true);
        } catch (RuntimeException e) {
            Log.w(TAG, "Cannot attach visualizer to session " + audioSessionId, e);
            if (visualizer != null) {
                visualizer.release();
                visualizer = null;
            }
        }
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void setDensity(float density) {
        this.density = density;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        byte[] data = waveform;
        int bars = Math.max(1, (int) density);
        if (data == null || data.length == 0) {
            return;
        }
        float width = getWidth();
        float height = getHeight();
        float barWidth = width / bars;
        paint.setStrokeWidth(Math.max(1f, barWidth * 0.6f));
        for (int i = 0; i < bars; i++) {
            int index = (int) ((long) i * data.length / bars);
            // Waveform bytes are unsigned 8-bit samples centred on 128.
            int amplitude = Math.abs((data[index] & 0xFF) - 128);
            float barHeight = height * amplitude / 128f;
            float x = i * barWidth + barWidth / 2;
            float top = (height - barHeight) / 2;
            canvas.drawLine(x, top, x, top + barHeight, paint);
        }
    }
}
