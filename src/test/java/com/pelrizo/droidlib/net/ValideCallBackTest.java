/*
 * Robolectric tests for ValideCallBack wrapping a Recorder in VALIDE_CAS mode, against one
 * MockWebServer that acts as both the service and the CAS login. The service answers UNLOGIN until
 * a request carries the SESSION=s1 cookie, which it sets only on the ticket URL. CAS_LOGIN_URL
 * points at this server's /cas/login path, and casStatus decides whether CAS redirects back with a
 * ticket or fails. The cookie store is cleared before each test, so every test starts logged out.
 */
package com.pelrizo.droidlib.net;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import com.pelrizo.droidlib.net.entity.RequestInfo;
import com.pelrizo.droidlib.net.entity.ResponseInfo;
import com.pelrizo.droidlib.util.SystemConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLDecoder;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class ValideCallBackTest {

    /**
     * Logged-in answer, with status OK and a data message.
     */
    private static final String OK = "{\"status\":\"OK\",\"message\":\"data\"}";

    /**
     * Answer the wrapper is expected to treat as not logged in.
     */
    private static final String UNLOGIN = "{\"status\":\"ERROR\",\"message\":\"UNLOGIN\"}";

    private MockWebServer server;
    /**
     * 302 makes CAS send the client back to the service with a ticket; a test may change it before
     * sending.
     */
    private int casStatus = 302;

    @Before
    public void setUp() throws Exception {
        OKHttpEngine.getInstance().getCookieStore().clear();
        server = new MockWebServer();
        // The service wants its session cookie, which it sets when CAS sends the user back with a
        // ticket. CAS itself answers casStatus.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                if (path.startsWith("/cas/login?service=")) {
                    // The service URL arrives percent-encoded in the query, so it is decoded
                    // before the ticket is appended to it.
                    String service = URLDecoder.decode(path.substring("/cas/login?service=".length()));
                    return new MockResponse().setResponseCode(casStatus).setHeader("Location", service + "?ticket=ST-1");
                }
                if (path.equals("/service?ticket=ST-1")) {
                    return new MockResponse().setHeader("Set-Cookie", "SESSION=s1").setBody("{\"status\":\"OK\"}");
                }
                // Only a Cookie header of exactly SESSION=s1 counts as logged in; any other
                // cookie, or none, gets UNLOGIN.
                if ("SESSION=s1".equals(request.getHeader("Cookie"))) {
                    return new MockResponse().setBody(OK);
                }
                return new MockResponse().setBody(UNLOGIN);
            }
        });
        server.start();
        // Points the shared CAS setting at this server's login path, so the callback logs in here.
        SystemConfig.CAS_LOGIN_URL = server.url("/cas/login").toString();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private Recorder send(Recorder recorder) {
        RequestInfo info = new RequestInfo(server.url("/service").toString(), "GET", null, null);
        // Every send goes to /service with no session cookie, so its first answer is UNLOGIN.
        OKHttpHelper.sendRequest(info, new ValideCallBack(ValideCallBack.VALIDE_CAS, recorder));
        return recorder;
    }

    @Test
    public void unloginLogsInThroughCasAndRepeatsTheRequest() throws Exception {
        // The UNLOGIN answer was a 200 JSON GET, so it is cached and offered before the retry.
        assertEquals(asList("cache " + UNLOGIN, "success 200 " + OK), send(new Recorder()).await(2));
        // Trace of four requests: the first /service, the CAS login, the ticket URL that sets the
        // cookie, and the repeated /service.
        assertEquals(4, server.getRequestCount());
    }

    @Test
    public void failedCasLoginReachesTheWrappedOnError() throws Exception {
        // CAS answers 500 instead of redirecting, so no ticket is issued and no cookie is set.
        casStatus = 500;
        // Only the error carrying CAS's status is expected; the UNLOGIN answer must not be passed
        // on as a success.
        assertEquals(asList("error 500"), send(new Recorder()).await(1));
    }

    @Test
    public void otherBodiesPassThroughUnchanged() throws Exception {
        Recorder recorder = new Recorder();
        ValideCallBack callBack = new ValideCallBack(ValideCallBack.VALIDE_CAS, recorder);
        RequestInfo info = new RequestInfo(server.url("/x").toString(), "GET", null, null);

        // Called directly, so nothing is sent, and a body whose status is OK passes through
        // unchanged.
        callBack.onSuccess(info, new ResponseInfo(null, OK, 200));
        // A JSON array, which is not an object body, also passes through unchanged.
        callBack.onSuccess(info, new ResponseInfo(null, "[1,2]", 200));

        assertEquals(asList("success 200 " + OK, "success 200 [1,2]"), recorder.events);
        // Neither body may start a CAS login.
        assertEquals(0, server.getRequestCount());
    }
}
