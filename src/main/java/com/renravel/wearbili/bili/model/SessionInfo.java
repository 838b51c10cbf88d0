/*
 * Holds the token, cookie, mid, name and face set in its constructor; only the cookie and name are
 * read here, and getName turns a null name into an empty string.
 */
package com.renravel.wearbili.bili.model;

/**
 * The signed-in user, stored as JSON by UserSessionManager.
 */
public class SessionInfo {
    private String accessToken;
    private String cookie;
    private long mid;
    private String name;
    private String face;

    public SessionInfo(String accessToken, String cookie, long mid, String name, String face) {
        this.accessToken = accessToken;
        this.cookie = cookie;
        this.mid = mid;
        this.name = name;
        this.face = face;
    }

    public String getCookie() {
        return cookie;
    }

    public String getName() {
        return name == null ? "" : name;
    }
}
