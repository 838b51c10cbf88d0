/*
 * Draws a decorative row of 24 round-capped vertical bars whose heights follow a sine wave shifted
 * by the progress. Bars at or left of the progress point are drawn about twice as tall as the
 * rest. setProgress clamps to [0, 1] and redraws.
 */
package com.renravel.wearbili.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class WaveformPreviewView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mProgress;

    public WaveformPreviewView(Context context) {
        super(context);
        init();
    }

    public WaveformPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WaveformPreviewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mPaint.setColor(0xFF00C2FF);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setProgress(float progress) {
        mProgress = Math.max(0f, Math.min(1f, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) {
            return;
        }
        int bars = 24;
        // Each bar is centered in an equal slot, e.g. width 240 gives 10 px slots, centers at 5,
        // 15, … and 4.5 px strokes.
        float slot = (float) w / bars;
        float center = h / 2f;
        for (int i = 0; i < bars; i++) {
            float x = slot * i + slot * 0.5f;
            float norm = (float) i / bars;
            // The envelope swings between 0.30 and 1.0, and changing progress shifts the wave's
            // phase.
            float envelope = (float) (Math.sin(norm * 6.28f + mProgress * 8f) * 0.35f + 0.65f);
            // Played bars get 95% of the height, the rest 45%; e.g. at progress 0.5 bar 12 (norm
            // 0.5) counts as played.
            float barH = envelope * h * (norm <= mProgress ? 0.95f : 0.45f);
            mPaint.setStrokeWidth(slot * 0.45f);
            canvas.drawLine(x, center - barH / 2f, x, center + barH / 2f, mPaint);
        }
    }
}
