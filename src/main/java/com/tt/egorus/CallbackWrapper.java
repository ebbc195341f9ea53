package com.tt.egorus;

/**
 * Answer of an asynchronous call: the response body, or the error body and HTTP status (0 when
 * there was no response).
 */
public interface CallbackWrapper {
    void onSuccess(String response);

    void onError(String message, Integer httpCode);
}
