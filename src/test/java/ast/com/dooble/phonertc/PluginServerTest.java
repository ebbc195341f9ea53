/*
 * Runs the plug-in's server-backed actions, its dialogs and its remote logging against local HTTP
 * stub servers started once for the class. Before each test the Android id is fixed, so the device
 * id the server records is known, a page is opened and a token is fetched from the server with an
 * API key. LogService keeps its level and parameters statically, so each test ends by resetting
 * them. The dialog tests first confirm that no result has arrived, then click buttons on the
 * latest AlertDialog and idle the main looper so the answer reaches the page.
 */
package ast.com.dooble.phonertc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.peltaro.assistbox.LogService;
import com.peltaro.assistbox.domain.service.TokenService;
import com.tt.egorus.Await;

import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServers;

/** The plug-in's server-backed actions, dialogs and logging, against the AssistBox stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PluginServerTest {
    /**
     * Base URL of the stub server; pointing a call at port 1 instead makes the server request
     * fail.
     */
    private static final String ROOT = "http://127.0.0.1:18081";
    private CordovaPage page;
    private String token;

    @BeforeClass
    public static void startServers() throws Exception {
        // Started once for every test in the class; the servers keep what they receive, so tests
        // read the last recorded entry.
        StubServers.start();
    }

    @Before
    public void openPage() throws Exception {
        // This id must show up as deviceId in the policy log below.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-p6");
        page = new CordovaPage();
        token = TokenService.getTokenWithApiKey("egorus-local-key", ROOT);
    }

    @After
    public void defaultLogging() {
        // Level 7 with cleared parameters is the logging setup every test starts from.
        LogService.setLogLevel(7);
        LogService.setLogParameters(null, null, null, null);
    }

    private JSONObject policyDetail() throws Exception {
        // legalDetailId 71 is the id that checkPolicyApproval asks about; clickableText must occur
        // inside usagePolicyInfo for the link to appear, and the two paragraphs must stay separate
        // lines.
        return new JSONObject().put("usagePolicyInfo", "<p>We record this call.</p><p>Read the policy here.</p>").put("title", "Recording")
                .put("approveButtonLabel", "Approve").put("denyButtonLabel", "Deny").put("closeButtonLabel", "Close")
                .put("legalDetailId", 71).put("usagePolicyTitle", "Policy").put("usagePolicy", "The whole policy text.")
                .put("clickableText", "the policy");
    }

    private AlertDialog popup(String callbackId) {
        // Also proves the action stayed pending while the dialog it opened waits for the user.
        assertTrue("no answer before the user's", page.results(callbackId).isEmpty());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void click(AlertDialog dialog, int button) {
        // Idling runs work posted by the click, such as sending the result to the page.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void policyPopupAnswersApprovedDeclinedOrCancelled() throws Exception {
        // Before any approval the check for detail 71 fails.
        assertFalse(page.last(page.exec("checkPolicyApproval", ROOT, token, 71)).ok);

        String approved = page.exec("showPolicyPopup", policyDetail(), 12, token, ROOT);
        AlertDialog dialog = popup(approved);
        TextView message = dialog.findViewById(android.R.id.message);
        Spanned shown = (Spanned) message.getText();
        ClickableSpan[] links = shown.getSpans(0, shown.length(), ClickableSpan.class);
        assertEquals("the policy", shown.subSequence(shown.getSpanStart(links[0]), shown.getSpanEnd(links[0])).toString());
        assertTrue("paragraphs kept", shown.toString().contains("call.\n"));
        // The link opens a second dialog with the full policy text, while the first dialog, still
        // held in dialog, takes the click below.
        links[0].onClick(message);
        assertEquals("The whole policy text.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // Approve answers 1 and logs the approval with device id and participant 12, after which
        // the approval check passes.
        assertEquals("n1", page.last(approved).payload);
        Map<String, Object> log = StubServers.assistBox.policyLogs.get(StubServers.assistBox.policyLogs.size() - 1);
        assertEquals("device-p6", log.get("deviceId"));
        assertEquals(12, log.get("participantId"));
        assertTrue(page.last(page.exec("checkPolicyApproval", ROOT, token, 71)).ok);

        String declined = page.exec("showPolicyPopup", policyDetail(), 12, token, ROOT);
        click(popup(declined), DialogInterface.BUTTON_NEGATIVE);
        // Deny answers 2, cancelling answers 0, and an approval that cannot be logged at an
        // unreachable endpoint also answers 0.
        assertEquals("n2", page.last(declined).payload);

        String cancelled = page.exec("showPolicyPopup", policyDetail(), 12, token, ROOT);
        popup(cancelled).cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("n0", page.last(cancelled).payload);

        String unlogged = page.exec("showPolicyPopup", policyDetail(), 12, token, "http://127.0.0.1:1");
        click(popup(unlogged), DialogInterface.BUTTON_POSITIVE);
        assertEquals("approval that could not be logged", "n0", page.last(unlogged).payload);
    }

    @Test
    public void linkNotificationIsAskedUntilTextIsGivenThenSentOnce() throws Exception {
        JSONObject detail = new JSONObject().put("appointmentId", "40").put("labelText", "Your e-mail").put("saveButtonText", "Save")
                .put("token", token).put("serviceEndpoint", ROOT).put("emptyMessage", "Please fill in");
        // The plug-in prompts for text with the given label and button.
        String asked = page.exec("checkLinkAndSendNotification", detail);
        AlertDialog prompt = popup(asked);
        // Saving an empty field shows emptyMessage as a toast and opens a new prompt instead of
        // reusing the old one.
        click(prompt, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Please fill in", ShadowToast.getTextOfLatestToast());
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame("asked again", prompt, again);
        ((EditText) shadowOf(again).getView()).setText("ada@example.com");
        click(again, DialogInterface.BUTTON_POSITIVE);
        // A non-empty save completes the callback with OK and no kept callback, and the server
        // receives the entered text as correlationId.
        assertTrue(page.last(asked).ok);
        assertFalse(page.last(asked).keepCallback);
        Map<String, Object> sent = StubServers.assistBox.linkNotifications.get(StubServers.assistBox.linkNotifications.size() - 1);
        assertEquals("ada@example.com", sent.get("correlationId"));

        String second = page.exec("checkLinkAndSendNotification", detail);
        // The same detail again is answered at once, without a prompt.
        assertTrue("sent before: no prompt", page.last(second).ok && !page.last(second).keepCallback);
    }

    @Test
    public void deviceDetailIsRegistered() {
        page.exec("setMobileEndpoint", ROOT);
        // The endpoint is set first; registration with a valid token sends platform ANDROID, while
        // a bad token yields the error string.
        assertTrue(page.last(page.exec("createDeviceDetail", 33, token)).ok);
        Map<?, ?> detail = StubServers.assistBox.deviceDetails.get(StubServers.assistBox.deviceDetails.size() - 1);
        assertEquals("ANDROID", ((Map<?, ?>) detail.get("deviceInfo")).get("platform"));
        assertEquals("sError registering device detail", page.last(page.exec("createDeviceDetail", 33, "forged")).payload);
    }

    @Test
    public void logParametersAndLevelDecideWhatReachesTheServer() throws Exception {
        page.exec("setLogParameters", token, ROOT, 5, 12);
        // At level 3 errors reach the server but the plug-in's info lines, such as "storeToken
        // fired", do not.
        page.exec("setNativeLogLevel", 3);
        page.exec("storeToken", token);
        LogService.error("Page", "camera lost");
        // Logs reach the server later than the call, so the test waits with Await.until instead of
        // asserting at once.
        Await.until("error logged", () -> StubServers.assistBox.loggedMessages().contains("Page: camera lost"));
        assertFalse("info is above level 3", StubServers.assistBox.loggedMessages().contains("PhoneRTCPlugin: storeToken fired"));
        // At level 4 the info lines are sent, clearToken's with its empty argument list.
        page.exec("setNativeLogLevel", 4);
        page.exec("clearToken");
        Await.until("info logged", () -> StubServers.assistBox.loggedMessages().contains("PhoneRTCPlugin: clearToken fired: []"));
        page.exec("storeToken", token);
        page.exec("createDeviceDetail", 33, token);
        Await.until("token actions logged", () -> StubServers.assistBox.loggedMessages().contains("PhoneRTCPlugin: storeToken fired")
                && StubServers.assistBox.loggedMessages().contains("PhoneRTCPlugin: createDeviceDetail fired"));
        // storeToken and createDeviceDetail are both logged, yet the token value must appear
        // nowhere in the server's log.
        assertFalse("the token stays out of the log", StubServers.assistBox.loggedMessages().toString().contains(token));
    }
}
