/*
 * Robolectric tests that drive OKHttpHelper and OKHttpEngine against a local MockWebServer. Each
 * asynchronous request reports to a Recorder. Its await idles the main looper so that posted
 * callbacks run, and the tests compare its event lines in order. The engine and its cookie store
 * are singletons shared across tests, so each cookie test empties the store first.
 */
package com.pelrizo.droidlib.net;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelrizo.droidlib.base.BaseApplication;
import com.pelrizo.droidlib.cache.ACache;
import com.pelrizo.droidlib.net.entity.RequestInfo;
import com.pelrizo.droidlib.util.SystemConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

@RunWith(RobolectricTestRunner.class)
public class OKHttpHelperTest {

    /**
     * A new server for each test, so queued responses do not carry over from one test to the next.
     */
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private RequestInfo get(String path) {
        return new RequestInfo(server.url(path).toString(), "GET", null, null);
    }

    /** A URL on which nothing listens. */
    private static String unreachableUrl() throws Exception {
        // Starting a server and then stopping it leaves a port that was just bound and is now
        // closed, so a connection to it fails.
        MockWebServer closed = new MockWebServer();
        closed.start();
        closed.shutdown();
        return closed.url("/").toString();
    }

    @Test
    public void getSucceedsOnMainThreadAndIsCached() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"a\":1}"));
        Recorder recorder = new Recorder();
        RequestInfo info = get("/data");

        // sendRequest is expected to return the RequestInfo's own key as the handle.
        assertEquals(info.key(), OKHttpHelper.sendRequest(info, recorder));

        assertEquals(asList("success 200 {\"a\":1}"), recorder.await(1));
        assertTrue(recorder.onMain);
        // The body is stored in ACache under the request URL, which ACache hashes into a file
        // name.
        assertEquals("{\"a\":1}", ACache.get(BaseApplication.getInstance()).getAsString(info.url()));
    }

    @Test
    public void errorsCarryStatusInvalidJsonOrTransportCode() throws Exception {
        // A 404 is reported by its status, even though the body is valid JSON.
        server.enqueue(new MockResponse().setResponseCode(404).setBody("{}"));
        // A 200 response whose body is not JSON is expected to map to -4.
        server.enqueue(new MockResponse().setBody("not json"));
        // Dropping the connection partway through the body is expected to map to -2, the same code
        // the unreachable URL below gets.
        server.enqueue(new MockResponse().setBody("{\"cut\":1}").setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        Recorder recorder = new Recorder();

        OKHttpHelper.sendRequest(get("/missing"), recorder);
        // Each await lets the previous event land first, so the queued responses are used in this
        // order and the events line up with them.
        recorder.await(1);
        OKHttpHelper.sendRequest(get("/text"), recorder);
        recorder.await(2);
        OKHttpHelper.sendRequest(get("/cut"), recorder);
        recorder.await(3);
        OKHttpHelper.sendRequest(new RequestInfo(unreachableUrl(), "GET", null, null), recorder);

        // Trace: 404 from the status, -4 for the text body, then -2 for the cut body and -2 again
        // for the refused connection.
        assertEquals(asList("error 404", "error -4", "error -2", "error -2"), recorder.await(4));
    }

    @Test
    public void cachedGetIsOfferedBeforeTheNewResultButNotForFirstGetOrPost() throws Exception {
        // Three bodies with a rising v show which answer each event came from.
        server.enqueue(new MockResponse().setBody("{\"v\":1}"));
        server.enqueue(new MockResponse().setBody("{\"v\":2}"));
        server.enqueue(new MockResponse().setBody("{\"v\":3}"));
        Recorder recorder = new Recorder();

        OKHttpHelper.sendRequest(get("/cached"), recorder);
        // The first GET of this URL has nothing cached yet, so only the success arrives.
        recorder.await(1);
        OKHttpHelper.sendRequest(get("/cached"), recorder);
        // The second GET yields two events, the cached v=1 and then the fresh v=2, so the total to
        // wait for is three.
        recorder.await(3);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), "{}");
        // A POST to the same URL is expected to get no cache event, even though v=2 is now stored
        // for that URL.
        OKHttpHelper.sendRequest(new RequestInfo(server.url("/cached").toString(), "POST", null, body), recorder);

        assertEquals(asList("success 200 {\"v\":1}", "cache {\"v\":1}", "success 200 {\"v\":2}",
                "success 200 {\"v\":3}"), recorder.await(4));
    }

    @Test
    public void cancelReportsOnceAndDropsTheLateResponse() throws Exception {
        // The delayed headers keep the call open long enough for the cancel to reach it.
        server.enqueue(new MockResponse().setBody("{}").setHeadersDelay(500, TimeUnit.MILLISECONDS));
        Recorder recorder = new Recorder();
        RequestInfo info = get("/slow");

        String key = OKHttpHelper.sendRequest(info, recorder);
        // Waits until the server has received the request, so the cancel hits a call that is in
        // flight.
        server.takeRequest();
        OKHttpHelper.cancelRequest(key);
        // A second cancel of the same key must add no event.
        OKHttpHelper.cancelRequest(key);

        // Waiting for two events while expecting one gives the duplicate cancel and the late
        // response time to show up, yet only a single cancel line may be recorded.
        assertEquals(asList("cancel " + info.url()), recorder.await(2));
    }

    @Test
    public void cookiesGoBackToTheHostMergedWithTheResponseFirst() throws Exception {
        // The shared store keeps cookies from earlier tests, so it is emptied first.
        OKHttpEngine.getInstance().getCookieStore().clear();
        server.enqueue(new MockResponse().setBody("{}").addHeader("Set-Cookie", "a=1").addHeader("Set-Cookie", "b=2"));
        server.enqueue(new MockResponse().setBody("{}").addHeader("Set-Cookie", "b=3"));
        server.enqueue(new MockResponse().setBody("{}"));
        Recorder recorder = new Recorder();

        for (int i = 1; i <= 3; i++) {
            OKHttpHelper.sendRequest(get("/c" + i), recorder);
            // Waiting for each reply before the next send makes the server see the three requests
            // in order.
            recorder.await(i);
        }

        // takeRequest hands back requests in arrival order, and the first one carried no cookie.
        assertNull(server.takeRequest().getHeader("Cookie"));
        assertEquals("a=1; b=2", server.takeRequest().getHeader("Cookie"));
        // b=3 replaced b=2 and comes first, followed by the kept a=1.
        assertEquals("b=3; a=1", server.takeRequest().getHeader("Cookie"));
    }

    @Test
    public void cookiesFromParallelResponsesAreAllKept() throws Exception {
        OKHttpEngine.getInstance().getCookieStore().clear();
        server.setDispatcher(new Dispatcher() {
            public MockResponse dispatch(RecordedRequest request) {
                // Each path gives its own cookie name, so /7 sets n7=1 and 200 requests set 200
                // distinct cookies.
                return new MockResponse().setBody("{}").addHeader("Set-Cookie", "n" + request.getPath().substring(1) + "=1");
            }
        });
        Recorder recorder = new Recorder();

        // All 200 are sent without waiting, so their responses and cookie saves can overlap.
        for (int i = 0; i < 200; i++) {
            OKHttpHelper.sendRequest(get("/" + i), recorder);
        }
        recorder.await(200);

        // All 200 names must be stored under the server's host; any update lost between concurrent
        // responses would leave fewer.
        assertEquals(200, OKHttpEngine.getInstance().getCookieStore().get(server.url("/").host()).size());
    }

    @Test
    public void blockingRequestReturnsBodyOrNullWhenUnreachable() throws Exception {
        server.enqueue(new MockResponse().setBody("plain"));
        OKHttpEngine engine = OKHttpEngine.getInstance();

        // The blocking call returns something whose string() is the body text.
        assertEquals("plain", engine.request(new Request.Builder().url(server.url("/b")).build()).string());
        // A connection failure is expected to give null rather than an exception.
        assertNull(engine.request(new Request.Builder().url(unreachableUrl()).build()));
    }

    @Test
    public void pinnedCertificateMakesSelfSignedServerTrusted() throws Exception {
        // The canonical name of localhost goes into the certificate's subject alternative name, so
        // the name check can match the host in the server URL.
        String host = InetAddress.getByName("localhost").getCanonicalHostName();
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName(host).build();
        // The server presents a self-signed certificate; false means HTTPS is served directly,
        // without a proxy tunnel.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        server.enqueue(new MockResponse().setBody("{}"));
        Recorder recorder = new Recorder();

        OKHttpHelper.sendRequest(get("/tls"), recorder);
        // Before pinning, the self-signed server is not trusted, and the call is expected to fail
        // with -2.
        recorder.await(1);
        // Trusts the server's own certificate, passed in as PEM text in a stream.
        OKHttpEngine.getInstance().setCertificates(new ByteArrayInputStream(certificate.certificatePem().getBytes("UTF-8")));
        OKHttpHelper.sendRequest(get("/tls"), recorder);

        assertEquals(asList("error -2", "success 200 {}"), recorder.await(2));
    }

    @Test
    public void nullArgumentsThrowInDebugAndAreDroppedOtherwise() throws Exception {
        try {
            SystemConfig.DEBUG = true;
            // Two cases: a null request with a callback, and a request with a null callback.
            for (Object[] args : new Object[][]{{null, new Recorder()}, {get("/n"), null}}) {
                try {
                    OKHttpHelper.sendRequest((RequestInfo) args[0], (ICallback) args[1]);
                    fail("no IllegalArgumentException");
                } catch (IllegalArgumentException expected) {
                }
            }
            SystemConfig.DEBUG = false;
            // With DEBUG off, a null argument is dropped and sendRequest returns null instead of a
            // key.
            assertNull(OKHttpHelper.sendRequest(null, new Recorder()));
            assertNull(OKHttpHelper.sendRequest(get("/n"), null));
            // Neither dropped call may reach the server.
            assertEquals(0, server.getRequestCount());
        } finally {
            // DEBUG is a static flag, so it is reset even when an assertion fails, which keeps
            // other tests from seeing it on.
            SystemConfig.DEBUG = false;
        }
    }
}
