/*
 * Keeps one OkHttpClient for the process, with 60-second connect and read timeouts, redirects
 * followed, and an in-memory cookie jar keyed by host name. createRequestCall turns a Request into
 * a Call. The Call then either runs synchronously through request(Request) or is enqueued with an
 * OkHttp Callback through request(Call, Callback). setCertificates swaps in a client that trusts
 * the given certificates, so only calls created afterwards use it. The cookie map is shared by the
 * jar and getCookieStore.
 */
package com.pelrizo.droidlib.net;

import com.pelrizo.droidlib.util.ULog;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

/**
 * Http请求引擎，负责维护Cookies的管理及Response回调的分发
 */
public class OKHttpEngine {

    /**
     * Created on the first getInstance call; the synchronized getter keeps a second one from being
     * built by a racing thread.
     */
    private static OKHttpEngine instance;

    /**
     * Not final because setCertificates replaces it with a rebuilt client.
     */
    private OkHttpClient mOkHttpClient;

    /**
     * Keyed by host only, so every port, path and scheme of a host shares one list. loadForRequest
     * returns that list without checking each cookie's domain, path or expiry.
     */
    private HashMap<String, List<Cookie>> cookieStore = new HashMap<>();

    public synchronized static OKHttpEngine getInstance() {
        if (instance == null) {
            instance = new OKHttpEngine();
        }
        return instance;
    }

    private OKHttpEngine() {
        this.mOkHttpClient = new OkHttpClient.Builder()
                .connectTimeout(60000L, TimeUnit.MILLISECONDS)
                .readTimeout(60000L, TimeUnit.MILLISECONDS)
                .followRedirects(true)
                .cookieJar(new CookieJar() {
                    // Both methods are synchronized on this jar, because OkHttp calls them from
                    // several threads at once.
                    @Override
                    public synchronized void saveFromResponse(HttpUrl httpUrl, List<Cookie> cookies) {
                        // Merges the response's cookies over the stored ones. For example, stored
                        // [a=1, b=2] plus new [b=3] becomes [b=3, a=1]: new cookies come first,
                        // then stored cookies whose names are not among them.
                        List<Cookie> cookieList = new ArrayList<>();
                        List<Cookie> storedCookies = cookieStore.get(httpUrl.host());
                        if (storedCookies != null){
                            cookieList.addAll(cookies);
                            for (Cookie storedCookie : storedCookies) {
                                boolean isContain = false;
                                for (Cookie c : cookies) {
                                    // Matching is by name alone, so a new cookie replaces a stored
                                    // one with the same name whatever its domain or path.
                                    if (storedCookie.name().equals(c.name())) {
                                        isContain = true;
                                    }
                                }
                                if (!isContain) {
                                    cookieList.add(storedCookie);
                                }
                            }
                        }else {
                            cookieList.addAll(cookies);
                        }
                        // Always stores a fresh list, so a list handed out earlier by
                        // loadForRequest is never changed in place.
                        cookieStore.put(httpUrl.host(), cookieList);
                        ULog.info("saveFromResponse:"+ httpUrl + "," + cookieHeader(cookieList));
                    }
                    @Override
                    public synchronized List<Cookie> loadForRequest(HttpUrl httpUrl) {
                        List<Cookie> cookies = cookieStore.get(httpUrl.host());
                        ULog.info("loadForRequest:"+ httpUrl + "," + cookieHeader(cookies));
                        // Returns an empty list for an unknown host; OkHttp then sends no Cookie
                        // header.
                        return cookies != null ? cookies : new ArrayList<Cookie>();
                    }
        }).build();
    }

    /**
     * Used only for logging. It joins cookies as "name=value" with "; ", for example [a=1, b=2]
     * gives "a=1; b=2", and null gives "".
     */
    private String cookieHeader(List<Cookie> cookies) {
        if (cookies == null) {
            return "";
        }
        StringBuilder cookieHeader = new StringBuilder();
        for (int i = 0, size = cookies.size(); i < size; i++) {
            if (i > 0) {
                cookieHeader.append("; ");
            }
            Cookie cookie = cookies.get(i);
            cookieHeader.append(cookie.name()).append('=').append(cookie.value());
        }

        return cookieHeader.toString();
    }

    /**
     * Blocks the calling thread until the response headers arrive. It returns null if execute
     * throws an IOException, and the caller owns the returned body and must close it.
     */
    public ResponseBody request(Request request){
        Call call = createRequestCall(request);
        ResponseBody responseBody = null;
        try {
            responseBody = call.execute().body();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return responseBody;
    }

    /**
     * Does nothing if either argument is null. Otherwise the Callback runs later on an OkHttp
     * dispatcher thread.
     */
    public void request(Call call, Callback cb) {
        if (call == null) {
            return;
        }
        if (cb == null) {
            return;
        }
        call.enqueue(cb);
    }

    /**
     * Returns null for a null request. The Call is bound to the client current at this moment.
     */
    public Call createRequestCall(Request request) {
        if (mOkHttpClient == null || request == null) {
            return null;
        }
        return mOkHttpClient.newCall(request);
    }

    /**
     * Hands out the live map used by the jar, not a copy.
     */
    public HashMap<String, List<Cookie>> getCookieStore() {
        return cookieStore;
    }

    /**
     * Parses each stream as an X.509 certificate and stores it in an empty keystore under the
     * aliases "0", "1", and so on. Each stream is closed once read. Any exception is printed and
     * leaves the client as it was.
     */
    public void setCertificates(InputStream... certificates) {
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null) initialises an empty keystore; setCertificateEntry throws on a keystore
            // that was never loaded.
            keyStore.load(null);
            int index = 0;
            for (InputStream certificate : certificates) {
                String certificateAlias = Integer.toString(index++);
                keyStore.setCertificateEntry(certificateAlias, certificateFactory.generateCertificate(certificate));

                if (certificate != null) {
                    try {
                        certificate.close();
                    } catch (IOException e) {
                    }
                }
            }

            // 通过TrustManager管理器将证书与密匙加入安全连接
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // The factory is initialised with only these certificates, so a server chain is
            // accepted only if it leads to one of them.
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
            sslContext.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());
            // newBuilder keeps this client's timeouts, redirects and cookie jar, so cookies
            // survive the swap.
            mOkHttpClient = mOkHttpClient.newBuilder().sslSocketFactory(sslContext.getSocketFactory()).build();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
