/*
 * Wraps another ICallback and passes stored bodies, errors and cancellations straight to it. A
 * successful response is parsed as BaseResBody first. If its status is "ERROR" and its message is
 * "UNLOGIN", the response is not reported; instead loginSt logs in and sends the request again.
 * The resent request reports to the wrapped callback directly, not through this wrapper, so a
 * second "UNLOGIN" reaches it as an ordinary success rather than looping.
 */
package com.pelrizo.droidlib.net;

import com.pelrizo.droidlib.net.entity.BaseResBody;
import com.pelrizo.droidlib.net.entity.HttpException;
import com.pelrizo.droidlib.net.entity.RequestInfo;
import com.pelrizo.droidlib.net.entity.ResponseInfo;
import com.pelrizo.droidlib.net.helper.JsonHelper;
import com.pelrizo.droidlib.util.SystemConfig;
import com.pelrizo.droidlib.util.ULog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 对请求的回调进行包装过滤，进行身份验证
 */
public class ValideCallBack implements ICallback {
    /**
     * Receives every outcome, including the outcome of the request resent after login.
     */
    private ICallback iCallback;
    private String valideType;

    public ValideCallBack(String valideType, ICallback iCallback) {
        this.iCallback = iCallback;
        this.valideType = valideType;
    }

    @Override
    public void onCache(RequestInfo requestInfo, ResponseInfo responseInfo) {
        iCallback.onCache(requestInfo, responseInfo);
    }

    public static final String VALIDE_CAS = "1";//单点登录验证
    @Override
    public void onSuccess(RequestInfo requestInfo, ResponseInfo responseInfo) {
        // When parseObject yields null the response passes through unchanged.
        BaseResBody baseResBody = JsonHelper.parseObject(responseInfo.getResponse(), BaseResBody.class);
        if (baseResBody != null) {
            ULog.info("onSuccess:baseResBody=  " + baseResBody.getCode());
            if ("ERROR".equals(baseResBody.getStatus()) && "UNLOGIN".equals(baseResBody.getMessage())) {
                loginSt(requestInfo, iCallback);
                return;
            }
        }
        iCallback.onSuccess(requestInfo, responseInfo);
    }

    @Override
    public void onError(RequestInfo requestInfo, HttpException e) {
        iCallback.onError(requestInfo, e);
    }

    @Override
    public void onCancel(RequestInfo requestInfo) {
        iCallback.onCancel(requestInfo);
    }

    /**
     * Joins entries as key=value separated by "&" and drops the trailing "&". For example,
     * {service=x} gives "service=x", and a null or empty map gives "". Values are not encoded
     * here, and HashMap order is not fixed.
     */
    private static String getParams(Map<String, Object> params) {
        StringBuilder sb = new StringBuilder();
        if (params != null && !params.isEmpty()) {
            for (String key : params.keySet()) {
                sb.append(key).append("=").append(params.get(key)).append("&");
            }
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * Logs in at SystemConfig.CAS_LOGIN_URL with the request's url as service. The engine follows
     * CAS's redirect back to the service with its ticket and keeps the session cookie; then the
     * request is sent again to the wrapped callback. A failed or cancelled login is reported to
     * it for the original request.
     */
    private void loginSt(final RequestInfo requestInfo, final ICallback iCallback){
        Map<String, Object> params = new HashMap<>();
        try {
            params.put("service", URLEncoder.encode(requestInfo.url(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // Java guarantees UTF-8 support, so this branch does not run in practice.
            throw new IllegalStateException(e);
        }
        RequestInfo loginInfo = new RequestInfo(SystemConfig.CAS_LOGIN_URL + "?" + getParams(params), "GET", null, null);
        OKHttpHelper.sendRequest(loginInfo, new ICallback() {
            // Ignoring onCache means a stored copy of the login page never triggers the resend;
            // only a live success does.
            @Override
            public void onCache(RequestInfo info, ResponseInfo responseInfo) {
            }

            @Override
            public void onSuccess(RequestInfo info, ResponseInfo responseInfo) {
                // Resends the same RequestInfo, so it is tracked under the same key and reports
                // straight to the wrapped callback.
                OKHttpHelper.sendRequest(requestInfo, iCallback);
            }

            @Override
            public void onError(RequestInfo info, HttpException e) {
                iCallback.onError(requestInfo, e);
            }

            @Override
            public void onCancel(RequestInfo info) {
                iCallback.onCancel(requestInfo);
            }
        });
    }

}
