package com.pelrizo.droidlib.util;

/**
 * 系统配置，由应用设置
 */
public class SystemConfig {

    /**
     * In debug builds a null argument to sendRequest throws instead of being ignored.
     */
    public static boolean DEBUG = false;

    /**
     * CAS单点登录地址, such as https://cas.example.com/cas/login. ValideCallBack sends the
     * service ticket login there when a response says UNLOGIN.
     */
    public static String CAS_LOGIN_URL;
}
