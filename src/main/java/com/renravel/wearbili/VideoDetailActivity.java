/*
 * Fills the header from the launching intent's extras at once. When a bvid is present, it runs one
 * LoadDetailRunnable on a single worker thread, which fetches the detail and then the root
 * comments of its aid. Each result or error is posted back with runOnUiThread. There, bindDetail
 * overwrites the card's values and stores the aid and UP fields, and bindComments rebuilds the
 * comment rows. The click listeners read those stored fields to start the player, the UP space or
 * a comment's replies, and onDestroy stops the worker.
 */
package com.renravel.wearbili;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renravel.wearbili.bili.BiliVideoRepository;
import com.renravel.wearbili.bili.model.CommentReply;
import com.renravel.wearbili.bili.model.VideoDetailData;
import com.renravel.wearbili.bili.model.VideoStat;
import com.renravel.wearbili.ui.RemoteImageLoader;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A video's page: the card's extras at once, then the loaded detail and the first page of root
 * comments. Opens the player, the UP's space and a comment's replies.
 */
public class VideoDetailActivity extends Activity {
    /**
     * Intent extra keys for launching this screen; only a non-empty EXTRA_BVID leads to any
     * loading, and the others just fill the header until the detail is bound.
     */
    public static final String EXTRA_BVID = "extra_bvid";
    public static final String EXTRA_TITLE = "extra_title";
    public static final String EXTRA_COVER = "extra_cover";
    public static final String EXTRA_OWNER = "extra_owner";
    public static final String EXTRA_META = "extra_meta";

    /** One worker thread: the detail loads first, then its comments. */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private BiliVideoRepository mRepository;

    private ImageView mIvCover;
    private TextView mTvTitle;
    private TextView mTvMeta;
    private ImageView mIvUpAvatar;
    private TextView mTvOwner;
    private TextView mTvDesc;
    private TextView mTvStatus;
    private TextView mTvCommentsTitle;
    private LinearLayout mCommentContainer;

