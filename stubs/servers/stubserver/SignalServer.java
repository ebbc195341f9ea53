/* Stand-in for the AssistBox signal server (Socket.IO); see README "Stand-ins". */
package stubserver;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.listener.MultiTypeEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Users of one appointment share a room (the handshake's "room"); they log in with a uuid, send
 * each other messages and hear when one goes offline or is inactivated. Agents go online and are
 * told about the clients waiting in the queues; a waiting client is a socket that sent
 * "join_queue"(queueId, client). The other side of a call is just another client of this server.
 */
public class SignalServer {
    private SocketIOServer server;
    private final Map<UUID, Peer> peers = new HashMap<>();
    private final Map<Integer, List<Peer>> queues = new HashMap<>();

    private static class Peer {
        final SocketIOClient client;
        final String room;
        Map<String, Object> token;
        Map<String, Object> user;
        boolean agent;
        Integer queueId;

        Peer(SocketIOClient client, String room) {
            this.client = client;
            this.room = room;
        }

        String uuid() {
            return user == null ? null : (String) user.get("uuid");
        }
    }

    public synchronized SignalServer start(int port) {
        if (server != null) {
            return this;
        }
        Configuration configuration = new Configuration();
        // The server listens on the loopback address only, so the agent and client sockets must
        // run on the same machine, unlike a deployed signal server.
        configuration.setHostname("127.0.0.1");
        configuration.setPort(port);
        configuration.getSocketConfig().setReuseAddress(true);
        server = new SocketIOServer(configuration);
        server.addConnectListener(client -> {
            synchronized (this) {
                peers.put(client.getSessionId(), new Peer(client, client.getHandshakeData().getSingleUrlParam("room")));
            }
        });
        server.addDisconnectListener(client -> {
            synchronized (this) {
                Peer peer = peers.remove(client.getSessionId());
                if (peer != null) {
                    goOffline(peer);
                    leaveQueue(peer, null);
                }
            }
        });
        on("authenticate", (peer, args) -> {
            Object token = args.get(0) instanceof Map ? ((Map<?, ?>) args.get(0)).get("token") : null;
            peer.token = token instanceof String ? Jwt.verify((String) token) : null;
            peer.client.sendEvent(peer.token != null ? "connected" : "authenticate_error", peer.token != null ? "ok" : "Invalid token");
        }, Object.class);
        on("login", (peer, args) -> {
            Map<String, Object> user = map(args.get(0));
            Object appointmentId = args.size() > 1 ? args.get(1) : null;
            if (peer.token == null || user == null || user.get("uuid") == null
                    || (peer.token.get("appointmentId") != null && !Objects.equals(String.valueOf(peer.token.get("appointmentId")), String.valueOf(appointmentId)))) {
                peer.client.sendEvent("login_error", "Not authenticated for this appointment");
                return;
            }
            peer.user = user;
            List<Map<String, Object>> online = new ArrayList<>();
            for (Peer other : peers.values()) {
                if (other.user != null && !other.agent && Objects.equals(other.room, peer.room)) {
                    online.add(other.user);
                }
            }
            peer.client.sendEvent("login_successful", online);
        }, Object.class, Object.class);
        on("join_room", (peer, args) -> peer.client.joinRoom(String.valueOf(args.get(0))), Object.class);
        on("sendMessage", (peer, args) -> {
            Map<String, Object> to = map(args.get(0));
            for (Peer other : peers.values()) {
                if (to != null && other.uuid() != null && other.uuid().equals(to.get("uuid"))) {
                    other.client.sendEvent("messageReceived", peer.user, args.get(1));
                }
            }
        }, Object.class, Object.class);
        on("offline", (peer, args) -> goOffline(peer), Object.class);
        on("inactivate_user", (peer, args) -> {
            Map<String, Object> user = map(args.get(0));
            for (Peer other : peers.values()) {
                if (user != null && other.uuid() != null && other.uuid().equals(user.get("uuid"))) {
                    other.user = null;
                } else if (other.user != null && Objects.equals(other.room, peer.room)) {
                    other.client.sendEvent("inactivate_user", user);
                }
            }
        }, Object.class);
        on("agent_online", (peer, args) -> {
            Map<String, Object> user = map(args.get(0));
            if (user == null || !(args.get(1) instanceof String) || Jwt.verify((String) args.get(1)) == null) {
                peer.client.sendEvent("agent_online_error", "Invalid agent");
                return;
            }
            peer.user = user;
            peer.agent = true;
            peer.client.sendEvent("agent_online_successful", user);
        }, Object.class, Object.class);
        on("get_clients_in_queues", (peer, args) -> {
            if (!peer.agent || !(args.get(0) instanceof List)) {
                peer.client.sendEvent("get_clients_in_queues_error", "Not an agent or no queue ids");
                return;
            }
            Map<String, Object> answer = new LinkedHashMap<>();
            for (Object id : (List<?>) args.get(0)) {
                answer.put(String.valueOf(id), waiting(Integer.valueOf(String.valueOf(id))));
            }
            peer.client.sendEvent("get_clients_in_queues", answer);
        }, Object.class);
        on("join_queue", (peer, args) -> {
            peer.queueId = Integer.valueOf(String.valueOf(args.get(0)));
            peer.user = map(args.get(1));
            queues.computeIfAbsent(peer.queueId, id -> new ArrayList<>()).add(peer);
            for (Peer agent : agents()) {
                agent.client.sendEvent("clients_in_queue", peer.queueId, waiting(peer.queueId));
            }
        }, Object.class, Object.class);
        on("agent_reject_call", (peer, args) -> {
            Integer queueId = Integer.valueOf(String.valueOf(args.get(0)));
            for (Peer client : queues.getOrDefault(queueId, new ArrayList<>())) {
                client.client.sendEvent("agent_reject_call", queueId, peer.user);
            }
        }, Object.class, Object.class);
        on("occupy_user", (peer, args) -> {
            Object queueId = args.get(0);
            Object appointmentId = args.get(1);
            for (Peer client : queues.getOrDefault(queueId == null ? null : Integer.valueOf(String.valueOf(queueId)), new ArrayList<>())) {
                if (client.user != null && Objects.equals(String.valueOf(client.user.get("appointmentId")), String.valueOf(appointmentId))) {
                    leaveQueue(client, peer);
                    peer.client.sendEvent("occupy_user_successful", client.user);
                    return;
                }
            }
            peer.client.sendEvent("occupy_user_error", "No client waiting in queue " + queueId + " for appointment " + appointmentId);
        }, Object.class, Object.class);
        server.startAsync().syncUninterruptibly();
        return this;
    }

    private interface Handler {
        void handle(Peer peer, List<Object> args);
    }

    private void on(String event, Handler handler, Class<?>... argTypes) {
        server.addMultiTypeEventListener(event, (MultiTypeEventListener) (client, data, ackSender) -> {
            synchronized (this) {
                Peer peer = peers.get(client.getSessionId());
                if (peer != null) {
                    List<Object> args = new ArrayList<>(data.getArgs());
                    while (args.size() < argTypes.length) {
                        args.add(null);
                    }
                    handler.handle(peer, args);
                }
            }
        }, argTypes);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : null;
    }

    private void goOffline(Peer peer) {
        if (peer.user == null || peer.agent || peer.queueId != null) {
            return;
        }
        for (Peer other : peers.values()) {
            if (other != peer && other.user != null && Objects.equals(other.room, peer.room)) {
                other.client.sendEvent("offline", peer.user);
            }
        }
        peer.user = null;
    }

    private List<Map<String, Object>> waiting(Integer queueId) {
        List<Map<String, Object>> clients = new ArrayList<>();
        for (Peer client : queues.getOrDefault(queueId, new ArrayList<>())) {
            clients.add(client.user);
        }
        return clients;
    }

    private List<Peer> agents() {
        List<Peer> agents = new ArrayList<>();
        for (Peer peer : peers.values()) {
            if (peer.agent) {
                agents.add(peer);
            }
        }
        return agents;
    }

    /** A client that leaves its queue, taken or gone, closes the call screens of the agents that didn't take it. */
    private void leaveQueue(Peer client, Peer taker) {
        if (client.queueId == null || !queues.getOrDefault(client.queueId, new ArrayList<>()).remove(client)) {
            return;
        }
        for (Peer agent : agents()) {
            if (agent != taker) {
                agent.client.sendEvent("close_call_screen", client.queueId);
            }
        }
    }
}
