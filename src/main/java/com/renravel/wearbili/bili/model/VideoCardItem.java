package com.renravel.wearbili.bili.model;

/**
 * One video as a list shows it: bvid, title, cover address, owner name and a meta line.
 */
public class VideoCardItem {
    private final String bvid;
    private final String title;
    private final String coverUrl;
    private final String ownerName;
    private final String metaText;

    public VideoCardItem(String bvid, String title, String coverUrl, String ownerName, String metaText) {
        this.bvid = bvid;
        this.title = title;
        this.coverUrl = coverUrl;
        this.ownerName = ownerName;
        this.metaText = metaText;
    }

    public String getBvid() {
        return bvid;
    }

    public String getTitle() {
        return title;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public String getMetaText() {
        return metaText;
    }
}
