/*
 * Checked exception that carries one integer code and also puts it in the message, such as
 * "HttpException code=404".
 */
package com.pelrizo.droidlib.net.entity;

/**
 * 请求错误：-2 为网络失败，-4 为响应不是合法JSON，其余为HTTP状态码
 */
public class HttpException extends Exception {

    private final int code;

    public HttpException(int code) {
        super("HttpException code=" + code);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
