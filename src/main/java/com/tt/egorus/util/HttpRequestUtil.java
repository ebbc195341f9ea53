/*
 * Sends HTTP requests through a single Volley queue kept in a static field and shared by every
 * caller. The response text goes to the callback on success; on failure the callback gets the
 * error body and status code. The queue is built from the first context passed to sendNewRequest,
 * so cancelAllRequests does nothing until a request has been sent.
 */
package com.tt.egorus.util;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.tt.egorus.CallbackWrapper;

import java.nio.charset.StandardCharsets;
import java.util.Map;

public class HttpRequestUtil {

    static RequestQueue requestQueue;

    static void initRequestQueue(Context context) {
        // The queue is created only once, so the contexts passed on later calls are ignored.
        if (requestQueue == null) {
            // Instantiate the RequestQueue.
            requestQueue = Volley.newRequestQueue(context);
        }
    }

    public static void cancelAllRequests() {
        if (requestQueue != null) {
            // The predicate accepts every request, so all pending requests are cancelled whatever
            // their tag.
            requestQueue.cancelAll(x->true);
        }
    }

    public static void sendNewRequest(Context context, final String url, int method,
                                      final Map<String, String> headers,
                                      final String data, final CallbackWrapper callback) {
        initRequestQueue(context);

        final StringRequest stringRequest = new StringRequest(method, url,
                callback::onSuccess,
                error -> {
                    error.printStackTrace();
                    // If there is no network response, as with a timeout or no connection, the
                    // callback gets status 0 and an empty body.
                    int errorCode = 0;
                    if (error.networkResponse != null) {
                        errorCode = error.networkResponse.statusCode;
                    }
                    callback.onError(error.networkResponse != null && error.networkResponse.data != null ? new String(error.networkResponse.data, StandardCharsets.UTF_8) : "", errorCode);
                }
        ) {

            @Override
            public Map<String, String> getHeaders() {
                return headers;
            }

            @Override
            public byte[] getBody() {
                // The string is encoded with the platform default charset and sent as the body for
                // every method passed in.
                return data.getBytes();
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };

        requestQueue.add(stringRequest);
    }
}
