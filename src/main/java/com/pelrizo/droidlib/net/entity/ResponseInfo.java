/*
 * Immutable holder for a response's headers, body text and status code; the headers have no getter
 * and are reachable only through toString.
 */
package com.pelrizo.droidlib.net.entity;

import okhttp3.Headers;

/**
 * 响应内容：响应头、响应体文本及状态码
 */
public class ResponseInfo {

    private final Headers headers;
    private final String response;
    private final int code;

    public ResponseInfo(Headers headers, String response, int code) {
        this.headers = headers;
        this.response = response;
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public String getResponse() {
        return response;
    }

    @Override
    public String toString() {
        // Prints the whole body text, so one logged response can make a long line.
        return "ResponseInfo{code=" + code + ", headers=" + headers + ", response=" + response + "}";
    }
}
