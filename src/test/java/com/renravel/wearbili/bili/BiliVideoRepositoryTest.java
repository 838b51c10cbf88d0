/*
 * Runs BiliVideoRepository against the test server, with Robolectric's application context,
 * checking one rule per test. Error codes become an IOException with the server's message, and
 * comment likes need a session and a matching csrf. Search titles lose their highlight markup and
 * get full cover URLs, and user videos come newest first with formatted meta. Pinned root comments
 * lead the list, and danmaku XML is parsed with its times, colours and entity escapes.
 */
package com.renravel.wearbili.bili;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import com.renravel.wearbili.bili.model.CommentReply;
import com.renravel.wearbili.bili.model.DanmakuItem;
import com.renravel.wearbili.bili.model.SessionInfo;
import com.renravel.wearbili.bili.model.VideoCardItem;
import com.renravel.wearbili.StandInTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.List;

/** The repository's rules, through the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BiliVideoRepositoryTest extends StandInTest {
    private Context context;
    private BiliVideoRepository repository;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // A new repository for each test, built with the context whose saved session the like
        // calls below depend on.
        repository = new BiliVideoRepository(context);
    }

    @Test
    public void errorCodeBecomesIOExceptionWithServerMessage() {
        IOException e = assertThrows(IOException.class, () -> repository.getVideoDetail("BV1nothing00"));
        assertEquals("啥都木有", e.getMessage());
    }

    @Test
    public void likeNeedsSessionAndTheRightCsrf() throws Exception {
        // With no saved session, the server finds no session for the request and answers -101.
        IOException signedOut = assertThrows(IOException.class, () -> repository.likeComment(170001, 500201, true));
        assertEquals("账号未登录", signedOut.getMessage());

        String cookie = standIn.signIn(1003);
        // Replacing only the bili_jct value keeps SESSDATA valid, but the csrf sent with the like
        // no longer matches the one the server issued, which gives -111.
        UserSessionManager.saveSession(context, new SessionInfo("t", cookie.replaceAll("bili_jct=[^;]+", "bili_jct=wrong"), 1003, "琴键上的猫", ""));
        IOException badCsrf = assertThrows(IOException.class, () -> repository.likeComment(170001, 500201, true));
        assertEquals("csrf 校验失败", badCsrf.getMessage());

        UserSessionManager.saveSession(context, new SessionInfo("t", cookie, 1003, "琴键上的猫", ""));
        // The server adds 1 only when this mid is not yet among the comment's likers. Comment
        // 500201 is the first reply, oldest first, under root 500102, so its count of 31 after one
        // like means the seed holds 30.
        repository.likeComment(170001, 500201, true);
        assertEquals(31, repository.getCommentReplies(170001, 500102).get(0).getLike());
    }

    @Test
    public void searchStripsKeywordMarkupAndCompletesCovers() throws Exception {
        // The server wraps each match in an em tag and gives a pic URL without the http: scheme;
        // the assertions show the repository strips the tags and makes each cover start with the
        // base URL.
        List<VideoCardItem> found = repository.searchVideos("钢琴", 8);
        assertEquals(3, found.size());
        for (VideoCardItem item : found) {
            assertTrue(item.getTitle(), item.getTitle().contains("钢琴") && !item.getTitle().contains("<"));
            assertTrue(item.getCoverUrl(), item.getCoverUrl().startsWith(standIn.baseUrl()));
        }
    }

    @Test
    public void userVideosAreTheOwnersNewestFirst() throws Exception {
        // ps 2 trims the owner's three videos down to the two newest.
        List<VideoCardItem> videos = repository.getUserVideos(1001, 2);
        assertEquals(2, videos.size());
        assertEquals("BV1GJ411x7h7", videos.get(0).getBvid());
        assertEquals("BV1ut411r7Wq", videos.get(1).getBvid());
        // The meta joins the view count with the m:ss length from the list; 10:35 is 635 seconds,
        // split as 635 / 60 = 10 and 635 % 60 = 35.
        assertEquals("播放 125400 · 10:35", videos.get(0).getMetaText());
        assertEquals("晨光小屋", videos.get(1).getOwnerName());
    }

    @Test
    public void rootCommentsPutPinnedFirst() throws Exception {
        List<CommentReply> comments = repository.getRootComments(170001);
        // 500101 is the pinned comment, which the server sends in top_replies apart from replies;
        // the repository places it first.
        assertEquals(500101, comments.get(0).getRpid());
        assertTrue(comments.get(0).isPinned());
        assertFalse(comments.get(1).isPinned());
    }

    @Test
    public void danmakuXmlIsParsedWithTimesColoursAndEscapes() throws Exception {
        List<DanmakuItem> lines = repository.getDanmaku(280001);
        // Cid 280001 has five lines. The last line checks that the &amp; and &lt; entities the
        // server writes are decoded, and that the decimal colour 16777215 (0xFFFFFF) is kept as an
        // int.
        assertEquals(5, lines.size());
        DanmakuItem last = lines.get(4);
        assertEquals(18.3f, last.getTime(), 0.001f);
        assertEquals("想去 & 想骑 <3", last.getText());
        assertEquals(16777215, last.getColor());
    }
}
