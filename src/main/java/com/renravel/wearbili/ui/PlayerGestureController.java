/*
 * Turns touches on a player surface into two gestures: a two-finger pinch that zooms the video
 * view between 1x and 3x, and a one-finger horizontal drag that scrubs the seek bar and seeks when
 * the finger lifts. onTouch works as a small state machine on mScaling and mSeeking. The down
 * event records the start point and playback position, each move either scales or scrubs, and up
 * or cancel finishes whichever gesture is active. ScaleListener writes the same private fields
 * when a ScaleGestureDetector drives it, so its zoom and the pinch path in onTouch share their
 * starting scale.
 */
package com.renravel.wearbili.ui;

import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.SeekBar;
import android.widget.VideoView;

public class PlayerGestureController {
    public interface Callback {
        void showStatus(String text);

        void scheduleHideControls();

        String formatTime(int ms);
    }

    private final View mTargetView;

    private final VideoView mVideoView;

    private final SeekBar mSeekBar;

    private final Callback mCallback;

    /**
     * Minimum horizontal travel in pixels before a drag counts as seeking: 18 density-independent
     * pixels, e.g. 36 px at density 2.
     */
    private final float mDragSlop;
    private float mInitialSpan;
    private boolean mScaling;
    private boolean mSeeking;
    private float mDownX;
    private float mDownY;
    private int mSeekStart;
    private float mInitialScale;

    public PlayerGestureController(View targetView,
                                   VideoView videoView,
                                   SeekBar seekBar,
                                   Callback callback) {
        mTargetView = targetView;
        mVideoView = videoView;
        mSeekBar = seekBar;
        mCallback = callback;
        mDragSlop = 18f * targetView.getResources().getDisplayMetrics().density;
    }

