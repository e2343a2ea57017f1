/*
 * Exercises TorrimexProxySelectorWrapper, mostly through the process-wide instance from
 * getDefault, which the first test expects to be the JVM's default selector. Because that instance
 * is shared, restore clears its routes and reinstalls the selector captured when the test instance
 * was built. Other tests build their own wrapper over a stub earlier selector that answers EARLIER
 * and records connectFailed calls. Routes are Route objects with mutable fields, and ports()
 * reduces an answer to sorted port numbers for comparison.
 */
package com.torrimex.net.proxy;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TorrimexProxySelectorWrapperTest {

    /**
     * Uses the reserved .test name, so the requests only ever reach a local proxy.
     */
    static final URI FAR = URI.create("http://far.test/x");
    /**
     * Compared with assertSame, which tells a fallback answer apart from a route's answer.
     */
    static final List<Proxy> EARLIER = List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));

    /** A route accepting URIs of one host, through a proxy on 127.0.0.1. */
    static class Route extends TorrimexProxySelector {
        /**
         * The fields are mutable so that a test can change host, port, type or caller rules after
         * construction.
         */
        String id, accepts, host = "127.0.0.1", packageName, parentClassName;
        Proxy.Type type = Proxy.Type.HTTP;
        int port;

        Route(String id, String accepts, int port) {
            this.id = id;
            this.accepts = accepts;
            this.port = port;
        }

        public boolean select(URI uri) { return accepts.equals(uri.getHost()); }
        public String getParentClassName() { return parentClassName; }
        public String getPackageName() { return packageName; }
        public String getId() { return id; }
        public String getHost() { return host; }
        public int getPort() { return port; }
        public Proxy.Type getType() { return type; }
        public Proxy createProxy() { return new Proxy(type, new InetSocketAddress(host, port)); }
    }

    final TorrimexProxySelectorWrapper wrapper = TorrimexProxySelectorWrapper.getDefault();
    /**
     * Field initialisers run in order, so this reads the default after getDefault() has already
     * run.
     */
    final ProxySelector before = ProxySelector.getDefault();
    final List<Object> failed = new ArrayList<>();

    /** A wrapper around an earlier default that answers EARLIER and records connectFailed calls. */
    TorrimexProxySelectorWrapper overEarlier() {
        return new TorrimexProxySelectorWrapper(new ProxySelector() {
            public List<Proxy> select(URI uri) { return EARLIER; }
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) { failed.add(List.of(uri, sa, ioe)); }
        });
    }

    static List<Integer> ports(List<Proxy> proxies) {
        // Sorting makes the assertions independent of the order in which the wrapper lists its
        // proxies; the cast assumes every proxy has an InetSocketAddress.
        return proxies.stream().map(p -> ((InetSocketAddress) p.address()).getPort()).sorted().toList();
    }

    @AfterEach
    void restore() {
        // Clears the routes first, so no route from this test stays on the shared wrapper for the
        // next one.
        wrapper.clearAll();
        ProxySelector.setDefault(before);
    }

    @Test
    void routesOpenConnectionThroughMatchingRoute() throws Exception {
        assertSame(wrapper, ProxySelector.getDefault());
        try (LocalServer proxy = new LocalServer()) {
            wrapper.addProxySelector(new Route("r", "far.test", proxy.port()), false);
            // far.test is never resolved, because the route's proxy is the local server, which
            // answers "ok" and records the absolute URI the client sent it.
            assertEquals("ok", LocalServer.read(FAR.toURL().openConnection()));
            assertEquals(List.of("http://far.test/x"), proxy.uris);
        }
    }

    @Test
    void connectFailedReachesEarlierDefault() {
        IOException e = new IOException("refused");
        SocketAddress address = new InetSocketAddress("127.0.0.1", 1);
        // The wrapper is expected to pass the same URI, address and exception objects on to the
        // earlier selector.
        overEarlier().connectFailed(FAR, address, e);
        assertEquals(List.of(List.of(FAR, address, e)), failed);
    }

    @Test
    void reAddingKeepsProxyUnlessReplaceOrNotEqual() {
        Route route = new Route("r", "far.test", 1);
        wrapper.addProxySelector(route, false);
        Proxy first = wrapper.select(FAR).get(0);
        // Re-adding the same route without replace is expected to keep the first Proxy object,
        // while replace=true yields a new one.
        wrapper.addProxySelector(route, false);
        assertSame(first, wrapper.select(FAR).get(0));
        wrapper.addProxySelector(route, true);
        assertNotSame(first, wrapper.select(FAR).get(0));
        // A different Route with the same id "r" but port 2 displaces the old one even without
        // replace, leaving only port 2.
        wrapper.addProxySelector(new Route("r", "far.test", 2), false);
        assertEquals(List.of(2), ports(wrapper.select(FAR)));
    }

    @Test
    void unmatchedRemovedAndClearedRoutesLeaveItToEarlierDefault() {
        TorrimexProxySelectorWrapper own = overEarlier();
        own.addProxySelector(new Route("a", "far.test", 1), false);
        own.addProxySelector(new Route("b", "far.test", 2), false);
        // Both routes accept far.test, so both proxies come back, as ports 1 and 2.
        assertEquals(List.of(1, 2), ports(own.select(FAR)));
        own.removeProxySelector("a");
        assertEquals(List.of(2), ports(own.select(FAR)));
        // near.test matches no remaining route, so the earlier selector's list itself comes back.
        assertSame(EARLIER, own.select(URI.create("http://near.test/")));
        own.clearAll();
        assertSame(EARLIER, own.select(FAR));
    }

    @Test
    void nullUriIsRefusedWithBundleSentence() {
        wrapper.addProxySelector(new Route("r", "far.test", 1), false);
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> wrapper.select(null));
        // Messages returns !key! for a missing key, so this exact sentence also checks that the
        // key exists in the bundle.
        assertEquals("The URI must not be null.", e.getMessage());
    }

    @Test
    void callerRulesPickRoutesByPackageOrParentClass() {
        // Route i gets port i. The expected [0, 2] means: 0 kept (package com.torrimex.net holds
        // the calling test); 1 dropped although it is a string prefix; 2 kept (the calling class);
        // 3 and 4 dropped, the wrapper's own class not counting as caller.
        String[][] rules = { { "com.torrimex.net", null }, { "com.torrimex.net.prox", null },
                { null, getClass().getName() }, { null, getClass().getName() + "X" },
                { null, TorrimexProxySelectorWrapper.class.getName() } };
        for (int i = 0; i < rules.length; i++) {
            Route route = new Route("r" + i, "far.test", i);
            route.packageName = rules[i][0];
            route.parentClassName = rules[i][1];
            wrapper.addProxySelector(route, false);
        }
        assertEquals(List.of(0, 2), ports(wrapper.select(FAR)));
    }

    @Test
    void compareToIsZeroOnlyWhenHostTypeAndPortAgree() {
        Route a = new Route("a", "far.test", 1), b = new Route("b", "near.test", 1);
        // a and b differ only in id and accepted host, and compare as 0, so neither field takes
        // part in the ordering.
        assertEquals(0, a.compareTo(b));
        b.port = 2;
        // Port 1 sorts before port 2.
        assertTrue(a.compareTo(b) < 0 && b.compareTo(a) > 0);
        b.port = 1;
        b.type = Proxy.Type.SOCKS;
        // With equal ports, HTTP sorts before SOCKS.
        assertTrue(a.compareTo(b) < 0 && b.compareTo(a) > 0);
        b.type = Proxy.Type.HTTP;
        b.host = "localhost";
        assertTrue(a.compareTo(b) < 0 && b.compareTo(a) > 0);
    }
}
