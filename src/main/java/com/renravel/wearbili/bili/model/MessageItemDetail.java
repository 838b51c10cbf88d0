/*
 * Detail block of a message entry: message texts, a target title, image and uri, plus id and time
 * values used as cursor. getBvid scans the uri for a video id, and canOpenVideo depends on that
 * result. buildSummary combines the title with getSummaryText. The package-private constructor
 * builds an instance holding only a uri, so other classes in the package can reuse the id
 * extraction.
 */
package com.renravel.wearbili.bili.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

/**
 * ============================================================
 * 类说明：消息详情实体，对应消息列表项的 item 字段。
 *   用于承载消息正文和目标视频跳转信息。
 * ============================================================
 */
public class MessageItemDetail {

    private long id;
    private long replyTime;
    private long atTime;
    private String message;
    @SerializedName("source_content")
    private String sourceContent;
    @SerializedName("target_reply_content")
    private String targetReplyContent;
    private String title;
    private String image;
    private String uri;

    public MessageItemDetail() {
    }

    MessageItemDetail(String uri) {
        this.uri = uri;
    }

    public String getTitle() { return title == null ? "" : title; }

    public String getCoverUrl() { return image == null ? "" : image; }

    public String getUri() { return uri == null ? "" : uri; }

    /** 从 uri 中截取 "BV" 开头、后接字母数字的 BVID，找不到时返回空串 */
    public String getBvid() {
        String targetUri = getUri();
        if (TextUtils.isEmpty(targetUri)) {
            return "";
        }
        // Only the first "BV" counts; if no letters or digits follow it, no later occurrence is
        // tried.
        int start = targetUri.indexOf("BV");
        if (start < 0) {
            return "";
        }
        int end = start + 2;
        // Consumes letters and digits after "BV", so "x/BV1ab2?p=1" yields "BV1ab2".
        // Character.isLetterOrDigit also accepts non-ASCII letters.
        while (end < targetUri.length() && Character.isLetterOrDigit(targetUri.charAt(end))) {
            end++;
        }
        // Rejects a bare "BV" with nothing valid after it.
        if (end <= start + 2) {
            return "";
        }
        return targetUri.substring(start, end);
    }

    public boolean canOpenVideo() {
        return getBvid().length() > 0;
    }

    public long getCursorId() { return id; }

    /**
     * Falls back to atTime when replyTime is zero or negative.
     */
    public long getCursorTime() { return replyTime > 0 ? replyTime : atTime; }

    public String getSummaryText() {
        // Picks the first non-empty value of the message, then the target reply text, then the
        // source text.
        String realMessage = message == null ? "" : message;
        if (realMessage.length() > 0) {
            return realMessage;
        }
        String realTarget = targetReplyContent == null ? "" : targetReplyContent;
        if (realTarget.length() > 0) {
            return realTarget;
        }
        return sourceContent == null ? "" : sourceContent;
    }

    public boolean hasTargetCard() {
        return getTitle().length() > 0 || getCoverUrl().length() > 0;
    }

    public String buildSummary() {
        String realTitle = getTitle();
        String body = getSummaryText();
        // Joins title and body with a newline only when both are non-empty; otherwise it returns
        // whichever one is present.
        if (realTitle.length() == 0) {
            return body;
        }
        if (body.length() == 0) {
            return realTitle;
        }
        return realTitle + "\n" + body;
    }
}
