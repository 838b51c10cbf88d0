/*
 * Shows the current time as 24-hour HH:mm text, refreshed every 30 seconds while the view is
 * attached to a window. Attaching posts the ticker once on the main looper, and each run
 * reschedules itself. Detaching removes pending ticks so the loop stops.
 */
package com.renravel.wearbili.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Date;

public class PlayerTextClock extends TextView {
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mTicker = new ClockTicker();

    public PlayerTextClock(Context context) {
        super(context);
    }

    public PlayerTextClock(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlayerTextClock(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mHandler.post(mTicker);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Without this removal the ticker would keep posting itself and keep the detached view
        // alive.
        mHandler.removeCallbacks(mTicker);
    }

    class ClockTicker implements Runnable {
        private final PlayerTextClock clock = PlayerTextClock.this;

        @Override
        public void run() {
            clock.setText(DateFormat.format("HH:mm", new Date()));
            // With a 30-second period the shown minute can lag the real one by up to 30 seconds.
            clock.mHandler.postDelayed(this, 30000);
        }
    }

}
