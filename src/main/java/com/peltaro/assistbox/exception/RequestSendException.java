package com.peltaro.assistbox.exception;

/**
 * A request to the AssistBox service could not be sent or was answered with an error.
 */
public class RequestSendException extends Exception {
    public RequestSendException(String message) {
        super(message);
    }
}
