/*
 * Starts a JDK HttpServer on a free loopback port and points the JVM-wide http.proxyHost and
 * http.proxyPort properties at it. Plain HTTP requests to any host in the tests are then answered
 * by the given handler. stop clears both properties and stops the server, so start and stop must
 * be paired and servers must not overlap. reply serves a fixed body or a 404 for handlers.
 */
package com.mivorio.dev585695.app721998;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** A server on 127.0.0.1 set as the HTTP proxy, so that the made-up hosts of the tracks and feeds reach it. */
final class ProxyServer {
    private ProxyServer() {
    }

    static HttpServer start(String path, HttpHandler handler) throws IOException {
        // Port 0 lets the system pick a free port, which getAddress then reports for the proxy
        // property.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, handler);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return server;
    }

    static void stop(HttpServer server) {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    /** Sends the body with 200, or an empty 404 when it is null. */
    static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        // A length of -1 tells HttpServer there is no body; otherwise the exact byte count is
        // announced.
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
