/*
 * One watch-history entry. It exposes its view time and business type to the caller and turns its
 * fields into a VideoCardItem.
 */
package com.renravel.wearbili.bili.model;

import com.google.gson.annotations.SerializedName;

/**
 * ============================================================
 * 类说明：观看历史列表中的单条历史实体。
 *   可把字段转换为 VideoCardItem。 
 * ============================================================
 */
public class HistoryItem {

    private HistoryDetail history;
    private String title;
    private String cover;
    @SerializedName("author_name")
    private String authorName;
    private int duration;
    @SerializedName("view_at")
    private long viewAt;

    /** 观看时间 `view_at` */
    public long getViewAt() { return viewAt; }

    /** 取当前历史记录的业务类型 */
    public String getBusiness() { return history == null ? "" : history.getBusiness(); }

    /** 转成视频卡片条目 */
    public VideoCardItem toVideoCardItem() {
        // A missing history block gives an empty id, so the card may carry no bvid; a null author
        // becomes "未知 UP".
        String itemBvid = history == null ? "" : history.getBvid();
        String upperName = authorName == null ? "未知 UP" : authorName;
        return new VideoCardItem(itemBvid, title == null ? "" : title, cover == null ? "" : cover,
                upperName, formatDuration(duration));
    }

    /** 把秒级时长格式化为 m:ss，时长无效时返回空串。 */
    private String formatDuration(int totalSeconds) {
        // Uses the same m:ss rule as FavMedia: 59 gives "0:59" and 61 gives "1:01". Zero or a
        // negative value gives an empty string.
        if (totalSeconds <= 0) {
            return "";
        }
        int minute = totalSeconds / 60;
        int second = totalSeconds % 60;
        return minute + ":" + (second < 10 ? "0" : "") + second;
    }
}
