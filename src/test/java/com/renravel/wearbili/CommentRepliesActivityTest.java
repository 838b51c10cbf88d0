package com.renravel.wearbili;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renravel.wearbili.bili.UserSessionManager;
import com.renravel.wearbili.bili.model.SessionInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

/** The replies of a root comment, liking one, opening a picture. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w384dp-h384dp-round")
public class CommentRepliesActivityTest extends StandInTest {
    /** Root 500102 of video 170001 has four replies; the second carries a picture. */
    private LinearLayout open() {
        Intent intent = new Intent().putExtra(CommentRepliesActivity.EXTRA_AID, 170001L)
                .putExtra(CommentRepliesActivity.EXTRA_ROOT_RPID, 500102L)
                .putExtra(CommentRepliesActivity.EXTRA_ROOT_USER, "星河漫游者");
        CommentRepliesActivity activity = Robolectric.buildActivity(CommentRepliesActivity.class, intent).setup().get();
        LinearLayout list = activity.findViewById(R.id.replyDetailContainer);
        Screens.idleUntil(() -> list.getChildCount() == 4);
        return list;
    }

    @Test
    public void repliesShownLikedAndPictureOpened() throws Exception {
        // The session is saved before the activity starts, using the value returned by
        // standIn.signIn(1002) and user id 1002, so the later like is sent as that user.
        UserSessionManager.saveSession(RuntimeEnvironment.getApplication(),
                new SessionInfo("t", standIn.signIn(1002), 1002, "星河漫游者", ""));
        LinearLayout list = open();
        // The list's context is the activity that open() built, which gives the test access to its
        // title and window.
        CommentRepliesActivity activity = (CommentRepliesActivity) list.getContext();
        assertEquals("星河漫游者 的回复", ((TextView) activity.findViewById(R.id.tvReplyDetailTitle)).getText().toString());
        View row = list.getChildAt(1);
        // visibleTexts walks views in tree order, so the second reply's author and message come
        // first, and indices 3 and 4 hold its like count and reply text.
        assertEquals(Arrays.asList("琴键上的猫", "我也去过，傍晚更好看"), Screens.visibleTexts(row).subList(0, 2));
        assertEquals(Arrays.asList("8", "回复 0"), Screens.visibleTexts(row).subList(3, 5));
        LinearLayout pictures = row.findViewById(R.id.commentPictureContainer);
        assertEquals(1, pictures.getChildCount());
        // The first reply has no picture, so its picture container is hidden rather than left
        // empty.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.commentPictureContainer).getVisibility());
        Screens.idleUntil(() -> ((ImageView) pictures.getChildAt(0)).getDrawable() != null);
        Screens.savePng(activity.getWindow().getDecorView(), "comment_replies");

        TextView like = row.findViewById(R.id.tvCommentLike);
        row.findViewById(R.id.btnCommentLikeAction).performClick();
        Screens.idleUntil(() -> like.getText().toString().equals("9"));
        assertEquals(activity.getColor(R.color.bilibili_pink), like.getCurrentTextColor());
        TextView reloaded = open().getChildAt(1).findViewById(R.id.tvCommentLike);
        assertEquals("9", reloaded.getText().toString());

        pictures.getChildAt(0).performClick();
        // Robolectric records started activities instead of launching them; the intent carries
        // only this reply's one picture URL and index 0.
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(CommentImagePreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(Arrays.asList(standIn.baseUrl() + "img/pic-500202-1.png"),
                preview.getStringArrayListExtra(CommentImagePreviewActivity.EXTRA_URLS));
        assertEquals(0, preview.getIntExtra(CommentImagePreviewActivity.EXTRA_INDEX, -1));
    }

    @Test
    public void likeSignedOutKeepsCountAndEnablesAgain() {
        // No session is saved in this test, so the first reply's like goes out while signed out.
        View row = open().getChildAt(0);
        TextView like = row.findViewById(R.id.tvCommentLike);
        row.findViewById(R.id.btnCommentLikeAction).performClick();
        // The like count is disabled as soon as it is clicked; the wait then lasts until it is
        // enabled again, and the count must still read 30.
        assertFalse(like.isEnabled());
        Screens.idleUntil(like::isEnabled);
        assertEquals("30", like.getText().toString());
    }
}
