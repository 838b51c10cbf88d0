/*
 * Each public fetch builds its address from API_BASE_URL with url() and sends a GET through the
 * BiliLoginRepository client with the stored session cookie. getData then unwraps the envelope and
 * turns any failure code into an IOException. The results are mapped into model objects, and the
 * nested static classes receive the JSON shapes that have no model of their own. getDanmaku reads
 * XML text instead of a JSON envelope, and likeComment posts a form carrying the session's csrf
 * token. Apart from the context and client, nothing is kept between calls.
 */
package com.renravel.wearbili.bili;

import android.content.Context;
import android.net.Uri;
import android.util.Xml;

import com.google.gson.reflect.TypeToken;
import com.renravel.wearbili.bili.model.BiliResponse;
import com.renravel.wearbili.bili.model.CommentData;
import com.renravel.wearbili.bili.model.CommentReply;
import com.renravel.wearbili.bili.model.DanmakuItem;
import com.renravel.wearbili.bili.model.PlayUrlData;
import com.renravel.wearbili.bili.model.RelatedVideoData;
import com.renravel.wearbili.bili.model.SessionInfo;
import com.renravel.wearbili.bili.model.VideoCardItem;
import com.renravel.wearbili.bili.model.VideoDetailData;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Request;

/**
 * Video, comment and UP calls of the web API, sent with the signed-in cookie. Blocking: call it
 * off the main thread.
 */
public class BiliVideoRepository {
    /**
     * The base can be swapped with the wearbili.api system property; it must end in a slash, since
     * paths are appended directly, and its scheme is also given to protocol-relative covers.
     */
    private final String API_BASE_URL = System.getProperty("wearbili.api", "https://api.bilibili.com/");

    private final Context mContext;
    private final BiliLoginRepository mClient = new BiliLoginRepository();

    public BiliVideoRepository(Context context) {
        // Keeps the application context, not the passed one, for session reads.
        mContext = context.getApplicationContext();
    }

    public List<VideoCardItem> getRecommendedVideos(int count) throws Exception {
        // ps asks for count items; a feed with no item list yields an empty list, not an error.
        FeedData data = getData(url("x/web-interface/index/top/feed/rcmd").addQueryParameter("ps", String.valueOf(count)),
                new TypeToken<BiliResponse<FeedData>>() {
                }.getType());
        List<VideoCardItem> items = new ArrayList<VideoCardItem>();
        if (data.item != null) {
            for (RelatedVideoData video : data.item) {
                items.add(video.toVideoCardItem());
            }
        }
        return items;
    }

    public VideoDetailData getVideoDetail(String bvid) throws Exception {
        return getData(url("x/web-interface/view").addQueryParameter("bvid", bvid),
                new TypeToken<BiliResponse<VideoDetailData>>() {
                }.getType());
    }

    /** The first durl address of the video's page cid, in the lowest quality as mp4. */
    public String getPlayUrl(String bvid, long cid) throws Exception {
        PlayUrlData data = getData(url("x/player/playurl").addQueryParameter("bvid", bvid)
                        .addQueryParameter("cid", String.valueOf(cid)).addQueryParameter("qn", "16")
                        .addQueryParameter("fnval", "1"),
                new TypeToken<BiliResponse<PlayUrlData>>() {
                }.getType());
        // A missing list, an empty list or an empty first address all end in the same IOException.
        if (data.getDurl() == null || data.getDurl().isEmpty() || data.getDurl().get(0).getUrl().length() == 0) {
            throw new IOException("没有可用的播放地址");
        }
        return data.getDurl().get(0).getUrl();
    }

    /** The first page of a video's root comments, pinned ones first and marked. */
    public List<CommentReply> getRootComments(long aid) throws Exception {
        CommentData data = getData(url("x/v2/reply/main").addQueryParameter("type", "1")
                        .addQueryParameter("oid", String.valueOf(aid)).addQueryParameter("mode", "3"),
                new TypeToken<BiliResponse<CommentData>>() {
                }.getType());
        List<CommentReply> comments = new ArrayList<CommentReply>();
        // Top replies are flagged and added first, then the normal replies in server order; either
        // list may be missing.
        if (data.getTopReplies() != null) {
            for (CommentReply reply : data.getTopReplies()) {
                reply.setPinned(true);
                comments.add(reply);
            }
        }
        if (data.getReplies() != null) {
            comments.addAll(data.getReplies());
        }
        return comments;
    }

    public List<CommentReply> getCommentReplies(long aid, long rootRpid) throws Exception {
        // Only page 1, with up to 20 replies, is fetched.
        CommentData data = getData(url("x/v2/reply/reply").addQueryParameter("type", "1")
                        .addQueryParameter("oid", String.valueOf(aid)).addQueryParameter("root", String.valueOf(rootRpid))
                        .addQueryParameter("pn", "1").addQueryParameter("ps", "20"),
                new TypeToken<BiliResponse<CommentData>>() {
                }.getType());
        return data.getReplies() == null ? new ArrayList<CommentReply>() : data.getReplies();
    }

