/*
 * Polls a condition for up to 15 seconds, running the main looper's pending work before each check
 * and pausing 20 ms between checks. If time runs out, it fails the test and reports the dialogs
 * shown.
 */
package com.tt.egorus;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/** Runs the main looper until a condition holds; servers and sockets answer on other threads. */
public final class Await {
    private Await() {
    }

    public static void until(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Lets main-thread callbacks posted by other threads run before the check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("Timed out waiting for " + what + "; dialogs shown: " + org.robolectric.shadows.ShadowDialog.getShownDialogs()
                + ", latest: " + org.robolectric.shadows.ShadowDialog.getLatestDialog());
    }
}
