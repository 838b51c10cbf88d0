/*
 * Holds a comment's text and attached pictures; a null text reads as an empty string, while
 * pictures may be null.
 */
package com.renravel.wearbili.bili.model;

import java.util.List;

public class CommentContent {
    private String message;
    private List<CommentPicture> pictures;

    public String getMessage() {
        return message == null ? "" : message;
    }

    public List<CommentPicture> getPictures() {
        return pictures;
    }
}
