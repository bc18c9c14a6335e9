/*
 * Runs one JDK HttpServer per port that answers every path with a JSON echo built by answer; start
 * binds and serves at once, and stop shuts the server down.
 */
package example;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The tiny JSON service that the example's clients call, served on 127.0.0.1. It answers with the
 * port it was reached on and the method, path and JSON body of the request. A path
 * /sleep/{millis} waits that long before it answers.
 */
public class EchoServer {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final HttpServer server;

    private EchoServer(HttpServer server) {
        this.server = server;
    }

    public static EchoServer start(int port) throws IOException {
        // Backlog 0 lets the system pick its default queue length.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // The port is captured here so each reply reports the port the server was bound to.
        server.createContext("/", exchange -> answer(exchange, port));
        server.start();
        return new EchoServer(server);
    }

    public void stop() {
        // A delay of 0 closes at once without waiting for exchanges in progress.
        server.stop(0);
    }

    private static void answer(HttpExchange exchange, int port) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("port", port);
        reply.put("method", exchange.getRequestMethod());
        reply.put("path", path);
        try (InputStream body = exchange.getRequestBody()) {
            byte[] bytes = readAll(body);
            // An empty body becomes null instead of a parse error, so a GET such as /where/1
            // echoes body null.
            reply.put("body", bytes.length == 0 ? null : MAPPER.readValue(bytes, Object.class));
        }
        // The body is read and the reply filled before the pause, so the wait only delays sending.
        if (path.startsWith("/sleep/")) {
            try {
                Thread.sleep(Long.parseLong(path.substring("/sleep/".length())));
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the reply is still sent.
                Thread.currentThread().interrupt();
            }
        }
        byte[] json = MAPPER.writeValueAsBytes(reply);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // The exact length is sent up front, since the bytes are already in memory.
        exchange.sendResponseHeaders(200, json.length);
        exchange.getResponseBody().write(json);
        exchange.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Stops at end of stream, when read returns -1.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
