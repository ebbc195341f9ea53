package com.tt.egorus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.TextView;

import com.peltaro.assistbox.AssistBoxActivity;
import com.peltaro.assistbox.IncomingCallHandler;
import com.peltaro.assistbox.SignalService;
import com.tt.egorus.view.activity.IncomingCallActivity;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import stubserver.Jwt;
import stubserver.StubServers;

/** A call pushed to the app, from the push service to the call screen, against the signal server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Peers created by caller are closed after each test; JUnit gives each test a fresh list.
     */
    private final List<SocketPeer> peers = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void startServers() throws Exception {
        StubServers.start();
    }

    @After
    public void endCall() throws Exception {
        // didShowCall is static and shared by all tests, so each test ends only once no call is
        // shown.
        Await.until("call over", () -> !(Boolean) ReflectionHelpers.getStaticField(IncomingCallHandler.class, "didShowCall"));
        // The app's socket goes before the other side, so no late "offline" reaches a finished test.
        SignalService.getInstance().disconnect();
        for (SocketPeer peer : peers) {
            peer.close();
        }
    }

    @Before
    public void deviceHasARingtone() {
        TestDevice.hasARingtone();
    }

    private SocketPeer caller(int room, String uuid) throws Exception {
        // The peer joins the room with the caller name used in the pushes, and records
        // messageReceived and login_successful events.
        SocketPeer caller = new SocketPeer(String.valueOf(room), new JSONObject().put("uuid", uuid).put("name", "Dr. Ada"), "messageReceived", "login_successful");
        caller.socket.emit("login", caller.user, room);
        // Waits for the server to confirm the login, so the peer is in the room before any push.
        Await.until("caller logged in", () -> caller.has("login_successful"));
        peers.add(caller);
        return caller;
    }

    /**
     * Builds the custom push field. It holds a signed access token carrying the signal server URL,
     * the caller text, the room as appointment and participant 12, plus the service endpoints, an
     * event id and the caller's uuid, all under a, with i set to push and the room. For room 5,
     * the event id is event-5.
     */
    static String callPayload(int room, String signalServerUrl, String callerUuid) throws Exception {
        String accessToken = Jwt.sign(Map.of("signalServerUrl", signalServerUrl, "fromInfo", "Dr. Ada",
                "appointmentId", room, "participantId", 12));
        JSONObject a = new JSONObject().put("accessToken", accessToken)
                .put("mobileServiceEndpoint", "http://127.0.0.1:18081")
                .put("mobileStorageEndpoint", "http://127.0.0.1:18081/storage")
                .put("callEventId", "event-" + room).put("callerUUID", callerUuid);
        return new JSONObject().put("i", "push-" + room).put("a", a).toString();
    }

    private void push(String custom) {
        Intent intent = new Intent(app, PushMessagingService.class).putExtra("custom", custom);
        // Delivers the push as the service's start intent, with start id 1.
        Robolectric.buildService(PushMessagingService.class, intent).create().startCommand(0, 1);
    }

    private Notification notification() {
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // The first notification posted, or null when none is left.
        return all.isEmpty() ? null : all.get(0);
    }

    private boolean ringing() {
        // Ringing is checked through the vibrator.
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    private ActivityController<IncomingCallActivity> openCallScreen() throws Exception {
        // Fires the notification's full-screen intent and runs the looper so the activity start is
        // recorded.
        notification().fullScreenIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(IncomingCallActivity.class.getName(), screen.getComponent().getClassName());
        ActivityController<IncomingCallActivity> controller = Robolectric.buildActivity(IncomingCallActivity.class, screen).setup();
        // The screen is ready once the handler has set shouldSignalLogin.
        Await.until("logged in", () -> (Boolean) ReflectionHelpers.getStaticField(IncomingCallHandler.class, "shouldSignalLogin"));
        return controller;
    }

    private int closeScreenBroadcasts() {
        int count = 0;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            // Counts the closeScreen broadcasts sent so far; a time-out adds one.
            count += "closeScreen".equals(sent.getAction()) ? 1 : 0;
        }
        return count;
    }

    /** A call answered or rejected within 120 s does not time out afterwards. */
    private void noTimeoutLater() {
        int closes = closeScreenBroadcasts();
        // Advances the looper clock by the full 120 s, so a pending time-out would fire and be
        // counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        assertEquals("no time-out after the call was handled", closes, closeScreenBroadcasts());
    }

    /** The caller acknowledges the answer; the app then opens the call. */
    private Intent callOpenedOnceAcknowledged(SocketPeer caller) throws Exception {
        // Element 1 of the messageReceived record is sent back as the target of the
        // acknowledgment.
        caller.socket.emit("sendMessage", caller.find("messageReceived")[1], new JSONObject().put("type", "receivedAnsweredVoIpNotification"));
        Intent[] call = new Intent[1];
        // The array lets the lambda keep the intent it polled.
        Await.until("call opened", () -> (call[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(AssistBoxActivity.class.getName(), call[0].getComponent().getClassName());
        return call[0];
    }

    /**
     * Returns the payload of the first messageReceived record whose element 2 has the given type,
     * or null.
     */
    private static JSONObject messageOfType(SocketPeer peer, String type) {
        for (Object[] record : peer.received) {
            if (record[0].equals("messageReceived") && ((JSONObject) record[2]).optString("type").equals(type)) {
                return (JSONObject) record[2];
            }
        }
        return null;
    }

    @Test
    public void answeredCallTellsTheCallerAndOpensTheCall() throws Exception {
        SocketPeer caller = caller(5, "caller-5");
        push(callPayload(5, "http://127.0.0.1:18084", "caller-5"));
        // The push alone shows a notification with the caller text and starts the vibration.
        assertNotNull(notification());
        assertEquals("Dr. Ada", notification().extras.getString(Notification.EXTRA_TEXT));
        assertTrue(ringing());
        IncomingCallActivity screen = openCallScreen().get();
        assertEquals("Called by Dr. Ada", ((TextView) screen.findViewById(R.id.text_content)).getText().toString());

        // Answering sends answeredVoIpNotification, with the push's event id, to the caller, but
        // the call opens only after the caller acknowledges.
        screen.findViewById(R.id.answer).performClick();
        Await.until("answer at the caller", () -> messageOfType(caller, "answeredVoIpNotification") != null);
        assertEquals("event-5", messageOfType(caller, "answeredVoIpNotification").getString("callEventId"));
        Intent call = callOpenedOnceAcknowledged(caller);
        // The call screen gets the endpoints and a token from the push.
        assertEquals("http://127.0.0.1:18081", call.getStringExtra("mobileServiceEndpoint"));
        assertEquals("http://127.0.0.1:18081/storage", call.getStringExtra("mobileStorageEndpoint"));
        assertNotNull(call.getStringExtra("accessToken"));
        // The incoming screen finishes, the notification is removed and the vibration stops.
        assertTrue(screen.isFinishing());
        assertNull(notification());
        assertFalse(ringing());
        noTimeoutLater();
    }

    @Test
    public void declinedCallTellsTheCallerAndClosesTheScreen() throws Exception {
        SocketPeer caller = caller(6, "caller-6");
        push(callPayload(6, "http://127.0.0.1:18084", "caller-6"));
        ActivityController<IncomingCallActivity> screen = openCallScreen();

        screen.get().findViewById(R.id.decline).performClick();
        Await.until("reject at the caller", () -> messageOfType(caller, "rejectedVoIpNotification") != null);
        assertTrue(screen.get().isFinishing());
        screen.destroy();
        assertFalse(ringing());
        assertNull(notification());
        noTimeoutLater();
    }

    @Test
    public void callWithARefusedTokenEnds() throws Exception {
        caller(14, "caller-14");
        // An empty callerUUID here, and below, a token that keeps its header and payload but has
        // the part after the last dot replaced.
        JSONObject custom = new JSONObject(callPayload(14, "http://127.0.0.1:18084", ""));
        JSONObject a = custom.getJSONObject("a");
        String token = a.getString("accessToken");
        a.put("accessToken", token.substring(0, token.lastIndexOf('.') + 1) + "forged");
        push(custom.toString());
        assertNotNull(notification());
        // The notification appears first and goes once the token is refused.
        Await.until("call ended", () -> notification() == null);
    }

    @Test
    public void callScreenClosedOtherwiseRejectsTheCall() throws Exception {
        SocketPeer caller = caller(12, "caller-12");
        push(callPayload(12, "http://127.0.0.1:18084", "caller-12"));
        // Leaving the screen through its lifecycle, without either button, also sends a rejection.
        openCallScreen().pause().stop().destroy();
        Await.until("reject at the caller", () -> messageOfType(caller, "rejectedVoIpNotification") != null);
    }

    @Test
    public void notificationAnswerStaysInTheAppAndOpensTheCall() throws Exception {
        SocketPeer caller = caller(13, "caller-13");
        push(callPayload(13, "http://127.0.0.1:18084", "caller-13"));
        // Waits for the login before answering from the notification.
        Await.until("logged in", () -> (Boolean) ReflectionHelpers.getStaticField(IncomingCallHandler.class, "shouldSignalLogin"));
        PendingIntent answer = notification().actions[0].actionIntent;
        // The answer action's intent is limited to this app's package.
        assertEquals("the token goes to this app alone", app.getPackageName(), shadowOf(answer).getSavedIntent().getPackage());
        answer.send();
        Await.until("answer at the caller", () -> messageOfType(caller, "answeredVoIpNotification") != null);
        callOpenedOnceAcknowledged(caller);
        assertNull(notification());
    }

    @Test
    public void callerGoingOfflineEndsTheCallOnlyWhenNobodyIsLeft() throws Exception {
        SocketPeer caller = caller(7, "caller-7");
        SocketPeer assistant = caller(7, "assistant-7");
        // Both peers are in room 7, and the push names no caller uuid.
        push(callPayload(7, "http://127.0.0.1:18084", ""));
        IncomingCallActivity screen = openCallScreen().get();

        caller.socket.emit("offline");
        // The test waits for something not to happen, so a fixed pause lets the offline event
        // arrive before the check.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("one caller is still online", screen.isFinishing());

        // The last peer going inactive ends the call.
        assistant.socket.emit("inactivate_user", assistant.user);
        Await.until("screen closed", screen::isFinishing);
        assertNull(notification());
        assertFalse(ringing());
    }

    @Test
    public void unansweredCallEndsAfter120Seconds() throws Exception {
        caller(8, "caller-8");
        push(callPayload(8, "http://127.0.0.1:18084", "caller-8"));
        IncomingCallActivity screen = openCallScreen().get();
        // This is looper time, not wall time: at 119 s the call is still up, and one second later
        // it has timed out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119));
        assertFalse(screen.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(screen.isFinishing());
        assertNull(notification());
    }

    @Test
    public void onlyOneCallAtATimeAndUnknownPushesEndAtOnce() throws Exception {
        caller(9, "caller-9");
        // A push with i set to x and only a queue id shows nothing.
        push(new JSONObject().put("i", "x").put("a", new JSONObject().put("queueId", 1)).toString());
        assertNull(notification());

        push(callPayload(9, "http://127.0.0.1:18084", "caller-9"));
        String second = callPayload(10, "http://127.0.0.1:18084", "caller-10").replace("Dr. Ada", "Someone else");
        // A second call while the first is shown changes neither the notification text nor the
        // count of one.
        push(second);
        assertEquals("Dr. Ada", notification().extras.getString(Notification.EXTRA_TEXT));
        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        // peers.get(0) is caller-9, the only peer of this test, and closing it ends the call.
        peers.get(0).close();
        Await.until("caller gone", () -> notification() == null);
    }

    @Test
    public void answerGivesUpWhenTheSignalServerNeverAnswers() throws Exception {
        // With the signal server URL on port 1, the call ends without any peer.
        push(callPayload(11, "http://127.0.0.1:1", ""));
        Await.until("call ended", () -> notification() == null);
        Boolean[] answered = new Boolean[1];
        IncomingCallHandler.answerCall(args -> answered[0] = (Boolean) args[0]);
        // The answer gives up between 4750 and 5250 ms of looper time: nothing is reported at 4750
        // ms, and false comes after 500 ms more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4750));
        assertNull("still retrying", answered[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(answered[0]);
    }
}
