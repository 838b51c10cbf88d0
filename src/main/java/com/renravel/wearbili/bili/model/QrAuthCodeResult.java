/*
 * Immutable pair of a QR url and an auth code, both fixed in the constructor and returned as
 * given, including null.
 */
package com.renravel.wearbili.bili.model;

public class QrAuthCodeResult {
    private final String url;
    private final String authCode;

    public QrAuthCodeResult(String url, String authCode) {
        this.url = url;
        this.authCode = authCode;
    }

    public String getUrl() {
        return url;
    }

    public String getAuthCode() {
        return authCode;
    }
}
