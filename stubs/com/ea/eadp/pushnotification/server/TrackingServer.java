package com.ea.eadp.pushnotification.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the push tracking server, a game server that is not rebuilt: an HTTP server on a
 * loopback port that answers 200 to every request and keeps the bodies it receives.
 */
public class TrackingServer {
    private final HttpServer server;
    private final List<String> requests = new CopyOnWriteArrayList<>();

    public TrackingServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                requests.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/tracking";
    }

    public List<String> getRequests() {
        return requests;
    }

    public void stop() {
        server.stop(0);
    }
}
