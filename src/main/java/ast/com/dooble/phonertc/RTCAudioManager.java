/*
 * Switches the device's audio into communication mode with the speakerphone on, saving the earlier
 * mode and speaker state in start and putting both back in stop. The running flag turns a repeated
 * start or stop into a no-op, so the saved state is never overwritten with call-mode values.
 */
package ast.com.dooble.phonertc;

import android.content.Context;
import android.media.AudioManager;

import com.peltaro.assistbox.LogService;

/**
 * Puts the device's audio in call mode with the speaker on for a call, and puts back what it
 * found when the call stops. One per process.
 */
public class RTCAudioManager {
    private static final String TAG = "RTCAudioManager";
    private static RTCAudioManager instance;

    private final AudioManager audioManager;
    private boolean running;
    private int savedAudioMode;
    private boolean savedSpeakerphoneOn;

    private RTCAudioManager(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static synchronized RTCAudioManager getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so the singleton never holds on to an activity.
            instance = new RTCAudioManager(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized void start() {
        if (running) {
            return;
        }
        LogService.info(TAG, "start");
        running = true;
        // Saved before anything changes; a second start returns early above, so these keep the
        // pre-call values.
        savedAudioMode = audioManager.getMode();
        savedSpeakerphoneOn = audioManager.isSpeakerphoneOn();
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(true);
    }

    public synchronized void stop() {
        if (!running) {
            return;
        }
        LogService.info(TAG, "stop");
        running = false;
        audioManager.setSpeakerphoneOn(savedSpeakerphoneOn);
        audioManager.setMode(savedAudioMode);
    }
}
