/*
 * Filled from JSON by field name. Every getter is null-safe, giving empty strings, 0 for ids, the
 * 未知 UP placeholder for a missing owner and a fresh all-zero VideoStat, so callers such as
 * bindDetail need no null checks.
 */
package com.renravel.wearbili.bili.model;

/**
 * data of x/web-interface/view: one video with its ids, texts, owner and counters.
 */
public class VideoDetailData {
    private String bvid;
    private long aid;
    private long cid;
    private String title;
    private String pic;
    private String desc;
    private VideoOwner owner;
    private VideoStat stat;

    public String getBvid() {
        return bvid == null ? "" : bvid;
    }

    public long getAid() {
        return aid;
    }

    public long getCid() {
        return cid;
    }

    public String getTitle() {
        return title == null ? "" : title;
    }

    public String getPic() {
        return pic == null ? "" : pic;
    }

    public String getDesc() {
        return desc == null ? "" : desc;
    }

    public String getOwnerName() {
        // An owner with a null name gives the same placeholder through VideoOwner.getName.
        return owner == null ? "未知 UP" : owner.getName();
    }

    public long getOwnerMid() {
        return owner == null ? 0L : owner.getMid();
    }

    public String getOwnerFace() {
        return owner == null ? "" : owner.getFace();
    }

    /** Never null: a missing stat reads as all zero. */
    public VideoStat getStat() {
        return stat == null ? new VideoStat() : stat;
    }
}
