/*
 * One video in a folder's contents, converted into a VideoCardItem for display.
 */
package com.renravel.wearbili.bili.model;

import com.google.gson.annotations.SerializedName;

/**
 * ============================================================
 * 类说明：收藏夹内容列表中的视频条目实体，对应 medias[]。
 * ============================================================
 */
public class FavMedia {

    private String bvid;   // BVID
    @SerializedName("bv_id")
    private String bvId;   // 备用 BVID 字段，bvid 为空时使用
    private String title;  // 视频标题
    private String cover;  // 封面图 URL
    private int duration;  // 时长（秒）
    private FavUpper upper; // UP 主信息

    public VideoCardItem toVideoCardItem() {
        // Prefers bvid when it is non-empty, then bv_id, then an empty string, so the card never
        // gets a null id.
        String safeBvid = bvid != null && bvid.length() > 0 ? bvid : (bvId == null ? "" : bvId);
        String upperName = upper == null ? "未知 UP" : upper.getName();
        return new VideoCardItem(safeBvid, title == null ? "" : title, cover == null ? "" : cover,
                upperName, formatDuration(duration));
    }

    /**
     * Formats seconds as m:ss with unbounded minutes, so 125 gives "2:05" and 3600 gives "60:00".
     * Zero or a negative value gives an empty string.
     */
    private String formatDuration(int totalSeconds) {
        if (totalSeconds <= 0) {
            return "";
        }
        int minute = totalSeconds / 60;
        int second = totalSeconds % 60;
        return minute + ":" + (second < 10 ? "0" : "") + second;
    }
}
