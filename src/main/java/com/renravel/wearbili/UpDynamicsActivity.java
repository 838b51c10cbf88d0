/*
 * Shows a placeholder dynamics page for one uploader. It reads the name, numeric ID and avatar URL
 * from the launching intent and fills a header whose views are bound by position in the layout. It
 * also offers a back button and a button that opens UpVideosActivity with the same data. onCreate
 * wires everything once; the two inner listeners only finish the activity or start the next one.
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

/** UP 动态页骨架，后续继续补动态列表。 */
public class UpDynamicsActivity extends Activity {
    /**
     * Intent keys; UpSpaceActivity uses the same strings, so its extras arrive here unchanged.
     */
    public static final String EXTRA_MID = "extra_mid";
    public static final String EXTRA_NAME = "extra_name";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_up_dynamics);

        // Views are reached by position rather than by id: the layout's first child must be a
        // LinearLayout whose child 0 is the back Button and child 1 the header group, or these
        // casts throw ClassCastException.
        LinearLayout root = (LinearLayout) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        Button btnBack = (Button) root.getChildAt(0);
        ViewGroup headerRow = (ViewGroup) root.getChildAt(1);
        ImageView avatarView = ViewTreeBinder.requireFirst(headerRow, ImageView.class);
        TextView nameView = ViewTreeBinder.requireAt(headerRow, TextView.class, 0);
        TextView uidView = ViewTreeBinder.requireAt(headerRow, TextView.class, 1);
        TextView tvDesc = ViewTreeBinder.requireAt(headerRow, TextView.class, 2);
        Button btnOpenVideos = ViewTreeBinder.requireFirst(headerRow, Button.class);

        btnBack.setOnClickListener(new FinishClickListener());

        String upName = getIntent().getStringExtra(EXTRA_NAME);
        // A missing mid reads as 0, which the check below treats like any non-positive value:
        // 12345 gives "UID 12345 · 基础入口已接通", while 0 falls to the unknown text.
        long mid = getIntent().getLongExtra(EXTRA_MID, 0L);
        String face = getIntent().getStringExtra("extra_face");
        String displayName = TextUtils.isEmpty(upName) ? "TA" : upName;
        nameView.setText(displayName + " 的动态");
        uidView.setText(mid > 0 ? "UID " + mid + " · 基础入口已接通" : "UID 未知 · 当前仅提供基础入口");

        tvDesc.setText("手表版动态页已接通基础能力\n后续继续补动态列表与详情内容\n现在可先返回查看 TA 的视频");
        RemoteImageLoader.get().load(face, avatarView);
        // The raw name, possibly null, is forwarded, not the "TA" fallback shown in the header.
        btnOpenVideos.setOnClickListener(new OpenVideosClickListener(upName, mid));
    }

    class FinishClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) { finish(); }
    }

    class OpenVideosClickListener implements View.OnClickListener {
        private final String upName;
        private final long mid;
        OpenVideosClickListener(String upName, long mid) {
            this.upName = upName;
            this.mid = mid;
        }
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(UpDynamicsActivity.this, UpVideosActivity.class);
            intent.putExtra("extra_name", upName);
            intent.putExtra("extra_mid", mid);
            // The avatar URL is read again from this activity's intent at click time instead of
            // being captured in the constructor.
            intent.putExtra("extra_face", getIntent().getStringExtra("extra_face"));
            startActivity(intent);
        }
    }
}
