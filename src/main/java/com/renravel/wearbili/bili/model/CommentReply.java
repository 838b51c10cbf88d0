/*
 * Holds one comment with its author, content, counters and nested replies, which are themselves
 * CommentReply objects. Accessors shield callers from a missing member or content object by
 * falling back to "匿名用户" or an empty string, but getPictures passes null through. The pinned flag
 * is transient, so Gson neither reads nor writes it; it changes only through setPinned after
 * parsing.
 */
package com.renravel.wearbili.bili.model;

import java.util.List;

/**
 * ============================================================
 * 类说明：评论条目实体，对应 "replies[]" 数组中每条评论，以及 "root" 对象。
 *   · replies: 楼中楼回复列表（见本实体的 replies 字段）
 * ============================================================
 */
public class CommentReply {
    private long rpid;             // 评论 ID
    private long oid;
    private long mid;              // 发布者 UID
    private long root;             // 根评论 rpid
    private long parent;           // 父评论 rpid
    private int count;             // 子评论总数
    private int rcount;            // 回复数
    private long ctime;            // 发布时间戳
    private int like;              // 点赞数
    private CommentMember member;  // 用户信息
    private CommentContent content; // 评论内容
    private List<CommentReply> replies; // 楼中楼回复列表（Recursive）
    private transient boolean pinned;

    public long getRpid() {
        return rpid;
    }

    /**
     * Builds three lines: author name, message text, then the like count. For example, name Ann,
     * text hi and 3 likes give "Ann\nhi\n赞 3".
     */
    public String buildSummary() {
        String name = member == null ? "匿名用户" : member.getUname();
        String text = content == null ? "" : content.getMessage();
        return name + "\n" + text + "\n赞 " + like;
    }

    public String getContent() {
        return content == null ? "" : content.getMessage();
    }

    public String getMemberName() {
        return member == null ? "匿名用户" : member.getUname();
    }

    public String getMemberAvatar() {
        return member == null ? "" : member.getAvatar();
    }

    public int getLike() {
        return like;
    }

    public long getMid() {
        return mid;
    }

    public long getRoot() {
        return root;
    }

    public long getParent() {
        return parent;
    }

    public int getCount() {
        return count;
    }

    public int getReplyCount() {
        return rcount;
    }

    public long getCtime() {
        return ctime;
    }

    public List<CommentReply> getReplies() {
        return replies;
    }

    public List<CommentPicture> getPictures() {
        // Returns null rather than an empty list when content is absent, so check hasPictures
        // before iterating.
        return content == null ? null : content.getPictures();
    }

    public boolean hasReplies() {
        // False for both a null list and an empty one.
        return replies != null && !replies.isEmpty();
    }

    public boolean hasPictures() {
        return getPictures() != null && !getPictures().isEmpty();
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }
}
