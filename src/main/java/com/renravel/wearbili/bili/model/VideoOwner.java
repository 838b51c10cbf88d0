package com.renravel.wearbili.bili.model;

/**
 * The uploader of a video, "owner" in the JSON.
 */
public class VideoOwner {
    private long mid;
    private String name;
    private String face;

    public long getMid() {
        return mid;
    }

    public String getName() {
        return name == null ? "未知 UP" : name;
    }

    public String getFace() {
        return face == null ? "" : face;
    }
}
