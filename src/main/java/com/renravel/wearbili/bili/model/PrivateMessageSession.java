/*
 * Mutable record of one private message conversation filled through setters: talker id, unread
 * count, name, picture and last message text. A null name reads as "私信会话" and other null strings
 * read as an empty string; the numbers start at 0.
 */
package com.renravel.wearbili.bili.model;

public class PrivateMessageSession {

    private long talkerId;
    private int unreadCount;
    private String displayName;
    private String avatar;
    private String lastMessage;

    public long getTalkerId() { return talkerId; }

    public void setTalkerId(long talkerId) { this.talkerId = talkerId; }

    public int getUnreadCount() { return unreadCount; }

    public void setUnreadCount(int unreadCount) { this.unreadCount = unreadCount; }

    public String getDisplayName() { return displayName == null ? "私信会话" : displayName; }

    public void setDisplayName(String displayName) { this.displayName = displayName; }

    public String getAvatar() { return avatar == null ? "" : avatar; }

    public void setAvatar(String avatar) { this.avatar = avatar; }

    public String getLastMessage() { return lastMessage == null ? "" : lastMessage; }

    public void setLastMessage(String lastMessage) { this.lastMessage = lastMessage; }
}
