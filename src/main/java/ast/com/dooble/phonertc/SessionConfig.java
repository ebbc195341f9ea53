/*
 * Parses a session's settings from the page's JSON into stream flags, the remote participant id
 * and ICE servers, which Session reads when it builds its connection.
 */
package ast.com.dooble.phonertc;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

import java.util.ArrayList;
import java.util.List;

/**
 * A session's settings from the page: {"streams": {"audio", "video"}, "remoteParticipantId",
 * "iceServers": [{"urls", "username", "password"}]}. Audio and video are on unless set off.
 */
public class SessionConfig {
    private boolean audioStreamEnabled;
    private boolean videoStreamEnabled;
    private int remoteParticipantId;
    private final List<PeerConnection.IceServer> iceServers = new ArrayList<>();

    public static SessionConfig fromJSON(JSONObject json) throws JSONException {
        SessionConfig config = new SessionConfig();
        JSONObject streams = json.optJSONObject("streams");
        // A missing streams object means both are on; a streams object without the key also means
        // on, so {"streams": {"video": false}} gives audio on and video off.
        config.audioStreamEnabled = streams == null || streams.optBoolean("audio", true);
        config.videoStreamEnabled = streams == null || streams.optBoolean("video", true);
        // A missing id reads as 0.
        config.remoteParticipantId = json.optInt("remoteParticipantId");
        JSONArray servers = json.optJSONArray("iceServers");
        // Without an iceServers array the list stays empty.
        for (int i = 0; servers != null && i < servers.length(); i++) {
            // Each server needs urls; a missing urls or a non-object entry throws JSONException
            // out of fromJSON. Username and password default to empty strings.
            JSONObject server = servers.getJSONObject(i);
            config.iceServers.add(PeerConnection.IceServer.builder(server.getString("urls"))
                    .setUsername(server.optString("username"))
                    .setPassword(server.optString("password"))
                    .createIceServer());
        }
        return config;
    }

    public boolean isAudioStreamEnabled() {
        return audioStreamEnabled;
    }

    public boolean isVideoStreamEnabled() {
        return videoStreamEnabled;
    }

    public int getRemoteParticipantId() {
        return remoteParticipantId;
    }

    public List<PeerConnection.IceServer> getIceServers() {
        return iceServers;
    }
}
