/*
 * Checks the URLUtil.createURL overloads by opening the URLs they build. Most requests go to
 * far.test through a LocalServer passed as an explicit proxy, and the headers it recorded are then
 * inspected. The tests cover Basic and NTLM credential headers, a connection handler, TLS settings
 * on HTTPS connections, and a handler that throws. Only the local servers are ever contacted.
 */
package com.torrimex.net.proxy;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.Headers;
import com.torrimex.net.proxy.URLUtil.AuthenticationType;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import org.junit.jupiter.api.Test;

class URLUtilTest {

    static final String FAR = "http://far.test/x";

    @Test
    void basicSendsBothHeadersEachOnlyWhenComplete() throws Exception {
        try (LocalServer proxy = new LocalServer()) {
            // The first request gives both user/password pairs in full; the second lacks the
            // password and the proxy user, so headers index 0 and 1 hold them in that order.
            LocalServer.read(URLUtil.createURL(FAR, AuthenticationType.BASIC, "a", "b", proxy.proxy(), "c", "d",
                    null, null).openConnection());
            LocalServer.read(URLUtil.createURL(FAR, AuthenticationType.BASIC, "a", null, proxy.proxy(), null, "d",
                    null, null).openConnection());
            // The expected values are fixed by the "a", "b", "c", "d" inputs; the second request
            // is expected to carry neither header.
            assertEquals("Basic YTpi", proxy.headers.get(0).getFirst("Authorization"));
            assertEquals("Basic Yzpk", proxy.headers.get(0).getFirst("Proxy-Authorization"));
            assertFalse(proxy.headers.get(1).containsKey("Authorization"));
            assertFalse(proxy.headers.get(1).containsKey("Proxy-Authorization"));
        }
    }

    @Test
    void ntlmAnswersProxyAndServerChallengesAndDeclinesIncompletePair() throws Exception {
        // The challenge function answers 407, then 401, then 200, so a successful read shows the
        // client answered both challenges.
        try (LocalServer proxy = new LocalServer(URLUtilTest::challenge)) {
            HttpURLConnection conn = (HttpURLConnection) URLUtil.createURL(FAR, AuthenticationType.NTLM, "a", "b",
                    proxy.proxy(), "c", "d", null, null).openConnection();
            assertEquals("ok", LocalServer.read(conn));
            Headers last = proxy.headers.get(proxy.headers.size() - 1);
            // The server offers only Basic challenges, so the final request is expected to carry
            // Basic headers even though NTLM was asked for.
            assertEquals("Basic YTpi", last.getFirst("Authorization"));
            assertEquals("Basic Yzpk", last.getFirst("Proxy-Authorization"));

            conn = (HttpURLConnection) URLUtil.createURL(FAR, AuthenticationType.NTLM, "a", "b", proxy.proxy(),
                    "c", null, null, null).openConnection();
            // Without a proxy password the proxy challenge goes unanswered; getResponseCode
            // returns the 407 rather than throwing.
            assertEquals(407, conn.getResponseCode());
            conn = (HttpURLConnection) URLUtil.createURL(FAR, AuthenticationType.NTLM, "a", null, proxy.proxy(),
                    "c", "d", null, null).openConnection();
            // The proxy pair is complete this time but the password is missing, so the request
            // passes the proxy and stops at the origin's 401.
            assertEquals(401, conn.getResponseCode());
        }
    }

    static int challenge(Headers h) {
        // The proxy header is checked first, so a request without either header gets 407.
        return !h.containsKey("Proxy-Authorization") ? 407 : !h.containsKey("Authorization") ? 401 : 200;
    }

    @Test
    void connectionGetsProxyHandlerAndTlsSettings() throws Exception {
        try (LocalServer proxy = new LocalServer()) {
            // The handler receives the connection before it is sent, and the header it sets is
            // expected to reach the proxy.
            URL url = URLUtil.createURL(FAR, conn -> conn.setRequestProperty("X-Handler", "ran"), proxy.proxy(),
                    null, null);
            assertEquals("ok", LocalServer.read(url.openConnection()));
            assertEquals(FAR, proxy.uris.get(0));
            assertEquals("ran", proxy.headers.get(0).getFirst("X-Handler"));
        }
        // init with three nulls uses the default key and trust managers.
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, null, null);
        SSLSocketFactory factory = context.getSocketFactory();
        HostnameVerifier verifier = (host, session) -> true;
        // openConnection does not connect, so the getters only report what createURL set; the
        // factory and verifier are compared by identity.
        HttpsURLConnection https = (HttpsURLConnection) URLUtil.createURL("https://far.test/", null, null, factory,
                verifier).openConnection();
        assertSame(factory, https.getSSLSocketFactory());
        assertSame(verifier, https.getHostnameVerifier());
    }

    @Test
    void failingHandlerFallsBackToPlainConnection() throws Exception {
        try (LocalServer origin = new LocalServer()) {
            // The handler's IOException is expected not to surface: with no proxy given, the read
            // still gets "ok" straight from the origin.
            URL url = URLUtil.createURL("http://127.0.0.1:" + origin.port() + "/y", conn -> {
                throw new IOException("handler failed");
            }, null, null, null);
            assertEquals("ok", LocalServer.read(url.openConnection()));
        }
    }
}
