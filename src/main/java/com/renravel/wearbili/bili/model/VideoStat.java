package com.renravel.wearbili.bili.model;

/**
 * A video's counters, "stat" in the JSON; unset counters read 0.
 */
public class VideoStat {
    private long view;
    private long danmaku;
    private long reply;
    private long like;

    public long getView() {
        return view;
    }

    public long getDanmaku() {
        return danmaku;
    }

    public long getReply() {
        return reply;
    }

    public long getLike() {
        return like;
    }
}
