/*
 * Account profile with id, name, picture, level, and following and follower counts. Name and face
 * turn null into an empty string, and the numbers default to 0 when absent.
 */
package com.renravel.wearbili.bili.model;

public class MyInfo {
    private long mid;
    private String name;
    private String face;
    private int level;
    private int following;
    private int follower;

    public long getMid() {
        return mid;
    }

    public String getName() {
        return name == null ? "" : name;
    }

    public String getFace() {
        return face == null ? "" : face;
    }

    public int getLevel() {
        return level;
    }

    public int getFollowing() {
        return following;
    }

    public int getFollower() {
        return follower;
    }
}
