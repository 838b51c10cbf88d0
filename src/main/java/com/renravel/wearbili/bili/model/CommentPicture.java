/*
 * Image attached to a comment: source address, width, height and a size value. Only the address is
 * null-guarded, to an empty string.
 */
package com.renravel.wearbili.bili.model;

public class CommentPicture {
    private String img_src;
    private int img_width;
    private int img_height;
    private double img_size;

    public String getImgSrc() {
        return img_src == null ? "" : img_src;
    }

    public int getImgWidth() {
        return img_width;
    }

    public int getImgHeight() {
        return img_height;
    }

    public double getImgSize() {
        return img_size;
    }
}
