/*
 * Shows up to eight videos for one uploader, identified by the numeric mid and the name from the
 * launching intent. onCreate reads those extras, binds the views by their position in the layout,
 * fills the header, wires the buttons and starts the first load. loadVideos queues a
 * LoadVideosRunnable on a single background thread. That task queries BiliVideoRepository by mid
 * when the mid is positive and by name search otherwise, then posts either the list to bindVideos
 * or the error text to the UI thread. Tapping a row opens the detail screen, and tapping its play
 * icon opens the player.
 */
package com.renravel.wearbili;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renravel.wearbili.bili.BiliVideoRepository;
import com.renravel.wearbili.bili.model.VideoCardItem;
import com.renravel.wearbili.ui.RemoteImageLoader;
import com.renravel.wearbili.ui.ViewTreeBinder;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UpVideosActivity extends Activity {
    public static final String EXTRA_NAME = "extra_name";
    public static final String EXTRA_MID = "extra_mid";

    /**
     * There is one worker thread, so repeated refreshes run their repository calls one after
     * another rather than in parallel; onDestroy shuts it down.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private BiliVideoRepository repository;

    private ImageView ivAvatar;
    private TextView tvTitle;
    private TextView tvSubtitle;
    private TextView tvStatus;
    private LinearLayout container;

    private Button btnRefresh;
    private Button btnDynamics;
    private Button btnBack;

    /**
     * These hold the uploader identity from the intent. upMid is 0 when the extra is absent, and
     * that value switches loading to the name search.
     */
    private String upName;
    private long upMid;
    private String upFace;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_up_videos);

        repository = new BiliVideoRepository(this);
        upName = getIntent().getStringExtra(EXTRA_NAME);
        upMid = getIntent().getLongExtra(EXTRA_MID, 0L);
        // The avatar key has no constant here; openDynamics forwards it under the same literal
        // key.
        upFace = getIntent().getStringExtra("extra_face");

        // Must run before any text or listener is set below, since it assigns every view field
        // used there.
        bindViews();

        btnBack.setOnClickListener(new BackClickListener());

        // A missing or empty name falls back to a generic title instead of putting " 的视频" after an
        // empty string.
        tvTitle.setText(TextUtils.isEmpty(upName) ? "TA 的视频" : upName + " 的视频");
        tvSubtitle.setText(buildSubtitle());

        RemoteImageLoader.get().load(upFace, ivAvatar);

        btnRefresh.setOnClickListener(new RefreshClickListener());
        btnDynamics.setOnClickListener(new DynamicsClickListener());

        loadVideos();
    }

    /**
     * Finds views by position instead of by id. The layout root's children are expected in the
     * order header row, action bar, status text, scroll view, and the action bar's first three
     * buttons in the order refresh, dynamics, back. Reordering the layout means updating these
     * indices.
     */
    private void bindViews() {
        // The first child of the content frame is the root view inflated by setContentView.
        LinearLayout content = (LinearLayout) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);

        // 1. 顶部区域
        ViewGroup headerRow = (ViewGroup) content.getChildAt(0);

        List<ImageView> headerImages = ViewTreeBinder.collect(headerRow, ImageView.class);
        List<TextView> titles = ViewTreeBinder.collect(headerRow, TextView.class);

        // 2. Actions 区域
        ViewGroup actionBar = (ViewGroup) content.getChildAt(1);

        // 3. 视频列表区域
        ScrollView scrollView = (ScrollView) content.getChildAt(3);

        // In the header, the first image is the avatar and the first two texts are the title, then
        // the subtitle.
        ivAvatar = headerImages.get(0);

        tvTitle = titles.get(0);
        tvSubtitle = titles.get(1);

        btnRefresh = ViewTreeBinder.requireAt(actionBar, Button.class, 0);
        btnDynamics = ViewTreeBinder.requireAt(actionBar, Button.class, 1);
        btnBack = ViewTreeBinder.requireAt(actionBar, Button.class, 2);

        tvStatus = (TextView) content.getChildAt(2);
        container = ViewTreeBinder.requireFirst(scrollView, LinearLayout.class);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdownNow also interrupts a load in progress and drops any queued ones.
        executor.shutdownNow();
    }

    private void loadVideos() {
        // The list is cleared before the check, so a refresh never leaves an old list next to the
        // new status.
        container.removeAllViews();
        tvStatus.setText("正在加载视频...");

        // Loading needs either a positive mid or a non-empty name. With neither, the status
        // explains why and no task is queued.
        if (upMid <= 0 && TextUtils.isEmpty(upName)) {
            tvStatus.setText("缺少 UP 信息，暂时无法加载视频");
            return;
        }

        executor.execute(new LoadVideosRunnable());
    }

    private void bindVideos(List<VideoCardItem> items) {
        // Clearing again here means that when two queued refreshes finish in turn, only the last
        // result stays on screen instead of both lists stacking.
        container.removeAllViews();
        if (items == null || items.isEmpty()) {
            tvStatus.setText("暂时没有找到相关视频");
            return;
        }

        // The hint matches the branch LoadVideosRunnable took: a positive mid means the uploader's
        // own latest uploads, otherwise it was a name search.
        tvStatus.setText(upMid > 0 ? "已按最新发布加载，点击视频进入详情" : "当前按名称兜底搜索，点击视频进入详情");

        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < items.size(); i++) {
            VideoCardItem item = items.get(i);
            // Inflated with attachToRoot false, so the row gets the container's layout params but
            // joins the container only through addView below, after its listeners are set.
            View row = inflater.inflate(R.layout.item_related_video, container, false);

            // Row views are picked by order: the images are the cover, then the play icon; the
            // texts are the title, owner and meta.
            List<ImageView> imgs = ViewTreeBinder.collect(row, ImageView.class);
            List<TextView> texts = ViewTreeBinder.collect(row, TextView.class);

            ImageView ivCover = imgs.get(0);
            ImageView ivPlay = imgs.get(1);

            TextView tvVideoTitle = texts.get(0);
            TextView tvOwner = texts.get(1);
            TextView tvMeta = texts.get(2);

            RemoteImageLoader.get().load(item.getCoverUrl(), ivCover);
            tvVideoTitle.setText(item.getTitle());
            tvOwner.setText(item.getOwnerName());
            tvMeta.setText(item.getMetaText());

            // There are two separate targets: the whole row opens the detail screen, and the play
            // icon goes straight to the player.
            row.setOnClickListener(new OpenDetailClickListener(item));
            ivPlay.setOnClickListener(new OpenPlayerClickListener(item));
            container.addView(row);
        }
    }

    /**
     * Example: mid 123 with a name gives "UID 123 · 最新投稿"; mid 123 without a name gives "UID 123";
     * mid 0 with a name gives the name-fallback note; neither gives the no-info text.
     */
    private String buildSubtitle() {
        if (upMid > 0 && !TextUtils.isEmpty(upName)) {
            return "UID " + upMid + " · 最新投稿";
        }
        if (upMid > 0) {
            return "UID " + upMid;
        }
        if (!TextUtils.isEmpty(upName)) {
            return "缺少 UID，当前使用名称兜底";
        }
        return "暂无可用 UP 信息";
    }

    /**
     * Passes on the same three values this screen received, under literal keys that match
     * EXTRA_NAME, EXTRA_MID and the face key read in onCreate.
     */
    private void openDynamics() {
        Intent intent = new Intent(this, UpDynamicsActivity.class);
        intent.putExtra("extra_name", upName);
        intent.putExtra("extra_mid", upMid);
        intent.putExtra("extra_face", upFace);
        startActivity(intent);
    }

    class BackClickListener implements View.OnClickListener {
        private final UpVideosActivity activity = UpVideosActivity.this;

        @Override
        public void onClick(View v) {
            activity.finish();
        }
    }

    class RefreshClickListener implements View.OnClickListener {
        private final UpVideosActivity activity = UpVideosActivity.this;

        @Override
        public void onClick(View v) {
            activity.loadVideos();
        }
    }

    class DynamicsClickListener implements View.OnClickListener {
        private final UpVideosActivity activity = UpVideosActivity.this;

        @Override
        public void onClick(View v) {
            activity.openDynamics();
        }
    }

    /**
     * Only a null item is rejected; an item with an empty bvid is still sent along with its
     * display fields.
     */
    private void openDetail(VideoCardItem item) {
        if (item == null) {
            return;
        }
        Intent intent = new Intent(this, VideoDetailActivity.class);
        intent.putExtra("extra_bvid", item.getBvid());
        intent.putExtra("extra_title", item.getTitle());
        intent.putExtra("extra_cover", item.getCoverUrl());
        intent.putExtra("extra_owner", item.getOwnerName());
        intent.putExtra("extra_meta", item.getMetaText());
        startActivity(intent);
    }

    private void openPlayer(VideoCardItem item) {
        // The player needs a bvid, so items without one are ignored.
        if (item == null || TextUtils.isEmpty(item.getBvid())) {
            return;
        }
        Intent intent = new Intent(this, VideoPlayerActivity.class);
        intent.putExtra("extra_bvid", item.getBvid());
        intent.putExtra("extra_title", item.getTitle());
        startActivity(intent);
    }

    class LoadVideosRunnable implements Runnable {
        private final UpVideosActivity activity = UpVideosActivity.this;

        LoadVideosRunnable() {
        }

        @Override
        public void run() {
            // Runs on the executor thread, and touches views only through runOnUiThread.
            try {
                List<VideoCardItem> items;
                // Both calls ask for at most 8 items. For example, upMid 0 with the name "abc"
                // searches for "abc".
                if (activity.upMid > 0) {
                    items = activity.repository.getUserVideos(activity.upMid, 8);
                } else {
                    items = activity.repository.searchVideos(activity.upName, 8);
                }
                activity.runOnUiThread(new BindVideosRunnable(items));
            } catch (final Exception e) {
                activity.runOnUiThread(new ShowLoadErrorRunnable(e));
            }
        }

        class BindVideosRunnable implements Runnable {
            private final LoadVideosRunnable loader = LoadVideosRunnable.this;
            private final List<VideoCardItem> items;

            BindVideosRunnable(List<VideoCardItem> list) {
                items = list;
            }

            @Override
            public void run() {
                loader.activity.bindVideos(items);
            }
        }

        class ShowLoadErrorRunnable implements Runnable {
            private final LoadVideosRunnable loader = LoadVideosRunnable.this;
            private final Exception exception;

            ShowLoadErrorRunnable(Exception exception) {
                this.exception = exception;
            }

            @Override
            public void run() {
                String message = exception.getMessage();
                // An exception with a null or empty message shows its simple class name; for
                // example, an IOException without text shows "IOException".
                loader.activity.tvStatus.setText(TextUtils.isEmpty(message) ? exception.getClass().getSimpleName() : message);
            }
        }
    }

    /**
     * Makes the same mid-or-name query as LoadVideosRunnable and delivers the result or error to
     * the UI thread the same way.
     */
    class FetchVideosRunnable implements Runnable {
        private final UpVideosActivity activity = UpVideosActivity.this;

        FetchVideosRunnable() {
        }

        @Override
        public void run() {
            try {
                List<VideoCardItem> items = activity.upMid > 0
                        ? activity.repository.getUserVideos(activity.upMid, 8)
                        : activity.repository.searchVideos(activity.upName, 8);

                activity.runOnUiThread(new ShowFetchedVideosRunnable(items));
            } catch (final Exception e) {
                activity.runOnUiThread(new ShowFetchErrorRunnable(e));
            }
        }

        class ShowFetchedVideosRunnable implements Runnable {
            private final FetchVideosRunnable fetcher = FetchVideosRunnable.this;
            private final List<VideoCardItem> items;

            ShowFetchedVideosRunnable(List<VideoCardItem> list) {
                items = list;
            }

            @Override
            public void run() {
                fetcher.activity.bindVideos(items);
            }
        }

        class ShowFetchErrorRunnable implements Runnable {
            private final FetchVideosRunnable fetcher = FetchVideosRunnable.this;
            private final Exception exception;

            ShowFetchErrorRunnable(Exception exception) {
                this.exception = exception;
            }

            @Override
            public void run() {
                String message = exception.getMessage();
                fetcher.activity.tvStatus.setText(TextUtils.isEmpty(message) ? exception.getClass().getSimpleName() : message);
            }
        }
    }

    /**
     * Opens the detail screen for the item it holds, the same way OpenDetailClickListener does.
     */
    class VideoItemClickListener implements View.OnClickListener {
        private final UpVideosActivity activity = UpVideosActivity.this;
        private final VideoCardItem item;

        VideoItemClickListener(VideoCardItem item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            activity.openDetail(item);
        }
    }

    class OpenDetailClickListener implements View.OnClickListener {
        private final UpVideosActivity activity = UpVideosActivity.this;
        private final VideoCardItem item;

        OpenDetailClickListener(VideoCardItem item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            activity.openDetail(item);
        }
    }

    /**
     * Holds its own item, so each row's play icon starts the player for that row's video and not
     * for the last one bound.
     */
    class OpenPlayerClickListener implements View.OnClickListener {
        private final UpVideosActivity activity = UpVideosActivity.this;
        private final VideoCardItem item;

        OpenPlayerClickListener(VideoCardItem item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            activity.openPlayer(item);
        }
    }
}
