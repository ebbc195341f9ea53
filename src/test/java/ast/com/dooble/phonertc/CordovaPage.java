package ast.com.dooble.phonertc;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.peltaro.assistbox.AssistBoxActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.NativeToJsMessageQueue;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The web page's side of a started AssistBoxActivity: cordova.exec into the host, results back. */
public class CordovaPage {
    public final ActivityController<AssistBoxActivity> controller;
    public final AssistBoxActivity activity;
    public final CordovaWebView appView;
    private final NativeToJsMessageQueue queue;
    private final List<Result> results = new ArrayList<>();
    private int nextCallbackId;

    /** A result as the page gets it: callback id, OK or not, kept open or not, and its payload. */
    public static class Result {
        public String callbackId;
        public boolean ok;
        public boolean keepCallback;
        public int status;
        public String payload;

        @Override
        public String toString() {
            return callbackId + (ok ? " OK " : " ERROR ") + status + " " + payload;
        }
    }

    public CordovaPage(Intent intent) {
        controller = Robolectric.buildActivity(AssistBoxActivity.class, intent).setup();
        activity = controller.get();
        appView = ReflectionHelpers.getField(activity, "appView");
        // The page never finishes loading here; stopping the load keeps Cordova's 20 s load
        // timeout from showing its error dialog during a later test.
        appView.stopLoading();
        queue = ReflectionHelpers.getField(appView.getEngine(), "nativeToJsMessageQueue");
        queue.setBridgeMode(0);
    }

    public CordovaPage() {
        this(new Intent(RuntimeEnvironment.getApplication(), AssistBoxActivity.class));
    }

    public WebView webView() {
        return (WebView) appView.getView();
    }

    public PhoneRTCPlugin plugin() {
        return (PhoneRTCPlugin) appView.getPluginManager().getPlugin("PhoneRTCPlugin");
    }

    /** Calls the action the way cordova.exec does and returns the callback id. */
    public String exec(String action, Object... args) {
        String callbackId = "PhoneRTCPlugin" + (++nextCallbackId);
        appView.getPluginManager().exec("PhoneRTCPlugin", action, callbackId, new JSONArray(java.util.Arrays.asList(args)).toString());
        shadowOf(Looper.getMainLooper()).idle();
        return callbackId;
    }

    /** Every result the page got so far for the callback. */
    public List<Result> results(String callbackId) {
        String encoded;
        while ((encoded = queue.popAndEncode(false)) != null) {
            int i = 0;
            while (i < encoded.length()) {
                int space = encoded.indexOf(' ', i);
                int length = Integer.parseInt(encoded.substring(i, space));
                String message = encoded.substring(space + 1, space + 1 + length);
                i = space + 1 + length;
                if (message.charAt(0) == 'J') {
                    continue;
                }
                String[] parts = message.split(" ", 3);
                Result result = new Result();
                result.ok = message.charAt(0) == 'S';
                result.keepCallback = message.charAt(1) == '1';
                result.status = Integer.parseInt(parts[0].substring(2));
                result.callbackId = parts[1];
                result.payload = parts.length > 2 ? parts[2] : "";
                results.add(result);
            }
        }
        List<Result> mine = new ArrayList<>();
        for (Result result : results) {
            if (result.callbackId.equals(callbackId)) {
                mine.add(result);
            }
        }
        return mine;
    }

    public Result last(String callbackId) {
        List<Result> mine = results(callbackId);
        return mine.isEmpty() ? null : mine.get(mine.size() - 1);
    }
}
