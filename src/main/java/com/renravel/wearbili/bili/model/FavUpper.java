/*
 * Uploader of a favorited item; a null name is replaced by "未知 UP", the same fallback FavMedia
 * uses.
 */
package com.renravel.wearbili.bili.model;

/**
 * ============================================================
 * 类说明：收藏项中的 UP 主信息实体，对应 medias[].upper。
 * ============================================================
 */
public class FavUpper {

    private String name; // UP 主昵称

    public String getName() { return name == null ? "未知 UP" : name; }
}
