/*
 * Shows an uploader's space page with avatar, name and ID taken from the launching intent, and
 * links to the videos and dynamics pages. onCreate finds its views by collection order from the
 * layout, fills them and attaches three listeners. The two open listeners capture name, mid and
 * face at creation and pass them on under the same extra keys, so both target activities receive
 * identical data.
 */
package com.renravel.wearbili;

import android.app.Activity;
import android.content.Intent;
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

import java.util.List;

/** UP 空间页骨架，展示头像、昵称与 UID，并提供视频与动态入口。 */
public class UpSpaceActivity extends Activity {
    public static final String EXTRA_MID = "extra_mid";
    public static final String EXTRA_NAME = "extra_name";
    public static final String EXTRA_FACE = "extra_face";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_up_space);

        LinearLayout root = (LinearLayout) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        // Buttons are picked by collection order, so the layout must keep videos, dynamics and
        // back as the first three; fewer than three makes get throw IndexOutOfBoundsException.
        List<Button> buttons = ViewTreeBinder.collect(root, Button.class);
        List<TextView> texts = ViewTreeBinder.collect(root, TextView.class);
        Button btnVideos = buttons.get(0);
        Button btnDynamics = buttons.get(1);
        Button btnBack = buttons.get(2);
        // Likewise, the first two collected TextViews are taken as the name and UID lines.
        TextView tvName = texts.get(0);
        TextView tvMid = texts.get(1);
        ImageView avatarView = ViewTreeBinder.requireFirst(root, ImageView.class);

        btnBack.setOnClickListener(new FinishClickListener());

        String upName = getIntent().getStringExtra(EXTRA_NAME);
        // An absent mid defaults to 0; any value that is not positive shows "UID 未知", while 42
        // shows "UID 42".
        long mid = getIntent().getLongExtra(EXTRA_MID, 0L);
        String face = getIntent().getStringExtra(EXTRA_FACE);
        // The fallback title is display-only; the listeners still receive the raw, possibly empty
        // name.
        tvName.setText(TextUtils.isEmpty(upName) ? "UP 主主页" : upName);
        tvMid.setText(mid > 0 ? "UID " + mid : "UID 未知");
        RemoteImageLoader.get().load(face, avatarView);

        btnVideos.setOnClickListener(new OpenVideosClickListener(upName, mid, face));
        btnDynamics.setOnClickListener(new OpenDynamicsClickListener(upName, mid, face));
    }

    class FinishClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) { finish(); }
    }

    /**
     * Holds a snapshot of the header data, so the click does not re-read the intent.
     */
    class OpenDynamicsClickListener implements View.OnClickListener {
        private final String upName;
        private final long mid;
        private final String face;
        OpenDynamicsClickListener(String upName, long mid, String face) {
            this.upName = upName;
            this.mid = mid;
            this.face = face;
        }
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(UpSpaceActivity.this, UpDynamicsActivity.class);
            intent.putExtra(EXTRA_NAME, upName);
            intent.putExtra(EXTRA_MID, mid);
            intent.putExtra(EXTRA_FACE, face);
            startActivity(intent);
        }
    }

    /**
     * Same fields as the dynamics listener; only the target activity differs.
     */
    class OpenVideosClickListener implements View.OnClickListener {
        private final String upName;
        private final long mid;
        private final String face;
        OpenVideosClickListener(String upName, long mid, String face) {
            this.upName = upName;
            this.mid = mid;
            this.face = face;
        }
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(UpSpaceActivity.this, UpVideosActivity.class);
            intent.putExtra(EXTRA_NAME, upName);
            intent.putExtra(EXTRA_MID, mid);
            intent.putExtra(EXTRA_FACE, face);
            startActivity(intent);
        }
    }
}
