package com.pelrizo.droidlib.net;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelrizo.droidlib.net.entity.HttpException;
import com.pelrizo.droidlib.net.entity.RequestInfo;
import com.pelrizo.droidlib.net.entity.ResponseInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Test callback: records each call as a line and whether all ran on the main thread.
 */
class Recorder implements ICallback {

    final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    boolean onMain = true;

    public void onCache(RequestInfo requestInfo, ResponseInfo responseInfo) {
        add("cache " + responseInfo.getResponse());
    }

    public void onSuccess(RequestInfo requestInfo, ResponseInfo responseInfo) {
        add("success " + responseInfo.getCode() + " " + responseInfo.getResponse());
    }

    public void onError(RequestInfo requestInfo, HttpException e) {
        add("error " + e.getCode());
    }

    public void onCancel(RequestInfo requestInfo) {
        add("cancel " + requestInfo.url());
    }

    private void add(String event) {
        onMain &= Looper.myLooper() == Looper.getMainLooper();
        events.add(event);
    }

    /** Idles the main looper until count events have arrived, or about 5 s have passed. */
    List<String> await(int count) throws InterruptedException {
        for (int i = 0; i < 500 && events.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return events;
    }
}
