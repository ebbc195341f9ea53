/*
 * Drives PhoneRTCPlugin actions the way the page does, through CordovaPage, which runs each action
 * on the plug-in manager, idles the main looper and decodes the queued results. Each test opens a
 * fresh page, so callback ids and collected results start over. Helpers register fake cameras with
 * Robolectric's CameraManager shadow, list the WebView's direct children by type and force a
 * WebView size. RTCCameraManager keeps its state in static fields that the tests read back
 * directly between actions. Payloads keep Cordova's type letter in front, "s" for a string and "n"
 * for a number, so "sportrait" is the string "portrait".
 */
package ast.com.dooble.phonertc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

import com.peltaro.assistbox.AssistBoxActivity;
import com.peltaro.assistbox.AssistBoxSurfaceViewRenderer;
import com.peltaro.assistbox.ServicePath;
import com.peltaro.assistbox.TokenStorage;
import com.tt.egorus.TestDevice;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.SurfaceViewRenderer;

/** The plug-in reached the way the page reaches it: through the Cordova host of AssistBoxActivity. */
@RunWith(RobolectricTestRunner.class)
public class PhoneRTCPluginTest {
    /**
     * The Robolectric application, used for system services, started-activity checks, permission
     * grants and shared preferences.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private CordovaPage page;

    /**
     * Only LENS_FACING is set on the characteristics, so facing is all the plug-in can learn from
     * this camera. A camera added here stays registered for the rest of the test, so a later check
     * in the same test sees it.
     */
    static void addCamera(String id, int facing) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing);
        shadowOf((CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE)).addCamera(id, characteristics);
    }

    /**
     * Only direct children of the WebView are scanned, in child order, which later index lookups
     * such as get(0) depend on; isInstance also matches subclasses of the given type.
     */
    static List<View> views(CordovaPage page, Class<?> type) {
        List<View> views = new ArrayList<>();
        for (int i = 0; i < page.webView().getChildCount(); i++) {
            if (type.isInstance(page.webView().getChildAt(i))) {
                views.add(page.webView().getChildAt(i));
            }
        }
        return views;
    }

    /**
     * A new page per test, so no result or callback id from an earlier test can match.
     */
    @Before
    public void openPage() {
        page = new CordovaPage();
    }

    @Test
    public void localMediaFollowsTheCamera() throws Exception {
        addCamera("0", CameraCharacteristics.LENS_FACING_FRONT);
        // A successful check needs the front camera registered above; the fallback test shows that
        // such a check also leaves the capturer running.
        assertTrue(page.last(page.exec("checkCameraAvailability", "front")).ok);

        // The container size is given before the tracks exist; initializeLocalTracks(true, true)
        // must then add exactly one renderer and both tracks.
        page.exec("setVideoView", new JSONObject("{\"container\": {\"width\": 160, \"height\": 240}}"));
        page.exec("initializeLocalTracks", true, true);
        List<View> local = views(page, SurfaceViewRenderer.class);
        assertEquals(1, local.size());
        assertTrue(page.plugin().getLocalVideoTrack().enabled());
        assertNotNull(page.plugin().getLocalAudioTrack());

        // stopCapture both stops the capturer and disables the video track, while
        // startCapture(true) only has to restart the capturer here.
        page.exec("stopCapture");
        assertFalse(RTCCameraManager.isCapturerRunning());
        assertFalse(page.plugin().getLocalVideoTrack().enabled());
        page.exec("startCapture", true);
        assertTrue(RTCCameraManager.isCapturerRunning());

        // Hiding and showing must change the visibility of the same renderer rather than replace
        // it, otherwise the reference held in local would go stale.
        page.exec("hideLocalVideoView");
        assertEquals(View.GONE, local.get(0).getVisibility());
        page.exec("showLocalVideoView");
        assertEquals(View.VISIBLE, local.get(0).getVisibility());

        // With only the front camera registered, switching to back fails and the facing stays
        // "front"; once camera "1" faces back, the same request succeeds.
        JSONObject back = new JSONObject("{\"container\": {\"width\": 100, \"height\": 100}, \"camera\": \"back\"}");
        assertFalse("nothing to switch to", page.last(page.exec("changeCameraDirection", back)).ok);
        assertEquals("front", RTCCameraManager.getCameraFacing());
        addCamera("1", CameraCharacteristics.LENS_FACING_BACK);
        assertTrue(page.last(page.exec("changeCameraDirection", back)).ok);
        assertEquals("back", RTCCameraManager.getCameraFacing());

        // removeLocalViewAndTracks must remove the renderer and clear the video track;
        // disposeCamera afterwards leaves no capturer running.
        page.exec("removeLocalViewAndTracks");
        assertTrue(views(page, SurfaceViewRenderer.class).isEmpty());
        assertNull(page.plugin().getLocalVideoTrack());
        page.exec("disposeCamera");
        assertFalse(RTCCameraManager.isCapturerRunning());
    }

    @Test
    public void cameraFallsBackToAnyCameraAndFailsWithoutOne() {
        // A device seen for the first time: no camera names cached from an earlier test.
        ReflectionHelpers.setStaticField(RTCCameraManager.class, "firstFrontCameraDeviceName", null);
        ReflectionHelpers.setStaticField(RTCCameraManager.class, "firstBackCameraDeviceName", null);
        // With no camera registered, the check fails with the string "false" as its payload.
        CordovaPage.Result none = page.last(page.exec("checkCameraAvailability", "front"));
        assertFalse("no camera", none.ok);
        assertEquals("sfalse", none.payload);
        addCamera("1", CameraCharacteristics.LENS_FACING_BACK);
        // A front request with only a back camera registered still succeeds and starts the
        // capturer.
        assertTrue("the back camera stands in", page.last(page.exec("checkCameraAvailability", "front")).ok);
        assertTrue(RTCCameraManager.isCapturerRunning());
    }

    @Test
    public void permissionsAreAskedOnceThenReported() {
        // The first check asks the user, so the callback gets no result until
        // onRequestPermissionsResult runs; the request covers seven permissions.
        String asked = page.exec("checkPermissions");
        assertTrue("nothing until the user answers", page.results(asked).isEmpty());
        String[] requested = shadowOf(page.activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(7, requested.length);
        // A second page gives a separate request to answer with a denial, while the first page's
        // request stays open.
        CordovaPage other = new CordovaPage();
        String refused = other.exec("checkPermissions");
        // A new int array is all zeros, which is PERMISSION_GRANTED, so only index 1 is denied and
        // that single denial must still yield an error.
        int[] oneDenied = new int[requested.length];
        oneDenied[1] = PackageManager.PERMISSION_DENIED;
        other.activity.onRequestPermissionsResult(shadowOf(other.activity).getLastRequestedPermission().requestCode, requested, oneDenied);
        assertTrue("a denial is reported", other.last(refused) != null && !other.last(refused).ok);
        int[] granted = new int[requested.length];
        // All-granted answers complete the original callback with OK.
        page.activity.onRequestPermissionsResult(shadowOf(page.activity).getLastRequestedPermission().requestCode, requested, granted);
        assertTrue(page.last(asked).ok);
        // Asking again while the app still lacks the permissions fails at once instead of raising
        // a new request; once the shadow grants them, the check succeeds.
        assertFalse("asked before, still missing", page.last(page.exec("checkPermissions")).ok);
        shadowOf(app).grantPermissions(requested);
        assertTrue(page.last(page.exec("checkPermissions")).ok);
    }

    /** Robolectric's WebView takes no size from layout: the test gives it a phone's. */
    static void resize(CordovaPage page, int width, int height) {
        // A view's width and height come from mRight minus mLeft and mBottom minus mTop, so with
        // the left and top at zero these fields give it a size of width by height.
        ReflectionHelpers.setField(page.webView(), "mRight", width);
        ReflectionHelpers.setField(page.webView(), "mBottom", height);
    }

    @Test
    public void videoLayoutFollowsThePage() throws Exception {
        addCamera("0", CameraCharacteristics.LENS_FACING_FRONT);
        // A container of width 0 is refused.
        assertFalse("an empty container is refused", page.last(page.exec("setVideoView", new JSONObject("{\"container\": {\"width\": 0, \"height\": 10}}"))).ok);
        resize(page, 1080, 2000);
        // The orientation callback answers at once with "portrait" for the 1080x2000 WebView and
        // stays open for later changes.
        String orientation = page.exec("initOrientationChangeListener");
        assertEquals("sportrait", page.last(orientation).payload);
        page.exec("setVideoView", new JSONObject("{\"container\": {\"width\": 160, \"height\": 240}, \"devicePixelRatio\": 2}"));
        page.exec("initializeLocalTracks", true, true);
        View local = views(page, SurfaceViewRenderer.class).get(0);
        AbsoluteLayout.LayoutParams big = (AbsoluteLayout.LayoutParams) local.getLayoutParams();
        // The local renderer takes the full 1080 width and 1800 of the 2000 height.
        assertEquals(1080, big.width);
        assertEquals(1800, big.height);

        page.exec("setMeetingLobbyEnabled", true);
        page.exec("changeTrackType", "screenSharing");
        AbsoluteLayout.LayoutParams small = (AbsoluteLayout.LayoutParams) local.getLayoutParams();
        // Lobby layout: 324 is 30% of 1080 and 600 is 30% of 2000; x 756 plus 324 reaches 1080 and
        // y 1200 plus 600 reaches 1800, so the box sits in the lower right corner of the full-size
        // view's area.
        assertEquals("lobby: small box in the corner", 324, small.width);
        assertEquals(600, small.height);
        assertEquals(756, small.x);
        assertEquals(1200, small.y);

        page.exec("hideVideoView");
        assertEquals(View.GONE, local.getVisibility());
        page.exec("showVideoView", true);
        assertEquals(View.VISIBLE, local.getVisibility());

        // After switching to landscape, 300 ms pass with the WebView still 1080x2000, and no
        // second orientation result may arrive yet.
        RuntimeEnvironment.setQualifiers("+land");
        page.controller.configurationChange(app.getResources().getConfiguration());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("held back until the web view has its new size", 1, page.results(orientation).size());
        // Once the size turns landscape, the next 300 ms deliver "landscape" on the same kept-open
        // callback.
        resize(page, 2000, 1080);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("slandscape", page.last(orientation).payload);
        assertTrue(page.last(orientation).keepCallback);

        page.exec("removeViews");
        assertTrue(views(page, SurfaceViewRenderer.class).isEmpty());
    }

    @Test
    public void textOverlayShowsTheMessageWithTheDeviceIcon() {
        // The two text pieces are joined into one line; "desktop" must set the right compound
        // drawable, which is index 2 in left, top, right, bottom order.
        page.exec("showTextView", "Waiting", 14, " for Dr. Ada", 10, "desktop");
        TextView text = (TextView) views(page, TextView.class).get(0);
        assertEquals("Waiting for Dr. Ada", text.getText().toString());
        assertNotNull(text.getCompoundDrawables()[2]);
        assertEquals(View.VISIBLE, text.getVisibility());
        page.exec("hideTextView");
        assertEquals(View.GONE, text.getVisibility());
    }

    @Test
    public void storageActionsKeepTheirValues() {
        // The stored token comes back as a string result.
        page.exec("storeToken", "token-p5");
        assertEquals("stoken-p5", page.last(page.exec("retrieveToken")).payload);
        page.exec("clearToken");
        TokenStorage.setToken(null, null);
        assertFalse(page.last(page.exec("retrieveToken")).payload.contains("token-p5"));

        page.exec("storeKeyValuePair", "language", "tr");
        // storeKeyValuePair writes straight into this shared-preferences file under the given key.
        assertEquals("tr", app.getSharedPreferences("com.tt.egorus_assistbox_pref", Context.MODE_PRIVATE).getString("language", null));
        TokenStorage.storeIncomingCallQueueId(app, 7);
        // A queue id stored directly through TokenStorage is read back as the number 7; after
        // clearing it reads as 0.
        assertEquals("n7", page.last(page.exec("retrieveIncomingCallQueueId")).payload);
        page.exec("clearIncomingCallQueueId");
        assertEquals("n0", page.last(page.exec("retrieveIncomingCallQueueId")).payload);

        // setMobileEndpoint echoes the endpoint and persists it, so both getMobileEndpoint and
        // ServicePath return the same URL.
        assertEquals("shttp://127.0.0.1:18081/p5", page.last(page.exec("setMobileEndpoint", "http://127.0.0.1:18081/p5")).payload);
        assertEquals("shttp://127.0.0.1:18081/p5", page.last(page.exec("getMobileEndpoint")).payload);
        assertEquals("http://127.0.0.1:18081/p5", ServicePath.getApplicationEndpoint(app));
    }

    @Test
    public void ringingStartsAndStops() {
        TestDevice.hasARingtone();
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        page.exec("startBeepBoop");
        assertTrue(shadowOf(vibrator).isVibrating());
        page.exec("stopBeepBoop");
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void browserAndSettingsOpenTheirScreens() {
        page.exec("openInAppBrowser", "ftp://127.0.0.1/file");
        // An ftp link starts nothing; getNextStartedActivity consumes started intents in order, so
        // each check sees only what the preceding action started.
        assertNull("only http links", shadowOf(app).getNextStartedActivity());
        page.exec("openInAppBrowser", "https://127.0.0.1/help");
        assertEquals("https://127.0.0.1/help", shadowOf(app).getNextStartedActivity().getDataString());

        page.exec("closeInAppBrowser");
        // Closing restarts AssistBoxActivity with FLAG_ACTIVITY_SINGLE_TOP, which lets a running
        // instance at the top take the intent instead of a new one being created.
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(AssistBoxActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);

        page.exec("openSettings");
        Intent settings = shadowOf(app).getNextStartedActivity();
        // Settings open on this app's details screen, with the package given as a package: URI.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.tt.egorus", settings.getDataString());
    }

    @Test
    public void unknownActionsAreRefusedAndNoOpsAccepted() {
        // An unknown action is answered with an error that names it.
        CordovaPage.Result refused = page.last(page.exec("fly"));
        assertFalse(refused.ok);
        assertEquals("sInvalid action: fly", refused.payload);
        // These actions are accepted but send no result at all, not even OK.
        for (String noOp : new String[]{"startVPNTunnel", "stopVPNTunnel", "startOngoingCallNotification", "stopOngoingCallNotification"}) {
            assertTrue(noOp, page.results(page.exec(noOp)).isEmpty());
        }
    }
}
