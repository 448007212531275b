package com.pelrizo.droidlib.net;

import com.pelrizo.droidlib.net.entity.RequestInfo;

/**
 * Http请求工具类，提供创建请求及请求分发功能。
 */
public class OKHttpHelper {

    /**
     * 请求
     * @param requestInfo   请求内容
     * @param callback  请求回调
     * @return 请求标识
     */
    public static String sendRequest(RequestInfo requestInfo, ICallback callback) {
        // Returns RequestInfo.key(), or null if an argument is null outside debug builds. Pass the
        // key to cancelRequest.
        return OKHttpManager.getInstance().sendRequest(requestInfo, callback);
    }

    /**
     * 停止指定请求
     * @param requestKey    请求标识
     */
    public static void cancelRequest(String requestKey) {
        OKHttpManager.getInstance().cancelRequest(requestKey);
    }

    /**
     * 停止所有请求
     */
    public static void destroyRequests(){
        OKHttpManager.getInstance().destroyRequests();
    }

}
