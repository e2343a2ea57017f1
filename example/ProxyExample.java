/*
 * The library's example, a caller of it: routes one URL's host through an HTTP proxy with a
 * TorrimexProxySelector, builds the URL with URLUtil.createURL and prints the response code and body.
 * Run as the README says.
 */
import com.torrimex.net.proxy.TorrimexProxySelector;
import com.torrimex.net.proxy.TorrimexProxySelectorWrapper;
import com.torrimex.net.proxy.URLUtil;
import com.torrimex.net.proxy.URLUtil.AuthenticationType;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;

public class ProxyExample {

    /** Accepts the URIs of one host and sends them through an HTTP proxy. */
    static class HostRoute extends TorrimexProxySelector {
        private final String target;
        private final String host;
        private final int port;

        HostRoute(String target, String host, int port) {
            this.target = target;
            this.host = host;
            this.port = port;
        }

        /**
         * uri.getHost() is null for a URI without a host, and equalsIgnoreCase(null) is false, so
         * such URIs are never routed; case is ignored, so FAR.test and far.test both match.
         */
        @Override public boolean select(URI uri) { return target.equalsIgnoreCase(uri.getHost()); }
        @Override public String getParentClassName() { return null; }
        @Override public String getPackageName() { return null; }
        /**
         * The id joins a fixed prefix and the target host, e.g. example:far.test, so routes for
         * different hosts get different ids.
         */
        @Override public String getId() { return "example:" + target; }
        @Override public String getHost() { return host; }
        @Override public int getPort() { return port; }
        @Override public Proxy.Type getType() { return Proxy.Type.HTTP; }
        @Override public Proxy createProxy() { return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port)); }
    }

    public static void main(String[] args) throws Exception {
        // Three arguments mean no credentials, and eight add the authentication type and both
        // user/password pairs; any other count prints the usage and exits with status 2.
        if (args.length != 3 && args.length != 8) {
            System.err.println("usage: ProxyExample URL PROXY_HOST PROXY_PORT"
                    + " [BASIC|NTLM USER PASSWORD PROXY_USER PROXY_PASSWORD]");
            System.exit(2);
        }
        // Only the host is routed, so every URL on that host goes through the proxy, not just this
        // one; a malformed URL throws here.
        String target = new URL(args[0]).getHost();
        TorrimexProxySelectorWrapper.getDefault()
                .addProxySelector(new HostRoute(target, args[1], Integer.parseInt(args[2])), false);

        // With three arguments, BASIC and null credentials are passed; with eight, args[3] must
        // spell a constant name exactly, because valueOf is case-sensitive and throws
        // IllegalArgumentException otherwise.
        boolean auth = args.length == 8;
        URL url = URLUtil.createURL(args[0], auth ? AuthenticationType.valueOf(args[3]) : AuthenticationType.BASIC,
                auth ? args[4] : null, auth ? args[5] : null, null, auth ? args[6] : null, auth ? args[7] : null,
                null, null);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        int code = conn.getResponseCode();
        System.out.println(code);
        // Codes of 400 and above make getInputStream throw, so the error stream is read instead;
        // it can be null, which the check covers and try-with-resources skips when closing.
        try (InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream()) {
            if (in != null)
                System.out.print(new String(in.readAllBytes()));
        }
    }
}
