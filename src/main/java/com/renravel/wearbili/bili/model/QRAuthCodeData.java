/*
 * Parsed payload holding a QR login url and the auth_code value; both getters may return null.
 */
package com.renravel.wearbili.bili.model;

import com.google.gson.annotations.SerializedName;

public class QRAuthCodeData {
    private String url;
    @SerializedName("auth_code")
    private String authCode;

    public String getUrl() {
        return url;
    }

    public String getAuthCode() {
        return authCode;
    }
}
