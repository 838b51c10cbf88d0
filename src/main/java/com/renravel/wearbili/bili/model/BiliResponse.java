package com.renravel.wearbili.bili.model;

/**
 * The envelope of every API answer: code 0 means success, message carries the server's text.
 */
public class BiliResponse<T> {
    private int code;
    private String message;
    private T data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
