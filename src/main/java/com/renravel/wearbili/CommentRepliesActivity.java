/*
 * Lists the replies under one comment, loading them on a background thread and letting the user
 * like a reply or open its pictures full screen. onCreate reads the video id, the root reply id
 * and the root author from the Intent, binds views by position and calls loadReplies. Loading and
 * liking go through BiliVideoRepository on one single-thread executor, and results come back with
 * runOnUiThread, where mContainer or a row's views are updated. Each reply row is an inflated
 * item_comment whose children are reached by index, so that layout's child order must match
 * bindReplyRow. Tapping a picture starts CommentImagePreviewActivity with the reply's picture
 * URLs.
 */
package com.renravel.wearbili;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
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
import com.renravel.wearbili.bili.model.CommentPicture;
import com.renravel.wearbili.bili.model.CommentReply;
import com.renravel.wearbili.ui.RemoteImageLoader;
import com.renravel.wearbili.ui.ViewTreeBinder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 评论回复列表 Activity。
 * 显示某条评论的回复列表。
 * 支持查看图片、点赞、返回等操作。
 */
public class CommentRepliesActivity extends Activity {
  /**
   * EXTRA_AID and EXTRA_ROOT_RPID carry longs. EXTRA_ROOT_USER is an optional display name used in
   * the title.
   */
  public static final String EXTRA_AID = "extra_aid";
  public static final String EXTRA_ROOT_RPID = "extra_root_rpid";
  public static final String EXTRA_ROOT_USER = "extra_root_user";

