/*
 * Parsed poll payload with the access_token string and the cookie_info block, both mapped by Gson
 * names and possibly null.
 */
package com.renravel.wearbili.bili.model;

import com.google.gson.annotations.SerializedName;

public class QRPollData {
    @SerializedName("access_token")
    private String accessToken;
    @SerializedName("cookie_info")
    private CookieInfo cookieInfo;

    public String getAccessToken() {
        return accessToken;
    }

    public CookieInfo getCookieInfo() {
        return cookieInfo;
    }
}
