/*
 * Shows one remote image at a time from a URL list passed in the launching Intent, with previous
 * and next buttons and a "position / total" label. onCreate reads the list and the start index,
 * finds its views by type and position in the layout tree, attaches the three click listeners and
 * calls bindImage once. mIndex is the only state the listeners change. Each change is followed by
 * bindImage, which clamps the index, loads the image and refreshes the label and button states.
 */
package com.renravel.wearbili;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renravel.wearbili.ui.RemoteImageLoader;
import com.renravel.wearbili.ui.ViewTreeBinder;

import java.util.ArrayList;

/**
 * 评论图片预览 Activity。
 * 支持左右切换图片、查看图片索引。
 */
public class CommentImagePreviewActivity extends Activity {
  /**
   * Keys a caller puts in the Intent: a String ArrayList of URLs and an int start position.
   */
  public static final String EXTRA_URLS = "extra_urls";
  public static final String EXTRA_INDEX = "extra_index";

  private ImageView mIvPreview;
  private Button mBtnPrev;
  private Button mBtnNext;
  private TextView mTvIndex;
  private ArrayList<String> mUrls;
  /**
   * Zero-based. It may arrive out of range and is clamped in bindImage.
   */
  private int mIndex;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_comment_image_preview);

    mUrls = getIntent().getStringArrayListExtra(EXTRA_URLS);
    // A missing extra defaults to the first image.
    mIndex = getIntent().getIntExtra(EXTRA_INDEX, 0);

    // The first child of the content frame is the root view inflated by setContentView.
    View root = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
    mIvPreview = ViewTreeBinder.requireFirst(root, ImageView.class);

    // Views are taken by type and position, not by id, so reordering the layout's containers or
    // buttons changes which view each field gets.
    LinearLayout topLayout = ViewTreeBinder.requireAt(root, LinearLayout.class, 0);
    LinearLayout bottomLayout = ViewTreeBinder.requireAt(root, LinearLayout.class, 1);

    Button btnClose = ViewTreeBinder.requireAt(topLayout, Button.class, 0);
    mTvIndex = ViewTreeBinder.requireAt(topLayout, TextView.class, 0);

    mBtnPrev = ViewTreeBinder.requireAt(bottomLayout, Button.class, 0);
    mBtnNext = ViewTreeBinder.requireAt(bottomLayout, Button.class, 1);

    btnClose.setOnClickListener(new FinishClickListener());
    mBtnPrev.setOnClickListener(new PrevClickListener());
    mBtnNext.setOnClickListener(new NextClickListener());

    bindImage();
  }

  /**
   * Must run after the view fields are set, because every path touches mTvIndex and both buttons.
   */
  private void bindImage() {
    if (mUrls == null || mUrls.isEmpty()) {
      mTvIndex.setText("暂无图片");
      mBtnPrev.setEnabled(false);
      mBtnNext.setEnabled(false);
      return;
    }

    // The clamped value is written back into mIndex. For example, a start index of 5 with 3 URLs
    // becomes 2, and the label reads "3 / 3".
    if (mIndex < 0) {
      mIndex = 0;
    }
    if (mIndex >= mUrls.size()) {
      mIndex = mUrls.size() - 1;
    }

    String url = mUrls.get(mIndex);
    // An empty URL loads nothing, so the previous image stays on screen while the label still
    // moves.
    if (!TextUtils.isEmpty(url)) {
      RemoteImageLoader.get().load(url, mIvPreview);
    }

    mTvIndex.setText((mIndex + 1) + " / " + mUrls.size());
    // At either end the matching button is disabled. With a single URL both are disabled.
    mBtnPrev.setEnabled(mIndex > 0);
    mBtnNext.setEnabled(mIndex < mUrls.size() - 1);
  }

  class FinishClickListener implements View.OnClickListener {
    private final CommentImagePreviewActivity preview = CommentImagePreviewActivity.this;

    @Override
    public void onClick(View view) {
      preview.finish();
    }
  }

  class PrevClickListener implements View.OnClickListener {
    private final CommentImagePreviewActivity preview = CommentImagePreviewActivity.this;

    @Override
    public void onClick(View view) {
      // Matches bindImage's empty case, so the index does not move when there is nothing to show.
      if (preview.mUrls == null || preview.mUrls.isEmpty()) {
        return;
      }
      preview.mIndex = Math.max(0, preview.mIndex - 1);
      preview.bindImage();
    }
  }

  class NextClickListener implements View.OnClickListener {
    private final CommentImagePreviewActivity preview = CommentImagePreviewActivity.this;

    @Override
    public void onClick(View view) {
      if (preview.mUrls == null || preview.mUrls.isEmpty()) {
        return;
      }
      preview.mIndex = Math.min(preview.mUrls.size() - 1, preview.mIndex + 1);
      preview.bindImage();
    }
  }
}
