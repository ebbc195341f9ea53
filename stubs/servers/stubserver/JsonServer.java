/* Part of the servers' stand-ins (stubs/, see README "Stand-ins"): a small JSON-over-HTTP server. */
package stubserver;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Executors;

/** Routes every request under its root to handle(); an Answer thrown there is the response. */
public abstract class JsonServer {
    protected static final ObjectMapper MAPPER = new ObjectMapper();
    private HttpServer server;

    /** An HTTP answer: a status and a JSON (or plain) body. */
    protected static class Answer extends Exception {
        final int status;
        final String body;

        Answer(int status, String body) {
            super(status + " " + body);
            this.status = status;
            this.body = body;
        }
    }

    protected static Answer error(int status, String message) {
        return new Answer(status, message);
    }

    /** Answers the request: method, path below the root, headers and body. */
    protected abstract Object handle(String method, String path, HttpExchange exchange, String body) throws Exception;

    public synchronized JsonServer start(int port) throws IOException {
        if (server != null) {
            return this;
        }
        // The server listens on the loopback address only, so only processes on the same machine
        // can reach it, unlike the real services, which devices reach over the network.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        server.start();
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        String response;
        try (InputStream in = exchange.getRequestBody()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            Object result = handle(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), exchange, body);
            response = result instanceof String ? (String) result : MAPPER.writeValueAsString(result);
        } catch (Answer answer) {
            status = answer.status;
            response = answer.body;
        } catch (Exception e) {
            status = 400;
            response = String.valueOf(e.getMessage());
        }
        System.out.println("[" + getClass().getSimpleName() + "] " + exchange.getRequestMethod() + " "
                + exchange.getRequestURI() + " -> " + status);
        byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @SuppressWarnings("unchecked")
    protected static Map<String, Object> json(String body) throws IOException {
        return MAPPER.readValue(body, Map.class);
    }

    @SuppressWarnings("unchecked")
    protected static Map<String, Object> dataFile(String name) {
        try {
            return MAPPER.readValue(new File(System.getProperty("stubs.dir", "stubs"), name), Map.class);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
