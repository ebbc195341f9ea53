/*
 * Wraps one Socket.IO WebSocket connection in a lazily created singleton. It authenticates,
 * registers the current user, tracks other online users and relays call-signalling messages.
 * connect must run first: it opens the socket, sends "authenticate" once the transport is up, and
 * sets the static isConnected flag only when the server answers "connected". login or agentOnline
 * then tag the caller's user map with a random uuid. login fills the static onlineUsers list,
 * which offline and inactivate events shrink, and which the answer, reject and receive methods use
 * as message targets. disconnect resets the list, removes every listener, emits "offline" and
 * drops the socket.
 */
package com.peltaro.assistbox;

import com.peltaro.assistbox.exception.SocketNotConnectedException;
import com.peltaro.assistbox.util.StringUtil;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.engineio.client.transports.WebSocket;

import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignalService {
    private static final String TAG = "SignalService";
    /**
     * Created on first getInstance. Instance methods read both this.socket and
     * signalService.socket, which are the same object when the instance comes from getInstance.
     */
    private static SignalService signalService;
    /**
     * Becomes true only on the server's "connected" event and false on auth, connect or timeout
     * failures and on disconnect. Only agentOnline and isConnected() read it.
     */
    private static boolean isConnected = false;
    private Socket socket;
    /**
     * Static and shared. login appends to it without clearing, so only disconnect starts it over.
     */
    private static JSONArray onlineUsers = new JSONArray();
    /**
     * The caller's map from login or agentOnline, mutated to carry the generated "uuid".
     * setOnlineUsers uses it to skip this client.
     */
    private LinkedHashMap<String, Object> _currentUser;

    public static SignalService getInstance() {
        if (signalService == null) {
            signalService = new SignalService();
        }

        return signalService;
    }

    public void connect(
        String url,
        String token,
        final Integer appointmentId,
        final CallbackListener connected,
        final CallbackListener connectError
    ) throws URISyntaxException {
        LogService.info(TAG, "connect: " + url);
        IO.Options opts = new IO.Options();
        // With reconnection off, each failure path closes the socket and reports through
        // connectError, so the caller must call connect again. forceNew creates a fresh manager
        // instead of reusing one for the same URL.
        opts.reconnection = false;
        opts.forceNew = true;
        opts.transports = new String[] { WebSocket.NAME };
        if (appointmentId != null) {
            // The appointment id goes in the "room" query parameter. When it is null, no query is
            // sent.
            opts.query = "room=" + appointmentId;
        }

        // Replaces any previous socket reference; earlier listeners stay on the old object.
        this.socket = IO.socket(url, opts);

        this.socket
            .once(Socket.EVENT_CONNECT, args -> {
                LogService.info(TAG, "connect.onConnect");
                JSONObject authData = new JSONObject();
                try {
                    authData.put("token", token);
                    this.socket.emit("authenticate", authData);
                } catch (JSONException e) {
                    LogService.error(TAG, "socket connect catch json error: ", e);
                    // On this path no "authenticate" is sent, so "connected" never arrives and
                    // isConnected stays false.
                    connectError.onResponse();
                }
            });
        this.socket
            .once("authenticate_error", args -> {
                LogService.error(TAG, "connect.onAuthenticateError error: " + Arrays.toString(args));
                SignalService.isConnected = false;
                this.socket.close();
                connectError.onResponse();
            });
        this.socket
            .once("connected", args -> {
                LogService.info(TAG, "connect.onConnected");
                // This is the only place the flag becomes true, so agentOnline throws until the
                // server has confirmed authentication.
                SignalService.isConnected = true;
                connected.onResponse();
            });
        this.socket
            .once(Socket.EVENT_CONNECT_ERROR, args -> {
                // The connect-error payload is expected to be an Exception; args[0] is cast
                // directly.
                LogService.error(TAG, "connect.onConnectError error: ", (Exception) args[0]);
                SignalService.isConnected = false;
                this.socket.close();
                connectError.onResponse();
            });
        this.socket
            .once(Socket.EVENT_CONNECT_TIMEOUT, args -> {
                LogService.error(TAG, "connect.onConnectTimeout");
                SignalService.isConnected = false;
                this.socket.close();
                connectError.onResponse();
            });
        this.socket
            .once(Socket.EVENT_DISCONNECT, args -> {
                LogService.warning(TAG, "socket disconnect event reason: " + args[0]);
            });
        this.socket
            .once(Socket.EVENT_ERROR, args -> {
                LogService.error(TAG, "socket error event error: ", (Exception) args[0]);
            });
        this.socket
            .once("connecting", args -> {
                LogService.info(TAG, "socket connecting event");
            });

        LogService.info(TAG, "connect.calling socket.connect()");
        // The call is asynchronous and returns at once; the outcome arrives only through the
        // connected or connectError callbacks.
        this.socket.connect();
    }

    void agentOnline(
        LinkedHashMap<String, Object> agent,
        CallbackListener successful,
        CallbackListener error,
        String token
    ) throws SocketNotConnectedException {
        // Checks the static auth flag, whereas the other methods check the transport with
        // socket.connected().
        if (!SignalService.isConnected) {
            throw new SocketNotConnectedException("Socket not connected");
        }

        this._currentUser = agent;
        // Produces, for example, "mobile" followed by 8 random characters. The caller's map is
        // changed before it is copied into the JSONObject.
        this._currentUser.put("uuid", "mobile" + StringUtil.getRandomAlphaNumericString(8));

        JSONObject currentUser = new JSONObject(this._currentUser);
        this.socket.on("agent_online_successful", args -> {
            successful.onResponse(args);
        });
        this.socket.on("agent_online_error", args -> {
            error.onResponse(args);
        });
        this.socket.on("close_call_screen", args -> {
            // The server's payload is cast straight to an Integer queue id.
            IncomingCallHandler.closeCallScreen((Integer) args[0]);
        });
        this.socket.on("clients_in_queue", args -> {
        });
        // Sends the user JSON and the token as two separate event arguments.
        this.socket.emit("agent_online", currentUser, token);

    }

    public void occupyUser(final Integer queueId, final Integer appointmentId, CallbackListener successful,
            CallbackListener error) throws SocketNotConnectedException {
        // Checks only the transport connection, not whether authentication succeeded.
        if (!signalService.socket.connected()) {
            throw new SocketNotConnectedException("Socket not connected");
        }
        // Earlier replies' listeners are dropped first, so only this call's callbacks run.
        this.socket.off("occupy_user_successful");
        this.socket.off("occupy_user_error");
        this.socket.on("occupy_user_successful", args -> {
            successful.onResponse(args);
        });
        this.socket.on("occupy_user_error", args -> {
            // The error callback gets only the first argument, while the success callback gets the
            // whole array.
            error.onResponse(args[0]);
        });
        this.socket.emit("occupy_user", queueId, appointmentId);
    }

    public void login(
        final LinkedHashMap<String, Object> user,
        CallbackListener successful,
        CallbackListener error
    ) throws SocketNotConnectedException {
        LogService.info(TAG, "login");
        if (!signalService.socket.connected()) {
            LogService.error(TAG, "login: Socket not connected");
            throw new SocketNotConnectedException("Socket not connected");
        }

        this._currentUser = user;
        this._currentUser.put("uuid", "mobile" + StringUtil.getRandomAlphaNumericString(8));
        // Read before serialization. It is null if the map has no "appointmentId" and throws
        // ClassCastException if the value is not an Integer.
        final Integer appointmentId = (Integer) this._currentUser.get("appointmentId");
        JSONObject currentUser = new JSONObject(this._currentUser);
        this.socket.on("login_successful", args -> {
            try {
                LogService.info(TAG, "login.login_successful");
                // Both login listeners are removed after success, so a later login starts with
                // fresh ones.
                this.socket.off("login_successful");
                this.socket.off("login_error");
                SignalService service = SignalService.getInstance();

                // args[0] must be the server's JSON array of online users. The returned count
                // excludes this client.
                Integer onlineUsersCount = service.setOnlineUsers((JSONArray) args[0]);

                // The room is joined only after login succeeds, using the appointment id captured
                // above.
                this.socket.emit("join_room", appointmentId);
                successful.onResponse(onlineUsersCount);
            } catch (Exception e) {
                LogService.error(TAG, "login catch error: ", e);
                error.onResponse();
            }
        });
        this.socket.on("login_error", args -> {
            LogService.error(TAG, "login.login_error: " + Arrays.toString(args));
            SignalService service = SignalService.getInstance();
            // Removes every listener, including the ones connect registered, before closing the
            // transport.
            service.removeHandlers();
            this.socket.disconnect();
            error.onResponse();
        });
        this.socket.emit("login", currentUser, appointmentId);
    }

    /**
     * Appends the received users, minus this client, to the shared list and returns its new size.
     * For example, with an empty list and a payload of [self, A, B], A and B are added and 2 is
     * returned. Entries are not checked for duplicates, so a second login without disconnect adds
     * the same users again.
     */
    private Integer setOnlineUsers(JSONArray newOnlineUsers) throws JSONException {
        LogService.info(TAG, "setOnlineUsers: " + newOnlineUsers.toString());
        for (int i = 0; i < newOnlineUsers.length(); i++) {
            JSONObject newOnlineUser = newOnlineUsers.getJSONObject(i);

            // Do not include current user to list of onlineUsers
            String newOnlineUserUuid = newOnlineUser.getString("uuid");
            // Compares against the uuid generated in login; a missing "uuid" throws JSONException
            // to login's catch.
            if (newOnlineUserUuid.equals(this._currentUser.get("uuid")))
                continue;
            onlineUsers.put(newOnlineUser);
        }
        return SignalService.onlineUsers.length();
    }

    public void onOffline(final CallbackListener offlineCallback) throws SocketNotConnectedException {
        LogService.info(TAG, "onOffline");
        // Throws only when a socket exists but is disconnected; a null socket passes this check.
        if (signalService.socket != null && !signalService.socket.connected()) {
            LogService.error(TAG, "onOffline: Socket not connected");
            throw new SocketNotConnectedException("Socket not connected");
        }
        // Clearing first means only the latest callback receives offline events.
        this.socket.off("offline");
        this.socket.on("offline", args -> {
            JSONObject offlineUser = (JSONObject) args[0];
            LogService.info(TAG, "onOffline.offline offlineUser: " + offlineUser.toString());
            for (int i = 0; i < onlineUsers.length(); i++) {
                try {
                    JSONObject onlineUserObject = onlineUsers.getJSONObject(i);
                    if (offlineUser.getString("uuid").equals(onlineUserObject.getString("uuid"))) {
                        // Only the first matching entry is removed; later entries shift down one
                        // index.
                        onlineUsers.remove(i);
                        break;
                    }
                } catch (Exception e) {
                    // An entry that cannot be read is logged and skipped, and the loop continues.
                    LogService.error(TAG, "onOffline.offline error: ", e);
                }
            }
            // The callback receives the number of users left after removal.
            offlineCallback.onResponse(onlineUsers.length());
        });
    }

    public void onInactivate(final CallbackListener inactivateCallback) throws SocketNotConnectedException {
        LogService.info(TAG, "onInactivate");
        if (signalService.socket != null && !signalService.socket.connected()) {
            LogService.error(TAG, "onInactivate: Socket not connected");
            throw new SocketNotConnectedException("Socket not connected");
        }

        this.socket.off("inactivate_user");
        this.socket.on("inactivate_user", args -> {
            JSONObject inactivateUser = (JSONObject) args[0];
            LogService.info(TAG, "onInactivate.inactivate_user inactivateUser: " + inactivateUser.toString());
            for (int i = 0; i < onlineUsers.length(); i++) {
                try {
                    JSONObject onlineUserObject = onlineUsers.getJSONObject(i);
                    if (inactivateUser.getString("uuid").equals(onlineUserObject.getString("uuid"))) {
                        onlineUsers.remove(i);
                        break;
                    }
                } catch (JSONException e) {
                    LogService.error(TAG, "onInactivate.inactivate_user error: ", e);
                }
            }
            inactivateCallback.onResponse(onlineUsers.length());
        });
    }

    Boolean isConnected() {
        // Requires a socket, a live transport and a completed authentication all at once.
        return this.socket != null && this.socket.connected() && SignalService.isConnected;
    }

    public void rejectCallWithCallback(
        JSONObject response,
        CallbackListener rejectedCallback
    ) throws SocketNotConnectedException, JSONException {
        LogService.warning(TAG, "rejectCallWithCallback");
        if (signalService.socket != null && !signalService.socket.connected()) {
            LogService.error(TAG, "rejectCall: Socket not connected");
            throw new SocketNotConnectedException("Socket not connected");
        }

        // answerCallWithCallback uses the same "messageReceived" slot, so calling either method
        // replaces the other's listener.
        this.socket.off("messageReceived");

        this.socket.on("messageReceived", args -> {
            LogService.info(TAG, "messageReceived: " + Arrays.toString(args));
            // The message object is expected as the second event argument.
            JSONObject callbackMessage = (JSONObject) args[1];
            try {
                // Other message types are ignored. A message that cannot be read still fires the
                // callback through the catch.
                if (callbackMessage.getString("type").equals("receivedRejectedVoIpNotification")) {
                    LogService.info(TAG, "message type: receivedRejectedVoIpNotification");
                    rejectedCallback.onResponse();
                }
            } catch (Exception e) {
                LogService.error(TAG, "receivedRejectedVoIpNotification error: ", e);
                rejectedCallback.onResponse();
            }
        });
        JSONObject data = new JSONObject();
        data.put("type", "rejectedVoIpNotification");
        // getString throws JSONException if the key is missing; by then the listener above is
        // already registered but nothing has been sent.
        String callEventId =  response.getString("callEventId");
        String callerUUID =  response.getString("callerUUID");

        if (StringUtil.isNotNullAndNotEmpty(callEventId)) {
            data.put("callEventId", callEventId);
        }
        if (StringUtil.isNotNullAndNotEmpty(callerUUID)) {
            // With a caller uuid, the message goes only to tracked users whose uuid matches, once
            // per matching entry.
            for (int i = 0; i < onlineUsers.length(); i++) {
                JSONObject onlineUser = onlineUsers.getJSONObject(i);
                String onlineUserUUID = onlineUser.getString("uuid");

                if (onlineUserUUID.equals(callerUUID)) {
                    Object userToSend = onlineUsers.get(i);
                    this.socket.emit("sendMessage", userToSend, data);
                }
            }
        } else {
            // Without a caller uuid, the message goes to every tracked user. An empty list sends
            // nothing.
            for (int i = 0; i < onlineUsers.length(); i++) {
                Object userToSend = onlineUsers.get(i);
                this.socket.emit("sendMessage", userToSend, data);

            }
        }
    }

    /**
     * Mirrors rejectCallWithCallback, using the "answeredVoIpNotification" type and waiting for
     * "receivedAnsweredVoIpNotification".
     */
    public void answerCallWithCallback(
        JSONObject response,
        CallbackListener answeredCallback
    ) throws SocketNotConnectedException, JSONException {
        LogService.info(TAG, "answerCallWithCallback");

        if (signalService.socket != null && !signalService.socket.connected()) {
            LogService.error(TAG, "answeredCall: Socket not connected");
            throw new SocketNotConnectedException("Socket not connected");
        }

        this.socket.off("messageReceived");

        this.socket.on("messageReceived", args -> {
            JSONObject callbackMessage = (JSONObject) args[1];
            try {
                if (callbackMessage.getString("type").equals("receivedAnsweredVoIpNotification")) {
                    LogService.info(TAG, "message type: receivedAnsweredVoIpNotification");
                    answeredCallback.onResponse();
                }
            } catch (Exception e) {
                LogService.error(TAG, "receivedAnsweredVoIpNotification error: ", e);
                answeredCallback.onResponse();
            }
        });
        JSONObject data = new JSONObject();
        data.put("type", "answeredVoIpNotification");
        String callEventId =  response.getString("callEventId");
        String callerUUID =  response.getString("callerUUID");

        if (StringUtil.isNotNullAndNotEmpty(callEventId)) {
            data.put("callEventId", callEventId);
        }
        // The same targeting rule as the reject path applies.
        if (StringUtil.isNotNullAndNotEmpty(callerUUID)) {
            for (int i = 0; i < onlineUsers.length(); i++) {
                JSONObject onlineUser = onlineUsers.getJSONObject(i);
                String onlineUserUUID = onlineUser.getString("uuid");

                if (onlineUserUUID.equals(callerUUID)) {
                    Object userToSend = onlineUsers.get(i);
                    this.socket.emit("sendMessage", userToSend, data);
                }
            }
        } else {
            for (int i = 0; i < onlineUsers.length(); i++) {
                Object userToSend = onlineUsers.get(i);
                this.socket.emit("sendMessage", userToSend, data);

            }
        }
    }

    public void receivedCall(
    ) throws SocketNotConnectedException, JSONException {
        LogService.info(TAG, "receivedCall");

        if (signalService.socket != null && !signalService.socket.connected()) {
            LogService.error(TAG, "receivedCall: Socket not connected");
            throw new SocketNotConnectedException("Socket not connected");
        }

        JSONObject data = new JSONObject();
        data.put("type", "receivedVoIpNotification");

        // Tells every tracked user that the call notification arrived; no reply listener is
        // registered.
        for (int i = 0; i < onlineUsers.length(); i++) {
            Object userToSend = onlineUsers.get(i);
            this.socket.emit("sendMessage", userToSend, data);

        }
    }

    /**
     * Resets its listeners so only the latest callback fires. An error reply tears down the whole
     * connection through disconnect.
     */
    void getClientsInQueue(final Integer queueId, final CallbackListener recievedClientsInQueue) {
        this.socket.off("get_clients_in_queues");
        this.socket.off("get_clients_in_queues_error");
        this.socket.on("get_clients_in_queues", args -> {
            recievedClientsInQueue.onResponse(args);
        });
        this.socket.on("get_clients_in_queues_error", args -> {
            this.disconnect();
        });
        JSONArray queueIds = new JSONArray();
        // The single queue id is wrapped in an array, so 7 is sent as [7].
        queueIds.put(queueId);
        this.socket.emit("get_clients_in_queues", queueIds);
    }

    /**
     * Reject call from queue.
     *
     * @param queueId - ID of the Client queue
     * @param token - JSON Web Token of the agent
     * @throws SocketNotConnectedException - if socket not connected
     */
    void rejectCallFromQueue(Integer queueId, String token) throws SocketNotConnectedException {
        LogService.info(TAG, "rejectCallFromQueue");
        // Throws when there is no socket or when the existing socket is not connected.
        if (this.socket == null || (signalService.socket != null && !signalService.socket.connected())) {
            throw new SocketNotConnectedException("Socket not connected");
        }

        this.socket.emit("agent_reject_call", queueId, token);
    }

    /**
     * Remove Socket Handlers / turn off all events
     */
    private void removeHandlers() {
        LogService.info(TAG, "removeHandlers");
        // Calling off with no arguments removes every listener for every event, including the once
        // listeners from connect.
        this.socket.off(); // _off_ all events
    }

    /**
     * Completely disconnect Socket.
     */
    public void disconnect() {
        // The list is reset even when there is no socket, so a later login starts from empty.
        onlineUsers = new JSONArray();

        if (this.socket == null) {
            return;
        }
        LogService.info(TAG, "disconnect");

        // Listeners are removed first, so the local disconnect event this triggers reaches no
        // handler.
        this.removeHandlers();
        SignalService.isConnected = false;
        // "offline" is emitted while the socket is still open, just before it is closed.
        this.socket.emit("offline"); // send offline event
        this.socket.disconnect();
        // With the reference cleared, connect must run again before any method that reaches
        // this.socket directly.
        this.socket = null;

    }
}
