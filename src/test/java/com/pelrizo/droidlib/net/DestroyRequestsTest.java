/*
 * Checks that a request still in flight when destroyRequests runs never reaches its callback.
 */
package com.pelrizo.droidlib.net;

import static org.junit.Assert.assertEquals;

import com.pelrizo.droidlib.net.entity.RequestInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/**
 * In a class of its own: destroyRequests drops every later request in the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class DestroyRequestsTest {

    @Test
    public void destroyedRequestGetsNoCallback() throws Exception {
        MockWebServer server = new MockWebServer();
        // The half-second header delay keeps the call pending while destroyRequests runs.
        server.enqueue(new MockResponse().setBody("{}").setHeadersDelay(500, TimeUnit.MILLISECONDS));
        Recorder recorder = new Recorder();

        OKHttpHelper.sendRequest(new RequestInfo(server.url("/d").toString(), "GET", null, null), recorder);
        // Blocks until the server holds the request, so the destroy comes after the send has
        // started.
        server.takeRequest();
        OKHttpHelper.destroyRequests();

        // Waits the full five seconds for one event; none may arrive, not even a cancel.
        assertEquals(0, recorder.await(1).size());
        server.shutdown();
    }
}
