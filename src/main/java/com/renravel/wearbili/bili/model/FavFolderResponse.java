/*
 * Data layer of a folder list response; the folder list stays null when the key is absent.
 */
package com.renravel.wearbili.bili.model;

import java.util.List;

/**
 * ============================================================
 * 类说明：收藏夹列表响应 data 层实体。
 * ============================================================
 */
public class FavFolderResponse {

    private List<FavFolder> list;

    public List<FavFolder> getList() { return list; }
}
