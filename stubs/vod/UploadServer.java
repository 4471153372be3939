// Stand-in for the VOD upload server: POST /upload?signature=.. stores the body and answers {fileId, url}.
package vod;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class UploadServer {
    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        start(8765);
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/upload", UploadServer::upload);
        server.createContext("/files/", exchange -> {
            byte[] body = FILES.get(exchange.getRequestURI().getPath().split("/")[2]);
            answer(exchange, body == null ? 404 : 200, body == null ? new byte[0] : body);
        });
        server.start();
        return server;
    }

    private static void upload(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (!("&" + exchange.getRequestURI().getRawQuery()).matches(".*&signature=[^&].*")) {
            answer(exchange, 403, new byte[0]);
            return;
        }
        String id = UUID.randomUUID().toString();
        FILES.put(id, body);
        String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/files/" + id;
        answer(exchange, 200, ("{\"fileId\":\"" + id + "\",\"url\":\"" + url + "\"}").getBytes(StandardCharsets.UTF_8));
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
