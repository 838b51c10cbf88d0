/*
 * Draws a battery icon from the view's own size: an outlined rounded body, a small outlined cap on
 * the right, and a solid bar inside the body whose width follows a 0–100 level. setPower clamps
 * the level and calls invalidate, so onDraw picks up the new value on the next frame.
 */
package com.renravel.wearbili.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class BatteryView extends View {
    private final Paint mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Starts at 100, so the icon draws full until setPower is first called.
     */
    private int mPower = 100;

    public BatteryView(Context context) {
        super(context);
        init();
    }

    public BatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BatteryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setStrokeWidth(2f);
        mStrokePaint.setColor(0xFFFFFFFF); // White

        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setColor(0xFFFFFFFF);
    }

    public void setPower(int power) {
        // Out-of-range input is clamped rather than rejected: setPower(150) stores 100 and
        // setPower(-5) stores 0.
        mPower = Math.max(0, Math.min(100, power));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        int width = getWidth();
        int height = getHeight();
        float padding = 1f;
        float headWidth = 4f;
        
        // Draw battery body
        RectF bodyRect = new RectF(padding, padding, width - headWidth - padding, height - padding);
        // The body stops headWidth short of the right edge, which leaves room for the cap drawn
        // next.
        canvas.drawRoundRect(bodyRect, 2f, 2f, mStrokePaint);

        // Draw battery head
        float headHeight = height * 0.4f;
        // The cap is 40% of the height and centred vertically: with a height of 20 it is 8 tall
        // and starts at 6.
        float headTop = (height - headHeight) / 2f;
        canvas.drawRect(bodyRect.right, headTop, width - padding, headTop + headHeight, mStrokePaint);

        // Draw fill level
        // Margin inside body
        float margin = 2f;
        float fillMaxWidth = bodyRect.width() - margin * 2;
        // Worked example: with a width of 40 the body's right edge is 35 and its width is 34, so
        // the maximum fill is 30; at power 50 the bar is 15 wide.
        float fillWidth = fillMaxWidth * (mPower / 100f);
        
        RectF fillRect = new RectF(
                bodyRect.left + margin,
                bodyRect.top + margin,
                bodyRect.left + margin + fillWidth,
                bodyRect.bottom - margin
        );
        
        canvas.drawRect(fillRect, mFillPaint);
    }
}
