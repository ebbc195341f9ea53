/*
 * Runs WebRTC peer sessions through plug-in actions: a session is created, called, fed a candidate
 * and an offer until it reports __answered. Every session event comes back on the
 * createSessionObject callback as JSON whose type names the event, and "__send_message" wraps data
 * the page must relay to the other party. Each test starts from a front camera, a 1080x2000
 * portrait WebView, a running orientation listener and a 360x640 container. Renderer layout is
 * compared as "WxH@x,y" strings.
 */
package ast.com.dooble.phonertc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.camera2.CameraCharacteristics;
import android.widget.AbsoluteLayout;

import com.peltaro.assistbox.AssistBoxSurfaceViewRenderer;
import com.tt.egorus.Await;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoFrame;

/** Peer sessions as the page runs them: the page relays each party's messages to the other. */
@RunWith(RobolectricTestRunner.class)
public class PluginSessionsTest {
    private CordovaPage page;

    static String offer(String trackId) {
        // A minimal SDP offer with one audio and one video section, both sendrecv and tied by msid
        // to trackId, so the answer must negotiate both kinds of media.
        return "v=0\r\no=- 99 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
                + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\na=msid:remote " + trackId + "-audio\r\na=sendrecv\r\n"
                + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:1\r\na=msid:remote " + trackId + "\r\na=sendrecv\r\n";
    }

    @Before
    public void pageWithCamera() throws Exception {
        // Without a camera the local tracks the answer must carry could not be made.
        PhoneRTCPluginTest.addCamera("0", CameraCharacteristics.LENS_FACING_FRONT);
        page = new CordovaPage();
        PhoneRTCPluginTest.resize(page, 1080, 2000);
        // Every session in these tests starts from the same portrait layout and container size.
        page.exec("initOrientationChangeListener");
        page.exec("setVideoView", new JSONObject().put("container", new JSONObject().put("width", 360).put("height", 640)));
    }

    /** The messages the session asked the page to relay to the other party. */
    private JSONObject relayed(String session, String type) throws Exception {
        // Results are scanned in arrival order and the first match wins, so a later message of the
        // same type is not returned.
        for (CordovaPage.Result result : page.results(session)) {
            JSONObject json = new JSONObject(result.payload);
            if (json.getString("type").equals("__send_message") && json.getJSONObject("data").getString("type").equals(type)) {
                return json.getJSONObject("data");
            }
        }
        return null;
    }

    private boolean told(String session, String type) throws Exception {
        for (CordovaPage.Result result : page.results(session)) {
            // Unlike relayed, this looks at the event type itself, such as __answered or
            // __disconnected.
            if (new JSONObject(result.payload).getString("type").equals(type)) {
                return true;
            }
        }
        return false;
    }

