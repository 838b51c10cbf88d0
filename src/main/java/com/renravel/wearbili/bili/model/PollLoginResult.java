/*
 * Immutable outcome of one login poll: a status code and, depending on the status, a token, a
 * cookie or an error text. The factories fix which fields are filled: only success carries token
 * and cookie, only error carries a message, and the others leave all three null.
 */
package com.renravel.wearbili.bili.model;

public class PollLoginResult {

    public static final int STATUS_WAITING = 0;
    public static final int STATUS_SCANNED = 1;
    public static final int STATUS_SUCCESS = 2;
    public static final int STATUS_EXPIRED = 3;
    public static final int STATUS_ERROR = 4;

    private final int status;
    private final String accessToken;
    private final String cookie;
    private final String message;

    /**
     * Package-private, so code outside the package must go through the factories.
     */
    PollLoginResult(int status, String accessToken, String cookie, String message) {
        this.status = status;
        this.accessToken = accessToken;
        this.cookie = cookie;
        this.message = message;
    }

    public static PollLoginResult waiting() {
        return new PollLoginResult(STATUS_WAITING, null, null, null);
    }

    public static PollLoginResult scanned() {
        return new PollLoginResult(STATUS_SCANNED, null, null, null);
    }

    public static PollLoginResult success(String accessToken, String cookie) {
        return new PollLoginResult(STATUS_SUCCESS, accessToken, cookie, null);
    }

    public static PollLoginResult expired() {
        return new PollLoginResult(STATUS_EXPIRED, null, null, null);
    }

    public static PollLoginResult error(String message) {
        return new PollLoginResult(STATUS_ERROR, null, null, message);
    }

    public int getStatus() {
        return status;
    }

    /**
     * Null for every status but success; check getStatus before use.
     */
    public String getAccessToken() {
        return accessToken;
    }

    public String getCookie() {
        return cookie;
    }

    /**
     * Unlike the token and cookie getters, turns null into an empty string, so it is non-null for
     * every status.
     */
    public String getMessage() {
        return message == null ? "" : message;
    }
}
