package com.peltaro.assistbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.tt.egorus.Await;
import com.tt.egorus.SocketPeer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.Jwt;
import stubserver.StubServers;

/** An agent app's queue calls: a client waits in a queue of the signal server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class QueueCallTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled from callback threads, so it is a thread-safe list; JUnit makes a new one for each
     * test.
     */
    private final List<Object[]> calls = new CopyOnWriteArrayList<>();
    private SocketPeer client;

    @BeforeClass
    public static void startServers() throws Exception {
        StubServers.start();
    }

    @Before
    public void clientWaitsAndAgentGetsThePush() throws Exception {
        // The stored agent token carries id 3, company 8 and a name.
        TokenStorage.setToken(app, Jwt.sign(Map.of("id", 3, "companyId", 8, "name", "Agent Smith")));
        // The client records agent_reject_call events for the reject test.
        client = new SocketPeer(null, new JSONObject().put("uuid", "client-40").put("appointmentId", 40), "agent_reject_call");
        client.socket.emit("join_queue", 7, client.user);
        JSONObject a = new JSONObject().put("queueId", 7).put("signalServerUrl", "http://127.0.0.1:18084").put("fromInfo", "Queue 7");
        // The custom field is a JSON string: i is q, and a names the queue, its signal server and
        // the caller text.
        IncomingCallHandler.receivedVoIpNotification(new JSONObject().put("custom", new JSONObject().put("i", "q").put("a", a).toString()),
                args -> calls.add(args), app);
        Await.until("queue call shown", () -> !calls.isEmpty());
        // The call is shown for queue 7 with its caller text; when the client leaves, the second
        // element flips to false.
        assertArrayEquals(new Object[]{2, true, 7, "Queue 7"}, calls.get(0));
    }

    @After
    public void clientLeaves() {
        client.close();
    }

    @Test
    public void answerStoresTheQueueAndOpensTheCall() {
        IncomingCallHandler.answerCallFromQueue(app, 7);
        // Answering stores queue 7 and starts the SDK's call screen.
        assertEquals(Integer.valueOf(7), TokenStorage.retrieveIncomingCallQueueId(app));
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(AssistBoxActivity.class.getName(), call.getComponent().getClassName());
    }

    @Test
    public void rejectTellsTheWaitingClient() throws Exception {
        IncomingCallHandler.rejectCallFromQueue(app, 7);
        Await.until("reject at the client", () -> client.has("agent_reject_call"));
        // Element 1 of the recorded event is the queue id the agent rejected.
        assertEquals(7, client.find("agent_reject_call")[1]);
    }

    @Test
    public void repeatedRequestsAnswerOnlyTheLatestCallbacks() throws Exception {
        List<Object> first = new CopyOnWriteArrayList<>();
        List<Object> second = new CopyOnWriteArrayList<>();
        // A second request for the same queue takes over: the first callback gets its one answer
        // and no more, which is checked after the second answer arrives.
        SignalService.getInstance().getClientsInQueue(7, args -> first.add(args[0]));
        Await.until("clients in queue", () -> first.size() == 1);
        SignalService.getInstance().getClientsInQueue(7, args -> second.add(args[0]));
        Await.until("clients in queue again", () -> second.size() == 1);
        assertEquals(1, first.size());

        first.clear();
        second.clear();
        // The first occupy gets the client waiting in queue 7, appointment 40. A second occupy of
        // that client gets only the error callback, and the first callback is not called again.
        SignalService.getInstance().occupyUser(7, 40, args -> first.add(args[0]), args -> first.add("error: " + args[0]));
        Await.until("occupied", () -> first.size() == 1);
        assertEquals("the client waiting in queue 7", 40, ((JSONObject) first.get(0)).getInt("appointmentId"));
        SignalService.getInstance().occupyUser(7, 40, args -> second.add(args[0]), args -> second.add("error: " + args[0]));
        Await.until("already occupied", () -> second.size() == 1);
        assertTrue(second.get(0).toString().startsWith("error: "));
        assertEquals(1, first.size());
    }

    @Test
    public void clientLeavingTheQueueClosesTheCall() throws Exception {
        // Closing the client makes the handler report the call as closed.
        client.close();
        Await.until("call closed", () -> calls.size() == 2);
        assertArrayEquals(new Object[]{2, false, 7, "Queue 7"}, calls.get(1));
    }
}
