/*
 * Shows a list of recommended video cards inside an Activity. The constructor binds the feed views
 * once: first by id, and otherwise by walking the window's view tree for a panel shaped like the
 * feed. loadVideoFeed shows a loading message and clears the list on the calling thread, then
 * queues a repository fetch on a single worker thread. The fetch posts either a bind task or an
 * error task back to the UI thread. Tapping a card starts VideoDetailActivity with the card's
 * fields as extras, and onDestroy stops the worker.
 */
package com.renravel.wearbili.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renravel.wearbili.R;
import com.renravel.wearbili.VideoDetailActivity;
import com.renravel.wearbili.bili.BiliVideoRepository;
import com.renravel.wearbili.bili.model.VideoCardItem;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VideoPanelController {
    private final Activity mActivity;
    private final BiliVideoRepository mVideoRepository;
    /**
     * A single worker runs queued loads one after another. Each finished load clears and rebuilds
     * the list, so the last result to arrive is the one shown.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    private TextView mTvVideoFeedState;
    
    private LinearLayout mVideoListContainer;
    private String mLastFeedStateText;

    public VideoPanelController(Activity activity) {
        mActivity = activity;
        mVideoRepository = new BiliVideoRepository(activity);
        // findViewById and the decor-view search only see the Activity's current content, so this
        // needs the content view in place. If no panel is found, the constructor throws
        // IllegalStateException.
        bindViews();
    }

    /**
     * Call this on the UI thread, because it changes views before handing the fetch to the worker.
     * After onDestroy, execute throws RejectedExecutionException.
     */
    public void loadVideoFeed() {
        setFeedState(mActivity.getString(R.string.video_feed_loading));
        mVideoListContainer.removeAllViews();
        mExecutor.execute(new FeedLoader());
    }

    /**
     * Details open in a separate Activity, so this panel never reports an inline detail view.
     */
    public boolean isDetailShowing() {
        return false;
    }

    /**
     * Taps with a null item do nothing. Otherwise the item's five fields go into the Intent as
     * extras.
     */
    public void openVideo(VideoCardItem item) {
        if (item == null) {
            return;
        }
        Intent intent = new Intent(mActivity, VideoDetailActivity.class);
        intent.putExtra("extra_bvid", item.getBvid());
        intent.putExtra("extra_title", item.getTitle());
        intent.putExtra("extra_cover", item.getCoverUrl());
        intent.putExtra("extra_owner", item.getOwnerName());
        intent.putExtra("extra_meta", item.getMetaText());
        mActivity.startActivity(intent);
    }

    public void onDestroy() {
        // This interrupts a fetch that is running and drops queued loads. A result already posted
        // with runOnUiThread can still run after this.
        mExecutor.shutdownNow();
    }

    private void bindViews() {
        View videoFeedPanel = mActivity.findViewById(R.id.videoFeedPanel);
        View tvVideoFeedState = mActivity.findViewById(R.id.tvVideoFeedState);
        View videoListContainer = mActivity.findViewById(R.id.videoListContainer);
        // The fast path is taken only when all three ids resolve to the expected widget types. The
        // panel itself is only type-checked and is not kept.
        if (videoFeedPanel instanceof LinearLayout
                && tvVideoFeedState instanceof TextView
                && videoListContainer instanceof LinearLayout) {
            mTvVideoFeedState = (TextView) tvVideoFeedState;
            mVideoListContainer = (LinearLayout) videoListContainer;
            return;
        }

        // Ids not resolvable: search the view tree for a panel with the expected child layout
        LinearLayout fallbackPanel = findVideoFeedPanel(
                mActivity.getWindow().getDecorView()
        );

        if (fallbackPanel == null) {
            throw new IllegalStateException("Video feed panel not found");
        }

        // Here the panel has already passed isVideoFeedPanel, so children 1 and 2 have the right
        // types.
        bindFeedChildren(fallbackPanel);
    }
    
    private void bindVideoList(List<VideoCardItem> videos) {
        mVideoListContainer.removeAllViews();
        // For a null or empty list, the container stays cleared and the state text shows the empty
        // message.
        if (videos == null || videos.isEmpty()) {
            setFeedState(mActivity.getString(R.string.video_feed_empty));
            return;
        }

        // The count is formatted into the ready string as text. For example, 10 items pass "10".
        setFeedState(mActivity.getString(R.string.video_feed_ready, String.valueOf(videos.size())));
        LayoutInflater inflater = LayoutInflater.from(mActivity);
        for (int i = 0; i < videos.size(); i++) {
            VideoCardItem video = videos.get(i);
            // The container is passed as the parent so its layout params apply. attachToRoot is
            // false because the card is added explicitly once it is filled.
            View card = inflater.inflate(R.layout.item_video_card, mVideoListContainer, false);
            ImageView ivCover = findCardCover(card);
            RemoteImageLoader.get().load(video.getCoverUrl(), ivCover);

            // The four text views come in tree order. The first shows the 1-based position, so the
            // item at index 0 shows "1".
            TextView[] textViews = findCardTextViews(card);
            textViews[0].setText(String.valueOf(i + 1));
            textViews[1].setText(video.getTitle());
            textViews[2].setText(video.getOwnerName());
            textViews[3].setText(video.getMetaText());

            // Each listener holds its own item, so a tap opens the card that was tapped and not
            // the loop's last value.
            card.setOnClickListener(new VideoCardClickListener(video));
            mVideoListContainer.addView(card);
        }
    }

    private void setFeedState(String text) {
        mLastFeedStateText = text;
        mTvVideoFeedState.setText(text);
    }

    private void bindFeedChildren(LinearLayout panel) {
        if (panel.getChildCount() < 3) {
            throw new IllegalStateException("Video feed panel children missing");
        }
        // Child 0, the header, is skipped; only the state text and the list container are kept.
        View stateView = panel.getChildAt(1);
        View listView = panel.getChildAt(2);
        if (!(stateView instanceof TextView) || !(listView instanceof LinearLayout)) {
            throw new IllegalStateException("Video feed panel type mismatch");
        }
        mTvVideoFeedState = (TextView) stateView;
        mVideoListContainer = (LinearLayout) listView;
    }

    /**
     * This is a depth-first, pre-order search. A matching LinearLayout is returned before its own
     * children are searched, and the first match in tree order wins.
     */
    private LinearLayout findVideoFeedPanel(View view) {
        if (view instanceof LinearLayout) {
            LinearLayout layout = (LinearLayout) view;
            if (isVideoFeedPanel(layout)) {
                return layout;
            }
        }
        if (!(view instanceof ViewGroup)) {
            return null;
        }
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            LinearLayout found = findVideoFeedPanel(group.getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private boolean isVideoFeedPanel(LinearLayout panel) {
        if (panel.getChildCount() < 3) {
            return false;
        }
        // A panel matches by shape only: a LinearLayout, then a TextView, then a LinearLayout
        // among its first three children. Any later children are ignored.
        return panel.getChildAt(0) instanceof LinearLayout
                && panel.getChildAt(1) instanceof TextView
                && panel.getChildAt(2) instanceof LinearLayout;
    }

    private ImageView findCardCover(View view) {
        ImageView image = findFirstImageView(view);
        if (image == null) {
            throw new IllegalStateException("Video card cover missing");
        }
        return image;
    }

    private TextView[] findCardTextViews(View view) {
        // The array has exactly four slots. Text views after the fourth are ignored, and fewer
        // than four make this throw.
        TextView[] out = new TextView[4];
        collectTextViews(view, out, new int[]{0});
        if (out[0] == null || out[1] == null || out[2] == null || out[3] == null) {
            throw new IllegalStateException("Video card text views missing");
        }
        return out;
    }

    /**
     * Returns the first ImageView in depth-first order. This is the view itself if the card root
     * is an ImageView.
     */
    private ImageView findFirstImageView(View view) {
        if (view == null) {
            return null;
        }
        if (view instanceof ImageView) {
            return (ImageView) view;
        }
        if (!(view instanceof ViewGroup)) {
            return null;
        }
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            ImageView child = findFirstImageView(group.getChildAt(i));
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    // Fills outTextViews in tree order; index[0] holds the next free slot across recursion
    private void collectTextViews(View view, TextView[] outTextViews, int[] index) {
        // Once the array is full, the search stops and no more slots are written.
        if (view == null || index[0] >= outTextViews.length) {
            return;
        }
        // Any TextView subclass, such as Button, takes a slot. Its children are not searched.
        if (view instanceof TextView) {
            outTextViews[index[0]] = (TextView) view;
            index[0]++;
            return;
        }
        if (!(view instanceof ViewGroup)) {
            return;
        }
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            collectTextViews(group.getChildAt(i), outTextViews, index);
            // This check ends the loop over the remaining siblings once a deeper call has filled
            // the last slot.
            if (index[0] >= outTextViews.length) {
                return;
            }
        }
    }

    class VideoCardClickListener implements View.OnClickListener {
        private final VideoPanelController panel = VideoPanelController.this;
        private final VideoCardItem item;

        VideoCardClickListener(VideoCardItem item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            panel.openVideo(item);
        }
    }

    class FeedLoader implements Runnable {
        private final VideoPanelController panel = VideoPanelController.this;

        @Override
        public void run() {
            try {
                // This runs on the worker thread. Any Exception from the fetch is caught here and
                // reported as an error state instead of ending the task.
                List<VideoCardItem> videos = panel.mVideoRepository.getRecommendedVideos(10);
                // Views may only be touched on the UI thread, so both the result and the error are
                // posted back with runOnUiThread.
                panel.mActivity.runOnUiThread(new FeedLoadedTask(videos));
            } catch (Exception e) {
                panel.mActivity.runOnUiThread(new FeedErrorTask(e));
            }
        }

        class FeedLoadedTask implements Runnable {
            private final List<VideoCardItem> items;

            FeedLoadedTask(List<VideoCardItem> items) {
                this.items = items;
            }

            @Override
            public void run() {
                panel.bindVideoList(items);
            }
        }

        class FeedErrorTask implements Runnable {
            private final Exception e;

            FeedErrorTask(Exception e) {
                this.e = e;
            }

            @Override
            public void run() {
                String message = e.getMessage();
                // When an exception has no message, its simple class name is shown instead. For
                // example, a bare IOException shows "IOException".
                panel.setFeedState(panel.mActivity.getString(R.string.video_feed_error, message == null ? e.getClass().getSimpleName() : message));
            }
        }
    }
}
