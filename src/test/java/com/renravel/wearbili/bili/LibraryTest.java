/*
 * Tests UserSessionManager's stored session, csrf token and per-bvid playback progress, which are
 * kept in Robolectric's shared preferences. It also tests the Gson-read model classes and their
 * conversions to display values. No server is involved, so unlike the other tests this class does
 * not extend StandInTest.
 */
package com.renravel.wearbili.bili;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.Gson;
import com.renravel.wearbili.bili.model.CommentReply;
import com.renravel.wearbili.bili.model.FavMedia;
import com.renravel.wearbili.bili.model.HistoryItem;
import com.renravel.wearbili.bili.model.MessageItemDetail;
import com.renravel.wearbili.bili.model.MessageReplyItem;
import com.renravel.wearbili.bili.model.SessionInfo;
import com.renravel.wearbili.bili.model.VideoCardItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The session store and the model conversions (the QR helper is read back in MainActivityTest). */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    private final Gson gson = new Gson();

    @Test
    public void sessionCsrfAndProgressRules() {
        Context context = RuntimeEnvironment.getApplication();
        // Before any session is saved, the csrf token is the empty string.
        assertEquals("", UserSessionManager.getCsrfToken(context));
        // The csrf is taken from the bili_jct pair, even when that pair sits between other cookie
        // pairs.
        UserSessionManager.saveSession(context, new SessionInfo("t", "a=1; bili_jct=xyz; b=2", 7, "n", ""));
        assertEquals("xyz", UserSessionManager.getCsrfToken(context));

        // A negative progress of -5 reads back as 0, while 9000 is kept as it is.
        UserSessionManager.savePlaybackProgress(context, "BV1", -5);
        UserSessionManager.savePlaybackProgress(context, "BV2", 9000);
        assertEquals(0, UserSessionManager.getPlaybackProgress(context, "BV1"));
        assertEquals(9000, UserSessionManager.getPlaybackProgress(context, "BV2"));
        // Clearing progress drops it for every bvid but leaves the session in place, since the
        // user name is still read afterwards.
        UserSessionManager.clearPlaybackProgress(context);
        assertEquals(0, UserSessionManager.getPlaybackProgress(context, "BV2"));
        assertEquals("n", UserSessionManager.getCurrentUser(context).getName());

        // Writing unparseable JSON straight under the session key makes getCurrentUser return null
        // instead of throwing.
        context.getSharedPreferences("wearbili_session", Context.MODE_PRIVATE).edit().putString("session_json", "{broken").commit();
        assertNull(UserSessionManager.getCurrentUser(context));
    }

    @Test
    public void modelConversionsFallBackAndFormat() {
        // The empty bvid falls back to bv_id, the missing owner gives the placeholder UP name, and
        // 125 seconds formats as 2:05.
        VideoCardItem fav = gson.fromJson("{\"bvid\":\"\",\"bv_id\":\"BV9\",\"title\":\"t\",\"duration\":125}", FavMedia.class).toVideoCardItem();
        assertEquals("BV9", fav.getBvid());
        assertEquals("未知 UP", fav.getOwnerName());
        assertEquals("2:05", fav.getMetaText());

        // The bvid comes from the nested history object, and an empty author name stays empty
        // rather than taking the placeholder. 3661 seconds gives 61:01, so minutes are not folded
        // into hours.
        VideoCardItem history = gson.fromJson("{\"history\":{\"bvid\":\"BV3\"},\"author_name\":\"\",\"duration\":3661}", HistoryItem.class).toVideoCardItem();
        assertEquals("BV3", history.getBvid());
        assertEquals("", history.getOwnerName());
        assertEquals("61:01", history.getMetaText());

        // The bvid is cut from the video/ path segment up to the query; a uri with no video id
        // gives the empty string.
        assertEquals("BV1ab2", gson.fromJson("{\"uri\":\"https://x/video/BV1ab2?p=1\"}", MessageItemDetail.class).getBvid());
        assertEquals("", gson.fromJson("{\"uri\":\"https://x/BV?\"}", MessageItemDetail.class).getBvid());
        // A target uri set on the message wins over the item's.
        MessageReplyItem message = gson.fromJson("{\"item\":{\"uri\":\"https://x/read/cv1\"}}", MessageReplyItem.class);
        message.setTargetUri("https://x/video/BV1cd3");
        assertEquals("BV1cd3", message.getTargetBvid());
        assertTrue(message.canOpenVideo());
        // A reply with no member shows the anonymous-user name, then the message, then the like
        // count, each on its own line.
        assertEquals("匿名用户\n你好\n赞 3", gson.fromJson("{\"like\":3,\"content\":{\"message\":\"你好\"}}", CommentReply.class).buildSummary());
    }
}
