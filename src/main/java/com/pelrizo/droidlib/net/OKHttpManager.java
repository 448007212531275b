/*
 * Turns each RequestInfo into an OkHttp call and tracks it by requestInfo.key() in three
 * synchronized maps: call, callback and request info. sendRequest may first report a stored body
 * for a GET, then fills the maps and enqueues. ResponseCallback runs on an OkHttp thread, removes
 * the key's entries and posts the result to the main thread. Whichever of completion, failure or
 * cancelRequest removes the callback first delivers the single outcome; the others find nothing.
 * destroyRequests sets a flag that is never cleared, so after it no response, failure or cancel is
 * reported again.
 */
package com.pelrizo.droidlib.net;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.pelrizo.droidlib.base.BaseApplication;
import com.pelrizo.droidlib.cache.ACache;
import com.pelrizo.droidlib.net.entity.HttpException;
import com.pelrizo.droidlib.net.entity.RequestInfo;
import com.pelrizo.droidlib.net.entity.ResponseInfo;
import com.pelrizo.droidlib.net.helper.JsonValidator;
import com.pelrizo.droidlib.util.SystemConfig;
import com.pelrizo.droidlib.util.ULog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 用于管理Http请求，进行请求的创建，请求分发，Http维护
 */
public class OKHttpManager {

    private OKHttpEngine mHttpEngine;

    /**
     * All three maps use the request key. Its entries are removed when the outcome is delivered or
     * the request is cancelled.
     */
    private Map<String, Call> mCallMap;

    private Map<String, ICallback> mCallbackMap;

    private Map<String, RequestInfo> mRequestInfoMap;

    /**
     * Bound to the main looper, so onSuccess and onError always run on the main thread.
     */
    private Handler mHandler;

    /**
     * Set only by destroyRequests and never reset in this class.
     */
    private boolean isCancelAllRequest;

    private static OKHttpManager instance;

    public synchronized static OKHttpManager getInstance() {
        if (instance == null) {
            instance = new OKHttpManager();
        }
        return instance;
    }

