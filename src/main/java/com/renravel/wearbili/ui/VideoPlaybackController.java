package com.renravel.wearbili.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.renravel.wearbili.R;
import com.renravel.wearbili.bili.BiliVideoRepository;
import com.renravel.wearbili.bili.UserSessionManager;
import com.renravel.wearbili.bili.model.DanmakuItem;
import com.renravel.wearbili.bili.model.VideoDetailData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Plays one video in the player screen's VideoView and drives its bars, seek bar, danmaku layer,
 * speed and saved progress. Must be used on the main thread.
 */
public class VideoPlaybackController {
    private static final float[] SPEEDS = {1.0f, 1.5f, 2.0f};
    private static final long TICK_MS = 250L;
    private static final long HIDE_DELAY_MS = 3000L;
    /** A danmaku line stays on screen this long. */
    private static final long DANMAKU_SHOW_MS = 4000L;
    private static final int DANMAKU_LANES = 4;

    private final Activity mActivity;
    private final BiliVideoRepository mRepository;
    /** Fetches run one at a time on this thread; results are posted to mHandler. */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mTicker = new ProgressTicker();
    private final Runnable mHideControls = new HideControlsTask();
    private final BroadcastReceiver mBatteryReceiver = new BatteryReceiver();

    private final VideoView mVideoView;
    private final FrameLayout mDanmakuContainer;
    private final View mTopControl;
    private final View mBottomControl;
    private final SeekBar mSeekBar;
    private final BatteryView mBattery;
    private final TextView mTvPlayStatus;
    private final TextView mTvPlayTime;
    private final TextView mTvPlayDuration;
    private final Button mBtnPlayPause;
    private final PlayerGestureController mGestureController;

    private String mBvid;
    private MediaPlayer mMediaPlayer;
    private boolean mPrepared;
    private int mStartPosition;
    /** The wanted state: VideoView.isPlaying() stays false until the stream is prepared. */
    private boolean mPlaying;
    private boolean mCompleted;
    private boolean mResumeOnResume;
    private boolean mStopped;
    private boolean mTouching;
    private boolean mTapping;
    private int mSpeedIndex;
    private boolean mDanmakuOn = true;
    /** Set whole from the fetch thread; the ticker only reads it. */
    private volatile List<DanmakuItem> mDanmaku = new ArrayList<DanmakuItem>();
    private int mDanmakuMark;
    private int mDanmakuLane;

