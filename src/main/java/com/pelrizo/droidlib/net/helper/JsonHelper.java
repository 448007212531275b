package com.pelrizo.droidlib.net.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

/**
 * JSON解析工具
 */
public class JsonHelper {

    /**
     * Returns the bean, or null when the text does not parse into it.
     */
    public static <T> T parseObject(String text, Class<T> clazz) {
        try {
            return JSON.parseObject(text, clazz);
        } catch (JSONException e) {
            return null;
        }
    }
}
