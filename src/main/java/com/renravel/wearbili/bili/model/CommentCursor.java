/*
 * Paging cursor for comment lists: an end flag and a next value, both read as stored.
 */
package com.renravel.wearbili.bili.model;

public class CommentCursor {
    private boolean is_end;
    private long next;

    public boolean isEnd() {
        return is_end;
    }

    public long getNext() {
        return next;
    }
}
