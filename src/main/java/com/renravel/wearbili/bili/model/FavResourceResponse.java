/*
 * Data layer of a folder contents response; the media list is returned as parsed and may be null.
 */
package com.renravel.wearbili.bili.model;

import java.util.List;

/**
 * ============================================================
 * 类说明：收藏夹内容列表响应 data 层实体。
 * ============================================================
 */
public class FavResourceResponse {

    private List<FavMedia> medias;

    public List<FavMedia> getMedias() { return medias; }
}