    public boolean onTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                mSeeking = false;
                // The drag offset is added to this playback position, so the scrub starts from
                // where the video was at touch-down.
                mSeekStart = mVideoView == null ? 0 : mVideoView.getCurrentPosition();
                return false;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() >= 2) {
                    mScaling = true;
                    mSeeking = false;
                    mInitialSpan = calculateSpan(event);
                    // The pinch starts from the current zoom, floored at 1, so repeated pinches
                    // build on each other.
                    mInitialScale = mVideoView.getScaleX();
                    if (mInitialScale < 1f) {
                        mInitialScale = 1f;
                    }
                    return true;
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                if (mScaling && event.getPointerCount() >= 2) {
                    float span = calculateSpan(event);
                    // Skips the frame instead of dividing by a zero or NaN starting span; the
                    // negated test also catches NaN.
                    if (!(mInitialSpan > 0f) || span <= 0f) {
                        return true;
                    }
                    // Scales the starting zoom by the finger spread, e.g. 1.5 × (300 / 200) =
                    // 2.25, then clamps it to [1, 3].
                    float scale = mInitialScale * (span / mInitialSpan);
                    if (scale < 1f) {
                        scale = 1f;
                    }
                    if (scale > 3f) {
                        scale = 3f;
                    }
                    // Zoom within 3% of 1 snaps to exactly 1, and the pan is cleared so the
                    // unzoomed video sits in place.
                    if (scale <= 1.03f) {
                        scale = 1f;
                    }
                    mVideoView.setScaleX(scale);
                    mVideoView.setScaleY(scale);
                    if (scale == 1f) {
                        mVideoView.setTranslationX(0f);
                        mVideoView.setTranslationY(0f);
                    }
                    return true;
                }
                // While zoomed, one-finger moves are consumed but never scrub, so panning a zoomed
                // video cannot seek.
                if (mVideoView.getScaleX() > 1.01f) {
                    return true;
                }
                float dx = event.getX() - mDownX;
                float dy = event.getY() - mDownY;
                if (!mSeeking) {
                    // A drag starts seeking only if it is more horizontal than vertical and passes
                    // both 60 px and the drag slop; until then the move is left unhandled.
                    if (Math.abs(dx) > 60f && Math.abs(dx) > Math.abs(dy) && Math.abs(dx) >= mDragSlop) {
                        mSeeking = true;
                    } else {
                        return false;
                    }
                }
                // One full view-width drag spans the whole duration, e.g. width 400, dx 100,
                // duration 600000 gives +150000 ms, clamped to [0, duration]; flooring the
                // duration at 1 keeps the result from being zero.
                int duration = Math.max(1, mVideoView.getDuration());
                int delta = (int) (dx / Math.max(1f, mTargetView.getWidth()) * duration);
                int target = Math.max(0, Math.min(duration, mSeekStart + delta));
                // Only the seek bar and status text change while dragging; the actual seek reads
                // this progress back on release.
                mSeekBar.setProgress(target);
                mCallback.showStatus(mCallback.formatTime(target));
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                if (mScaling) {
                    finishScale();
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            // When neither gesture is active, this case falls through to the default and returns
            // false.
            case MotionEvent.ACTION_CANCEL:
                if (mScaling) {
                    finishScale();
                    return true;
                }
                if (mSeeking) {
                    mVideoView.seekTo(mSeekBar.getProgress());
                    mCallback.scheduleHideControls();
                    mSeeking = false;
                    return true;
                }
            default:
                return false;
        }
    }

    /**
     * Ends a pinch: zoom at or below 1.08 snaps back to 1 with the pan cleared, and whatever zoom
     * remains becomes the start for the next pinch.
     */
    private void finishScale() {
        mScaling = false;
        if (mVideoView.getScaleX() <= 1.08f) {
            mVideoView.setScaleX(1f);
            mVideoView.setScaleY(1f);
            mVideoView.setTranslationX(0f);
            mVideoView.setTranslationY(0f);
        }
        mInitialSpan = 0f;
        mInitialScale = mVideoView.getScaleX();
    }

    /**
     * Straight-line distance between the first two pointers, e.g. (0,0) and (30,40) give 50;
     * returns 0 with fewer than two pointers.
     */
    private float calculateSpan(MotionEvent event) {
        if (event == null || event.getPointerCount() < 2) {
            return 0f;
        }
        float dx = event.getX(1) - event.getX(0);
        float dy = event.getY(1) - event.getY(0);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Zoom handler for a ScaleGestureDetector that writes the controller's private state directly,
     * so it must be built with the same controller and video view.
     */
    static class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private final PlayerGestureController controller;
        private final VideoView videoView;

        ScaleListener(PlayerGestureController controller, VideoView videoView) {
            this.controller = controller;
            this.videoView = videoView;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            controller.mScaling = true;
            controller.mSeeking = false;
            controller.mInitialSpan = videoView.getScaleX();
            controller.mInitialScale = videoView.getScaleX();
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The detector's factor is relative to its previous event, so multiplying into
            // mInitialScale accumulates the zoom across the pinch.
            float factor = detector.getScaleFactor();
            if (Float.isNaN(factor) || Float.isInfinite(factor)) {
                return false;
            }
            // Clamped to [1, 3], e.g. 2.8 × 1.2 = 3.36 becomes 3.
            float nextScale = Math.max(1f, Math.min(3f, controller.mInitialScale * factor));
            controller.mInitialScale = nextScale;
            videoView.setScaleX(nextScale);
            videoView.setScaleY(nextScale);
            // Near 1x the view snaps to exactly 1 and its pan is cleared, matching the touch path.
            if (nextScale <= 1.02f) {
                controller.mInitialScale = 1f;
                videoView.setScaleX(1f);
                videoView.setScaleY(1f);
                videoView.setTranslationX(0f);
                videoView.setTranslationY(0f);
            }
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            controller.mScaling = false;
            float current = videoView.getScaleX();
            // Zoom at or below 1.08 animates back to 1x with no pan over 120 ms; larger zoom is
            // kept as the next starting scale.
            if (current <= 1.08f) {
                controller.mInitialScale = 1f;
                videoView.animate().scaleX(1f).scaleY(1f).translationX(0f).translationY(0f).setDuration(120L).start();
            } else {
                controller.mInitialScale = current;
            }
        }
    }

}
