/*
 * Receives the outcome of one request, passed back with its RequestInfo: a stored body, a finished
 * response, a failure carrying an HttpException, or a cancellation.
 */
package com.pelrizo.droidlib.net;

import com.pelrizo.droidlib.net.entity.HttpException;
import com.pelrizo.droidlib.net.entity.RequestInfo;
import com.pelrizo.droidlib.net.entity.ResponseInfo;

public interface ICallback {
    void onCache(RequestInfo requestInfo, ResponseInfo responseInfo);
    void onSuccess(RequestInfo requestInfo, ResponseInfo responseInfo);
    void onError(RequestInfo requestInfo, HttpException e);
    void onCancel(RequestInfo requestInfo);
}
