/*
 * Immutable description of one request: URL, method, headers and an optional body. Each instance
 * gets a random key when it is built, and the tests expect sendRequest to return that key and
 * cancelRequest to accept it.
 */
package com.pelrizo.droidlib.net.entity;

import java.util.UUID;

import okhttp3.Headers;
import okhttp3.RequestBody;

/**
 * 请求内容：地址、方法、请求头、请求体，以及创建时生成的唯一标识
 */
public class RequestInfo {

    private final String url;
    private final String method;
    private final Headers headers;
    private final RequestBody body;
    /**
     * A new UUID for each instance, so two infos for the same URL still get different keys.
     */
    private final String key = UUID.randomUUID().toString();

    /**
     * @param headers null means no headers
     * @param body    null for GET
     */
    public RequestInfo(String url, String method, Headers headers, RequestBody body) {
        this.url = url;
        this.method = method;
        // A null argument becomes an empty Headers, so headers() never returns null.
        this.headers = headers != null ? headers : new Headers.Builder().build();
        this.body = body;
    }

    public String url() {
        return url;
    }

    public String method() {
        return method;
    }

    public Headers headers() {
        return headers;
    }

    public RequestBody body() {
        return body;
    }

    public String key() {
        return key;
    }
}
