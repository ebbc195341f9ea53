package com.peltaro.assistbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.os.Environment;

import com.peltaro.assistbox.domain.service.CompanyLegalDetailService;
import com.peltaro.assistbox.domain.service.ConfigurationService;
import com.peltaro.assistbox.domain.service.DeviceDetailService;
import com.peltaro.assistbox.domain.service.LinkNotificationService;
import com.peltaro.assistbox.domain.service.PolicyLogService;
import com.peltaro.assistbox.domain.service.TokenService;
import com.peltaro.assistbox.exception.RequestSendException;
import com.tt.egorus.Await;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServers;

/** Logging, stored settings and the server calls of the SDK, against the AssistBox stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SdkServicesTest {
    private static final String ROOT = "http://127.0.0.1:18081";
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServers() throws Exception {
        StubServers.start();
    }

    @After
    public void defaultLogging() {
        // Resets to level 7 with no parameters and no directory, so logging set up by one test
        // does not carry into the next.
        LogService.setLogLevel(7);
        LogService.setLogParameters(null, null, null, null);
        LogService.setLogDirectory(null);
    }

    @Test
    public void logsReachTheServerAndTheDaysFileUpToTheLogLevel() throws Exception {
        String token = TokenService.getTokenWithApiKey("egorus-local-key", ROOT);
        File directory = new File(Environment.getExternalStorageDirectory(), "Android/data/com.tt.egorus");
        // mkdirs returns false when the directory already exists, hence the second check.
        assertTrue(directory.mkdirs() || directory.isDirectory());
        LogService.setLogDirectory("com.tt.egorus");
        // Appointment 5 and participant 12 come back in the posted records, as checked below.
        LogService.setLogParameters(token, ROOT, 5, 12);
        // At level 4, info and error records are kept while debug is dropped, both on the server
        // and in the file.
        LogService.setLogLevel(4);

        LogService.info("Call", "answered");
        LogService.debug("Call", "too verbose");
        LogService.error("Call", "failed", new IllegalStateException("boom"));
        // Each record is posted from its own thread, so they may arrive in any order.
        Await.until("logs kept", () -> StubServers.assistBox.loggedMessages().contains("Call: failed, error message: boom")
                && StubServers.assistBox.loggedMessages().contains("Call: answered"));
        assertFalse(StubServers.assistBox.loggedMessages().contains("Call: too verbose"));
        // The last record, whichever message it holds, carries the ids set above.
        Map<String, Object> record = StubServers.assistBox.logs.get(StubServers.assistBox.logs.size() - 1);
        assertEquals(5, record.get("appointmentId"));
        assertEquals(12, record.get("participantId"));

        File[] files = directory.listFiles((dir, name) -> name.startsWith("assistbox-"));
        // The day's file gets two lines, the info and the error record; the debug line is not
        // written.
        Await.until("file written", () -> new String(Files.readAllBytes(files[0].toPath())).split("\n").length == 2);
        // Error records still go out at level 2.
        LogService.setLogLevel(2);
        LogService.error("Call", "at the error level");
        Await.until("error posted at level 2", () -> StubServers.assistBox.loggedMessages().contains("Call: at the error level"));

        LogService.setLogParameters("not-a-token", ROOT, 5, 12);
        int kept = StubServers.assistBox.logs.size();
        LogService.warning("Call", "without a valid Auth header");
        // There is nothing to wait for when the record never arrives, so a fixed pause gives the
        // posting thread time before the count is taken.
        Thread.sleep(300);
        assertEquals("the server refuses records without its token", kept, StubServers.assistBox.logs.size());
    }

    @Test
    public void storedSettingsAndTokens() throws Exception {
        // Clears the cached endpoint, so the next call reads it from stored settings or from the
        // asset.
        ReflectionHelpers.setStaticField(ServicePath.class, "applicationEndpoint", null);
        ServicePath.setApplicationEndpointIfNotSet(app);
        assertEquals("from the app.properties asset", ROOT, ServicePath.getApplicationEndpoint(app));
        // Once an endpoint is stored, it wins over the asset after the cache is cleared again.
        ServicePath.setApplicationEndpoint(app, "http://127.0.0.1:9/other");
        ReflectionHelpers.setStaticField(ServicePath.class, "applicationEndpoint", null);
        ServicePath.setApplicationEndpointIfNotSet(app);
        assertEquals("a stored endpoint is kept", "http://127.0.0.1:9/other", ServicePath.getApplicationEndpoint(app));

        String token = TokenService.getTokenWithApiKey("egorus-local-key", ROOT);
        assertEquals(7, TokenStorage.decodeToken(token).get("companyId"));
        assertEquals(null, TokenStorage.decodeToken((String) null));
    }

    @Test
    public void serverCallsReturnTheServersAnswers() throws Exception {
        String token = TokenService.getTokenWithApiKey("egorus-local-key", ROOT);
        assertEquals(7, new JSONObject(TokenService.getDataFromJwtToken(token, ROOT)).getInt("companyId"));
        assertEquals("T", new JSONObject(ConfigurationService.getConfigurationsByTypeAndCompanyId(7, "LEGAL", token, ROOT)).getString("SHOW_CUSTOMER_LEGAL_INFO"));
        JSONArray legalDetails = new JSONArray(CompanyLegalDetailService.getActiveCompanyLegalDetails(7, token, ROOT));
        assertEquals(71, legalDetails.getJSONObject(0).getInt("id"));

        // Approval follows the latest policy log for the device and detail 71: false, then true,
        // then false again.
        assertEquals("false", PolicyLogService.checkPolicyApproval("device-s6", 71, token, ROOT));
        PolicyLogService.createPolicyLog(71, "device-s6", true, token, ROOT);
        assertEquals("true", PolicyLogService.checkPolicyApproval("device-s6", 71, token, ROOT));
        PolicyLogService.createPolicyLog(71, "device-s6", 12, false, token, ROOT);
        assertEquals("false", PolicyLogService.checkPolicyApproval("device-s6", 71, token, ROOT));
        // The overload with participant 12 sends that id with the log.
        assertEquals(12, StubServers.assistBox.policyLogs.get(StubServers.assistBox.policyLogs.size() - 1).get("participantId"));

        assertTrue(LinkNotificationService.sendLinkNotification("40", "corr-1", token, ROOT));
        // createDeviceDetail takes no root URL, so the endpoint is stored before it is called.
        ServicePath.setApplicationEndpoint(app, ROOT);
        assertTrue(DeviceDetailService.createDeviceDetail(app, 33, token));
        // The device detail holds a userInfo map whose id is the 33 passed in.
        assertEquals(33, ((Map<?, ?>) StubServers.assistBox.deviceDetails.get(StubServers.assistBox.deviceDetails.size() - 1).get("userInfo")).get("id"));
    }

    @Test
    public void refusedOrUnsentCallsThrowRequestSendException() {
        for (String rootUrl : new String[]{ROOT, "http://127.0.0.1:1"}) {
            try {
                TokenService.getTokenWithApiKey("nobody", rootUrl);
                fail(rootUrl + " should throw");
            } catch (RequestSendException expected) {
                assertEquals("Couldn't send request for getTokenWithApiKey", expected.getMessage());
            }
        }
    }
}
