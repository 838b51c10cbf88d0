/*
 * One segment of a play address list; getUrl returns an empty string in place of null.
 */
package com.renravel.wearbili.bili.model;

/**
 * ============================================================
 * 类说明：取流结果中的分段 URL 项。
 * ============================================================
 */
public class DurlItem {

    private String url; // 单段播放地址

    public String getUrl() { return url == null ? "" : url; }
}
