/*
 * Handles an incoming VoIP push: it parses the push's nested "custom" JSON, sorts it into a
 * participant call or a queue call, connects to the signal server, and tells the registered
 * listener when to show or close the call screen. All call state sits in static fields. The entry
 * point, the signal-server callbacks and the public answer and reject methods all share these
 * fields, so one call is tracked at a time, and a push that arrives while a call is shown is
 * ignored. Participant calls connect, log in and register offline and inactivate handlers, and a
 * 120-second timeout keyed to a per-call UUID ends them. Queue calls connect, announce the agent
 * online, and show the call only if the queue has waiting clients; the queue-specific answer and
 * reject methods then finish them. Ringing and vibration are started and stopped by separate
 * calls.
 */
package com.peltaro.assistbox;

import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import ast.com.dooble.phonertc.HandlerWrapper;

import com.peltaro.assistbox.exception.SocketNotConnectedException;
import com.peltaro.assistbox.util.StringUtil;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IncomingCallHandler {
    private static final String TAG = "IncomingCallHandler";

    private static LinkedHashMap<String, Object> _currentUser;
    /**
     * Identity of the current call; a pending timeout ends the call only while this still equals
     * the UUID it captured, so setting it to null disarms the timeout.
     */
    private static UUID callUUID;
    private static String _accessToken = "";
    private static String _callEventId = "";
    private static String _callerUUID = "";
    private static CallbackListener _voIpCallBack;
    private static String _mobileServiceEndpoint = "";
    private static String _mobileStorageEndpoint = "";
    private static Integer _queueId;
    private static String _fromInfo = "";
    private static Ringtone ringtone;
    private static Vibrator vibrator;
    private static int assistBoxVoIpNotificationType;
    /**
     * Retries left for answerCall and rejectCall while they wait for connect and login; 20 retries
     * at 250 ms each give about 5 seconds.
     */
    private static Integer counter;
    /**
     * Set once the listener has been told to show the call; while true, new pushes are ignored and
     * showCall does nothing.
     */
    private static Boolean didShowCall = false;
    /**
     * Guards endCall against re-entry while it disconnects and notifies the listener.
     */
    private static Boolean didEndCall = false;
    /**
     * These two become true only after connect and login succeed for a participant call;
     * answerCall and rejectCall wait for both.
     */
    private static Boolean shouldSignalConnect = false;
    private static Boolean shouldSignalLogin = false;

    /**
     * The "custom" value must be a JSON string, and its "a" object decides the call type; the
     * listener is replaced even when the push is then ignored. Any exception, such as a missing
     * key, ends the call.
     */
    public static void receivedVoIpNotification(JSONObject payload, CallbackListener listener, Context context) {
        _voIpCallBack = listener;
        try {
            if (didShowCall) {
                return;
            }
            // A fresh UUID per push lets a later timeout tell whether it still belongs to this
            // call.
            callUUID = UUID.randomUUID();
            JSONObject custom = new JSONObject((String) payload.get("custom"));
            // Only checks that "i" is present; if it is missing, getString throws and the call
            // ends.
            custom.getString("i");
            JSONObject a = custom.getJSONObject("a");
            assistBoxVoIpNotificationType = getNotificationType(a);
            switch (assistBoxVoIpNotificationType) {
                case 1:
                    receivedCallToParticipant(a, context);
                    break;
                case 2:
                    receivedCallFromQueue(a, context);
                    break;
                // For type 0, endCall still disconnects, but sendVoIpNotificationCallback reports
                // nothing, because it only reports types 1 and 2.
                default:
                    endCall();
                    break;
            }
            LogService.info(TAG, "receivedVoIpNotification: " + payload.toString());
        } catch (Exception e) {
            LogService.error(TAG, "receivedVoIpNotification error: ", e);
            endCall();
        }
    }

    /**
     * Queue path: it keeps the queue id and caller info, takes the stored token, and connects
     * without an appointment id; on success the agent is announced online.
     */
    private static void receivedCallFromQueue(JSONObject payload, Context context) throws JSONException, IOException, URISyntaxException {
        _queueId = payload.getInt("queueId");
        _fromInfo = payload.getString("fromInfo");
        String signalServerUrl = payload.getString("signalServerUrl");
        _accessToken = TokenStorage.getToken(context);
        _currentUser = TokenStorage.decodeToken(_accessToken);

        if (_accessToken == null) {
            endCall();
            return;
        }
        LogService.info(TAG, "receivedCallFromQueue: " + payload.toString());
        CallbackListener onConnectionSuccess = args -> agentOnline(context);
        CallbackListener onConnectionError = args -> {
            LogService.error(TAG, "receivedCallToParticipant.onConnectionError: " + Arrays.toString(args));
            endCall();
        };
        SignalService.getInstance().connect(signalServerUrl, _accessToken, null, onConnectionSuccess, onConnectionError);
    }

    /**
     * Announces the agent online, and on success asks for the queue's clients. The first reply
     * argument is a JSON object keyed by the queue id as a string. For example, queue 7 with
     * {"7":[client]} shows the call, while {"7":[]} leads to nothing further.
     */
    private static void agentOnline(Context context) {
        LogService.info(TAG, "agentOnline");
        CallbackListener onSuccess = args -> SignalService.getInstance().getClientsInQueue(_queueId, clientsInQueue -> {
            try {
                LogService.info(TAG, "agentOnline Success" + clientsInQueue[0].toString());
                // A missing key or an unexpected type throws here, and the catch ends the call.
                if (((JSONArray) ((JSONObject) clientsInQueue[0]).get(_queueId.toString())).length() > 0) {
                    showCall();
                }
            } catch (Exception e) {
                LogService.error(TAG, "agentOnlineSuccess error: ", e);
                endCall();
            }
        });
        CallbackListener onError = args -> {
            LogService.error(TAG, "agentOnline Error: " + args[0].toString());
            endCall();
        };
        try {
            SignalService.getInstance().agentOnline(_currentUser, onSuccess, onError, TokenStorage.getToken(context));
        } catch (Exception e) {
            LogService.error(TAG, "agentOnlineCatch error: ", e);
            endCall();
        }
    }

    /**
     * Participant path: it decodes the access token for the server URL, caller info and the
     * appointment and participant ids. It then points logging and the stored paths at the push's
     * endpoints, shows the call at once and connects in the background.
     */
    private static void receivedCallToParticipant(JSONObject payload, Context context) throws JSONException, IOException {
        // Resets the retry budget and the readiness flags, so answer and reject wait for this
        // call's own connect and login.
        counter = 20;
        shouldSignalConnect = false;
        shouldSignalLogin = false;
        _accessToken = payload.getString("accessToken");
        _currentUser = TokenStorage.decodeToken(_accessToken);
        String signalServerUrl = (String) _currentUser.get("signalServerUrl");
        _fromInfo = (String) _currentUser.get("fromInfo");

        if (payload.has("logLevel")) {
            LogService.setLogLevel(payload.getInt("logLevel"));
        }
        // When these keys are absent, the fields keep whatever value they already hold.
        if (payload.has("callEventId")) {
            _callEventId = payload.getString("callEventId");
        }
        if (payload.has("callerUUID")) {
            _callerUUID = payload.getString("callerUUID");
        }

        _mobileServiceEndpoint = payload.getString("mobileServiceEndpoint");
        _mobileStorageEndpoint = payload.getString("mobileStorageEndpoint");

        Integer appointmentId = (Integer) _currentUser.get("appointmentId");
        Integer participantId = (Integer) _currentUser.get("participantId");

        // From here on, log records go to this call's service endpoint with its token and ids.
        LogService.setLogParameters(_accessToken, _mobileServiceEndpoint, appointmentId, participantId);
        LogService.info(TAG, "receivedCallToParticipant: " + payload.toString());
        // Persists the token and both endpoints through the given context.
        TokenStorage.setToken(context, _accessToken);
        ServicePath.setServicePath(context, _mobileServiceEndpoint);
        ServicePath.setStoragePath(context, _mobileStorageEndpoint);

        CallbackListener onConnectionSuccess = args -> {
            try {
                LogService.info(TAG, "receivedCallToParticipant.onConnectionSuccess");
                shouldSignalConnect = true;
                login();
            } catch (Exception e) {
                LogService.error(TAG, "receivedCallToParticipant error: ", e);
                endCall();
            }
        };
        CallbackListener onConnectionError = args -> {
            LogService.error(TAG, "receivedCallToParticipant.onConnectionError: " + Arrays.toString(args));
            endCall();
        };

        // The call is shown before the connection exists, so the listener is told immediately. The
        // timeout is armed with this call's UUID and fires after 120 seconds unless the UUID has
        // changed.
        showCall();
        setCallTimeout(120, callUUID);

        try {
            // On success, login follows; a failure reported by the callback or thrown here ends
            // the call.
            SignalService.getInstance().connect(signalServerUrl, _accessToken, appointmentId, onConnectionSuccess, onConnectionError);
        } catch (Exception e) {
            LogService.error(TAG, "receivedVoIpNotification connect error: ", e);
            endCall();
        }
    }

    // 1: call to a participant, 2: call from a queue to an agent, 0: unknown
    private static int getNotificationType(JSONObject a) {
        // The participant check runs first, so a payload that carries both sets of keys counts as
        // type 1.
        if (a == null) {
            return 0;
        } else if (a.has("accessToken") && a.has("mobileServiceEndpoint") && a.has("mobileStorageEndpoint")) {
            return 1;
        } else if (a.has("queueId") && a.has("signalServerUrl") && a.has("fromInfo")) {
            return 2;
        } else {
            return 0;
        }
    }

    /**
     * Tells the listener to show the call, at most once per call and never while endCall is
     * running.
     */
    private static void showCall() {
        LogService.info(TAG, "showCall");
        if (!didShowCall && !didEndCall) {
            didShowCall = true;
            sendVoIpNotificationCallback(callUUID, true);
        }
    }

    /**
     * Disconnects, tells the listener to close the call and clears callUUID, which also disarms
     * any pending timeout. Finally it resets both flags so the next push is accepted; a second
     * call made while the first is still running returns at once.
     */
    private static void endCall() {
        LogService.info(TAG, "endCall");
        if (didEndCall) {
            return;
        }
        didEndCall = true;
        SignalService.getInstance().disconnect();
        sendVoIpNotificationCallback(callUUID, false);
        callUUID = null;
        didShowCall = false;
        didEndCall = false;
    }

    /**
     * The arguments depend on the call type. A participant call passes the token, both endpoints,
     * the caller info and the UUID; a queue call passes the queue id and the caller info. The
     * boolean is true from showCall and false from endCall.
     */
    private static void sendVoIpNotificationCallback(UUID uuid, boolean didAnswerOnCallScreen) {
        LogService.info(TAG, "sendVoIpNotificationCallback uuid: " + uuid + "isCallStillValid: " + didAnswerOnCallScreen);
        if (assistBoxVoIpNotificationType == 1) {
            LogService.info(TAG, "sendVoIpNotificationCallback - mobileServiceEndpoint: "
                    + _mobileServiceEndpoint + ", mobileStorageEndpoint: " + _mobileStorageEndpoint +
                    ", fromInfo: " + _fromInfo);
            _voIpCallBack.onResponse(assistBoxVoIpNotificationType, didAnswerOnCallScreen, _accessToken,
                    _mobileServiceEndpoint, _mobileStorageEndpoint, _fromInfo, uuid);
        } else if (assistBoxVoIpNotificationType == 2) {
            LogService.info(TAG, "sendVoIpNotificationCallback - queueId: " + _queueId + ", fromInfo: " + _fromInfo);
            _voIpCallBack.onResponse(assistBoxVoIpNotificationType, didAnswerOnCallScreen, _queueId, _fromInfo);
        }
    }

    /**
     * Schedules endCall for seconds * 1000 ms later, for example 120 gives 120000. It fires only
     * if callUUID still equals the UUID captured now; answering, rejecting or ending the call
     * clears the field, so the stale timer then does nothing.
     */
    private static void setCallTimeout(Integer seconds, UUID callUUIDInQuestion) {
        HandlerWrapper.run(args -> {
            LogService.info(TAG, "setCallTimeout seconds: " + seconds + ",callUUID: " + callUUID + ", uuid: " + callUUIDInQuestion);
            if (callUUID != null && callUUID.equals(callUUIDInQuestion)) {
                endCall();
            }
        }, seconds * 1000);
    }

    /**
     * Requires the socket connected by receivedCallToParticipant. The success callback's first
     * argument is the online user count: with one or more users online, offline and inactivate
     * handlers are registered, and with zero the call ends.
     */
    private static void login() throws SocketNotConnectedException {
        LogService.info(TAG, "login");
        CallbackListener onLoginSuccess = args -> {
            shouldSignalLogin = true;
            Integer onlineUserCount = (Integer) args[0];
            LogService.info(TAG, "login.onLoginSuccess onlineUserCount: " + onlineUserCount);
            if (onlineUserCount > 0) {
                setOfflineCallback();
                setInactivateCallback();
            } else {
                endCall();
            }
        };
        CallbackListener onLoginError = args -> {
            LogService.error(TAG, "login.onLoginError: " + Arrays.toString(args));
            endCall();
        };
        SignalService.getInstance().login(_currentUser, onLoginSuccess, onLoginError);
    }

    /**
     * Once connect and login have both succeeded, sends the reject with its ids. Until then it
     * re-runs itself every 250 ms and decrements counter, and it disconnects when counter reaches
     * 0.
     */
    public static void rejectCall() {
        try {
            LogService.warning(TAG, "rejectCall");
            didShowCall = false;
            didEndCall = false;
            // Disarms the call's timeout, so a rejected call is not ended again later.
            callUUID = null;
            if (shouldSignalConnect && shouldSignalLogin) {
                // Disconnects after 5 seconds even if the reject callback never arrives.
                HandlerWrapper.run(args -> {
                    LogService.info(TAG, "rejectCall handler");
                    SignalService.getInstance().disconnect();
                }, 5000L);
                CallbackListener rejectCb = args -> {
                    LogService.info(TAG, "rejectCb");
                    SignalService.getInstance().disconnect();
                };
                JSONObject result = new JSONObject();
                // Each id is sent only when it is non-empty, so the JSON may even be empty.
                if (StringUtil.isNotNullAndNotEmpty(_callEventId)) {
                    result.put("callEventId", _callEventId);
                }
                if (StringUtil.isNotNullAndNotEmpty(_callerUUID)) {
                    result.put("callerUUID", _callerUUID);
                }
                SignalService.getInstance().rejectCallWithCallback(result, rejectCb);
            } else {
                if (counter == 0) {
                    LogService.info(TAG, "rejectCall time out");
                    SignalService.getInstance().disconnect();
                } else {
                    HandlerWrapper.run(args -> IncomingCallHandler.rejectCall(), 250L);
                    counter = counter - 1;
                }
            }
        } catch (Exception e) {
            LogService.error(TAG, "rejectCall error: ", e);
            SignalService.getInstance().disconnect();
        }
    }

    /**
     * Works like rejectCall, but reports through the callback: true once the answer is
     * acknowledged, or after 5 seconds, and false when the retries run out before connect and
     * login succeed.
     */
    public static void answerCall(CallbackListener callback) {
        try {
            didShowCall = false;
            didEndCall = false;
            // Disarms the call's timeout, so an answered call is not ended later.
            callUUID = null;
            // The flag lets only the first of the acknowledgment and the 5-second timer invoke the
            // callback; a new flag is created on every retry.
            AtomicBoolean called = new AtomicBoolean(false);
            if (shouldSignalConnect && shouldSignalLogin) {
                HandlerWrapper.run(args -> {
                    LogService.info(TAG, "answerCall handler");
                    SignalService.getInstance().disconnect();
                    if (!called.get()) {
                        called.set(true);
                        callback.onResponse(true);
                    }
                }, 5000L);
                CallbackListener answerCb = args -> {
                    LogService.info(TAG, "answerCb");
                    SignalService.getInstance().disconnect();
                    if (!called.get()) {
                        called.set(true);
                        callback.onResponse(true);
                    }
                };
                JSONObject result = new JSONObject();
                if (StringUtil.isNotNullAndNotEmpty(_callEventId)) {
                    result.put("callEventId", _callEventId);
                }
                if (StringUtil.isNotNullAndNotEmpty(_callerUUID)) {
                    result.put("callerUUID", _callerUUID);
                }
                SignalService.getInstance().answerCallWithCallback(result, answerCb);
            } else {
                if (counter == 0) {
                    LogService.info(TAG, "answerCall time out");
                    callback.onResponse(false);
                } else {
                    HandlerWrapper.run(args -> IncomingCallHandler.answerCall(callback), 250L);
                    counter = counter - 1;
                }
            }
        } catch (Exception e) {
            LogService.error(TAG, "answerCall error: ", e);
            SignalService.getInstance().disconnect();
        }
    }

    /**
     * Ends the call when an offline event reports zero or fewer online users.
     */
    private static void setOfflineCallback() {
        LogService.info(TAG, "setOfflineCallback");
        CallbackListener onOffline = args -> {
            Integer onlineUserCount = (Integer) args[0];
            LogService.info(TAG, "login.onOffline onlineUserCount: " + onlineUserCount);
            if (onlineUserCount <= 0) {
                endCall();
            }
        };
        try {
            SignalService.getInstance().onOffline(onOffline);
        } catch (Exception e) {
            LogService.error(TAG, "login.onOffline error: ", e);
            endCall();
        }
    }

    /**
     * Like setOfflineCallback, but on zero or fewer users it also calls disconnect itself; only
     * SocketNotConnectedException is caught here.
     */
    private static void setInactivateCallback() {
        LogService.info(TAG, "setInactivateCallback");
        CallbackListener onInactivate = args -> {
            Integer onlineUserCount = (Integer) args[0];
            LogService.info(TAG, "login.onInactivate onlineUserCount: " + onlineUserCount);
            if (onlineUserCount <= 0) {
                endCall();
                SignalService.getInstance().disconnect();
            }
        };
        try {
            SignalService.getInstance().onInactivate(onInactivate);
        } catch (SocketNotConnectedException e) {
            LogService.error(TAG, "login.onInactivate error: ", e);
            endCall();
        }
    }

    /**
     * Cancels the notification, sends the reject with the stored token, disconnects, and resets
     * the flags so a later push can show a call.
     */
    public static void rejectCallFromQueue(Context context, Integer queueId) {
        LogService.info(TAG, "rejectCallFromQueue: " + queueId);
        try {
            NotificationService.cancelIncomingCallNotification(context);
            SignalService.getInstance().rejectCallFromQueue(queueId, TokenStorage.getToken(context));
            SignalService.getInstance().disconnect();
            didShowCall = false;
            didEndCall = false;
        } catch (Exception e) {
            LogService.error(TAG, "rejectCallFromQueue error: ", e);
            SignalService.getInstance().disconnect();
        }
    }

    /**
     * Stores the queue id through TokenStorage, disconnects and resets the flags, then opens
     * AssistBoxActivity.
     */
    public static void answerCallFromQueue(Context context, Integer queueId) {
        LogService.info(TAG, "answerCallFromQueue: " + queueId);
        NotificationService.cancelIncomingCallNotification(context);
        TokenStorage.storeIncomingCallQueueId(context, queueId);
        SignalService.getInstance().disconnect();
        didShowCall = false;
        didEndCall = false;

        Intent intent = new Intent(context, AssistBoxActivity.class);
        // NEW_TASK lets this start from a non-activity context, and SINGLE_TOP reuses the activity
        // if it is already on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    /**
     * Ends the call only when the id matches the queue stored by the last queue push.
     */
    static void closeCallScreen(Integer queueId) {
        LogService.info(TAG, "closeCallScreen queueId: " + queueId);
        if (queueId.equals(_queueId)) {
            endCall();
        }
    }

    /**
     * Keeps the vibrator and ringtone in fields so stopRingingAndVibrating can stop them later.
     */
    public static void ringAndVibrate(Context context) {
        LogService.info(TAG, "ringAndVibrate");
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Timings alternate 1 s off and 1 s on; repeat index 0 restarts the pattern until it is
        // canceled.
        long[] pattern = {1000, 1000, 1000, 1000};

        if (vibrator != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(
                        VibrationEffect.createWaveform(pattern, 0),
                        new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .setUsage(AudioAttributes.USAGE_ALARM)
                                .build()
                );
            } else {
                vibrator.vibrate(pattern, 0);
            }
        }

        // The default ringtone loops only on API 28 and later, where setLooping exists; on older
        // versions it plays without looping.
        ringtone = RingtoneManager.getRingtone(context,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ringtone.setLooping(true);
        }
        ringtone.play();
    }

    /**
     * Stops whatever ringAndVibrate started; a field that is still null is skipped.
     */
    public static void stopRingingAndVibrating() {
        LogService.info(TAG, "stopRingingAndVibrating");
        if (vibrator != null) {
            LogService.info(TAG, "vibrator is not null");
            vibrator.cancel();
        }
        if (ringtone != null) {
            LogService.info(TAG, "ringtone is not null");
            ringtone.stop();
        }
    }
}
