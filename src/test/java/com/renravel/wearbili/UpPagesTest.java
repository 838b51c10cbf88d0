/*
 * Drives the three UP screens under Robolectric on a round 384dp-by-384dp screen, against the
 * server that StandInTest starts fresh for each test. Each test builds its activity from an intent
 * made by up(), then waits with Screens.idleUntil until loaded images or list rows appear. It then
 * compares the visible texts, saves a screenshot, and clicks buttons to read the next started
 * intent. assertOpens checks that moving between the space, videos and dynamics pages carries the
 * same mid, name and face along. The helpers texts, titles and covers read the view tree so that
 * waits and assertions stay short.
 */
package com.renravel.wearbili;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** UP pages: space, videos (by mid, by name, neither) and dynamics. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w384dp-h384dp-round")
public class UpPagesTest extends StandInTest {
    @Test
    public void spacePageShowsUpAndOpensItsPages() throws Exception {
        Activity activity = Robolectric.buildActivity(UpSpaceActivity.class, up(UpSpaceActivity.class, 1001, "晨光小屋")).setup().get();
        ImageView avatar = activity.findViewById(R.id.ivUpSpaceAvatar);
        // Waits until the avatar has a drawable so the screenshot below includes it; up() points
        // the face at the server's img/ path, which answers with a PNG.
        Screens.idleUntil(() -> avatar.getDrawable() != null);
        // The expected list follows the layout's view order: the name, the UID line, then the
        // videos, dynamics and back buttons.
        assertEquals(Arrays.asList("晨光小屋", "UID 1001", "视频", "动态", "返回"), texts(activity));
        Screens.savePng(activity.getWindow().getDecorView(), "up_space");

        assertOpens(activity, R.id.btnUpSpaceTodoVideos, UpVideosActivity.class);
        assertOpens(activity, R.id.btnUpSpaceTodoDynamics, UpDynamicsActivity.class);
        // Back finishes the space page rather than starting another activity, so only isFinishing
        // is checked.
        activity.findViewById(R.id.btnUpSpaceBack).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void videosByMidListsNewestAndOpensDetailPlayerAndDynamics() throws Exception {
        Activity activity = Robolectric.buildActivity(UpVideosActivity.class, up(UpVideosActivity.class, 1001, "晨光小屋")).setup().get();
        LinearLayout list = activity.findViewById(R.id.upVideosContainer);
        TextView status = activity.findViewById(R.id.tvUpVideosStatus);
        // covers() is true for an empty container, so the child count check is what keeps the wait
        // from passing before any rows arrive.
        Screens.idleUntil(() -> list.getChildCount() > 0 && covers(list));
        // Newest first: the server sorts the owner's videos by pubdate, descending, for
        // x/space/arc/search.
        assertEquals(Arrays.asList("秋日骑行：沿着湖边的一百公里", "骑行装备清单：新手入门篇", "山里的清晨，骑行记录"), titles(list));
        assertEquals(Arrays.asList("晨光小屋 的视频", "UID 1001 · 最新投稿"), texts(activity).subList(0, 2));
        assertEquals("已按最新发布加载，点击视频进入详情", status.getText().toString());
        Screens.savePng(activity.getWindow().getDecorView(), "up_videos");

        // A click on the row body opens the detail screen with bvid and title, while the row's own
        // play button below opens the player straight away.
        list.getChildAt(0).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("BV1GJ411x7h7", detail.getStringExtra("extra_bvid"));
        assertEquals("秋日骑行：沿着湖边的一百公里", detail.getStringExtra("extra_title"));
        list.getChildAt(1).findViewById(R.id.btnRelatedPlay).performClick();
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("BV1ut411r7Wq", player.getStringExtra("extra_bvid"));
        assertOpens(activity, R.id.btnUpVideosDynamics, UpDynamicsActivity.class);

        // Refresh asks again: first the server's error, then the list once more.
        standIn.failNext("x/space/arc/search", -412, "请求被拦截");
        // failNext affects only the next request to this path, so the first refresh shows the
        // server's message and an emptied list. The second refresh is served normally and brings
        // back all three of the owner's videos.
        activity.findViewById(R.id.btnUpVideosRefresh).performClick();
        Screens.idleUntil(() -> status.getText().toString().equals("请求被拦截"));
        assertEquals(0, list.getChildCount());
        activity.findViewById(R.id.btnUpVideosRefresh).performClick();
        Screens.idleUntil(() -> list.getChildCount() == 3);
    }

    @Test
    public void videosWithoutMidSearchByNameAndWithNeitherSaySo() throws Exception {
        // With mid 0, up() adds neither extra_mid nor extra_face, so the page has only the name to
        // go on. The three titles are the seed videos whose title or owner name contains it.
        Activity byName = Robolectric.buildActivity(UpVideosActivity.class, up(UpVideosActivity.class, 0, "钢琴")).setup().get();
        LinearLayout list = byName.findViewById(R.id.upVideosContainer);
        Screens.idleUntil(() -> list.getChildCount() > 0);
        assertEquals(Arrays.asList("钢琴即兴：雨夜的城市", "钢琴练习曲第三首（慢速版）", "钢琴改编：夏天的风"), titles(list));
        assertEquals("当前按名称兜底搜索，点击视频进入详情",
                ((TextView) byName.findViewById(R.id.tvUpVideosStatus)).getText().toString());

        // With neither, no request goes out: an empty-keyword search would answer "请求错误".
        Activity neither = Robolectric.buildActivity(UpVideosActivity.class, up(UpVideosActivity.class, 0, null)).setup().get();
        // Nothing appears in this case that could be waited for, so the sleep and a single idle
        // pass, whose condition is already true, let any pending work run before the texts are
        // read.
        Thread.sleep(300);
        Screens.idleUntil(() -> true);
        assertEquals(Arrays.asList("TA 的视频", "暂无可用 UP 信息", "刷新", "动态", "返回", "缺少 UP 信息，暂时无法加载视频"),
                texts(neither));
    }

    @Test
    public void dynamicsPageShowsTextsAndOpensVideos() throws Exception {
        Activity activity = Robolectric.buildActivity(UpDynamicsActivity.class, up(UpDynamicsActivity.class, 1001, "晨光小屋")).setup().get();
        ImageView avatar = activity.findViewById(R.id.ivUpDynamicsAvatar);
        Screens.idleUntil(() -> avatar.getDrawable() != null);
        assertEquals(Arrays.asList("返回", "晨光小屋 的动态", "UID 1001 · 基础入口已接通",
                "手表版动态页已接通基础能力\n后续继续补动态列表与详情内容\n现在可先返回查看 TA 的视频", "视频"), texts(activity));
        Screens.savePng(activity.getWindow().getDecorView(), "up_dynamics");

        assertOpens(activity, R.id.btnUpDynamicsVideos, UpVideosActivity.class);
        activity.findViewById(R.id.btnUpDynamicsBack).performClick();
        assertTrue(activity.isFinishing());
    }

    /**
     * Builds the launch intent for page. Only a positive mid adds extra_mid and a face URL; for
     * example, mid 1001 gives baseUrl() + "img/face-1001.png". The name is put even when it is
     * null, which the case with neither mid nor name relies on.
     */
    private Intent up(Class<?> page, long mid, String name) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), page);
        if (mid > 0) {
            intent.putExtra("extra_mid", mid);
            intent.putExtra("extra_face", standIn.baseUrl() + "img/face-" + mid + ".png");
        }
        return intent.putExtra("extra_name", name);
    }

    /** The button starts target with the UP's mid, name and face. */
    private void assertOpens(Activity activity, int button, Class<?> target) {
        activity.findViewById(button).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(target.getName(), next.getComponent().getClassName());
        // getLongExtra falls back to 0, so a missing mid fails this equality instead of throwing.
        assertEquals(1001L, next.getLongExtra("extra_mid", 0));
        assertEquals("晨光小屋", next.getStringExtra("extra_name"));
        assertEquals(standIn.baseUrl() + "img/face-1001.png", next.getStringExtra("extra_face"));
    }

    /**
     * Takes the first child of the content frame, so only the activity's own layout is read.
     */
    private static List<String> texts(Activity activity) {
        return Screens.visibleTexts(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
    }

    private static List<String> titles(LinearLayout list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Assumes every child of the container is a row with tvRelatedTitle; any other child
            // would make getText throw a NullPointerException.
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.tvRelatedTitle)).getText().toString());
        }
        return out;
    }

    /**
     * Returns true once every row's cover ImageView has a drawable, and returns true at once when
     * there are no rows.
     */
    private static boolean covers(LinearLayout list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((ImageView) list.getChildAt(i).findViewById(R.id.ivRelatedCover)).getDrawable() == null) {
                return false;
            }
        }
        return true;
    }
}
