/*
 * Comment author's name and avatar; a null name becomes "匿名用户" and a null avatar becomes an empty
 * string.
 */
package com.renravel.wearbili.bili.model;

public class CommentMember {
    private String uname;
    private String avatar;

    public String getUname() {
        return uname == null ? "匿名用户" : uname;
    }

    public String getAvatar() {
        return avatar == null ? "" : avatar;
    }
}
