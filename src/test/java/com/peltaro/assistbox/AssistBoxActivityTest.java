/*
 * Drives the SDK's call screen through the Cordova test host, and the ongoing-call foreground
 * service, under Robolectric. The first test checks the URL the screen loads from its intent
 * extras, the stored endpoint, and how the screen handles back and rotation. The second test
 * starts the service, then shows that opening the screen sends it a stop request and that an
 * unknown or null start intent also stops it.
 */
package com.peltaro.assistbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.res.Configuration;

import ast.com.dooble.phonertc.CordovaPage;

import com.peltaro.assistbox.domain.service.OngoingCallForegroundService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** The SDK's hosted screen under its Cordova host, and the ongoing-call service it stops. */
@RunWith(RobolectricTestRunner.class)
public class AssistBoxActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void screenLoadsTheLaunchUrlWithTheCallsExtras() {
        Intent intent = new Intent(app, AssistBoxActivity.class)
                .putExtra("accessToken", "token-1")
                .putExtra("mobileServiceEndpoint", "http://127.0.0.1:18081")
                .putExtra("mobileStorageEndpoint", "http://127.0.0.1:18081/storage")
                .putExtra("endpoint", "http://127.0.0.1:18081/app")
                .putExtra("isNotificationBased", true);
        CordovaPage page = new CordovaPage(intent);
        // The endpoint extra is not in the URL, and externalSystem=true comes right after the
        // token; the equality check also fixes the order of the parameters.
        String expected = "https://localhost/index.html?accessToken=token-1&externalSystem=true"
                + "&mobileServiceEndpoint=http://127.0.0.1:18081&mobileStorageEndpoint=http://127.0.0.1:18081/storage"
                + "&isNotificationBased=true";
        assertEquals(expected, shadowOf(page.webView()).getLastLoadedUrl());
        // The endpoint extra is kept as the application endpoint instead.
        assertEquals("http://127.0.0.1:18081/app", ServicePath.getApplicationEndpoint(app));
        assertNotNull("the plug-in is declared in config.xml", page.plugin());

        page.activity.onBackPressed();
        // Pressing back leaves the screen open.
        assertFalse(page.activity.isFinishing());

        // A one-element array is used because the lambda cannot assign a local variable.
        int[] calls = new int[1];
        page.activity.setActivityOrientationCallback(args -> calls[0]++);
        Configuration landscape = new Configuration(page.activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Rotating to landscape runs the callback exactly once.
        page.controller.configurationChange(landscape);
        assertEquals(1, calls[0]);
    }

    @Test
    public void ongoingCallNotificationRunsUntilStoppedOrTheScreenResumes() {
        Intent start = new Intent(app, OngoingCallForegroundService.class).setAction("START_SERVICE").putExtra("notificationText", "In a call with Dr. Ada");
        // Starts with flags 0 and start id 1; the START_SERVICE action puts the service in the
        // foreground with the given text.
        ServiceController<OngoingCallForegroundService> service = Robolectric.buildService(OngoingCallForegroundService.class, start).create().startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("In a call with Dr. Ada", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("AssistBox", notification.getChannelId());
        assertEquals(R.mipmap.icon, notification.getSmallIcon().getResId());
        assertTrue(OngoingCallForegroundService.isRunning());

        // Building the screen without an intent is enough to request the stop, which the test then
        // delivers by hand with start id 2.
        new CordovaPage();
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("STOP_SERVICE", stop.getAction());
        service.withIntent(stop).startCommand(0, 2);
        assertFalse(OngoingCallForegroundService.isRunning());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(shadowOf(service.get()).isForegroundStopped());

        // An unknown action and a null intent each make the service stop itself without marking it
        // as running.
        for (Intent other : new Intent[]{new Intent("SOMETHING_ELSE"), null}) {
            ServiceController<OngoingCallForegroundService> again = Robolectric.buildService(OngoingCallForegroundService.class, other).create();
            // Called directly, so the intent, null included, reaches onStartCommand as given.
            again.get().onStartCommand(other, 0, 3);
            assertTrue(shadowOf(again.get()).isStoppedBySelf());
            assertFalse(OngoingCallForegroundService.isRunning());
        }
        // The running flag is static and outlives this test instance, so it is reset for later
        // tests in the same process.
        ReflectionHelpers.setStaticField(OngoingCallForegroundService.class, "isRunning", false);
    }
}
