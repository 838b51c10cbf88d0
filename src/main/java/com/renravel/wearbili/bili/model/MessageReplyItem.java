/*
 * A message list entry that combines the parsed user and item objects with local override fields
 * set through the setters. Each getter returns its override when non-empty (for cursor values,
 * when above zero) and otherwise defers to the parsed objects, with placeholder fallbacks when
 * they are null. The target id, cursor and summary all come from the same override-then-item
 * order, though hasTargetCard and buildSummary read only the parsed item.
 */
package com.renravel.wearbili.bili.model;

/**
 * ============================================================
 * 类说明：消息列表项实体。
 *   override* 字段非空（或大于 0）时优先于接口返回的值。
 * ============================================================
 */
public class MessageReplyItem {

    private MessageUser user;
    private MessageItemDetail item;

    private String overrideUserName;
    private String overrideUserAvatar;
    private String overrideSummaryText;
    private String overrideTargetTitle;
    private String overrideTargetCoverUrl;
    private String overrideTargetUri;
    private long overrideCursorId;
    private long overrideCursorTime;

    public String getUserName() {
        if (overrideUserName != null && overrideUserName.length() > 0) {
            return overrideUserName;
        }
        return user == null ? "未知用户" : user.getNickname();
    }

    public String getUserAvatar() {
        if (overrideUserAvatar != null && overrideUserAvatar.length() > 0) {
            return overrideUserAvatar;
        }
        return user == null ? "" : user.getAvatar();
    }

    public String getSummaryText() {
        if (overrideSummaryText != null && overrideSummaryText.length() > 0) {
            return overrideSummaryText;
        }
        return item == null ? "" : item.getSummaryText();
    }

    public String getTargetTitle() {
        if (overrideTargetTitle != null && overrideTargetTitle.length() > 0) {
            return overrideTargetTitle;
        }
        return item == null ? "" : item.getTitle();
    }

    public String getTargetCoverUrl() {
        if (overrideTargetCoverUrl != null && overrideTargetCoverUrl.length() > 0) {
            return overrideTargetCoverUrl;
        }
        return item == null ? "" : item.getCoverUrl();
    }

    /**
     * Ignores all overrides and looks only at the parsed item, so setting an override title or
     * cover does not make this true.
     */
    public boolean hasTargetCard() {
        return item != null && item.hasTargetCard();
    }

    public String getTargetUri() {
        if (overrideTargetUri != null && overrideTargetUri.length() > 0) {
            return overrideTargetUri;
        }
        return item == null ? "" : item.getUri();
    }

    public String getTargetBvid() {
        if (overrideTargetUri != null && overrideTargetUri.length() > 0) {
            // Wraps the override uri in a temporary MessageItemDetail to reuse its BV scan. An
            // override uri with no id gives an empty string even when the parsed item has one.
            return new MessageItemDetail(overrideTargetUri).getBvid();
        }
        return item == null ? "" : item.getBvid();
    }

    public boolean canOpenVideo() {
        return getTargetBvid().length() > 0;
    }

    public long getCursorId() {
        // Zero means unset, so an override of 0 cannot replace a positive parsed id.
        if (overrideCursorId > 0L) {
            return overrideCursorId;
        }
        return item == null ? 0L : item.getCursorId();
    }

    public long getCursorTime() {
        if (overrideCursorTime > 0L) {
            return overrideCursorTime;
        }
        return item == null ? 0L : item.getCursorTime();
    }

    /**
     * Passing null or an empty string in any of these setters clears the override, because the
     * getters test for a non-empty value.
     */
    public void setUserName(String userName) {
        this.overrideUserName = userName;
    }

    public void setUserAvatar(String userAvatar) {
        this.overrideUserAvatar = userAvatar;
    }

    public void setSummaryText(String summaryText) {
        this.overrideSummaryText = summaryText;
    }

    public void setTargetTitle(String targetTitle) {
        this.overrideTargetTitle = targetTitle;
    }

    public void setTargetCoverUrl(String targetCoverUrl) {
        this.overrideTargetCoverUrl = targetCoverUrl;
    }

    public void setTargetUri(String targetUri) {
        this.overrideTargetUri = targetUri;
    }

    public void setCursorId(long cursorId) {
        this.overrideCursorId = cursorId;
    }

    public void setCursorTime(long cursorTime) {
        this.overrideCursorTime = cursorTime;
    }

    public String buildSummary() {
        // Uses the parsed item's summary rather than the overridden text or title, while the name
        // does respect overrideUserName.
        String body = item == null ? "" : item.buildSummary();
        if (body.length() == 0) {
            return getUserName();
        }
        return getUserName() + "\n" + body;
    }
}
