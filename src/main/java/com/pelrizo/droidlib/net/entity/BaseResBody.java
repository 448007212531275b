/*
 * Mutable bean for the common response body's code, status and message, all kept as strings; the
 * getters and setters do no checks, so any field may stay null.
 */
package com.pelrizo.droidlib.net.entity;

/**
 * 通用响应体 {code, status, message}
 */
public class BaseResBody {

    private String code;
    private String status;
    private String message;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