    public VideoPlaybackController(Activity activity, BiliVideoRepository repository) {
        mActivity = activity;
        mRepository = repository;
        View root = activity.findViewById(R.id.playerRoot);
        mVideoView = activity.findViewById(R.id.videoView);
        mDanmakuContainer = activity.findViewById(R.id.danmakuContainer);
        mTopControl = activity.findViewById(R.id.topControl);
        mBottomControl = activity.findViewById(R.id.bottomControl);
        mSeekBar = activity.findViewById(R.id.seekPlayProgress);
        mBattery = activity.findViewById(R.id.playerBattery);
        mTvPlayStatus = activity.findViewById(R.id.tvPlayStatus);
        mTvPlayTime = activity.findViewById(R.id.tvPlayTime);
        mTvPlayDuration = activity.findViewById(R.id.tvPlayDuration);
        mBtnPlayPause = activity.findViewById(R.id.btnPlayPause);
        mGestureController = new PlayerGestureController(root, mVideoView, mSeekBar, new GestureCallback());

        mVideoView.setOnPreparedListener(new PreparedListener());
        mVideoView.setOnCompletionListener(new CompletionListener());
        mVideoView.setOnErrorListener(new ErrorListener());
        root.setOnTouchListener(new RootTouchListener());
        mSeekBar.setOnSeekBarChangeListener(new SeekListener());
        mBtnPlayPause.setOnClickListener(new PlayPauseListener());
        activity.findViewById(R.id.btnDanmakuToggle).setOnClickListener(new DanmakuToggleListener());
        activity.findViewById(R.id.btnSpeed).setOnClickListener(new SpeedListener());
        activity.findViewById(R.id.btnFullscreen).setOnClickListener(new FullscreenListener());
        // The battery broadcast is sticky, so registering delivers the current level at once.
        activity.registerReceiver(mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /** Fetches the play URL and danmaku of the video's cid, then plays from the saved progress. */
    public void loadVideo(VideoDetailData detail) {
        mBvid = detail.getBvid();
        // Read now, so a pause while the URL is fetched saves this back instead of 0.
        mStartPosition = UserSessionManager.getPlaybackProgress(mActivity, mBvid);
        mExecutor.execute(new FetchPlaybackTask(detail.getBvid(), detail.getCid()));
    }

    public void onPause() {
        // onUserLeaveHint and onPause both land here; only the first call sees mPlaying.
        if (mPlaying) {
            mResumeOnResume = true;
            pauseVideo();
        }
        saveProgress();
    }

    public void onResume() {
        if (mResumeOnResume) {
            mResumeOnResume = false;
            startVideo();
        }
    }

    public void stop() {
        saveProgress();
        mStopped = true;
        mVideoView.stopPlayback();
        mHandler.removeCallbacksAndMessages(null);
        mActivity.unregisterReceiver(mBatteryReceiver);
        mExecutor.shutdownNow();
    }

    /**
     * The position in ms. Until the stream is prepared VideoView answers 0, so the position it was
     * sent to stands, and leaving during buffering keeps the saved progress.
     */
    public int getCurrentProgress() {
        return mPrepared ? mVideoView.getCurrentPosition() : mStartPosition;
    }

    private void saveProgress() {
        if (mBvid != null) {
            UserSessionManager.savePlaybackProgress(mActivity, mBvid, getCurrentProgress());
        }
    }

    private void startVideo() {
        mVideoView.start();
        mPlaying = true;
        mCompleted = false;
        applySpeed();
        updatePlayButton();
        scheduleHideControls();
    }

    private void pauseVideo() {
        mVideoView.pause();
        mPlaying = false;
        updatePlayButton();
    }

    private void updatePlayButton() {
        mBtnPlayPause.setText(mPlaying ? R.string.video_play_pause
                : mCompleted ? R.string.video_play_replay : R.string.video_play_resume);
    }

    /** setPlaybackParams starts a paused player, so the speed is only applied while playing. */
    private void applySpeed() {
        if (mMediaPlayer != null && mPlaying) {
            mMediaPlayer.setPlaybackParams(mMediaPlayer.getPlaybackParams().setSpeed(SPEEDS[mSpeedIndex]));
        }
    }

    private void setControlsVisible(boolean visible) {
        mTopControl.setVisibility(visible ? View.VISIBLE : View.GONE);
        mBottomControl.setVisibility(visible ? View.VISIBLE : View.GONE);
        mHandler.removeCallbacks(mHideControls);
    }

    private void scheduleHideControls() {
        mHandler.removeCallbacks(mHideControls);
        mHandler.postDelayed(mHideControls, HIDE_DELAY_MS);
    }

    private static String formatTime(int ms) {
        int seconds = Math.max(0, ms) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Shows the lines whose time falls between the last tick and this one. A jump back or of more
     * than 2 s forward is a seek: the mark moves and the skipped lines stay unshown.
     */
    private void showDueDanmaku(int position) {
        int mark = mDanmakuMark;
        mDanmakuMark = position;
        if (!mDanmakuOn || position < mark || position - mark > 2000) {
            return;
        }
        for (DanmakuItem item : mDanmaku) {
            float ms = item.getTime() * 1000f;
            if (ms > mark && ms <= position) {
                addDanmakuLine(item);
            }
        }
    }

    private void addDanmakuLine(DanmakuItem item) {
        TextView line = new TextView(mActivity);
        line.setText(item.getText());
        line.setTextColor(0xFF000000 | item.getColor());
        line.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        line.setSingleLine(true);
        line.setShadowLayer(2f, 1f, 1f, Color.BLACK);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL);
        // Lanes start below the top bar and take turns, so lines that come together do not overlap.
        float density = mActivity.getResources().getDisplayMetrics().density;
        params.topMargin = (int) ((96 + 22 * mDanmakuLane) * density);
        mDanmakuLane = (mDanmakuLane + 1) % DANMAKU_LANES;
        mDanmakuContainer.addView(line, params);
        mHandler.postDelayed(new RemoveDanmakuTask(line), DANMAKU_SHOW_MS);
    }

    class FetchPlaybackTask implements Runnable {
        private final String bvid;
        private final long cid;

        FetchPlaybackTask(String bvid, long cid) {
            this.bvid = bvid;
            this.cid = cid;
        }

        @Override
        public void run() {
            try {
                mHandler.post(new StartPlaybackTask(mRepository.getPlayUrl(bvid, cid)));
            } catch (Exception error) {
                mHandler.post(new ShowErrorTask(error));
                return;
            }
            // Danmaku are extra: without them the video still plays.
            try {
                mDanmaku = mRepository.getDanmaku(cid);
            } catch (Exception ignored) {
            }
        }
    }

    class StartPlaybackTask implements Runnable {
        private final String url;

        StartPlaybackTask(String url) {
            this.url = url;
        }

        @Override
        public void run() {
            // A fetch finishing after stop() must not start a player nobody sees.
            if (mStopped) {
                return;
            }
            Map<String, String> headers = new HashMap<String, String>();
            // The video hosts refuse stream requests that do not come from the site's pages.
            headers.put("Referer", "https://www.bilibili.com/");
            mVideoView.setVideoURI(Uri.parse(url), headers);
            mVideoView.seekTo(mStartPosition);
            mDanmakuMark = mStartPosition;
            startVideo();
            mTvPlayStatus.setText(R.string.video_player_ready);
            mHandler.post(mTicker);
        }
    }

    class ShowErrorTask implements Runnable {
        private final Exception error;

        ShowErrorTask(Exception error) {
            this.error = error;
        }

        @Override
        public void run() {
            String message = error.getMessage();
            mTvPlayStatus.setText(mActivity.getString(R.string.video_player_error,
                    TextUtils.isEmpty(message) ? error.getClass().getSimpleName() : message));
        }
    }

    class RemoveDanmakuTask implements Runnable {
        private final View line;

        RemoveDanmakuTask(View line) {
            this.line = line;
        }

        @Override
        public void run() {
            mDanmakuContainer.removeView(line);
        }
    }

    /** Keeps the seek bar, time labels and danmaku current, four times a second until stop(). */
    class ProgressTicker implements Runnable {
        @Override
        public void run() {
            int position = getCurrentProgress();
            int duration = mVideoView.getDuration();
            // While a finger is on the player a drag-seek owns the bar; its target stays until release.
            if (!mTouching && duration > 0) {
                mSeekBar.setMax(duration);
                mSeekBar.setProgress(position);
            }
            mTvPlayTime.setText(formatTime(position));
            mTvPlayDuration.setText(formatTime(Math.max(0, duration)));
            showDueDanmaku(position);
            mHandler.postDelayed(this, TICK_MS);
        }
    }

    class HideControlsTask implements Runnable {
        @Override
        public void run() {
            // The bars stay while paused, where the user is likely to want them.
            if (mPlaying) {
                setControlsVisible(false);
            }
        }
    }

    class PreparedListener implements MediaPlayer.OnPreparedListener {
        @Override
        public void onPrepared(MediaPlayer player) {
            mMediaPlayer = player;
            mPrepared = true;
            // A speed picked while the stream was loading is applied now.
            if (mSpeedIndex != 0) {
                applySpeed();
            }
        }
    }

    class CompletionListener implements MediaPlayer.OnCompletionListener {
        @Override
        public void onCompletion(MediaPlayer player) {
            mPlaying = false;
            mCompleted = true;
            updatePlayButton();
            setControlsVisible(true);
        }
    }

    class ErrorListener implements MediaPlayer.OnErrorListener {
        @Override
        public boolean onError(MediaPlayer player, int what, int extra) {
            mPlaying = false;
            updatePlayButton();
            mTvPlayStatus.setText(mActivity.getString(R.string.video_player_error, what + "/" + extra));
            // Handled: VideoView would otherwise open its own error dialog.
            return true;
        }
    }

    class GestureCallback implements PlayerGestureController.Callback {
        @Override
        public void showStatus(String text) {
            mTvPlayStatus.setText(text);
        }

        @Override
        public void scheduleHideControls() {
            VideoPlaybackController.this.scheduleHideControls();
        }

        @Override
        public String formatTime(int ms) {
            return VideoPlaybackController.formatTime(ms);
        }
    }

    /**
     * Touches not taken by a control go to the gesture controller first. A touch it never claims
     * is a tap, which shows or hides the bars.
     */
    class RootTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            int action = event.getActionMasked();
            mTouching = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
            if (action == MotionEvent.ACTION_DOWN) {
                mTapping = true;
            }
            if (mGestureController.onTouch(event)) {
                mTapping = false;
            } else if (action == MotionEvent.ACTION_UP && mTapping) {
                boolean show = mTopControl.getVisibility() != View.VISIBLE;
                setControlsVisible(show);
                if (show) {
                    scheduleHideControls();
                }
            }
            // The down is claimed even though the gesture controller passes on it, else the
            // moves and the up would not come here.
            return true;
        }
    }

