/*
 * Describes one favorites folder and builds its display text; mediaCount is bound from the
 * "media_count" key by Gson.
 */
package com.renravel.wearbili.bili.model;

import com.google.gson.annotations.SerializedName;

/**
 * ============================================================
 * 类说明：收藏夹元信息实体，对应 "list[]" 中的每个收藏夹对象。
 * ============================================================
 */
public class FavFolder {

    private long id;     // 收藏夹标识，优先使用
    private long fid;    // 备用标识，id 无效时使用
    private String title; // 收藏夹名称
    @SerializedName("media_count")
    private int mediaCount; // 收藏夹内视频数量摘要

    /** 返回收藏夹 media_id：id 有效时取 id，否则取 fid */
    public long getMediaId() {
        // Any id of zero or below counts as invalid, so id 0 with fid 42 yields 42. If both are
        // unset, the result is 0.
        return id > 0 ? id : fid;
    }

    public String getTitle() { return title == null ? "未命名收藏夹" : title; }
    public int getMediaCount() { return mediaCount; }

    public String buildSummary() {
        // The second line carries the count; a null title with 12 videos gives "未命名收藏夹\n12 个视频".
        return getTitle() + "\n" + mediaCount + " 个视频";
    }
}
