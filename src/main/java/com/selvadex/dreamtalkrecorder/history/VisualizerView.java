/*
 * Plots an array of waveform samples as connected line segments, with silence along the middle of
 * the view. updateVisualizer stores the array and requests a redraw.
 */
package com.selvadex.dreamtalkrecorder.history;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Draws the waveform bytes it is given as one line across its width.
 */
public class VisualizerView extends View {

    private final Paint paint = new Paint();
    private byte[] bytes;

    public VisualizerView(Context context) {
        super(context);
        paint.setStrokeWidth(2f);
        paint.setAntiAlias(true);
        paint.setColor(Color.rgb(0, 128, 255));
    }

    public void updateVisualizer(byte[] bytes) {
        this.bytes = bytes;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Fewer than two samples give no segment to draw.
        if (bytes == null || bytes.length < 2) {
            return;
        }
        // Four floats (x0, y0, x1, y1) per segment, and one segment between each pair of
        // neighbours: 3 bytes on a 100-pixel-wide view give x at 0, 50 and 100.
        float[] points = new float[(bytes.length - 1) * 4];
        for (int i = 0; i < bytes.length - 1; i++) {
            // Waveform bytes are unsigned 8-bit samples centred on 128.
            points[i * 4] = getWidth() * i / (float) (bytes.length - 1);
            // Adding 128 and narrowing back to byte turns the unsigned sample into a signed
            // offset. 128 (stored as -128) becomes 0 and lands on the middle line. 0 becomes -128
            // and lands on the top edge. 255 (stored as -1) becomes 127, just above the bottom
            // edge.
            points[i * 4 + 1] = getHeight() / 2f + ((byte) (bytes[i] + 128)) * (getHeight() / 2f) / 128;
            points[i * 4 + 2] = getWidth() * (i + 1) / (float) (bytes.length - 1);
            points[i * 4 + 3] = getHeight() / 2f + ((byte) (bytes[i + 1] + 128)) * (getHeight() / 2f) / 128;
        }
        canvas.drawLines(points, paint);
    }
}
