/*
 * Covers the video detail screen as it is reached from the main feed. The intent started by the
 * first feed card is replayed into VideoDetailActivity, whose meta line, description and comments
 * come from the test server. The test then clicks the player button, the UP card and a comment
 * row, and checks that each one starts its screen with the expected extras. A second test passes a
 * bvid the server does not know and expects the server's message in the status line.
 */
package com.renravel.wearbili;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w384dp-h384dp-round")
public class VideoDetailActivityTest extends StandInTest {
    @Test
    public void feedCardOpensDetailWhoseButtonsAndCommentsStartTheirScreens() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LinearLayout feed = main.findViewById(R.id.videoListContainer);
        Screens.idleUntil(() -> feed.getChildCount() > 0);
        feed.getChildAt(0).performClick();
        // Replaying the intent the feed card really started ties this test to the extras the feed
        // passes, instead of extras built by hand.
        Intent opened = Shadows.shadowOf(main).getNextStartedActivity();

        VideoDetailActivity detail = Robolectric.buildActivity(VideoDetailActivity.class, opened).setup().get();
        LinearLayout comments = detail.findViewById(R.id.commentContainer);
        // The meta, description and comment assertions below run only after at least one comment
        // row exists.
        Screens.idleUntil(() -> comments.getChildCount() > 0);
        assertEquals("播放 125400 · 弹幕 1320 · 评论 9 · 点赞 8840",
                ((TextView) detail.findViewById(R.id.tvDetailMeta)).getText().toString());
        assertTrue(((TextView) detail.findViewById(R.id.tvDetailDesc)).getText().toString().startsWith("从清晨出发"));
        // The pinned root comment comes first: the server sends it in top_replies, and its row
        // text starts with the pinned prefix and then the author's name.
        assertTrue(((TextView) comments.getChildAt(0)).getText().toString().startsWith("置顶 晨光小屋\n路线"));
        Screens.savePng(detail.getWindow().getDecorView(), "video_detail");

        detail.findViewById(R.id.btnOpenPlayer).performClick();
        Intent play = Shadows.shadowOf(detail).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("BV1GJ411x7h7", play.getStringExtra(VideoPlayerActivity.EXTRA_BVID));
        assertEquals("秋日骑行：沿着湖边的一百公里", play.getStringExtra(VideoPlayerActivity.EXTRA_TITLE));

        detail.findViewById(R.id.upCard).performClick();
        Intent up = Shadows.shadowOf(detail).getNextStartedActivity();
        assertEquals(UpSpaceActivity.class.getName(), up.getComponent().getClassName());
        assertEquals(1001L, up.getLongExtra(UpSpaceActivity.EXTRA_MID, 0));
        assertEquals("晨光小屋", up.getStringExtra(UpSpaceActivity.EXTRA_NAME));
        assertEquals(standIn.baseUrl() + "img/face-1001.png", up.getStringExtra(UpSpaceActivity.EXTRA_FACE));

        // The second row is the first unpinned root comment, so its rpid goes out as
        // EXTRA_ROOT_RPID, along with the video's aid and the author's name.
        comments.getChildAt(1).performClick();
        Intent replies = Shadows.shadowOf(detail).getNextStartedActivity();
        assertEquals(CommentRepliesActivity.class.getName(), replies.getComponent().getClassName());
        assertEquals(170001L, replies.getLongExtra(CommentRepliesActivity.EXTRA_AID, 0));
        assertEquals(500102L, replies.getLongExtra(CommentRepliesActivity.EXTRA_ROOT_RPID, 0));
        assertEquals("星河漫游者", replies.getStringExtra(CommentRepliesActivity.EXTRA_ROOT_USER));
    }

    @Test
    public void unknownBvidShowsTheErrorInTheStatusLine() {
        Intent intent = new Intent().putExtra("extra_bvid", "BV1unknown0000");
        VideoDetailActivity detail = Robolectric.buildActivity(VideoDetailActivity.class, intent).setup().get();
        TextView status = detail.findViewById(R.id.tvDetailStatus);
        // For an unknown bvid, the server answers x/web-interface/view with -404 and its not-found
        // message, and the screen shows that message unchanged.
        Screens.idleUntil(() -> status.getText().toString().equals("啥都木有"));
    }
}
