package com.peltaro.assistbox.exception;

/**
 * The signal server socket is missing or not connected.
 */
public class SocketNotConnectedException extends Exception {
    public SocketNotConnectedException(String message) {
        super(message);
    }
}
