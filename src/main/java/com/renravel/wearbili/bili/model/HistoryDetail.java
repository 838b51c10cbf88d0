/*
 * Nested history block of an entry, carrying the video id and business type; both getters replace
 * null with an empty string.
 */
package com.renravel.wearbili.bili.model;

/**
 * ============================================================
 * 类说明：历史记录条目的 history 字段实体。
 *   用于判定业务类型和提取 bvid。 
 * ============================================================
 */
public class HistoryDetail {

    private String bvid;
    private String business;

    public String getBvid() { return bvid == null ? "" : bvid; }
    public String getBusiness() { return business == null ? "" : business; }
}
