/*
 * Sends an HTTP request on a pooled worker thread and blocks the caller until the body text or the
 * failure comes back. send builds the connection, writes headers and body, and turns a status of
 * 400 or above into an IOException that carries the error body. read drains a stream into UTF-8
 * text.
 */
package com.peltaro.assistbox.util;

import com.peltaro.assistbox.enums.HttpRequestMethodEnum;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Blocking HTTP calls for the SDK. The request runs on a worker thread and the caller waits for
 * it, so it can be called from the main thread without waiting on the main looper.
 */
public class HttpRequestUtil {

    /**
     * Cached pool: threads are created as needed and reused once idle, so concurrent callers don't
     * queue behind each other.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Returns the response body. An error status ends in ExecutionException.
     */
    public static String sendRequest(HttpRequestMethodEnum method, String url, Map<String, String> headers, String body) throws ExecutionException, InterruptedException {
        // get waits with no timeout of its own; the connect and read timeouts in send bound the
        // wait. An IOException from send arrives wrapped in ExecutionException.
        return executor.submit(() -> send(method, url, headers, body)).get();
    }

    private static String send(HttpRequestMethodEnum method, String url, Map<String, String> headers, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method.name());
            // 10 seconds to connect and 30 seconds per read before a timeout exception.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    // Headers with null values are skipped rather than sent.
                    if (header.getValue() != null) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
            }
            // GET never writes a body, even when one is given.
            if (body != null && method != HttpRequestMethodEnum.GET) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            if (status >= 400) {
                // For example, a 404 gives "GET <url> answered 404: <error body>".
                throw new IOException(method + " " + url + " answered " + status + ": " + read(connection.getErrorStream()));
            }
            return read(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        // getErrorStream can return null when there is no error body; that reads as an empty
        // string.
        if (in == null) {
            return "";
        }
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = input.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
