/*
 * Drives one WebRTC peer connection. call builds it from the config and the plugin's local tracks;
 * local descriptions and candidates leave through sendMessage, and the other party's offer,
 * answer, candidate and bye arrive through receiveMessage. DescriptionObserver chains the SDP
 * steps: a created description is set locally and then sent, and a remote offer, once set, is
 * answered. Remote candidates wait until a remote description is set, because only then are they
 * given to the connection. disconnect runs once: it reports to the page, disposes the connection
 * and tells the plugin.
 */
package ast.com.dooble.phonertc;

import com.peltaro.assistbox.LogService;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoTrack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One peer connection with one remote party. Messages for the other party (offer, answer,
 * candidate, bye) go to the page through the session's callback as
 * {"type": "__send_message", "data": message}; the page relays them and hands the other party's
 * messages to receiveMessage. The page also hears "__answered" when the call is up and
 * "__disconnected" when it is over.
 */
public class Session {
    /**
     * Both local tracks share this one stream id, so the far side sees them as a single stream.
     */
    private static final String TAG = "Session";
    private static final String STREAM_ID = "ARDAMS";

    private final PhoneRTCPlugin _plugin;
    private final CallbackContext _callbackContext;
    private final String _sessionKey;
    private final long _initTime;
    SessionConfig _config;
    PeerConnection _peerConnection;
    /**
     * Set once a remote description has been applied; until then remote candidates go to the queue
     * below.
     */
    private boolean _remoteDescriptionSet;
    /**
     * Makes disconnect run once, though both a bye and an ICE failure can trigger it.
     */
    private boolean _disconnected;
    private final List<IceCandidate> _queuedRemoteCandidates = new ArrayList<>();

    public Session(PhoneRTCPlugin plugin, CallbackContext callbackContext, SessionConfig config, String sessionKey) {
        _plugin = plugin;
        _callbackContext = callbackContext;
        _config = config;
        _sessionKey = sessionKey;
        _initTime = System.currentTimeMillis();
    }

    public long getInitTime() {
        return _initTime;
    }

    public void setConfig(SessionConfig config) {
        _config = config;
    }

    /**
     * Builds the connection with the local tracks the config allows; the initiator that exchanges
     * descriptions sends the first offer.
     */
    public void call(boolean isInitiator, boolean shouldExchangeSdp) {
        LogService.info(TAG, "call sessionKey: " + _sessionKey + ", isInitiator: " + isInitiator);
        // call must come before receiveMessage and sendOffer, which use the connection created
        // here.
        _peerConnection = _plugin.getPeerConnectionFactory().createPeerConnection(
                new PeerConnection.RTCConfiguration(_config.getIceServers()), _peerConnectionObserver);
        // A track is added only when the config allows it and the plugin has made one; with both
        // off, the connection carries no local tracks.
        if (_config.isAudioStreamEnabled() && _plugin.getLocalAudioTrack() != null) {
            _peerConnection.addTrack(_plugin.getLocalAudioTrack(), Collections.singletonList(STREAM_ID));
        }
        if (_config.isVideoStreamEnabled() && _plugin.getLocalVideoTrack() != null) {
            _peerConnection.addTrack(_plugin.getLocalVideoTrack(), Collections.singletonList(STREAM_ID));
        }
        // Puts the audio in call mode; RTCAudioManager ignores the repeat when another session has
        // already started it.
        RTCAudioManager.getInstance(_plugin.getActivity().getApplicationContext()).start();
        // Only one side offers; the other side answers from DescriptionObserver when the offer
        // arrives.
        if (isInitiator && shouldExchangeSdp) {
            sendOffer();
        }
    }

    public void sendOffer() {
        // A null remote type marks this observer as creating a local description, so onSetSuccess
        // sends it instead of answering.
        _peerConnection.createOffer(new DescriptionObserver(null), new MediaConstraints());
    }

    public void receiveMessage(String message) {
        try {
            JSONObject json = new JSONObject(message);
            String type = json.optString("type");
            switch (type) {
                case "offer":
                case "answer":
                    // fromCanonicalForm maps "offer" or "answer" to the matching type; the
                    // observer keeps it, so that an offer gets answered once it is set.
                    SessionDescription.Type descriptionType = SessionDescription.Type.fromCanonicalForm(type);
                    _peerConnection.setRemoteDescription(new DescriptionObserver(descriptionType),
                            new SessionDescription(descriptionType, json.getString("sdp")));
                    break;
                case "candidate":
                    // The field names mirror onIceCandidate: id is the media id and label the
                    // m-line index. A missing field throws JSONException, which is logged, and the
                    // message is dropped.
                    addRemoteCandidate(new IceCandidate(json.getString("id"), json.getInt("label"), json.getString("candidate")));
                    break;
                case "bye":
                    // Posted to the UI thread, where disconnect runs; false because the other
                    // party has already hung up.
                    _plugin.getActivity().runOnUiThread(() -> disconnect(false));
                    break;
                default:
                    LogService.info(TAG, "receiveMessage ignored type: " + type);
                    break;
            }
        } catch (JSONException e) {
            LogService.error(TAG, "receiveMessage error: ", e);
        }
    }

    /**
     * Candidates that come before the remote description wait for it.
     */
    private synchronized void addRemoteCandidate(IceCandidate candidate) {
        // Synchronized with onRemoteDescriptionSet, so a candidate can't be queued after the queue
        // has been drained.
        if (_remoteDescriptionSet) {
            _peerConnection.addIceCandidate(candidate);
        } else {
            _queuedRemoteCandidates.add(candidate);
        }
    }

