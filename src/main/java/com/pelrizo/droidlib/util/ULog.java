/*
 * Thin wrappers over android.util.Log at info and error level, always under one fixed tag.
 */
package com.pelrizo.droidlib.util;

import android.util.Log;

/**
 * 日志工具类
 */
public class ULog {

    private static final String TAG = "droidlib";

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }
}
