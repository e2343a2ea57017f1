package com.torrimex.net.proxy;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.ToIntFunction;

/**
 * A server on 127.0.0.1, standing as origin or proxy: it records each request's headers and URI and
 * answers with the status the given function picks for them, a 401 or 407 carrying a Basic challenge.
 */
final class LocalServer implements AutoCloseable {

    /**
     * Copy-on-write lists, because the handler runs on the server's thread while the test thread
     * reads them; entries appear in arrival order.
     */
    final List<Headers> headers = new CopyOnWriteArrayList<>();
    final List<String> uris = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    LocalServer(ToIntFunction<Headers> status) throws IOException {
        // Port 0 lets the system choose a free port, which port() and proxy() report; backlog 0
        // takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            headers.add(exchange.getRequestHeaders());
            uris.add(exchange.getRequestURI().toString());
            int code = status.applyAsInt(exchange.getRequestHeaders());
            if (code == 401)
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"origin\"");
            if (code == 407)
                exchange.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"proxy\"");
            byte[] body = "ok".getBytes(StandardCharsets.UTF_8);
            // Sends a fixed Content-Length of two bytes, and must come before the body is written;
            // every status, 401 and 407 included, carries the same "ok" body.
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    /**
     * Answers every request with 200.
     */
    LocalServer() throws IOException {
        this(h -> 200);
    }

    int port() {
        return server.getAddress().getPort();
    }

    Proxy proxy() {
        return new Proxy(Proxy.Type.HTTP, server.getAddress());
    }

    /**
     * For an HttpURLConnection, getInputStream throws IOException on a 4xx or 5xx status, so this
     * helper only returns a body for successful responses.
     */
    static String read(URLConnection conn) throws IOException {
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        server.stop(0);
    }
}