    class SeekListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                mTvPlayTime.setText(formatTime(progress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            mTouching = true;
            mHandler.removeCallbacks(mHideControls);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            mTouching = false;
            mVideoView.seekTo(seekBar.getProgress());
            mCompleted = false;
            updatePlayButton();
            mTvPlayStatus.setText(mActivity.getString(R.string.video_seek_to, formatTime(seekBar.getProgress())));
            scheduleHideControls();
        }
    }

    class PlayPauseListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (mPlaying) {
                pauseVideo();
                return;
            }
            // After the end, start() plays from the beginning again (or from where it was seeked to).
            startVideo();
        }
    }

    class DanmakuToggleListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            mDanmakuOn = !mDanmakuOn;
            mDanmakuContainer.setVisibility(mDanmakuOn ? View.VISIBLE : View.GONE);
            ((Button) view).setText(mDanmakuOn ? R.string.video_danmaku_on : R.string.video_danmaku_off);
        }
    }

    /** Cycles 1.0x, 1.5x, 2.0x and back to 1.0x. */
    class SpeedListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            mSpeedIndex = (mSpeedIndex + 1) % SPEEDS.length;
            ((Button) view).setText(mSpeedIndex == 0 ? mActivity.getString(R.string.video_speed_default)
                    : mActivity.getString(R.string.video_play_speeding, String.valueOf(SPEEDS[mSpeedIndex])));
            applySpeed();
        }
    }

    /** Hides both bars until the next tap on the player. */
    class FullscreenListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            setControlsVisible(false);
        }
    }

    class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int scale = Math.max(1, intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100));
            mBattery.setPower(intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / scale);
        }
    }
}