    private synchronized void onRemoteDescriptionSet() {
        _remoteDescriptionSet = true;
        // Queued candidates are added in arrival order, then the queue is emptied; later
        // candidates go straight in.
        for (IceCandidate candidate : _queuedRemoteCandidates) {
            _peerConnection.addIceCandidate(candidate);
        }
        _queuedRemoteCandidates.clear();
    }

    public void sendMessage(JSONObject message) {
        try {
            JSONObject json = new JSONObject();
            json.put("type", "__send_message");
            json.put("data", message);
            // The callback is kept open, so the same page callback carries every later message.
            sendToPage(json, true);
        } catch (JSONException e) {
            LogService.error(TAG, "sendMessage error: ", e);
        }
    }

    private void sendToPage(JSONObject json, boolean keepCallback) {
        PluginResult result = new PluginResult(PluginResult.Status.OK, json);
        // With keepCallback false the page callback is finished; only the final __disconnected
        // uses that.
        result.setKeepCallback(keepCallback);
        _callbackContext.sendPluginResult(result);
    }

    /**
     * Ends the call: tells the other party when the page hung up, closes the connection and
     * takes the remote video away. Runs on the UI thread.
     */
    public void disconnect(boolean sendByeMessage) {
        if (_disconnected) {
            return;
        }
        _disconnected = true;
        LogService.info(TAG, "disconnect sessionKey: " + _sessionKey + ", sendByeMessage: " + sendByeMessage);
        try {
            // The bye goes out before __disconnected, because that result closes the callback and
            // nothing could follow it.
            if (sendByeMessage) {
                JSONObject bye = new JSONObject();
                bye.put("type", "bye");
                sendMessage(bye);
            }
            JSONObject disconnected = new JSONObject();
            disconnected.put("type", "__disconnected");
            sendToPage(disconnected, false);
        } catch (JSONException e) {
            LogService.error(TAG, "disconnect error: ", e);
        }
        // Null when disconnect comes before call has built the connection.
        if (_peerConnection != null) {
            _peerConnection.dispose();
        }
        _plugin.removeRemoteVideoTrack(_sessionKey);
        // The video is removed first, then the plugin is told that the session with this key is
        // gone.
        _plugin.onSessionDisconnect(_sessionKey);
    }

    private final PeerConnection.Observer _peerConnectionObserver = new PeerConnection.Observer() {
        @Override
        public void onIceCandidate(IceCandidate candidate) {
            // Each local candidate is sent as type candidate with label, id and candidate, the
            // shape that receiveMessage reads.
            try {
                JSONObject json = new JSONObject();
                json.put("type", "candidate");
                json.put("label", candidate.sdpMLineIndex);
                json.put("id", candidate.sdpMid);
                json.put("candidate", candidate.sdp);
                sendMessage(json);
            } catch (JSONException e) {
                LogService.error(TAG, "onIceCandidate error: ", e);
            }
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
            LogService.info(TAG, "onIceConnectionChange: " + newState);
            // CONNECTED marks the meeting as started and tells the page the call is answered; the
            // callback stays open.
            if (newState == PeerConnection.IceConnectionState.CONNECTED) {
                _plugin.setMeetingStarted();
                try {
                    sendToPage(new JSONObject().put("type", "__answered"), true);
                } catch (JSONException e) {
                    LogService.error(TAG, "onIceConnectionChange error: ", e);
                }
            } else if (newState == PeerConnection.IceConnectionState.FAILED) {
                _plugin.getActivity().runOnUiThread(() -> disconnect(false));
            }
        }

        @Override
        public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
            // Only remote video is handed to the plugin for display; audio tracks are not passed
            // on.
            if (receiver.track() instanceof VideoTrack) {
                VideoTrack track = (VideoTrack) receiver.track();
                _plugin.getActivity().runOnUiThread(() -> _plugin.addRemoteVideoTrack(_sessionKey, track));
            }
        }
    };

    /**
     * Sets a description made here as the local one and sends it; a remote one set here answers
     * an offer.
     */
    private class DescriptionObserver implements SdpObserver {
        /**
         * Null for observers that create a description; otherwise the type of the remote
         * description being set.
         */
        private final SessionDescription.Type _remoteType;
        private SessionDescription _created;

        DescriptionObserver(SessionDescription.Type remoteType) {
            _remoteType = remoteType;
        }

        @Override
        public void onCreateSuccess(SessionDescription description) {
            // Kept so onSetSuccess knows this observer set a local description and has it to send;
            // the same observer receives the result of the set.
            _created = description;
            _peerConnection.setLocalDescription(this, description);
        }

        @Override
        public void onSetSuccess() {
            // Local path: the description just set is sent to the other party, e.g. type answer
            // with its sdp text.
            if (_created != null) {
                try {
                    JSONObject json = new JSONObject();
                    json.put("type", _created.type.canonicalForm());
                    json.put("sdp", _created.description);
                    sendMessage(json);
                } catch (JSONException e) {
                    LogService.error(TAG, "onSetSuccess error: ", e);
                }
                return;
            }
            // Remote path: flush the queued candidates, and when the remote side offered, create
            // the answer with a fresh creating observer.
            onRemoteDescriptionSet();
            if (_remoteType == SessionDescription.Type.OFFER) {
                _peerConnection.createAnswer(new DescriptionObserver(null), new MediaConstraints());
            }
        }

        @Override
        public void onCreateFailure(String error) {
            // Failures are only logged; the session stays as it is and no message is sent.
            LogService.error(TAG, "onCreateFailure: " + error);
        }

        @Override
        public void onSetFailure(String error) {
            LogService.error(TAG, "onSetFailure: " + error);
        }
    }
}
