package ast.com.dooble.phonertc;

import android.os.Handler;
import android.os.Looper;

import com.peltaro.assistbox.CallbackListener;

/**
 * Runs a listener on the main looper after a delay, handing it the given arguments.
 */
public class HandlerWrapper {

    public static void run(CallbackListener listener, long delayMs, Object... args) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> listener.onResponse(args), delayMs);
    }
}
