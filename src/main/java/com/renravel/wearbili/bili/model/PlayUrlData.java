/*
 * Data layer of a play address response: the list of segment entries, returned as parsed and
 * possibly null.
 */
package com.renravel.wearbili.bili.model;

import java.util.List;

/**
 * ============================================================
 * 类说明：取流响应 data 层实体。
 * ============================================================
 */
public class PlayUrlData {

    private List<DurlItem> durl; // 分段播放地址列表

    public List<DurlItem> getDurl() { return durl; }
}
