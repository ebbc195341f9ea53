package com.tt.egorus;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.engineio.client.transports.WebSocket;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

import stubserver.Jwt;

/** The other side of a call, or a client waiting in a queue: a second client of the signal server. */
public class SocketPeer {
    public final Socket socket;
    public final JSONObject user;
    /**
     * Each record is the event name followed by its arguments. The list is filled from socket
     * callbacks while the test thread reads it.
     */
    public final List<Object[]> received = new CopyOnWriteArrayList<>();

    public SocketPeer(String room, JSONObject user, String... events) throws Exception {
        this.user = user;
        IO.Options options = new IO.Options();
        options.forceNew = true;
        options.reconnection = false;
        options.transports = new String[]{WebSocket.NAME};
        // A null room sends no query, so the peer joins no room.
        options.query = room == null ? null : "room=" + room;
        socket = IO.socket("http://127.0.0.1:18084", options);
        for (String event : events) {
            socket.on(event, args -> {
                // An event "x" with arguments (a, b) is stored as {"x", a, b}.
                Object[] record = new Object[args.length + 1];
                record[0] = event;
                System.arraycopy(args, 0, record, 1, args.length);
                received.add(record);
            });
        }
        // Listened for whatever events were asked for, because the constructor waits on it.
        socket.on("connected", args -> received.add(new Object[]{"connected"}));
        socket.on(Socket.EVENT_CONNECT, args -> {
            try {
                // The signed claim "user" holds the user object as a JSON string.
                socket.emit("authenticate", new JSONObject().put("token", Jwt.sign(Map.of("user", user.toString()))));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        socket.connect();
        Await.until("peer authenticated", () -> has("connected"));
    }

    public boolean has(String event) {
        return find(event) != null;
    }

    public Object[] find(String event) {
        // Returns the first matching record in arrival order, or null if none has arrived.
        for (Object[] record : received) {
            if (record[0].equals(event)) {
                return record;
            }
        }
        return null;
    }

    public void close() {
        socket.disconnect();
    }
}
