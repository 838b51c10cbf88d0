/*
 * Sender of a message, with nickname and picture. getAvatar prefers avatar when it is non-empty
 * and otherwise uses the value read from the face key, giving an empty string when both are
 * missing.
 */
package com.renravel.wearbili.bili.model;

import com.google.gson.annotations.SerializedName;

/**
 * ============================================================
 * 类说明：消息列表中的发送者信息实体，对应 item.user。
 * ============================================================
 */
public class MessageUser {

    private String nickname;
    private String avatar;
    @SerializedName("face")
    private String face;

    public String getNickname() { return nickname == null ? "未知用户" : nickname; }

    public String getAvatar() {
        if (avatar != null && avatar.length() > 0) {
            return avatar;
        }
        return face == null ? "" : face;
    }
}
