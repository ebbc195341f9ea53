/* Stand-in for WebRTC (org.webrtc): the native media engine and cameras can't run here; see README "Stand-ins". */
package org.webrtc;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One peer connection. Its descriptions list a media line per track added; the media lines of a
 * remote description give the observer a remote track each; it reports a host candidate per
 * local media line and turns connected once both descriptions are set. Stats count the bytes of
 * what was sent and received through it. Callbacks run on its own signaling thread.
 */
public class PeerConnection {

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String url) {
            return new Builder(Collections.singletonList(url));
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) {
                this.urls = urls;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onIceCandidate(IceCandidate candidate);

        void onIceConnectionChange(IceConnectionState newState);

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    private final Observer observer;
    private final int id;
    private final ExecutorService signalingThread = Executors.newSingleThreadExecutor();
    private final Map<MediaStreamTrack, String> localTracks = new LinkedHashMap<>();
    private final Map<String, MediaStreamTrack> remoteTracks = new HashMap<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private int version;
    private long bytesSent;
    private long bytesReceived;

    /**
     * The configuration is ignored in this stub, so its ICE servers are never contacted, unlike
     * real WebRTC, which gathers candidates through them.
     */
    PeerConnection(RTCConfiguration configuration, Observer observer, int id) {
        this.observer = observer;
        this.id = id;
    }

    private void post(Runnable runnable) {
        if (!signalingThread.isShutdown()) {
            signalingThread.execute(runnable);
        }
    }

    public synchronized void addTrack(MediaStreamTrack track, List<String> streamIds) {
        localTracks.put(track, streamIds.isEmpty() ? "stream" + id : streamIds.get(0));
    }

    private synchronized String describe() {
        // This stub's SDP has no ICE credentials, fingerprint or codec lines, which real WebRTC
        // always writes into its descriptions.
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + id + " " + (++version) + " IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        int mid = 0;
        for (Map.Entry<MediaStreamTrack, String> track : localTracks.entrySet()) {
            sdp.append("m=").append(track.getKey().kind()).append(" 9 UDP/TLS/RTP/SAVPF ")
                    .append(MediaStreamTrack.VIDEO_TRACK_KIND.equals(track.getKey().kind()) ? 96 : 111).append("\r\n")
                    .append("a=mid:").append(mid++).append("\r\n")
                    .append("a=msid:").append(track.getValue()).append(' ').append(track.getKey().id()).append("\r\n")
                    .append(track.getKey().enabled() ? "a=sendrecv" : "a=recvonly").append("\r\n");
        }
        return sdp.toString();
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, describe())));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            synchronized (this) {
                if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
                    sdpObserver.onCreateFailure("CreateAnswer called without a remote offer");
                    return;
                }
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, describe()));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        post(() -> {
            int mediaLines;
            synchronized (this) {
                localDescription = description;
                bytesSent += description.description.getBytes(StandardCharsets.UTF_8).length;
                mediaLines = mediaLines(description.description).size();
            }
            sdpObserver.onSetSuccess();
            for (int i = 0; i < mediaLines; i++) {
                // Candidates here are fixed loopback host candidates, one per media line, reported
                // at once after the description is set; real WebRTC gathers them from the network
                // interfaces and servers over time.
                IceCandidate candidate = new IceCandidate(String.valueOf(i), i,
                        "candidate:" + (i + 1) + " 1 udp 2122260223 127.0.0.1 " + (50000 + id * 10 + i) + " typ host");
                synchronized (this) {
                    bytesSent += candidate.sdp.getBytes(StandardCharsets.UTF_8).length;
                }
                observer.onIceCandidate(candidate);
            }
            checkConnected();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        post(() -> {
            // Only the "v=0" prefix is checked in this stub, while real WebRTC parses the whole
            // description and reports an error for malformed SDP.
            if (description.description == null || !description.description.startsWith("v=0")) {
                sdpObserver.onSetFailure("SessionDescription is NULL or not an SDP");
                return;
            }
            List<RtpReceiver> added = new ArrayList<>();
            synchronized (this) {
                remoteDescription = description;
                bytesReceived += description.description.getBytes(StandardCharsets.UTF_8).length;
                for (String[] media : mediaLines(description.description)) {
                    if (media[1] == null || remoteTracks.containsKey(media[1])) {
                        continue;
                    }
                    MediaStreamTrack track = MediaStreamTrack.VIDEO_TRACK_KIND.equals(media[0]) ? new VideoTrack(media[1]) : new AudioTrack(media[1]);
                    remoteTracks.put(media[1], track);
                    added.add(new RtpReceiver(track));
                }
            }
            sdpObserver.onSetSuccess();
            for (int i = 0; i < added.size(); i++) {
                observer.onAddTrack(added.get(i), new MediaStream[]{new MediaStream()});
            }
            checkConnected();
        });
    }

    /** Each media line as {kind, track id}. */
    private static List<String[]> mediaLines(String sdp) {
        List<String[]> lines = new ArrayList<>();
        String[] current = null;
        for (String line : sdp.split("\r\n")) {
            if (line.startsWith("m=")) {
                current = new String[]{line.substring(2).split(" ")[0], null};
                lines.add(current);
            } else if (line.startsWith("a=msid:") && current != null) {
                String[] ids = line.substring(7).split(" ");
                current[1] = ids.length > 1 ? ids[1] : ids[0];
            }
        }
        return lines;
    }

    private void checkConnected() {
        synchronized (this) {
            if (localDescription == null || remoteDescription == null || iceConnectionState != IceConnectionState.NEW) {
                return;
            }
            iceConnectionState = IceConnectionState.CONNECTED;
        }
        // No connectivity check runs here: CHECKING and CONNECTED are reported back to back as
        // soon as both descriptions are set, unlike real WebRTC.
        observer.onIceConnectionChange(IceConnectionState.CHECKING);
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
    }

    /**
     * The candidate is never parsed or tried in this stub; its text length only adds to the
     * received byte count.
     */
    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        if (remoteDescription == null || iceConnectionState == IceConnectionState.CLOSED) {
            return false;
        }
        bytesReceived += candidate.sdp.getBytes(StandardCharsets.UTF_8).length;
        return true;
    }

    /**
     * The report here holds one candidate-pair entry whose byte counts are the lengths of the
     * description and candidate text, not of media as in real WebRTC.
     */
    public void getStats(RTCStatsCollectorCallback callback) {
        post(() -> {
            Map<String, Object> members = new HashMap<>();
            long timestampUs = System.currentTimeMillis() * 1000;
            synchronized (this) {
                members.put("bytesReceived", BigInteger.valueOf(bytesReceived));
                members.put("bytesSent", BigInteger.valueOf(bytesSent));
                members.put("state", iceConnectionState == IceConnectionState.CONNECTED ? "succeeded" : "in-progress");
            }
            Map<String, RTCStats> stats = new HashMap<>();
            stats.put("RTCIceCandidatePair_" + id, new RTCStats(timestampUs, "candidate-pair", "RTCIceCandidatePair_" + id, members));
            callback.onStatsDelivered(new RTCStatsReport(stats));
        });
    }

    public synchronized void close() {
        iceConnectionState = IceConnectionState.CLOSED;
    }

    public void dispose() {
        close();
        signalingThread.shutdown();
    }
}
