package com.renravel.wearbili.bili.model;

/**
 * One danmaku line: when it shows (seconds into the video), its text and its RGB colour.
 */
public class DanmakuItem {
    private final float time;
    private final String text;
    private final int color;

    public DanmakuItem(float time, String text, int color) {
        this.time = time;
        this.text = text;
        this.color = color;
    }

    public float getTime() {
        return time;
    }

    public String getText() {
        return text;
    }

    public int getColor() {
        return color;
    }
}
