/*
 * One page of comments: ordinary replies, top replies, an optional root comment and a paging
 * cursor. Each getter returns its raw field, so any list or object may be null.
 */
package com.renravel.wearbili.bili.model;

import java.util.List;

public class CommentData {
    private List<CommentReply> replies;
    private List<CommentReply> top_replies;
    private CommentReply root;
    private CommentCursor cursor;

    public List<CommentReply> getReplies() {
        return replies;
    }

    public List<CommentReply> getTopReplies() {
        return top_replies;
    }

    public CommentReply getRoot() {
        return root;
    }

    public CommentCursor getCursor() {
        return cursor;
    }
}