    private static String box(android.view.View view) {
        AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) view.getLayoutParams();
        // Reduces a renderer's layout to one string so a single assertion checks size and position
        // together.
        return params.width + "x" + params.height + "@" + params.x + "," + params.y;
    }

    private String answeredSession(String key, int participantId) throws Exception {
        // One STUN server on the loopback address is given, and the participant id is later read
        // back from the renderer.
        String session = page.exec("createSessionObject", key, new JSONObject().put("remoteParticipantId", participantId)
                .put("iceServers", new org.json.JSONArray().put(new JSONObject().put("urls", "stun:127.0.0.1:3478"))));
        // Local media is not attached on the call, but remote media is, so the session gets its
        // own remote renderer.
        page.exec("call", new JSONObject().put("sessionKey", key).put("attachLocalMedia", false).put("attachRemoteMedia", true));
        // The candidate is sent before the offer, so the session has to accept a candidate that
        // arrives before any remote description.
        page.exec("receiveMessage", new JSONObject().put("sessionKey", key)
                .put("message", new JSONObject().put("type", "candidate").put("label", 1).put("id", "1").put("candidate", "candidate:1 1 udp 1 127.0.0.1 9 typ host").toString()));
        page.exec("receiveMessage", new JSONObject().put("sessionKey", key).put("message", new JSONObject().put("type", "offer").put("sdp", offer(key + "-video")).toString()));
        // Returns the createSessionObject callback id, the one that carries every event of this
        // session.
        Await.until("call up", () -> told(session, "__answered"));
        return session;
    }

    @Test
    public void twoSessionsShowARemoteVideoEachInAGridUntilTheyHangUp() throws Exception {
        String first = answeredSession("s1", 21);
        AssistBoxSurfaceViewRenderer only = ReflectionHelpers.<Map<String, AssistBoxSurfaceViewRenderer>>getField(page.plugin(), "_remoteVideoRenderers").get("s1");
        // A 640x480 frame turned by 270 degrees is 480 wide and 640 high; at 1080 wide it is 1440
        // high, and (1800 - 1440) / 2 = 180 centres it in an area 1800 high.
        only.onFrame(new VideoFrame(640, 480, 270));
        assertEquals("a turned frame is laid out upright", "1080x1440@0,180", box(only));
        // A 480x960 frame at 1800 high is 900 wide, and (1080 - 900) / 2 = 90 centres it across.
        only.onFrame(new VideoFrame(480, 960, 0));
        assertEquals("a narrow frame is fitted", "900x1800@90,0", box(only));
        String answer = relayed(first, "answer").getString("sdp");
        // The answer must include both media sections and the local video track id ARDAMSv0.
        assertTrue("the answer carries the local tracks", answer.contains("m=audio") && answer.contains("m=video") && answer.contains("ARDAMSv0"));
        assertNotNull(relayed(first, "candidate"));
        String second = answeredSession("s2", 22);

        // Stats asked for in the second session's first second; another action runs before they arrive.
        CountDownLatch held = new CountDownLatch(1);
        for (Session session : ReflectionHelpers.<Map<String, Session>>getField(page.plugin(), "_sessions").values()) {
            session._peerConnection.getStats(report -> {
                try {
                    held.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
        String stats = page.exec("getNetworkStats");
        page.exec("retrieveToken");
        held.countDown();
        Await.until("stats", () -> page.last(stats) != null);
        // After release the getNetworkStats result must still arrive, and once its type letter is
        // cut off it must be a positive number.
        assertTrue(Long.parseLong(page.last(stats).payload.substring(1)) > 0);

        List<android.view.View> remote = PhoneRTCPluginTest.views(page, AssistBoxSurfaceViewRenderer.class);
        assertEquals(2, remote.size());
        // The two renderers may be in either order; their ids add up to 43 only if they are 21 and
        // 22.
        assertEquals(21, ((AssistBoxSurfaceViewRenderer) remote.get(0)).getParticipantId() + ((AssistBoxSurfaceViewRenderer) remote.get(1)).getParticipantId() - 22);
        // Two remote renderers share the 1080 width as two columns of 540.
        assertEquals("two columns", 540, ((AbsoluteLayout.LayoutParams) remote.get(0).getLayoutParams()).width);
        // The last child of the WebView is the local renderer, which spans the full width in the
        // row below.
        assertEquals("local view takes the next row", 1080, ((AbsoluteLayout.LayoutParams) page.plugin().getWebView().getChildAt(page.plugin().getWebView().getChildCount() - 1).getLayoutParams()).width);
        assertEquals("__fetchRemoteVideoStreamConstraints", relayed(first, "__fetchRemoteVideoStreamConstraints").getString("type"));

        // Only participant 22's renderer stops showing video; the other keeps it.
        page.exec("changeRemoteStreamConstraints", false, false, 22);
        for (android.view.View view : remote) {
            AssistBoxSurfaceViewRenderer renderer = (AssistBoxSurfaceViewRenderer) view;
            assertEquals(renderer.getParticipantId() != 22, renderer.isVideoStream());
        }

        page.exec("sendOffer", new JSONObject().put("sessionKey", "s1"));
        // sendOffer must relay a new offer for the other party.
        Await.until("renegotiation offer", () -> relayed(first, "offer") != null);
        // Renegotiating with video false disables the local video track.
        page.exec("renegotiate", new JSONObject().put("sessionKey", "s1").put("config", new JSONObject().put("streams", new JSONObject().put("video", false))));
        assertFalse(page.plugin().getLocalVideoTrack().enabled());

        // A local hang-up relays bye, reports __disconnected and removes only that session's
        // renderer.
        page.exec("disconnect", new JSONObject().put("sessionKey", "s1"));
        assertNotNull("the other party is told", relayed(first, "bye"));
        assertTrue(told(first, "__disconnected"));
        assertEquals(1, PhoneRTCPluginTest.views(page, AssistBoxSurfaceViewRenderer.class).size());

        // A bye from the other party ends the session without sending bye back; ending the last
        // session removes every renderer and releases the peer connection factory.
        page.exec("receiveMessage", new JSONObject().put("sessionKey", "s2").put("message", "{\"type\": \"bye\"}"));
        Await.until("last session over", () -> told(second, "__disconnected"));
        assertNull("hung up by the other party: no bye back", relayed(second, "bye"));
        assertTrue(PhoneRTCPluginTest.views(page, SurfaceViewRenderer.class).isEmpty());
        assertNull("media torn down", page.plugin().getPeerConnectionFactory());
    }

    @Test
    public void audioOnlyOrUnknownSessionsKeepThePageRunning() throws Exception {
        // An audio-only session: no local video track is made, and the audio track stays enabled.
        page.exec("createSessionObject", "a1", new JSONObject().put("streams", new JSONObject().put("video", false)));
        page.exec("setMeetingLobbyEnabled", true);
        String lobby = page.exec("changeTrackType", "camera");
        String renegotiated = page.exec("renegotiate", new JSONObject().put("sessionKey", "a1").put("config", new JSONObject()));
        String unknown = page.exec("renegotiate", new JSONObject().put("sessionKey", "nobody").put("config", new JSONObject()));
        // Changing track type in the lobby and renegotiating an audio-only or unknown session must
        // not send any result, error or otherwise, to the page.
        assertTrue("no error reaches the page", page.results(lobby).isEmpty() && page.results(renegotiated).isEmpty() && page.results(unknown).isEmpty());
        assertNull(page.plugin().getLocalVideoTrack());
        assertTrue(page.plugin().getLocalAudioTrack().enabled());
    }

    @Test
    public void removeViewsTakesEveryVideoOffThePage() throws Exception {
        answeredSession("s3", 23);
        answeredSession("s4", 24);
        // Two remote renderers plus the local one make three.
        assertEquals(3, PhoneRTCPluginTest.views(page, SurfaceViewRenderer.class).size());
        page.exec("removeViews");
        assertTrue(PhoneRTCPluginTest.views(page, SurfaceViewRenderer.class).isEmpty());
    }
}
