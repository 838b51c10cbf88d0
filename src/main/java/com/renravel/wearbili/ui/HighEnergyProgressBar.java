/*
 * Extends SeekBar so that, after its normal drawing, it paints four short, semi-transparent
 * vertical ticks at 20%, 40%, 60% and 80% of the view width. The ticks are fixed and do not move
 * with progress or max.
 */
package com.renravel.wearbili.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class HighEnergyProgressBar extends SeekBar {
    private final Paint mMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public HighEnergyProgressBar(Context context) {
        super(context);
        init();
    }

    public HighEnergyProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HighEnergyProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mMarkerPaint.setColor(0xAAFEFEFE); // Semi-transparent near-white
        mMarkerPaint.setStrokeWidth(3f);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        int width = getWidth();
        int height = getHeight();
        
        // Draw 4 markers at 20%, 40%, 60%, 80% of the width
        float[] peaks = {0.2f, 0.4f, 0.6f, 0.8f};
        
        for (float peak : peaks) {
            // The x position uses the full view width, not the padded track area, so on a view 200
            // wide the ticks fall at 40, 80, 120 and 160 whatever the padding.
            float x = width * peak;
            // Draw a short vertical line
            canvas.drawLine(x, height * 0.25f, x, height * 0.75f, mMarkerPaint);
        }
    }
}
