/*
 * Paging cursor returned with a history page: max, view time, business type and ps, with view_at
 * mapped by Gson. Only business is null-guarded; the numeric fields default to 0.
 */
package com.renravel.wearbili.bili.model;

import com.google.gson.annotations.SerializedName;

/**
 * ============================================================
 * 类说明：历史记录游标实体，对应 data.cursor。
 * ============================================================
 */
public class HistoryCursor {

    private long max;
    @SerializedName("view_at")
    private long viewAt;
    private String business;
    private int ps;

    public long getMax() { return max; }

    public long getViewAt() { return viewAt; }

    /** 业务类型，缺省为空串 */
    public String getBusiness() { return business == null ? "" : business; }

    public int getPs() { return ps; }
}
