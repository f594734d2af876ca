// Stand-in for the log backend, which can't be had here: on 127.0.0.1 it takes an upload's gzip JSON,
// keeps the batch and the key, and answers 200 with the wait it was started with (gzip when accepted).
// Run: java stubs/logserver/LogServer.java PORT WAIT_MILLIS
package logserver;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class LogServer {
    public final HttpServer server;
    public volatile String batch;
    public volatile String apiKey;

    public LogServer(int port, long waitMillis) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try (GZIPInputStream body = new GZIPInputStream(exchange.getRequestBody())) {
                batch = new String(body.readAllBytes(), "UTF-8");
                // The key is only kept for reading back and is never checked, and any path or
                // method counts as an upload, whereas the real backend refuses requests without a
                // key it accepts.
                apiKey = exchange.getRequestHeaders().getFirst("X-Goog-Api-Key");
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            String accepted = exchange.getRequestHeaders().getFirst("Accept-Encoding");
            boolean gzip = accepted != null && accepted.contains("gzip");
            try (OutputStream out = gzip ? new GZIPOutputStream(answer) : answer) {
                out.write(("{\"nextRequestWaitMillis\": " + waitMillis + "}").getBytes("UTF-8"));
            }
            if (gzip) {
                exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            }
            exchange.sendResponseHeaders(200, answer.size());
            try (OutputStream out = exchange.getResponseBody()) {
                answer.writeTo(out);
            }
        });
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new LogServer(Integer.parseInt(args[0]), Long.parseLong(args[1]));
    }
}