    private String mBvid;
    private String mTitle;
    /**
     * Zero until bindDetail runs; the comment rows that pass it on are built only after that,
     * because the detail is bound before its comments are fetched.
     */
    private long mAid;
    // Until the detail arrives the UP is known by the card's name only (mid 0, no face).
    private long mOwnerMid;
    private String mOwnerName;
    private String mOwnerFace;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_detail);
        mRepository = new BiliVideoRepository(this);

        mIvCover = findViewById(R.id.ivDetailCover);
        mTvTitle = findViewById(R.id.tvDetailTitle);
        mTvMeta = findViewById(R.id.tvDetailMeta);
        mIvUpAvatar = findViewById(R.id.ivUpAvatar);
        mTvOwner = findViewById(R.id.tvDetailOwner);
        mTvDesc = findViewById(R.id.tvDetailDesc);
        mTvStatus = findViewById(R.id.tvDetailStatus);
        mTvCommentsTitle = findViewById(R.id.tvCommentsTitle);
        mCommentContainer = findViewById(R.id.commentContainer);

        findViewById(R.id.btnBackToList).setOnClickListener(new BackClickListener());
        findViewById(R.id.btnOpenPlayer).setOnClickListener(new PlayClickListener());
        findViewById(R.id.upCard).setOnClickListener(new UpCardClickListener());

        // Missing extras come back null; each is checked with TextUtils.isEmpty before use, with a
        // fallback text for title and meta and an empty owner name.
        mBvid = getIntent().getStringExtra(EXTRA_BVID);
        mTitle = getIntent().getStringExtra(EXTRA_TITLE);
        mOwnerName = getIntent().getStringExtra(EXTRA_OWNER);
        String meta = getIntent().getStringExtra(EXTRA_META);
        mTvTitle.setText(TextUtils.isEmpty(mTitle) ? getString(R.string.video_detail_title) : mTitle);
        mTvMeta.setText(TextUtils.isEmpty(meta) ? getString(R.string.video_detail_meta_fallback) : meta);
        mTvOwner.setText(getString(R.string.video_detail_owner, TextUtils.isEmpty(mOwnerName) ? "" : mOwnerName));
        // The card's cover shows while the detail loads; bindDetail later loads the detail's pic
        // into the same view.
        RemoteImageLoader.get().load(getIntent().getStringExtra(EXTRA_COVER), mIvCover);

        // Without a bvid nothing is fetched and the worker stays idle; openPlayer checks the same
        // field, so the play button then does nothing.
        if (TextUtils.isEmpty(mBvid)) {
            mTvStatus.setText("缺少视频 BV 号，暂时无法加载详情");
            mTvCommentsTitle.setText(R.string.video_comments_title_empty);
            return;
        }
        mTvStatus.setText(R.string.video_detail_loading);
        mTvCommentsTitle.setText(R.string.video_comments_title_loading);
        mExecutor.execute(new LoadDetailRunnable());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mExecutor.shutdownNow();
    }

    /**
     * Runs on the main thread and replaces the title and owner taken from the card, so later
     * clicks use the server's values; the UP mid can only become non-zero here.
     */
    private void bindDetail(VideoDetailData detail) {
        mAid = detail.getAid();
        mTitle = detail.getTitle();
        mOwnerMid = detail.getOwnerMid();
        mOwnerName = detail.getOwnerName();
        mOwnerFace = detail.getOwnerFace();

        VideoStat stat = detail.getStat();
        mTvTitle.setText(mTitle);
        // getStat never returns null, so a detail without counters shows 0 for all four.
        mTvMeta.setText("播放 " + stat.getView() + " · 弹幕 " + stat.getDanmaku() + " · 评论 " + stat.getReply()
                + " · 点赞 " + stat.getLike());
        mTvOwner.setText(getString(R.string.video_detail_owner, mOwnerName));
        mTvDesc.setText(TextUtils.isEmpty(detail.getDesc()) ? getString(R.string.video_detail_desc_empty) : detail.getDesc());
        mTvStatus.setText(R.string.video_detail_ready);
        RemoteImageLoader.get().load(detail.getPic(), mIvCover);
        RemoteImageLoader.get().load(mOwnerFace, mIvUpAvatar);
    }

    /**
     * Old rows are removed first, so a second call replaces the list instead of adding to it; a
     * null or empty list leaves the container empty and sets the empty title.
     */
    private void bindComments(List<CommentReply> comments) {
        mCommentContainer.removeAllViews();
        if (comments == null || comments.isEmpty()) {
            mTvCommentsTitle.setText(R.string.video_comments_title_empty);
            return;
        }
        mTvCommentsTitle.setText(getString(R.string.video_comments_title, comments.size()));
        int pink = getResources().getColor(R.color.bilibili_pink);
        for (int i = 0; i < comments.size(); i++) {
            CommentReply comment = comments.get(i);
            SpannableString text;
            if (comment.isPinned()) {
                // Pinned rows start with a pink mark.
                text = new SpannableString("置顶 " + comment.buildSummary());
                // The span covers characters 0 and 1, the two-character mark, and leaves the space
                // and the summary in the row's text colour.
                text.setSpan(new ForegroundColorSpan(pink), 0, 2, 0);
            } else {
                text = new SpannableString(comment.buildSummary());
            }
            TextView row = new TextView(this);
            row.setText(text);
            row.setTextColor(getResources().getColor(R.color.wearbili_text_primary));
            row.setTextSize(12);
            row.setBackgroundResource(R.color.wearbili_surface);
            // dp() scales each value by the screen density, so 8 dp is 16 px at density 2.0.
            row.setPadding(dp(8), dp(6), dp(8), dp(6));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.topMargin = dp(6);
            // Each listener keeps its own comment, so a tap opens that comment's replies.
            row.setOnClickListener(new CommentClickListener(comment));
            mCommentContainer.addView(row, lp);
        }
    }

    /** Shows the message, or the class name when the exception has none. */
    private static String messageOf(Exception e) {
        return TextUtils.isEmpty(e.getMessage()) ? e.getClass().getSimpleName() : e.getMessage();
    }

    private int dp(int value) {
        // Adding 0.5 before the int cast rounds to nearest for positive values: 7 dp at density
        // 1.5 is 10.5, plus 0.5 gives 11.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    private void openPlayer() {
        // No bvid means no player; the tap is ignored.
        if (TextUtils.isEmpty(mBvid)) {
            return;
        }
        Intent intent = new Intent(this, VideoPlayerActivity.class);
        intent.putExtra(VideoPlayerActivity.EXTRA_BVID, mBvid);
        intent.putExtra(VideoPlayerActivity.EXTRA_TITLE, mTitle);
        startActivity(intent);
    }

    private void openUpSpace() {
        Intent intent = new Intent(this, UpSpaceActivity.class);
        // Sends whatever is known at the tap: before bindDetail this is mid 0, a null face and the
        // card's owner name.
        intent.putExtra(UpSpaceActivity.EXTRA_MID, mOwnerMid);
        intent.putExtra(UpSpaceActivity.EXTRA_NAME, mOwnerName);
        intent.putExtra(UpSpaceActivity.EXTRA_FACE, mOwnerFace);
        startActivity(intent);
    }

    private void openReplies(CommentReply comment) {
        Intent intent = new Intent(this, CommentRepliesActivity.class);
        // mAid is set by then, since comment rows exist only after bindDetail; the rpid and member
        // name identify the root comment on the replies screen.
        intent.putExtra(CommentRepliesActivity.EXTRA_AID, mAid);
        intent.putExtra(CommentRepliesActivity.EXTRA_ROOT_RPID, comment.getRpid());
        intent.putExtra(CommentRepliesActivity.EXTRA_ROOT_USER, comment.getMemberName());
        startActivity(intent);
    }

    class BackClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            finish();
        }
    }

    class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            openPlayer();
        }
    }

    class UpCardClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            openUpSpace();
        }
    }

    class CommentClickListener implements View.OnClickListener {
        private final CommentReply comment;

        CommentClickListener(CommentReply comment) {
            this.comment = comment;
        }

        @Override
        public void onClick(View v) {
            openReplies(comment);
        }
    }

    /**
     * Runs on the worker thread: the detail, then the comments of its aid. A failed detail ends the
     * load; failed comments only change the comments title.
     */
    class LoadDetailRunnable implements Runnable {
        /**
         * The outer activity, read from the worker thread for the repository and bvid and used to
         * post results.
         */
        private final VideoDetailActivity activity = VideoDetailActivity.this;

        @Override
        public void run() {
            VideoDetailData detail;
            try {
                detail = activity.mRepository.getVideoDetail(activity.mBvid);
                // Posted before the comments fetch starts; the main thread runs posts in order, so
                // bindDetail runs before bindComments.
                activity.runOnUiThread(new BindDetailRunnable(detail));
            } catch (Exception e) {
                activity.runOnUiThread(new ShowDetailErrorRunnable(e));
                // A failed detail stops here, so no comments are fetched without an aid.
                return;
            }
            try {
                // Uses detail.getAid() rather than mAid, which is written on the main thread and
                // may not be set yet when this line runs.
                activity.runOnUiThread(new BindCommentsRunnable(activity.mRepository.getRootComments(detail.getAid())));
            } catch (Exception e) {
                activity.runOnUiThread(new ShowCommentsErrorRunnable(e));
            }
        }

        class BindDetailRunnable implements Runnable {
            private final VideoDetailData detail;

            BindDetailRunnable(VideoDetailData detail) {
                this.detail = detail;
            }

            @Override
            public void run() {
                activity.bindDetail(detail);
            }
        }

        class ShowDetailErrorRunnable implements Runnable {
            private final Exception e;

            ShowDetailErrorRunnable(Exception e) {
                this.e = e;
            }

            @Override
            public void run() {
                // The status line shows the error text, and the comments title falls back to its
                // empty state because no comments will be fetched.
                activity.mTvStatus.setText(messageOf(e));
                activity.mTvCommentsTitle.setText(R.string.video_comments_title_empty);
            }
        }

        class BindCommentsRunnable implements Runnable {
            private final List<CommentReply> comments;

            BindCommentsRunnable(List<CommentReply> comments) {
                this.comments = comments;
            }

            @Override
            public void run() {
                activity.bindComments(comments);
            }
        }

        class ShowCommentsErrorRunnable implements Runnable {
            private final Exception e;

            ShowCommentsErrorRunnable(Exception e) {
                this.e = e;
            }

            @Override
            public void run() {
                // The error text goes into the comments title string, leaving the bound detail and
                // the container untouched.
                activity.mTvCommentsTitle.setText(activity.getString(R.string.video_comments_title_error, messageOf(e)));
            }
        }
    }
}
