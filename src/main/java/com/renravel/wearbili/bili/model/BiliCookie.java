/*
 * Holds one name and value pair from a cookie list; both getters return the stored value, which
 * may be null.
 */
package com.renravel.wearbili.bili.model;

/**
 * ============================================================
 * 类说明：单个 Cookie 项实体。
 * ============================================================
 */
public class BiliCookie {

    private String name;   // Cookie 键名
    private String value;  // Cookie 值

    public String getName() { return name; }
    public String getValue() { return value; }
}