    /**
     * like true sends action 1 and false sends 0. Unlike getData, a null data counts as success
     * here; only a missing answer or a non-zero code throws.
     */
    public void likeComment(long aid, long rpid, boolean like) throws Exception {
        Map<String, String> form = new HashMap<String, String>();
        form.put("type", "1");
        form.put("oid", String.valueOf(aid));
        form.put("rpid", String.valueOf(rpid));
        form.put("action", like ? "1" : "0");
        form.put("csrf", UserSessionManager.getCsrfToken(mContext));
        BiliResponse<Object> response = mClient.postForm(API_BASE_URL + "x/v2/reply/action", form,
                new TypeToken<BiliResponse<Object>>() {
                }.getType(), cookie());
        if (response == null || response.getCode() != 0) {
            throw new IOException(mClient.extractMessage(response));
        }
    }

    /** The UP's newest uploads. */
    public List<VideoCardItem> getUserVideos(long mid, int count) throws Exception {
        ArcSearchData data = getData(url("x/space/arc/search").addQueryParameter("mid", String.valueOf(mid))
                        .addQueryParameter("ps", String.valueOf(count)).addQueryParameter("pn", "1"),
                new TypeToken<BiliResponse<ArcSearchData>>() {
                }.getType());
        // Uploads sit two levels down, under list.vlist; a missing level gives an empty list
        // through toCards.
        return toCards(data.list == null ? null : data.list.vlist, count);
    }

    public List<VideoCardItem> searchVideos(String keyword, int count) throws Exception {
        // The search request sends no page size, so count only cuts the returned rows in toCards.
        SearchData data = getData(url("x/web-interface/search/type").addQueryParameter("search_type", "video")
                        .addQueryParameter("keyword", keyword),
                new TypeToken<BiliResponse<SearchData>>() {
                }.getType());
        return toCards(data.result, count);
    }

    /** The danmaku lines of a page cid, in the order the XML lists them. */
    public List<DanmakuItem> getDanmaku(long cid) throws Exception {
        Request request = new Request.Builder().url(url("x/v1/dm/list.so")
                .addQueryParameter("oid", String.valueOf(cid)).build()).build();
        // The body is XML, not the JSON envelope, so getData is not used here.
        String body = mClient.executeForText(request);
        List<DanmakuItem> items = new ArrayList<DanmakuItem>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(body));
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG && "d".equals(parser.getName())) {
                // p is "seconds,mode,size,color,...".
                String[] p = parser.getAttributeValue(null, "p").split(",");
                // With p of "12.5,1,25,255" the line shows at 12.5 s with colour 255, and a
                // missing or malformed p throws, failing the whole list. nextText reads the
                // element's text and leaves the parser on its end tag, from which the loop
                // continues.
                items.add(new DanmakuItem(Float.parseFloat(p[0]), parser.nextText(), Integer.parseInt(p[3])));
            }
        }
        return items;
    }

    private HttpUrl.Builder url(String path) {
        // HttpUrl.get throws IllegalArgumentException when the joined string is not an http or
        // https address.
        return HttpUrl.get(API_BASE_URL + path).newBuilder();
    }

    private String cookie() {
        SessionInfo session = UserSessionManager.getCurrentUser(mContext);
        // Null when signed out.
        return session == null ? null : session.getCookie();
    }

    /** The data of a code-0 answer; any other code or no data is an IOException with the message. */
    private <T> T getData(HttpUrl.Builder url, java.lang.reflect.Type type) throws Exception {
        BiliResponse<T> response = mClient.get(url.build().toString(), type, cookie());
        // A null answer, a non-zero code or missing data all throw, with the message taken by
        // extractMessage from the answer.
        if (response == null || response.getCode() != 0 || response.getData() == null) {
            throw new IOException(mClient.extractMessage(response));
        }
        return response.getData();
    }

    private List<VideoCardItem> toCards(List<ListVideo> videos, int count) {
        List<VideoCardItem> items = new ArrayList<VideoCardItem>();
        if (videos == null) {
            return items;
        }
        // Stops at count or at the list's end, so a count of 0 or less gives an empty list.
        for (int i = 0; i < videos.size() && i < count; i++) {
            ListVideo video = videos.get(i);
            String pic = video.pic == null ? "" : video.pic;
            // Search answers protocol-relative covers ("//host/..."): take the API's scheme.
            if (pic.startsWith("//")) {
                // Under the default base, a cover starting with // becomes https: followed by it.
                pic = Uri.parse(API_BASE_URL).getScheme() + ":" + pic;
            }
            // Upload rows carry length and search rows carry duration; the first non-null one
            // wins.
            String length = video.length != null ? video.length : video.duration;
            // Search marks the keyword in titles with <em class="keyword">.
            String title = video.title == null ? "" : video.title.replaceAll("<[^>]*>", "");
            items.add(new VideoCardItem(video.bvid == null ? "" : video.bvid, title, pic,
                    video.author == null ? "未知 UP" : video.author,
                    "播放 " + video.play + (length == null ? "" : " · " + length)));
        }
        return items;
    }

    /**
     * Gson fills these classes by field name, so each name must match its JSON key.
     */
    static class FeedData {
        List<RelatedVideoData> item;
    }

    static class ArcSearchData {
        ArcList list;
    }

    static class ArcList {
        List<ListVideo> vlist;
    }

    static class SearchData {
        List<ListVideo> result;
    }

    /** A video row of the UP's upload list (length) or of a search (duration), both "m:ss". */
    static class ListVideo {
        String bvid;
        String title;
        String pic;
        String author;
        String length;
        String duration;
        /**
         * Stays 0 when the row has no play count.
         */
        long play;
    }
}
