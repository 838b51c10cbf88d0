/*
 * Plays one video full screen and keeps the screen on. onCreate builds a repository and a
 * VideoPlaybackController, finds its views by their position in the layout, shows the title from
 * the intent, wires four buttons and starts a detail fetch for the bvid extra. The fetch runs on a
 * single background thread and hands its result back to the UI thread through small Runnable
 * classes, which fill the info and status text and load the detail into the controller. Lifecycle
 * callbacks forward pause and resume to the controller. Leaving through back, the back button or
 * destruction stores the controller's current progress as the result under EXTRA_PROGRESS.
 */
package com.renravel.wearbili;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.renravel.wearbili.bili.BiliVideoRepository;
import com.renravel.wearbili.bili.model.VideoDetailData;
import com.renravel.wearbili.ui.VideoPlaybackController;
import com.renravel.wearbili.ui.ViewTreeBinder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VideoPlayerActivity extends Activity {
    /**
     * Intent keys: callers pass EXTRA_BVID and EXTRA_TITLE in, and EXTRA_PROGRESS carries the
     * playback position back out in the result.
     */
    public static final String EXTRA_BVID = "extra_bvid";
    public static final String EXTRA_PROGRESS = "extra_progress";
    public static final String EXTRA_TITLE = "extra_title";
    private VideoPlaybackController mPlaybackController;
    private BiliVideoRepository mRepository;
    private Button mBtnPlayerBack;
    private Button mBtnVolumeCut;
    private Button mBtnVolumeAdd;
    private Button mBtnRotateScreen;
    private TextView mTvPlayerInfo;
    private TextView mTvPlayStatus;
    private AudioManager mAudioManager;
    /**
     * One worker thread, so fetches run in submission order and never on the UI thread; onDestroy
     * shuts it down.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        // Keeps the display awake for as long as this activity's window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mRepository = new BiliVideoRepository(this);
        mPlaybackController = new VideoPlaybackController(this, mRepository);
        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // bindViews must run before bindInitialTitle and bindVideo, which write to the text views
        // it assigns, and before listeners are set on the buttons it assigns.
        bindViews();
        bindInitialTitle();
        mBtnPlayerBack.setOnClickListener(new BackButtonListener());
        mBtnVolumeAdd.setOnClickListener(new VolumeUpListener());
        mBtnVolumeCut.setOnClickListener(new VolumeDownListener());
        mBtnRotateScreen.setOnClickListener(new RotateClickListener());
        // Started last, once every view and the controller exist, because the fetch result is
        // posted back to both.
        bindVideo();
    }

    private void bindViews() {
        // Views are picked by their position in the layout tree.
        View root = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        // Gathers the views under the content root in the order collect returns them; the fixed
        // indexes below depend on that order.
        List<Button> buttons = ViewTreeBinder.collect(root, Button.class);
        List<TextView> textViews = ViewTreeBinder.collect(root, TextView.class);
        // Button extends TextView, so buttons are removed from the text list and the indexes below
        // count only plain text views.
        List<TextView> plainTextViews = new ArrayList<TextView>();
        for (int i = 0; i < textViews.size(); i++) {
            TextView item = textViews.get(i);
            if (!(item instanceof Button)) {
                plainTextViews.add(item);
            }
        }
        // Needs at least eight buttons and three plain text views, otherwise get throws
        // IndexOutOfBoundsException and onCreate fails; buttons 1 to 4 and text view 0 are not
        // bound here.
        mBtnPlayerBack = buttons.get(0);
        mBtnVolumeCut = buttons.get(5);
        mBtnVolumeAdd = buttons.get(6);
        mBtnRotateScreen = buttons.get(7);
        mTvPlayerInfo = plainTextViews.get(1);
        mTvPlayStatus = plainTextViews.get(2);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Reads the progress for the result before stop is called on the controller; shutdownNow
        // then drops queued fetches and interrupts a running one.
        setResult();
        mPlaybackController.stop();
        mExecutor.shutdownNow();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPlaybackController.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPlaybackController.onResume();
        // Immersive flags can be cleared while the activity is away, so they are set again each
        // time it returns.
        hideSystemUi();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Pauses playback when the user navigates away, for example with the home button, which
        // Android reports before onPause.
        mPlaybackController.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Hides the bars again when focus returns, for example after a dialog or the notification
        // shade closes.
        if (hasFocus) {
            hideSystemUi();
        }
    }

    @Override
    public void onBackPressed() {
        // Sets the progress result before finish so the caller receives it; the default back
        // handling is not called.
        setResult();
        finish();
    }

    private void bindInitialTitle() {
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        // A null or empty title writes nothing, so the layout's own text stays.
        if (!TextUtils.isEmpty(title) && mTvPlayerInfo != null) {
            mTvPlayerInfo.setText(title);
        }
    }

    private void bindVideo() {
        String bvid = getIntent().getStringExtra(EXTRA_BVID);
        // Without a bvid no fetch is started, and only the unavailable message is shown.
        if (TextUtils.isEmpty(bvid)) {
            if (mTvPlayStatus != null) {
                mTvPlayStatus.setText(getString(R.string.video_player_unavailable));
            }
            return;
        }
        if (mTvPlayStatus != null) {
            mTvPlayStatus.setText(getString(R.string.video_player_loading));
        }
        // Network work goes to the worker thread, and FetchVideoTask posts the outcome back with
        // runOnUiThread.
        mExecutor.execute(new FetchVideoTask(bvid));
    }

    private void setResult() {
        // Returns without setting any result if the controller was never created.
        if (mPlaybackController == null) {
            return;
        }
        Intent data = new Intent();
        // The result is always RESULT_OK and carries whatever getCurrentProgress reports at this
        // moment.
        data.putExtra(EXTRA_PROGRESS, mPlaybackController.getCurrentProgress());
        setResult(Activity.RESULT_OK, data);
    }

    private void hideSystemUi() {
        // STICKY keeps the bars hidden; a swipe shows them only briefly and does not clear these
        // flags.
        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    }

    class BackButtonListener implements View.OnClickListener {
        /**
         * Holds the outer activity explicitly; each inner class below uses the same pattern.
         */
        private final VideoPlayerActivity activity = VideoPlayerActivity.this;

        @Override
        public void onClick(View view) {
            // Same exit path as onBackPressed: the result is set first, then finish is called.
            activity.setResult();
            activity.finish();
        }
    }

    /**
     * Loads an already fetched detail into the controller without touching the info or status
     * text.
     */
    class SilentApplyVideoTask implements Runnable {
        private final VideoPlayerActivity activity = VideoPlayerActivity.this;
        private final VideoDetailData detail;

        SilentApplyVideoTask(VideoDetailData detail) {
            this.detail = detail;
        }

        @Override
        public void run() {
            // Posted through runOnUiThread, so the controller is only called from the UI thread.
            activity.mPlaybackController.loadVideo(detail);
        }
    }

    /**
     * Same effect as SilentApplyVideoTask: it passes the detail to loadVideo and does nothing
     * else.
     */
    class LoadVideoTask implements Runnable {
        private final VideoPlayerActivity activity = VideoPlayerActivity.this;
        private final VideoDetailData detail;

        LoadVideoTask(VideoDetailData detail) {
            this.detail = detail;
        }

        @Override
        public void run() {
            activity.mPlaybackController.loadVideo(detail);
        }
    }

    class SilentFetchVideoTask implements Runnable {
        private final VideoPlayerActivity activity = VideoPlayerActivity.this;
        private final String bvid;

        SilentFetchVideoTask(String bvid) {
            this.bvid = bvid;
        }

        @Override
        public void run() {
            try {
                // Any exception is swallowed, so a failed fetch here leaves the screen unchanged.
                VideoDetailData detail = activity.mRepository.getVideoDetail(bvid);
                activity.runOnUiThread(new SilentApplyVideoTask(detail));
            } catch (Exception ignored) {
            }
        }
    }

    class ShowErrorMessageTask implements Runnable {
        private final VideoPlayerActivity activity = VideoPlayerActivity.this;
        private final Exception error;

        ShowErrorMessageTask(Exception error) {
            this.error = error;
        }

        @Override
        public void run() {
            String message = error.getMessage();
            // Shows the raw message, or the exception's simple class name when the message is null
            // or empty; for example, an IOException with no message shows "IOException".
            activity.mTvPlayStatus.setText(TextUtils.isEmpty(message) ? error.getClass().getSimpleName() : message);
        }
    }

    class ShowVideoInfoTask implements Runnable {
        private final VideoPlayerActivity activity = VideoPlayerActivity.this;
        private final VideoDetailData detail;

        ShowVideoInfoTask(VideoDetailData detail) {
            this.detail = detail;
        }

        @Override
        public void run() {
            // The title replaces the intent title in the info line, and the owner name replaces
            // the loading text in the status line, before playback is loaded.
            activity.mTvPlayerInfo.setText(detail.getTitle());
            activity.mTvPlayStatus.setText(detail.getOwnerName());
            activity.mPlaybackController.loadVideo(detail);
        }
    }

    class FetchVideoTask implements Runnable {
        private final VideoPlayerActivity activity = VideoPlayerActivity.this;
        private final String bvid;

        FetchVideoTask(String bvid) {
            this.bvid = bvid;
        }

        @Override
        public void run() {
            try {
                // A blocking call on the worker thread; both outcomes are handed to the UI thread
                // because views may only be changed there.
                VideoDetailData detail = activity.mRepository.getVideoDetail(bvid);
                activity.runOnUiThread(activity.new ShowVideoInfoTask(detail));
            } catch (Exception error) {
                // Every exception, not only I/O errors, is shown as a formatted error in the
                // status line.
                activity.runOnUiThread(new ShowFetchErrorTask(error));
            }
        }

        /**
         * Passes a detail to the controller through the enclosing task's activity reference.
         */
        class ApplyVideoTask implements Runnable {
            private final FetchVideoTask task = FetchVideoTask.this;
            private final VideoDetailData detail;

            ApplyVideoTask(VideoDetailData detail) {
                this.detail = detail;
            }

            @Override
            public void run() {
                task.activity.mPlaybackController.loadVideo(detail);
            }
        }

        class ShowFetchErrorTask implements Runnable {
            private final FetchVideoTask task = FetchVideoTask.this;
            private final Exception error;

            ShowFetchErrorTask(Exception error) {
                this.error = error;
            }

            @Override
            public void run() {
                // Skipped when the status view is null; otherwise the message, or the class name
                // when the message is empty, is formatted into the video_player_error string.
                if (task.activity.mTvPlayStatus != null) {
                    String message = error.getMessage();
                    task.activity.mTvPlayStatus.setText(task.activity.getString(R.string.video_player_error,
                            TextUtils.isEmpty(message) ? error.getClass().getSimpleName() : message));
                }
            }
        }
    }

    private void adjustVolume(boolean increase) {
        if (mAudioManager == null) {
            return;
        }
        // Moves the media stream one step; flags 0 means no system volume panel is shown.
        mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                increase ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, 0);
    }

    private void toggleOrientation() {
        // Any orientation other than sensor landscape, including the unset default, switches to
        // landscape, so the first tap rotates to landscape and the next tap returns to portrait.
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    /**
     * The three listeners below only forward clicks: up and down go to adjustVolume, and rotate
     * goes to toggleOrientation.
     */
    class VolumeUpListener implements View.OnClickListener {
        private final VideoPlayerActivity activity = VideoPlayerActivity.this;

        @Override
        public void onClick(View view) {
            activity.adjustVolume(true);
        }
    }

    class VolumeDownListener implements View.OnClickListener {
        private final VideoPlayerActivity activity = VideoPlayerActivity.this;

        @Override
        public void onClick(View view) {
            activity.adjustVolume(false);
        }
    }

    class RotateClickListener implements View.OnClickListener {
        private final VideoPlayerActivity activity = VideoPlayerActivity.this;

        @Override
        public void onClick(View view) {
            activity.toggleOrientation();
        }
    }
}
