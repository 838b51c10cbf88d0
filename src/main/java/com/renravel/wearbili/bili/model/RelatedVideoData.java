/*
 * A related video turned into a VideoCardItem whose last text shows the play count, such as "播放
 * 1200" for 1200 views, or an empty string without stats. A missing owner gives "未知 UP".
 */
package com.renravel.wearbili.bili.model;

public class RelatedVideoData {
    private String bvid;
    private String title;
    private String pic;
    private VideoOwner owner;
    private VideoStat stat;

    public VideoCardItem toVideoCardItem() {
        String ownerName = owner == null ? "未知 UP" : owner.getName();
        String views = stat == null ? "" : "播放 " + stat.getView();
        return new VideoCardItem(bvid == null ? "" : bvid, title == null ? "" : title,
                pic == null ? "" : pic, ownerName, views);
    }
}