  /**
   * There is only one worker thread, so a like request queued behind a reply load waits for it to
   * finish. It is shut down in onDestroy.
   */
  private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
  private BiliVideoRepository mRepository;
  private long mAid;
  private long mRootRpid;
  private LinearLayout mContainer;
  private TextView mTvTitle;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_comment_replies);

    mRepository = new BiliVideoRepository(this);
    mAid = getIntent().getLongExtra(EXTRA_AID, 0L);
    // Missing ids default to 0, which loadReplies treats as nothing to load.
    mRootRpid = getIntent().getLongExtra(EXTRA_ROOT_RPID, 0L);

    // Must run before the title is set and before loadReplies, because both use fields bound here.
    bindViews();

    View root = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
    // Which button is returned depends on ViewTreeBinder and on the order of buttons in the
    // layout.
    Button btnBack = ViewTreeBinder.requireFirst(root, Button.class);
    btnBack.setOnClickListener(new FinishClickListener());

    String user = getIntent().getStringExtra(EXTRA_ROOT_USER);
    // Without a user name, the layout's own title text is kept.
    if (!TextUtils.isEmpty(user)) {
      mTvTitle.setText(user + " 的回复");
    }

    loadReplies();
  }

  private void bindViews() {
    View root = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
    LinearLayout layout = (LinearLayout) root;

    // Child 1 is cast straight to TextView and child 2 to ScrollView, so changing the order of the
    // root LinearLayout's children throws ClassCastException here.
    mTvTitle = (TextView) layout.getChildAt(1);

    // 第三个元素是 ScrollView
    ScrollView scrollView = (ScrollView) layout.getChildAt(2);
    // ScrollView 内的第一个 LinearLayout 作为 mContainer
    mContainer = ViewTreeBinder.requireFirst(scrollView, LinearLayout.class);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // shutdownNow tries to interrupt the running task and discards queued ones, so no new requests
    // start after the screen closes.
    mExecutor.shutdownNow();
  }

  private void loadReplies() {
    // The loading row stays until a result or an error replaces the container's contents on the UI
    // thread.
    mContainer.removeAllViews();
    addInfoRow("正在加载回复...");

    // Non-positive ids skip the request and show the empty message at once.
    if (mAid <= 0 || mRootRpid <= 0) {
      mContainer.removeAllViews();
      addInfoRow("暂无回复");
      return;
    }

    mExecutor.execute(new LoadRepliesTask());
  }

  /**
   * Runs on the UI thread. It first clears the loading row, and a null or empty list shows "暂无回复".
   */
  private void bindReplies(List<CommentReply> replies) {
    mContainer.removeAllViews();
    if (replies == null || replies.isEmpty()) {
      addInfoRow("暂无回复");
      return;
    }

    LayoutInflater inflater = LayoutInflater.from(this);
    for (int i = 0; i < replies.size(); i++) {
      // Inflated against mContainer but not attached, so the item's layout params suit the
      // container before addView adds it.
      View view = inflater.inflate(R.layout.item_comment, mContainer, false);
      bindReplyRow(view, replies.get(i));
      mContainer.addView(view);
    }
  }

  /**
   * Child indexes used: at the top, avatar 0 and content 1. In content: header 0, text 1, pictures
   * 2, actions 3, and 4 and 5 hidden. In actions: time 0, like group 2, reply count 3. Header
   * child 1 is hidden.
   */
  private void bindReplyRow(View view, CommentReply reply) {
    LinearLayout root = (LinearLayout) view;
    ImageView ivAvatar = (ImageView) root.getChildAt(0);
    LinearLayout contentLayout = (LinearLayout) root.getChildAt(1);
    LinearLayout headerLayout = (LinearLayout) contentLayout.getChildAt(0);

    TextView tvUser = (TextView) headerLayout.getChildAt(0);
    tvUser.setText(reply.getMemberName());

    TextView tvContent = (TextView) contentLayout.getChildAt(1);
    tvContent.setText(reply.getContent());

    LinearLayout actionLayout = (LinearLayout) contentLayout.getChildAt(3);
    TextView tvTime = (TextView) actionLayout.getChildAt(0);
    tvTime.setText(formatCommentTime(reply.getCtime()));

    LinearLayout likeLayout = (LinearLayout) actionLayout.getChildAt(2);
    ImageView ivLikeIcon = (ImageView) likeLayout.getChildAt(0);
    TextView tvLike = (TextView) likeLayout.getChildAt(1);
    tvLike.setText(String.valueOf(reply.getLike()));

    TextView tvReplyCount = (TextView) actionLayout.getChildAt(3);
    tvReplyCount.setText("回复 " + reply.getReplyCount());

    headerLayout.getChildAt(1).setVisibility(View.GONE);
    contentLayout.getChildAt(4).setVisibility(View.GONE);
    contentLayout.getChildAt(5).setVisibility(View.GONE);

    RemoteImageLoader.get().load(reply.getMemberAvatar(), ivAvatar);

    // Every row starts with the neutral tint. Only a successful like switches it to pink.
    ivLikeIcon.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.video_stat_text)));

    LinearLayout picturesLayout = (LinearLayout) contentLayout.getChildAt(2);
    bindPictures(picturesLayout, reply.getPictures());

    // The listener keeps this row's own views, so the like result updates the right row.
    likeLayout.setOnClickListener(new LikeClickListener(reply, tvLike, ivLikeIcon));
  }

  private void bindPictures(LinearLayout pictureLayout, List<CommentPicture> pictures) {
    pictureLayout.removeAllViews();

    if (pictures == null || pictures.isEmpty()) {
      pictureLayout.setVisibility(View.GONE);
      return;
    }

    pictureLayout.setVisibility(View.VISIBLE);

    // The preview list skips null pictures and empty sources, so it can be shorter than pictures.
    ArrayList<String> previewUrls = new ArrayList<>();
    for (int k = 0; k < pictures.size(); k++) {
      if (pictures.get(k) != null && !TextUtils.isEmpty(pictures.get(k).getImgSrc())) {
        previewUrls.add(pictures.get(k).getImgSrc());
      }
    }

    // At most three thumbnails are shown. For example, with 5 valid pictures, 3 ImageViews are
    // added, and tapping the second opens the preview at index 1 with all 5 URLs.
    int displayCount = Math.min(3, pictures.size());
    for (int k = 0; k < displayCount; k++) {
      ImageView iv = new ImageView(this);
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(120), dp(90));
      // Thumbnails stack with a 6dp gap above every one except the first.
      if (k > 0) {
        lp.topMargin = dp(6);
      }
      iv.setLayoutParams(lp);
      iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
      iv.setBackgroundResource(R.drawable.bg_cover_placeholder);
      RemoteImageLoader.get().load(pictures.get(k).getImgSrc(), iv);
      iv.setOnClickListener(new OpenPreviewClickListener(previewUrls, k));
      pictureLayout.addView(iv);
    }
  }

  private void openImagePreview(ArrayList<String> urls, int index) {
    // An empty list means no picture had a usable URL, so nothing opens.
    if (urls == null || urls.isEmpty()) {
      return;
    }
    Intent intent = new Intent(this, CommentImagePreviewActivity.class);
    intent.putStringArrayListExtra(CommentImagePreviewActivity.EXTRA_URLS, urls);
    // CommentImagePreviewActivity clamps this index into the list's range.
    intent.putExtra(CommentImagePreviewActivity.EXTRA_INDEX, index);
    startActivity(intent);
  }

  /**
   * Only replies with a positive rpid can be liked. The like text stays disabled until the request
   * ends, and both outcomes enable it again; taps meanwhile are ignored.
   */
  private void likeReply(CommentReply reply, TextView tvLike, ImageView ivLikeIcon) {
    if (reply == null || reply.getRpid() <= 0 || !tvLike.isEnabled()) {
      return;
    }

    // This is set on the UI thread before the task is queued, so a second tap that arrives before
    // the worker starts already finds the view disabled.
    tvLike.setEnabled(false);
    mExecutor.execute(new LikeReplyTask(reply, tvLike, ivLikeIcon));
  }

  /**
   * Used for the loading, empty and error messages. Callers clear mContainer first when they
   * replace its content.
   */
  private void addInfoRow(String text) {
    TextView tv = new TextView(this);
    tv.setText(text);
    tv.setTextColor(getResources().getColor(R.color.wearbili_text_secondary));
    tv.setTextSize(14);
    tv.setPadding(0, dp(8), 0, dp(8));
    mContainer.addView(tv);
  }

  /**
   * timestamp is in Unix seconds and is compared with the current time in seconds. The thresholds
   * are a minute, an hour, a day and a 30-day month, each applied with integer division: a diff of
   * 7200 gives "2小时前", and a diff of 8640000 (100 days) gives "3月前". Zero or negative timestamps,
   * any future time and diffs under 60 give "刚刚".
   */
  private String formatCommentTime(long timestamp) {
    if (timestamp <= 0) {
      return "刚刚";
    }
    long now = System.currentTimeMillis() / 1000;
    long diff = now - timestamp;

    if (diff < 60) {
      return "刚刚";
    }
    if (diff < 3600) {
      return diff / 60 + "分钟前";
    }
    if (diff < 86400) {
      return diff / 3600 + "小时前";
    }
    if (diff < 2592000) {
      return diff / 86400 + "天前";
    }
    return diff / 2592000 + "月前";
  }

  /**
   * Converts dp to pixels, rounding to the nearest whole pixel. At density 2.75, dp(6) is 16.5 +
   * 0.5 = 17 pixels.
   */
  private int dp(int value) {
    float density = getResources().getDisplayMetrics().density;
    return (int) (value * density + 0.5f);
  }

  class FinishClickListener implements View.OnClickListener {
    private final CommentRepliesActivity activity = CommentRepliesActivity.this;

    @Override
    public void onClick(View view) {
      activity.finish();
    }
  }

  /**
   * Runs on the executor thread. Both outcomes are posted back because views may only be changed
   * on the UI thread.
   */
  class LoadRepliesTask implements Runnable {
    private final CommentRepliesActivity activity = CommentRepliesActivity.this;

    @Override
    public void run() {
      try {
        // Any exception from the repository is shown as a text row instead of propagating.
        List<CommentReply> replies = activity.mRepository.getCommentReplies(activity.mAid, activity.mRootRpid);
        activity.runOnUiThread(new BindRepliesRunnable(replies));
      } catch (Exception e) {
        activity.runOnUiThread(new ShowErrorRunnable(e));
      }
    }

    class BindRepliesRunnable implements Runnable {
      private final LoadRepliesTask task = LoadRepliesTask.this;
      private final List<CommentReply> replies;

      @Override
      public void run() {
        task.activity.bindReplies(replies);
      }

      BindRepliesRunnable(List<CommentReply> replies) {
        this.replies = replies;
      }
    }

    class ShowErrorRunnable implements Runnable {
      private final LoadRepliesTask task = LoadRepliesTask.this;
      private final Exception e;

      @Override
      public void run() {
        task.activity.mContainer.removeAllViews();
        String msg = e.getMessage();
        // Falls back to the exception's class name when it has no message, so the row is never
        // blank.
        task.activity.addInfoRow(TextUtils.isEmpty(msg) ? e.getClass().getSimpleName() : msg);
      }

      ShowErrorRunnable(Exception e) {
        this.e = e;
      }
    }
  }

  class LikeClickListener implements View.OnClickListener {
    private final CommentRepliesActivity activity = CommentRepliesActivity.this;
    private final CommentReply reply;
    private final TextView tvLike;
    private final ImageView ivLikeIcon;

    @Override
    public void onClick(View view) {
      // The guard and the disabling both happen in likeReply on the UI thread.
      activity.likeReply(reply, tvLike, ivLikeIcon);
    }

    LikeClickListener(CommentReply reply, TextView tvLike, ImageView ivLikeIcon) {
      this.reply = reply;
      this.tvLike = tvLike;
      this.ivLikeIcon = ivLikeIcon;
    }
  }

  class OpenPreviewClickListener implements View.OnClickListener {
    private final CommentRepliesActivity activity = CommentRepliesActivity.this;
    private final ArrayList<String> urls;
    private final int index;

    @Override
    public void onClick(View view) {
      // Every thumbnail of a reply shares the same URL list and differs only in its index.
      activity.openImagePreview(urls, index);
    }

    OpenPreviewClickListener(ArrayList<String> urls, int index) {
      this.urls = urls;
      this.index = index;
    }
  }

  class LikeReplyTask implements Runnable {
    private final CommentRepliesActivity activity = CommentRepliesActivity.this;
    private final CommentReply reply;
    private final TextView tvLike;
    private final ImageView ivLikeIcon;

    @Override
    public void run() {
      try {
        // Always called with true. The return value is not used; only whether the call throws
        // decides which runnable is posted.
        activity.mRepository.likeComment(activity.mAid, reply.getRpid(), true);
        activity.runOnUiThread(new LikeSuccessRunnable(tvLike, reply, ivLikeIcon));
      } catch (Exception e) {
        activity.runOnUiThread(new LikeFailureRunnable(tvLike));
      }
    }

    LikeReplyTask(CommentReply reply, TextView tvLike, ImageView ivLikeIcon) {
      this.reply = reply;
      this.tvLike = tvLike;
      this.ivLikeIcon = ivLikeIcon;
    }

    class LikeSuccessRunnable implements Runnable {
      private final LikeReplyTask task = LikeReplyTask.this;
      private final TextView tvLike;
      private final CommentReply reply;
      private final ImageView ivLikeIcon;

      @Override
      public void run() {
        tvLike.setEnabled(true);
        // The shown count is the reply's loaded like count plus one. The CommentReply itself is
        // not changed here.
        tvLike.setText(String.valueOf(reply.getLike() + 1));
        tvLike.setTextColor(task.activity.getResources().getColor(R.color.bilibili_pink));
        ivLikeIcon.setImageTintList(ColorStateList.valueOf(task.activity.getResources().getColor(R.color.bilibili_pink)));
      }

      LikeSuccessRunnable(TextView tvLike, CommentReply reply, ImageView ivLikeIcon) {
        this.tvLike = tvLike;
        this.reply = reply;
        this.ivLikeIcon = ivLikeIcon;
      }
    }

    class LikeFailureRunnable implements Runnable {
      private final LikeReplyTask task = LikeReplyTask.this;
      private final TextView tvLike;

      @Override
      public void run() {
        // On failure only the enabled state is restored; the count and the tint stay as they were.
        tvLike.setEnabled(true);
      }

      LikeFailureRunnable(TextView tvLike) {
        this.tvLike = tvLike;
      }
    }
  }
}