    private OKHttpManager() {
        mHttpEngine = OKHttpEngine.getInstance();
        mCallMap = Collections.synchronizedMap(new HashMap<String, Call>());
        mCallbackMap = Collections.synchronizedMap(new HashMap<String, ICallback>());
        mRequestInfoMap = Collections.synchronizedMap(new HashMap<String, RequestInfo>());
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Null arguments throw in debug builds and otherwise return null. A second request with the
     * same key overwrites the earlier request's entries in the maps.
     */
    public String sendRequest(RequestInfo requestInfo, ICallback callback) {
        if (requestInfo == null) {
            if (SystemConfig.DEBUG) {
                throw new IllegalArgumentException("RequestInfo == null");
            }
            return null;
        }

        if (callback == null) {
            if (SystemConfig.DEBUG) {
                throw new IllegalArgumentException("ICallback == null");
            }
            return null;
        }

        String key = requestInfo.key();
        // A GET whose URL has a stored body gets it first through onCache, on the caller's thread.
        if (TextUtils.equals("GET", requestInfo.method())) {
            // The stored body is looked up by URL alone, so headers and query order must match
            // exactly for a hit.
            String cache = ACache.get(BaseApplication.getInstance()).getAsString(requestInfo.url());
            if (cache != null) {
                callback.onCache(requestInfo, new ResponseInfo(Headers.of(), cache, HttpURLConnection.HTTP_OK));
            }
        }
        // FORCE_NETWORK skips OkHttp's own HTTP cache, leaving ACache as the only cache. The tag
        // carries the key.
        Request request = new Request.Builder()
                .cacheControl(CacheControl.FORCE_NETWORK)
                .headers(requestInfo.headers())
                .method(requestInfo.method(),requestInfo.body())
                .url(requestInfo.url())
                .tag(key)
                .build();
        Call call = mHttpEngine.createRequestCall(request);
        if (call != null) {
            // The maps are filled before enqueueing, so a response that arrives at once on another
            // thread still finds its entries.
            mCallMap.put(key, call);
        }
        mCallbackMap.put(key, callback);
        mRequestInfoMap.put(key, requestInfo);
        mHttpEngine.request(call, new ResponseCallback(key));
        return key;
    }

    /**
     * Cancelling makes OkHttp call onFailure, but the callback is already removed, so
     * ResponseCallback reports nothing. onCancel runs on the caller's thread, and an unknown key
     * does nothing.
     */
    public void cancelRequest(String requestKey) {
        Call call = mCallMap.remove(requestKey);
        if (call != null) {
            call.cancel();
        }

        ICallback responseCallback = mCallbackMap.remove(requestKey);
        if (responseCallback != null && !isCancelAllRequest) {
            responseCallback.onCancel(mRequestInfoMap.remove(requestKey));
        }
    }

    public void destroyRequests() {
        isCancelAllRequest = true;
        // new ArrayList copies the values through the synchronized map's toArray, which holds the
        // map lock. This avoids iterating the live view while other threads change it.
        Iterator<Call> calls = new ArrayList<>(mCallMap.values()).iterator();
        while (calls.hasNext()) {
            Call call = calls.next();
            call.cancel();
        }
        mCallMap.clear();
        mCallbackMap.clear();
        mRequestInfoMap.clear();
    }

    /**
     * Holds only the key and looks up the callback and request info when OkHttp reports back.
     */
    private class ResponseCallback implements Callback {

        private final String mRequestKey;

        public ResponseCallback(String requestKey) {
            mRequestKey = requestKey;
        }

        @Override
        public void onFailure(Call call, final IOException e) {
            if (isCancelAllRequest) {
                return;
            }
            // Removing the callback claims the outcome. A transport failure is reported as
            // HttpException(-2).
            final ICallback callback = mCallbackMap.remove(mRequestKey);
            if (callback != null) {
                mCallMap.remove(mRequestKey);
                mHandler.post(new Runnable() {
                    public void run() {
                        callback.onError(mRequestInfoMap.remove(mRequestKey), new HttpException(-2));
                        ULog.error("onError:e=  " + e.toString());
                    }
                });
            }
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException{
            if (isCancelAllRequest) {
                // Closing releases the connection even though the result is thrown away.
                response.close();
                return;
            }

            // The body is read on the OkHttp thread before the callback is taken, so a body that
            // fails mid-stream is reported through onFailure. string() consumes and closes it.
            final ResponseInfo responseInfo;
            try {
                responseInfo = new ResponseInfo(response.headers(), response.body().string(), response.code());
            } catch (IOException e) {
                onFailure(call, e);
                return;
            }
            // A null callback here means cancelRequest already took this key.
            final ICallback callback = mCallbackMap.remove(mRequestKey);
            if (callback != null) {
                mCallMap.remove(mRequestKey);

                // Taken on the OkHttp thread before posting, so the posted task does not depend on
                // the map's later state.
                final RequestInfo requestInfo = mRequestInfoMap.remove(mRequestKey);

                mHandler.post(new Runnable() {
                    public void run() {
                        // Only code 200 counts as success, so 201 or 304 goes to onError with that
                        // code, just as 404 gives HttpException(404). A 200 whose body fails
                        // JsonValidator gives HttpException(-4).
                        if (HttpURLConnection.HTTP_OK == responseInfo.getCode()) {
                            if (new JsonValidator().validate(responseInfo.getResponse())) {
                                callback.onSuccess(requestInfo, responseInfo);//请求成功回调并缓存
                                if (TextUtils.equals("GET", requestInfo.method())) {
                                    // Stored only after a successful GET with valid JSON, so the
                                    // next GET of this URL receives it through onCache.
                                    ACache.get(BaseApplication.getInstance()).put(requestInfo.url(), responseInfo.getResponse());
                                }
                            } else {
                                HttpException e = new HttpException(-4);
                                callback.onError(requestInfo, e);
                                ULog.error("onError:e=   " + e.toString());
                            }
                            ULog.info("onSuccess:responseInfo= " + " " + responseInfo.toString());
                        } else {
                            HttpException e = new HttpException(responseInfo.getCode());
                            callback.onError(requestInfo, e);
                            ULog.error("onError:e=   " + e.toString() + " " + responseInfo.toString());
                        }
                    }
                });
            }
        }
    }

}
