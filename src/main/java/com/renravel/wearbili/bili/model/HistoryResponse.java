/*
 * Data layer of a history response: the current page's entries and its paging cursor, both
 * returned as parsed and possibly null.
 */
package com.renravel.wearbili.bili.model;

import java.util.List;

/**
 * ============================================================
 * 类说明：观看历史响应 data 层实体。
 * ============================================================
 */
public class HistoryResponse {

    private List<HistoryItem> list;
    private HistoryCursor cursor;

    /** 当前页历史记录列表 */
    public List<HistoryItem> getList() { return list; }

    /** 分页游标信息 */
    public HistoryCursor getCursor() { return cursor; }
}
