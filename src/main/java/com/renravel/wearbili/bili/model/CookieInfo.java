/*
 * Wraps the cookie list of a login response; the list may be null.
 */
package com.renravel.wearbili.bili.model;

import java.util.List;

public class CookieInfo {
    private List<BiliCookie> cookies;

    public List<BiliCookie> getCookies() {
        return cookies;
    }
}
