/*
 * Data layer of a message list response; getItems returns the parsed entries directly, which may
 * be null.
 */
package com.renravel.wearbili.bili.model;

import java.util.List;

/**
 * ============================================================
 * 类说明：消息列表响应实体，返回 items 列表。
 * ============================================================
 */
public class MessageReplyResponse {

    private List<MessageReplyItem> items;

    public List<MessageReplyItem> getItems() { return items; }
}
