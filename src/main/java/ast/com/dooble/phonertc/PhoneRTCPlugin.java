/*
 * Bridges JavaScript calls from a Cordova web page to native WebRTC media, local storage, system
 * screens and popup dialogs on Android. execute dispatches on the action name, and most media
 * actions post their work to the UI thread, building the shared PeerConnectionFactory, the local
 * camera and microphone tracks, and one Session per key in _sessions. Sessions call back into
 * addRemoteVideoTrack, removeRemoteVideoTrack and onSessionDisconnect, which create, release and
 * position SurfaceViewRenderer views placed directly inside the WebView with absolute layout
 * parameters. adjustViews chooses a one-to-one layout or a two-column grid from the remote
 * renderer count and the last known orientation, and the last session to disconnect tears down
 * renderers, tracks, camera and factory.
 */
package ast.com.dooble.phonertc;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;

import com.peltaro.assistbox.AssistBoxActivity;
import com.peltaro.assistbox.AssistBoxSurfaceViewRenderer;
import com.peltaro.assistbox.CallbackListener;
import com.peltaro.assistbox.IncomingCallHandler;
import com.peltaro.assistbox.LogService;
import com.peltaro.assistbox.R;
import com.peltaro.assistbox.ServicePath;
import com.peltaro.assistbox.TokenStorage;
import com.peltaro.assistbox.domain.service.DeviceDetailService;
import com.peltaro.assistbox.domain.service.LinkNotificationService;
import com.peltaro.assistbox.domain.service.PolicyLogService;
import com.peltaro.assistbox.exception.RequestSendException;
import com.peltaro.assistbox.presentation.component.LinkNotificationComponent;
import com.peltaro.assistbox.presentation.component.PolicyInfoComponent;
import com.peltaro.assistbox.util.DeviceUtil;
import com.peltaro.assistbox.util.StringUtil;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.EglBase;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;
import org.webrtc.RendererCommon;
import org.webrtc.SoftwareVideoDecoderFactory;
import org.webrtc.SoftwareVideoEncoderFactory;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/** PhoneRTCPlugin a PhoneRTC plugin for Android. */
public class PhoneRTCPlugin extends CordovaPlugin {
  /**
   * checkPermissions tests these by index 0 to 6 and requests them together under request code 0,
   * so any added entry must also be added to that condition or it is requested but never checked.
   */
  protected static final String[] permissions = { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE };
  private static final String TAG = "PhoneRTCPlugin";

  /**
   * Callback context from Cordova API.
   */
  public CallbackContext callbackContext;

  /**
   * Starts true and goes false once a second session exists; onSessionDisconnect sets it back to
   * true only after the last session is gone. removeLocalVideo disposes the video source only
   * while it is true, and shouldDispose exposes it to other classes.
   */
  private boolean _shouldDispose = true;
  /**
   * Set by initializeAndroidGlobals and cleared only when onSessionDisconnect disposes the
   * factory, so PeerConnectionFactory.initialize runs again after a full teardown but not on every
   * action.
   */
  private boolean _initializedAndroidGlobals = false;
  /**
   * Holds "camera" or whatever string changeTrackType passes; the value "screenSharing" makes the
   * single-party layout show the remote video big even with the back camera.
   */
  private String _trackType = "camera";
  /**
   * False after hideVideoView, or after renegotiate with video off; while false, layout passes
   * leave renderers hidden and new remote renderers start GONE. removeLocalVideo sets it back to
   * true.
   */
  private boolean _isVideoViewsVisible = true;
  /**
   * Remote frame size as displayed, written by the remote renderer's resolution callback with
   * rotation applied; 0 means no frame seen yet, which makes the single-party layout show local
   * video big. Both are reset to 0 by the last disconnect.
   */
  private long _remoteFrameHeight = 0;
  private long _remoteFrameWidth = 0;
  /**
   * Set once permissions were granted or requested; afterwards a checkPermissions call that finds
   * a missing permission answers ERROR instead of asking again. Nothing in this class sets it back
   * to false.
   */
  private boolean isPermissionsAsked = false;
  /**
   * Set only by setMeetingLobbyEnabled; with _isMeetingStarted false and an enabled local track it
   * keeps the local preview small in the single-party layout.
   */
  private boolean _meetingLobbyEnable = false;
  /**
   * Set by setMeetingStarted and cleared by removeLocalVideo; together with the lobby flag it
   * decides whether the lobby layout applies.
   */
  private boolean _isMeetingStarted = false;

  /**
   * Container size from setVideoView converted to physical pixels, e.g. a 360 by 640 container at
   * pixel ratio 3 gives 1080 by 1920. Only its presence is read here:
   * adjustViewsForSinglePartyCall does nothing while it is null.
   */
  private FrameLayout.LayoutParams _videoParams;

  /**
   * Constructor.
   */
  public PhoneRTCPlugin() {
    LogService.info(TAG, "PhoneRTCPlugin constructor");
    // The maps are created here because the fields are declared lower in the class; _sessions is
    // concurrent since receiveMessage reads it on the Cordova thread pool while other actions
    // change it on the UI thread.
    _remoteVideoTracks = new HashMap<>();
    _remoteVideoRenderers = new HashMap<>();
    _sessions = new ConcurrentHashMap<>();
  }

  /**
   * Executes the request and returns PluginResult.
   *
   * @param action           The action to execute.
   * @param args             JSONArry of arguments for the plugin.
   * @param callbackContext  The callback id used when calling back into JavaScript.
   * @return                 True if the action was valid, or false if not.
   */
  @Override
  public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
    // Overwritten by every action. onRequestPermissionResult uses whatever context is stored when
    // it fires, not necessarily the one that started it.
    this.callbackContext = callbackContext;

    // Most actions return true at once and do their work later on the UI thread;
    // initializeLocalTracks sends no reply at all, so the page cannot tell when the tracks exist.
    if (action.equals("initializeLocalTracks")) {
      LogService.info(TAG, "initializeLocalTracks fired: " + args.toString() + ", existing sessions: " + _sessions);
      final boolean audioStreamEnabled = args.getBoolean(0);
      final boolean videoStreamEnabled = args.getBoolean(1);
      cordova.getActivity().runOnUiThread(() -> {
        initializeLocalTracks(audioStreamEnabled, videoStreamEnabled);
      });

      return true;
    } else if (action.equals("createSessionObject")) {
      LogService.info(TAG, "createSessionObject fired: " + args.toString() + ", existing sessions: " + _sessions);
      // Arguments are the session key at index 0 and the config object at index 1; parsing happens
      // before anything is posted, so a malformed config throws JSONException out of execute and
      // no session is created.
      final SessionConfig sessionConfig = SessionConfig.fromJSON(args.getJSONObject(1));
      final String sessionKey = args.getString(0);
      cordova.getActivity().runOnUiThread(() -> {
        initializeLocalTracks(sessionConfig.isAudioStreamEnabled(), sessionConfig.isVideoStreamEnabled()); // Initialize local tracks if they are not already
        // The Session gets this plugin and the current callbackContext; a repeated key replaces
        // the map entry.
        _sessions.put(sessionKey, new Session(PhoneRTCPlugin.this, callbackContext, sessionConfig, sessionKey));
        // A second live session turns off source disposal in removeLocalVideo; it stays off until
        // all sessions have disconnected.
        if (_sessions.size() > 1) {
          _shouldDispose = false;
        }
      });

      return true;
    } else if (action.equals("call")) {
      LogService.info(TAG, "call fired: " + args.toString() + ", existing sessions: " + _sessions);
      final JSONObject callConfig = args.getJSONObject(0);
      final String sessionKey = callConfig.getString("sessionKey");
      // "attachLocalMedia" is passed as the first argument and "attachRemoteMedia" as the second,
      // in that order, to Session.call.
      final boolean isInitiator = callConfig.getBoolean("attachLocalMedia");
      final boolean shouldExchangeSdp = callConfig.getBoolean("attachRemoteMedia");
      cordova.getActivity().runOnUiThread(() -> {
        try {
          if (_sessions.containsKey(sessionKey)) {
            _sessions.get(sessionKey).call(isInitiator, shouldExchangeSdp);
            callbackContext.success();
          } else {
            callbackContext.error("No session found matching the key: '" + sessionKey + "'");
          }
        } catch (Exception e) {
          callbackContext.error(e.getMessage());
        }
      });

      return true;
    } else if (action.equals("receiveMessage")) {
      LogService.info(TAG, "receiveMessage fired: " + args.toString());
      final JSONObject message = args.getJSONObject(0);
      final String sessionKey = message.getString("sessionKey");
      final String messageString = message.getString("message");
      // Runs on the thread pool rather than the UI thread, which is why _sessions must be a
      // concurrent map; a key with no session is dropped without a reply.
      cordova.getThreadPool().execute(() -> {
        Session session = _sessions.get(sessionKey);
        if (session != null) {
          session.receiveMessage(messageString);
        }
      });

      return true;
    } else if (action.equals("renegotiate")) {
      LogService.info(TAG, "renegotiate fired: " + args.toString());
      final JSONObject message = args.getJSONObject(0);
      final String sessionKey = message.getString("sessionKey");
      final SessionConfig config = SessionConfig.fromJSON(message.getJSONObject("config"));
      cordova.getActivity().runOnUiThread(() -> {
        Session session = _sessions.get(sessionKey);
        // Like receiveMessage, an unknown session key is dropped without a reply.
        if (session == null) {
          return;
        }
        // Applies the new config, then enables or disables the shared local tracks that exist to
        // match it. _isVideoViewsVisible follows the video flag.
        session.setConfig(config);

        if (!session._config.isVideoStreamEnabled()) {
          if (getLocalVideoTrack() != null) {
            getLocalVideoTrack().setEnabled(false);
            _localVideoRenderer.setVisibility(View.GONE);
          }
          _isVideoViewsVisible = false;
        } else {
          if (getLocalVideoTrack() != null) {
            getLocalVideoTrack().setEnabled(true);
            _localVideoRenderer.setVisibility(View.VISIBLE);
          }
          _isVideoViewsVisible = true;
        }

        if (getLocalAudioTrack() != null) {
          getLocalAudioTrack().setEnabled(session._config.isAudioStreamEnabled());
        }

        adjustViews();
      });

      return true;
    } else if (action.equals("disconnect")) {
      LogService.info(TAG, "disconnect fired: " + args.toString() + ", existing sessions: " + _sessions);
      final String sessionKey = args.getJSONObject(0).getString("sessionKey");
      cordova.getActivity().runOnUiThread(() -> {
        if (_sessions.containsKey(sessionKey)) {
          // disconnect(true) is called on the session; removal from _sessions happens later in
          // onSessionDisconnect, not here, and an unknown key does nothing and sends no reply.
          _sessions.get(sessionKey).disconnect(true);
        }
      });

      return true;
    } else if (action.equals("setVideoView")) {
      LogService.info(TAG, "setVideoView fired: " + args.toString());
      // _videoConfig is replaced before the size check, so a rejected call with zero width or
      // height still leaves its values stored and returns false without posting any work.
      _videoConfig = VideoConfig.fromJSON(args.getJSONObject(0));
      if (_videoConfig.getContainer().getWidth() == 0 || _videoConfig.getContainer().getHeight() == 0) {
        return false;
      }

      cordova.getActivity().runOnUiThread(() -> {
        // Globals are initialized here as well so the factory exists even if setVideoView is the
        // first media action called.
        if (!_initializedAndroidGlobals) {
          initializeAndroidGlobals();
        }

        if (_videoConfig == null) {
          return;
        }
        // Example: container 400 by 300 at ratio 2.5 gives layout params of 1000 by 750 pixels.
        _videoParams = new FrameLayout.LayoutParams(
          new ViewGroup.LayoutParams(
            (int) (_videoConfig.getContainer().getWidth() * _videoConfig.getDevicePixelRatio()),
            (int) (_videoConfig.getContainer().getHeight() * _videoConfig.getDevicePixelRatio()))
        );
      });

      return true;
    } else if (action.equals("hideLocalVideoView")) {
      LogService.info(TAG, "hideLocalVideoView fired: " + args.toString());
      cordova.getActivity().runOnUiThread(() -> {
        // Disables the track as well as hiding the view, so the camera stops sending to peers,
        // then relayouts the remaining views.
        if (getLocalVideoTrack() != null) {
          getLocalVideoTrack().setEnabled(false);
          _localVideoRenderer.setVisibility(View.GONE);
          adjustViews();
        } else {
          LogService.warning(TAG, "hideLocalVideoView called when local video is null.");
        }
      });

      return true;
    } else if (action.equals("showLocalVideoView")) {
      LogService.info(TAG, "showLocalVideoView fired: " + args.toString());
      cordova.getActivity().runOnUiThread(() -> {
        if (getLocalVideoTrack() != null) {
          getLocalVideoTrack().setEnabled(true);
          _localVideoRenderer.setVisibility(View.VISIBLE);
          adjustViews();
        } else {
          LogService.warning(TAG, "showLocalVideoView called when local video is null.");
        }
      });

      return true;
    } else if (action.equals("hideVideoView")) {
      LogService.info(TAG, "hideVideoView fired: " + args.toString());
      cordova.getActivity().runOnUiThread(() -> {
        if (_localVideoRenderer != null) {
          _localVideoRenderer.setVisibility(View.GONE);
        }

        // Hides views only; tracks stay enabled and no relayout runs, and showVideoView reverses
        // it.
        if (_remoteVideoRenderers.size() > 0) {
          for (String key : _remoteVideoRenderers.keySet()) {
            _remoteVideoRenderers.get(key).setVisibility(View.GONE);
          }
        }
        _isVideoViewsVisible = false;
      });

      return true;
    } else if (action.equals("showVideoView")) {
      LogService.info(TAG, "showVideoView fired: " + args.toString());
      cordova.getActivity().runOnUiThread(() -> {
        try {
          // Argument 0 decides whether the local view is shown; remote renderers are always made
          // visible.
          boolean shouldShowLocalVideoView = args.getBoolean(0);
          if (_localVideoRenderer != null && shouldShowLocalVideoView) {
            _localVideoRenderer.setVisibility(View.VISIBLE);
          }
          if (_remoteVideoRenderers.size() > 0) {
            for (String key : _remoteVideoRenderers.keySet()) {
              _remoteVideoRenderers.get(key).setVisibility(View.VISIBLE);
            }
          }
          _isVideoViewsVisible = true;
          adjustViews();
        } catch (JSONException e) {
          LogService.error(TAG, "action.equals(\"showVideoView\")", e);
        }
      });

      return true;
    } else if (action.equals("removeLocalViewAndTracks")) {
      LogService.info(TAG, "removeLocalViewAndTracks fired: " + args.toString());
      cordova.getActivity().runOnUiThread(() -> {
        removeLocalVideo();
      });

      return true;
    } else if (action.equals("setMeetingLobbyEnabled")) {
      LogService.info(TAG, "setMeetingLobbyEnabled fired: " + args.toString());
      cordova.getActivity().runOnUiThread(() -> {
                try {
                  // A null argument leaves the lobby flag unchanged; a non-boolean one is logged
                  // and ignored.
                  if (!args.isNull(0)) {
                    _meetingLobbyEnable = args.getBoolean(0);
                  }
                } catch (JSONException e) {
                  LogService.error(TAG, "action.equals(\"setMeetingLobbyEnabled\")", e);
                }
      });

      return true;
    } else if (action.equals("checkPermissions")) {
      LogService.info(TAG, "checkPermissions fired: " + args.toString());

      // All seven permissions must be held; success also marks permissions as asked so a later
      // revocation answers ERROR instead of prompting.
      if(PermissionHelper.hasPermission(this, permissions[0]) && PermissionHelper.hasPermission(this, permissions[1]) && PermissionHelper.hasPermission(this, permissions[2]) && PermissionHelper.hasPermission(this, permissions[3]) && PermissionHelper.hasPermission(this, permissions[4]) && PermissionHelper.hasPermission(this, permissions[5]) && PermissionHelper.hasPermission(this, permissions[6])) {
        LogService.info(TAG, "Permissions were granted");
        PluginResult r = new PluginResult(PluginResult.Status.OK);
        callbackContext.sendPluginResult(r);
        isPermissionsAsked = true;
        return true;
      }

      try {
        if(!isPermissionsAsked) {
          LogService.info(TAG, "Asking for permissions");
          isPermissionsAsked = true;
          // The answer arrives in onRequestPermissionResult, which replies through whichever
          // callbackContext is stored at that moment.
          PermissionHelper.requestPermissions(this, 0, permissions);
        } else {
          LogService.error(TAG, "Permissions were denied before");
          PluginResult r = new PluginResult(PluginResult.Status.ERROR);
          callbackContext.sendPluginResult(r);
        }
        return true;
      } catch (Exception e) {
        // If the request itself throws, the flag is still set, so the next call answers ERROR
        // without retrying.
        isPermissionsAsked = true;
        LogService.error(TAG, "Not all permissions were granted");
        PluginResult r = new PluginResult(PluginResult.Status.ERROR);
        callbackContext.sendPluginResult(r);
        LogService.info(TAG, e.getMessage());
        return true;
      }
    } else if (action.equals("changeCameraDirection")) {
      LogService.info(TAG, "changeCameraDirection fired: " + args.toString());
      // Like setVideoView, this overwrites _videoConfig and rejects zero sizes with false; the
      // camera name is compared in lower case.
      _videoConfig = VideoConfig.fromJSON(args.getJSONObject(0));
      if (_videoConfig.getContainer().getWidth() == 0 || _videoConfig.getContainer().getHeight() == 0) {
        return false;
      }

      String cameraDirection = _videoConfig.getCamera().toLowerCase();
      LogService.info(TAG, "changeCameraDirection, : " + cameraDirection);

      cordova.getActivity().runOnUiThread(() -> {
        // The NO_RESULT reply with keepCallback holds the JavaScript callback open so that the
        // switch outcome can be delivered later from the camera listener.
        PluginResult pluginResultForCameraSwitch = new PluginResult(PluginResult.Status.NO_RESULT); // To support asynchronous call back
        pluginResultForCameraSwitch.setKeepCallback(true);
        callbackContext.sendPluginResult(pluginResultForCameraSwitch);

        RTCCameraManager.switchCamera(cameraDirection, new CallbackListener() {
          @Override
          public void onResponse(Object... objects) {
            // objects[0] is read as a Boolean: true relayouts the views before replying OK, false
            // replies ERROR without relayout.
            if ((Boolean) objects[0]) {
              adjustViews();
              callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
            } else {
              callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
            }
          }
        });
      });

      return true;
    } else if (action.equals("startCapture")) {
      LogService.info(TAG, "startCameraCapture fired: " + args.toString());
      final boolean shouldEnableVideoTrack = args.getBoolean(0);
      cordova.getActivity().runOnUiThread(() -> {
        // The track is enabled only when argument 0 is true, but capture starts whenever the
        // capturer is not already running.
        if (getLocalVideoTrack() != null && shouldEnableVideoTrack) {
          getLocalVideoTrack().setEnabled(true);
        }
        if (!RTCCameraManager.isCapturerRunning()) {
          RTCCameraManager.startCapture();
        }
      });

      return true;
    } else if (action.equals("stopCapture")) {
      LogService.info(TAG, "stopCameraCapture fired: " + args.toString());
      cordova.getActivity().runOnUiThread(() -> {
        // The track is disabled before capture stops; a failing stop is logged and no reply is
        // sent either way.
        if (getLocalVideoTrack() != null) {
          getLocalVideoTrack().setEnabled(false);
        }
        try {
          if (RTCCameraManager.isCapturerRunning()) {
            RTCCameraManager.stopCapture();
          }
        } catch (Exception e) {
          LogService.error(TAG, "RTCCameraManager.stopCapture() error ", e);
        }
      });

      return true;
    } else if (action.equals("changeTrackType")) {
      LogService.info(TAG, "changeTrackType fired: " + args.toString());
      // Runs on the calling thread rather than being posted; adjustViews posts its own view work
      // to the UI thread.
      setTrackType(args.getString(0));
      adjustViews();

      return true;
    } else if (action.equals("initOrientationChangeListener")) {
      LogService.info(TAG, "orientationChanged fired: " + args.toString());

      // Both results keep the callback open so the same JavaScript callback can receive every
      // later orientation change.
      PluginResult portraitResult = new PluginResult(PluginResult.Status.OK, "portrait");
      portraitResult.setKeepCallback(true);

      PluginResult landscapeResult = new PluginResult(PluginResult.Status.OK, "landscape");
      landscapeResult.setKeepCallback(true);

      _lastOrientation = getActivity().getResources().getConfiguration().orientation;
      // An orientation other than portrait or landscape sends nothing now, but the listener below
      // is still registered.
      switch (_lastOrientation) {
        case Configuration.ORIENTATION_PORTRAIT:
          callbackContext.sendPluginResult(portraitResult);
          break;
        case Configuration.ORIENTATION_LANDSCAPE:
          callbackContext.sendPluginResult(landscapeResult);
          break;
      }

      // The host activity keeps the listener; each orientation change runs
      // checkWebViewDimensionsUpdate, which sends the matching result.
      setActivityOrientationCallback(callbackContext, portraitResult, landscapeResult);

      return true;
    } else if (action.equals("getNetworkStats")) {
      LogService.info(TAG, "getNetworkStats fired: " + args.toString());
      try {
        // Starts the walk at session index 0 with a total of 0; with no sessions the callback is
        // never called and the page gets no reply.
        getNetworkSpeed(0, 0L, res -> callbackContext.success(res[0].toString()));
      } catch (Exception e) {
        callbackContext.error("Couldn't get network speed!");
        LogService.error(TAG, "action.equals(\"getNetworkStats\")", e);
      }
      return true;
    } else if (action.equals("startVPNTunnel")) {
      LogService.info(TAG, "startVPNTunnel fired: " + args.toString());
      return true;
    } else if (action.equals("stopVPNTunnel")) {
      LogService.info(TAG, "stopVPNTunnel fired: " + args.toString());
      return true;
    } else if (action.equals("openInAppBrowser")) {
      LogService.info(TAG, "openInAppBrowser fired: " + args.toString());
      String url = args.getString(0);
      // The URL is checked in openInAppBrowser; a rejected URL gets no reply.
      openInAppBrowser(url);
      return true;
    } else if (action.equals("closeInAppBrowser")) {
      LogService.info(TAG, "closeInAppBrowser fired: " + args.toString());
      closeInAppBrowser();
      return true;
    } else if (action.equals("storeToken")) {
      LogService.info(TAG, "storeToken fired");
      String token = args.getString(0);
      // Unlike other actions, the arguments are not logged, so the token does not reach the log.
      TokenStorage.setToken(getActivity().getApplicationContext(), token);

      return true;
    } else if (action.equals("clearToken")) {
      LogService.info(TAG, "clearToken fired: " + args.toString());
      TokenStorage.clearToken(getActivity().getApplicationContext());

      return true;
    } else if (action.equals("retrieveToken")) {
      LogService.info(TAG, "retrieveToken fired: " + args.toString());
      String token = TokenStorage.getToken(getActivity().getApplicationContext());
      callbackContext.success(token);

      return true;
    } else if (action.equals("createDeviceDetail")) {
      LogService.info(TAG, "createDeviceDetail fired");
      Integer userId = args.getInt(0);
      String token = args.getString(1);
      try {
        // Runs inline inside execute rather than on the UI thread or the thread pool; any
        // exception is reported with the same message as a false result.
        boolean res = DeviceDetailService.createDeviceDetail(getActivity().getApplicationContext(), userId, token);
        if(res) {
          callbackContext.success();
        } else {
          callbackContext.error("Error registering device detail");
        }
      } catch (Exception e) {
        callbackContext.error("Error registering device detail");
        LogService.error(TAG, "action.equals(\"createDeviceDetail\")", e);
      }

      return true;
    } else if (action.equals("retrieveIncomingCallQueueId")) {
      LogService.info(TAG, "retrieveIncomingCallQueueId fired: " + args.toString());
      Integer queueId = TokenStorage.retrieveIncomingCallQueueId(getActivity().getApplicationContext());
      // The stored queue id is sent as an integer result.
      callbackContext.success(queueId.intValue());

      return true;
    }  else if (action.equals("clearIncomingCallQueueId")) {
      LogService.info(TAG, "clearIncomingCallQueueId fired: " + args.toString());
      TokenStorage.clearIncomingCallQueueId(getActivity().getApplicationContext());

      return true;
    } else if (action.equals("storeKeyValuePair")) {
      LogService.info(TAG, "storeKeyValuePair fired: " + args.toString());
      String key = args.getString(0);
      String value = args.getString(1);
      TokenStorage.storeKeyValuePair(key, value, getActivity().getApplicationContext());

      return true;
    } else if (action.equals("showTextView")) {
      LogService.info(TAG, "showTextView fired: " + args.toString());
      // Arguments in order: main text, main font size, footer text, footer font size, device type.
      String mainMessage = args.getString(0);
      Integer mainFontSize = args.getInt(1);
      String footerMessage = args.getString(2);
      Integer footerFontSize = args.getInt(3);
      String deviceType = args.getString(4);
      showTextView(mainMessage, mainFontSize, footerMessage, footerFontSize, deviceType);

      return true;
    }  else if (action.equals("hideTextView")) {
      LogService.info(TAG, "hideTextView fired: " + args.toString());
      hideTextView();

      return true;
    } else if (action.equals("sendOffer")) {
      LogService.info(TAG, "sendOffer fired: " + args.toString());
      final JSONObject renegotiateConfig = args.getJSONObject(0);
      final String sessionKey = renegotiateConfig.getString("sessionKey");
      cordova.getActivity().runOnUiThread(() -> {
        try {
          if (_sessions.containsKey(sessionKey)) {
            _sessions.get(sessionKey).sendOffer();
            callbackContext.success();
          } else {
            callbackContext.error("No session found matching the key: '" + sessionKey + "'");
          }
        } catch (Exception e) {
          callbackContext.error(e.getMessage());
          LogService.error(TAG, "action.equals(\"sendOffer\")", e);
        }
      });

      return true;
    } else if (action.equals("startBeepBoop")) {
      LogService.info(TAG, "startBeepBoop fired: " + args.toString());
      IncomingCallHandler.ringAndVibrate(getActivity().getApplicationContext());

      return true;
    } else if (action.equals("stopBeepBoop")) {
      LogService.info(TAG, "stopBeepBoop fired: " + args.toString());
      IncomingCallHandler.stopRingingAndVibrating();

      return true;
    } else if (action.equals("removeViews")) {
      LogService.info(TAG, "removeViews fired: " + args.toString());
      cordova.getActivity().runOnUiThread(() -> {
          try {
            int count = ((WebView)webView.getView()).getChildCount();
            // Backwards, so removing a view does not shift the next one past the index.
            for (int i = count - 1; i >= 0; i--) {
              View el = ((WebView)webView.getView()).getChildAt(i);
              // Only SurfaceViewRenderer children are detached; they are not released and stay in
              // the renderer maps, so a later layout pass can add them back.
              if (el instanceof SurfaceViewRenderer) {
                if(el.getParent() != null) {
                  ((WebView)el.getParent()).removeView(el);
                }
              }
            }

          } catch (Exception e) {
            LogService.error(TAG, "action.equals(\"removeViews\")", e);
          }
      });

      return true;
    } else if (action.equals("openSettings")) {
      LogService.info(TAG, "openSettings fired: " + args.toString());
      Intent intent = new Intent();
      intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
      // Starting an activity from the application context rather than an Activity requires
      // FLAG_ACTIVITY_NEW_TASK on Android.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
      intent.setData(uri);
      getActivity().getApplicationContext().startActivity(intent);

      return true;
    } else if (action.equals("setLogParameters")) {
      String accessToken = args.getString(0);
      String path = args.getString(1);
      Integer appointmentId = args.getInt(2);
      Integer participantId = args.getInt(3);

      // The directory is set before the parameters, and the info line is written after both so it
      // is logged with the new settings.
      LogService.setLogDirectory(getActivity().getApplicationContext().getPackageName());
      LogService.setLogParameters(accessToken, path, appointmentId, participantId);
      LogService.info(TAG, "setLogParameters fired");

      return true;
    } else if (action.equals("setNativeLogLevel")) {
      Integer level = args.getInt(0);
      LogService.setLogLevel(level);
      LogService.info(TAG, "setNativeLogLevel fired: " + level);

      return true;
    } else if (action.equals("showPolicyPopup")) {
      LogService.info(TAG, "showPolicyPopup fired");
      JSONObject policyDetail = args.getJSONObject(0);
      Integer participantId = args.getInt(1);
      String token = args.getString(2);
      String serviceEndpoint = args.getString(3);

      // The callback is held open; showPolicyPopup later sends a numeric OK result from one of the
      // dialog's buttons.
      PluginResult pluginResultForShowPolicy = new PluginResult(PluginResult.Status.NO_RESULT); // To support asynchronous call back
      pluginResultForShowPolicy.setKeepCallback(true);
      callbackContext.sendPluginResult(pluginResultForShowPolicy);

      showPolicyPopup(policyDetail, participantId, token, serviceEndpoint, callbackContext);

      return true;
    } else if (action.equals("checkLinkAndSendNotification")) {
      LogService.info(TAG, "checkLinkAndSendNotification fired");
      final JSONObject linkNotificationDetail = args.getJSONObject(0);
      final String appointmentId = linkNotificationDetail.getString("appointmentId");
      String token = TokenStorage.retrieveLinkNotification(getActivity().getApplicationContext(), appointmentId);

      // A non-empty stored value means a link notification was already sent for this appointment,
      // so OK is returned without showing the popup.
      if (!token.isEmpty()) {
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
      } else {
        PluginResult myResult = new PluginResult(PluginResult.Status.NO_RESULT); // To support asynchronous call back
        myResult.setKeepCallback(true);
        callbackContext.sendPluginResult(myResult);

        // A missing key in the detail object throws JSONException out of execute after the
        // NO_RESULT reply has already been sent.
        showLinkNotificationPopup(linkNotificationDetail, callbackContext);
      }

      return true;
    } else if (action.equals("checkPolicyApproval")) {
      String rootUrl = args.getString(0);
      String token = args.getString(1);
      Integer companyLegalDetailId = args.getInt(2);
      boolean res = false;
      String deviceId = DeviceUtil.getDeviceId(getActivity());

      try {
        // The service returns text that is parsed as a boolean; a failed request leaves res false,
        // so the page gets ERROR both for a refusal and for a network failure.
        res = Boolean.parseBoolean(PolicyLogService.checkPolicyApproval(deviceId, companyLegalDetailId, token, rootUrl));
      } catch (RequestSendException e) {
        LogService.error(TAG, "action.equals(\"checkPolicyApproval\")", e);
      }
      if (res) {
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
      } else {
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
      }
      LogService.info(TAG, "checkPolicyApproval: " + res);

      return true;
    } else if (action.equals("checkCameraAvailability")) {
      LogService.info(TAG, "checkCameraAvailability fired: " + args.toString());
      final String cameraDirection = args.getString(0);

      cordova.getActivity().runOnUiThread(() -> {
        if (!_initializedAndroidGlobals) {
          initializeAndroidGlobals();
        }

        // Starts the real camera with the requested direction; startCamera replies success once
        // capture works, or error "false".
        startCamera(cameraDirection, callbackContext);
      });

      return true;
    } else if (action.equals("disposeCamera")) {
      LogService.info(TAG, "disposeCamera fired");
      // Runs on the calling thread, not posted to the UI thread like the other camera actions.
      RTCCameraManager.dispose();

      return true;
    }  else if (action.equals("getMobileEndpoint")) {
      LogService.info(TAG, "getMobileEndpoint fired");
      String endpoint = ServicePath.getApplicationEndpoint(getActivity().getApplicationContext());
      callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, endpoint));

      return true;
    }  else if (action.equals("setMobileEndpoint")) {
      LogService.info(TAG, "setMobileEndpoint fired");
      String endpoint = args.getString(0);
      ServicePath.setApplicationEndpoint(getActivity().getApplicationContext(), endpoint);
      callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, endpoint));

      return true;
    } else if (action.equals("changeRemoteStreamConstraints")) {
      LogService.info(TAG, "changeRemoteStreamConstraints fired: " + args.toString());
      cordova.getActivity().runOnUiThread(() -> {
        try {
          final boolean activationState = args.getBoolean(0);
          final boolean videoState = args.getBoolean(1);
          final int participantId = args.getInt(2);
          if (_remoteVideoRenderers.size() > 0) {
            for (String key : _remoteVideoRenderers.keySet()) {
              // The first renderer whose participant id matches gets both flags, then one relayout
              // runs and the loop stops.
              if (_remoteVideoRenderers.get(key).getParticipantId() == participantId) {
                _remoteVideoRenderers.get(key).setVideoStream(videoState);
                _remoteVideoRenderers.get(key).setAudioStream(activationState);
                adjustViews();
                break;
              }
            }
          }
        } catch (JSONException e) {
          LogService.error(TAG, "action.equals(\"changeRemoteStreamConstraints\")", e);
        }
      });

      return true;
    } else if (action.equals("startOngoingCallNotification")) {
      return true;
    } else if (action.equals("stopOngoingCallNotification")) {
        return true;
    }

    // Unknown actions get an error reply and false.
    callbackContext.error("Invalid action: " + action);
    LogService.error(TAG, "Invalid action: " + action);

    return false;
  }

  /**
   * Creates each track only if requested and not already present, so repeated calls from several
   * sessions reuse the same tracks; failures are logged and not reported to the page.
   */
  private void initializeLocalTracks(boolean audioStreamEnabled, boolean videoStreamEnabled) {
    if (!_initializedAndroidGlobals) {
      initializeAndroidGlobals();
    }

    if (audioStreamEnabled && _audioTrack == null) {
      try {
        initializeLocalAudioTrack();
      } catch (Exception e) {
        LogService.error(TAG, "initializeLocalAudioTrack catch: ", e);
      }
    }

    if (videoStreamEnabled && _localVideo == null) {
      try {
        initializeLocalVideoTrack();
      } catch (Exception e) {
        LogService.error(TAG, "initializeLocalVideoTrack catch: ", e);
      }
    }
  }

  private void initializeAndroidGlobals() {
    LogService.info(TAG, "initializeAndroidGlobals fired");
    PeerConnectionFactory.InitializationOptions.Builder builder = PeerConnectionFactory
      .InitializationOptions
      .builder(getActivity().getApplicationContext());

    // Only messages at LS_ERROR and above from the native library are forwarded, all to Log.e.
    builder.setInjectableLogger((message, severity, tag) -> Log.e("PeerConnectionFactory", message), Logging.Severity.LS_ERROR);
    PeerConnectionFactory.InitializationOptions options = builder.createInitializationOptions();
    PeerConnectionFactory.initialize(options);
    SoftwareVideoEncoderFactory videoEncoderFactory = new SoftwareVideoEncoderFactory();
    SoftwareVideoDecoderFactory videoDecoderFactory = new SoftwareVideoDecoderFactory();

    _initializedAndroidGlobals = true;
    // An existing factory is kept, so a second initialization after the flag was cleared does not
    // replace it; only onSessionDisconnect disposes it.
    if (_peerConnectionFactory == null) {
      _peerConnectionFactory = PeerConnectionFactory.builder()
        .setVideoEncoderFactory(videoEncoderFactory)
        .setVideoDecoderFactory(videoDecoderFactory)
        .createPeerConnectionFactory();
    }
  }

  private TextView _textView;

  private void showTextView(String mainMessage, Integer mainFontSize, String footerMessage, Integer footerFontSize, String deviceType) {
    LogService.info(TAG, "showTextView mainMessage=" + mainMessage + ", footerMessage= " + footerMessage + ", deviceType=" + deviceType);
    cordova.getActivity().runOnUiThread(() -> {
      if (_textView == null) {
        // The one text view is reused across calls; each call replaces its text, icon and layout.
        _textView = new TextView(getActivity().getBaseContext());
      }

      SpannableString mainText = new SpannableString(mainMessage);
      // Font sizes are multiplied by 3 before use as absolute pixel sizes, e.g. 16 becomes 48. The
      // two texts are joined with no separator, so any line break must be in the passed strings.
      mainText.setSpan(new AbsoluteSizeSpan(mainFontSize * 3), 0, mainMessage.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

      SpannableString footerText = new SpannableString(footerMessage);
      footerText.setSpan(new AbsoluteSizeSpan(footerFontSize * 3), 0, footerMessage.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

      CharSequence text = TextUtils.concat(mainText, footerText);
      _textView.setText(text);

      Drawable icon = null;
      if (StringUtil.isNotNullAndNotEmpty(deviceType)) {
        // "desktop" in any case picks the desktop icon and any other non-empty type the smartphone
        // icon; below Lollipop no icon is set.
        if (deviceType.toLowerCase().equals("desktop")) {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            icon = getActivity().getResources().getDrawable(R.drawable.desktop, getActivity().getTheme());
          }
        } else {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            icon = getActivity().getResources().getDrawable(R.drawable.smartphone, getActivity().getTheme());
          }
        }
      }

      if (icon != null) {
        // setCompoundDrawables needs bounds set first; the icon is placed on the right of the text
        // at its own size.
        icon.setBounds(0,0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        _textView.setCompoundDrawables(null, null, icon, null);
      }

      _textView.setPadding(40, 40, 40, 40);
      _textView.setTextColor(Color.WHITE);
      _textView.setBackgroundColor(Color.BLACK);
      // Alpha 100 out of 255 makes the black background partly see-through.
      _textView.getBackground().setAlpha(100);
      _textView.setVisibility(View.VISIBLE);
      // Places the view in the web view and brings it to the front.
      setTextViewSize();
    });
  }

  private void hideTextView() {
    cordova.getActivity().runOnUiThread(() -> {
      if(_textView != null) {
        _textView.setVisibility(View.GONE);
      }
    });
  }

  private void closeInAppBrowser() {
    LogService.info(TAG, "closeInAppBrowser");
    Intent i = new Intent(getActivity(), AssistBoxActivity.class);
    // SINGLE_TOP reuses the host activity if it is already on top instead of creating another
    // instance.
    i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    getActivity().startActivity(i);
  }

  private void openInAppBrowser(String url) {
    LogService.info(TAG, "openInAppBrowser url: " + url);
    // Any URL not starting with "http" in any case is ignored without a reply; "https" passes
    // since it starts with "http".
    if (url != null && !url.toLowerCase().startsWith("http")) {
      LogService.info(TAG, "openInAppBrowser url is not valid");
      return;
    }

    CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
    // NO_HISTORY keeps the browser tab out of the back stack once the user leaves it.
    customTabsIntent.intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
    customTabsIntent.launchUrl(getActivity(), Uri.parse(url));
  }

  /**
   * Sums a received-data rate across all sessions by walking them one at a time by index i in
   * map key order, carrying the running total in bps. Only the call for the last index
   * delivers the total to cb; earlier indexes recurse from inside the stats callback.
   */
  private void getNetworkSpeed(int i, Long bps, CallbackListener cb) throws Exception {
    if(_sessions != null && _sessions.size() > 0)
    {
      // The keys are copied into a new array at every step and the i-th one taken; sessions added
      // or removed during the walk change which session an index refers to.
      Session session = _sessions.get(_sessions.keySet().toArray()[i]);
      if(i == _sessions.entrySet().size() - 1) {
        session._peerConnection.getStats(new RTCStatsCollectorCallback() {
          @Override
          public void onStatsDelivered(RTCStatsReport rtcStatsReport) {
            Long finalBps = bps;
            for (Map.Entry<String, RTCStats> entry : rtcStatsReport.getStatsMap().entrySet()) {
              if(entry.getValue().getMembers().get("bytesReceived") != null && ((BigInteger)entry.getValue().getMembers().get("bytesReceived")).longValue() != 0L) {
                // Rate is bytesReceived divided by whole seconds since getInitTime. Example:
                // 500000 bytes, timestampUs 20000000 (20000 ms), init time 10000 → (20000 - 10000)
                // / 1000 = 10 s → 50000. Less than 1000 ms elapsed counts as one second.
                finalBps += ((BigInteger)entry.getValue().getMembers().get("bytesReceived")).longValue() / Math.max(1L, (((long)entry.getValue().getTimestampUs() / 1000) - session.getInitTime()) / 1000);
              }
            }

            // The total is sent as a decimal string; execute passes it to the page with
            // callbackContext.success.
            cb.onResponse(String.valueOf(finalBps));
          }
        });

      } else {
        session._peerConnection.getStats(new RTCStatsCollectorCallback() {
          @Override
          public void onStatsDelivered(RTCStatsReport rtcStatsReport) {
            long speed = 0;
            for (Map.Entry<String, RTCStats> entry : rtcStatsReport.getStatsMap().entrySet()) {
              // For earlier sessions, only candidate-pair entries count; their rates are summed and
              // carried once to the next session.
              if(entry.getValue().getType().equals("candidate-pair")){
                if(((BigInteger)(entry.getValue().getMembers().get("bytesReceived"))).longValue() != 0L) {

                  speed += ((BigInteger)entry.getValue().getMembers().get("bytesReceived")).longValue() / Math.max(1L, (((long)entry.getValue().getTimestampUs() / 1000) - session.getInitTime()) / 1000);
                }
              }
            }
            try {
              // The next step receives this session's rate added to the running total.
              getNetworkSpeed(i + 1, speed + bps, cb);
            } catch (Exception e) {
              LogService.error(TAG, "onStatsDelivered error: ", e);
            }
          }

        });
      }
    }
  }

  /**
   * Holds references to the objects managing the peer connection with the remote party.
   */

  private VideoSource _videoSource;
  private AudioSource _audioSource;
  private AudioTrack _audioTrack;
  private VideoTrack _localVideo;
  private PeerConnectionFactory _peerConnectionFactory;
  private SurfaceViewRenderer _localVideoRenderer;
  private Map<String, AssistBoxSurfaceViewRenderer> _remoteVideoRenderers;
  private Map<String, VideoTrack> _remoteVideoTracks; // Map to store remote video tracks <sessionKey, videoTrack>
  private Map<String, Session> _sessions; // Map<String, Session>

  /**
   * Places only the first remote renderer in key order; with none it falls back to a small local
   * view, and with an unknown frame size to a big local view.
   */
  public void setRemoteVideoSize (String size, Long remoteFrameWidth, Long remoteFrameHeight) {
    int _webViewWidth = webView.getView().getWidth();
    int _webViewHeight = webView.getView().getHeight();

    int _videoWidth = 0;
    int _videoHeight = 0;

    if(_remoteVideoRenderers.size() == 0) {
      setLocalVideoSize("Small");
      return;
    } else if(remoteFrameWidth == null || remoteFrameWidth == 0 || remoteFrameHeight == null || remoteFrameHeight == 0) {
      setLocalVideoSize("Big");
      return;
    }

    double remoteAspectRatio = ((double)remoteFrameWidth) / remoteFrameHeight;
    double screenAspectRatio = 0.0;
    // The big area takes 90 percent of the web view's height in portrait or width in landscape;
    // the rest stays uncovered.
    double orientation_ratio = 0.9;

    int _videoPadding_y = 0;
    int _videoPadding_x = 0;

    if(size.equals("Big")) {
      switch(_lastOrientation) {
        case Configuration.ORIENTATION_PORTRAIT:
          _videoWidth = _webViewWidth;
          _videoHeight = (int)(webView.getView().getHeight() * orientation_ratio);
          screenAspectRatio = (double)_videoWidth / _videoHeight;

          // Fits the remote frame inside the area keeping its aspect ratio and centres it with
          // padding. Example: area 1080 by 1800 (ratio 0.6), frame 1280 by 720 (ratio 1.78):
          // height 1080/1.78 = 607, top padding (1800 - 607) / 2 = 596.
          if(remoteAspectRatio > screenAspectRatio) {
            int fittedHeight = (int) (_videoWidth / remoteAspectRatio);
            _videoPadding_y = (_videoHeight - fittedHeight) / 2;
            _videoHeight = fittedHeight;
          } else {
            int fittedWidth = (int) (_videoHeight * remoteAspectRatio);
            _videoPadding_x = (_videoWidth - fittedWidth) / 2;
            _videoWidth = fittedWidth;
          }
          break;
        case Configuration.ORIENTATION_LANDSCAPE:
          _videoWidth = (int) (webView.getView().getWidth() * orientation_ratio);
          _videoHeight = _webViewHeight;
          screenAspectRatio = (double)_videoWidth / _videoHeight;

          if(remoteAspectRatio > screenAspectRatio) {
            int fittedHeight = (int) (_videoWidth / remoteAspectRatio);
            _videoPadding_y = (_videoHeight - fittedHeight) / 2;
            _videoHeight = fittedHeight;
          } else {
            int fittedWidth = (int) (_videoHeight * remoteAspectRatio);
            _videoPadding_x = (_videoWidth - fittedWidth) / 2;
            _videoWidth = fittedWidth;
          }
          break;
      }
    } else if (size.equals("Small")) {
      switch(_lastOrientation) {
        case Configuration.ORIENTATION_PORTRAIT:
          _videoHeight = (int) (_webViewWidth * 0.3);
          _videoWidth = (int) (_webViewHeight * 0.3);
          _videoPadding_y = (int) Math.round(_webViewHeight * orientation_ratio) - _videoHeight;
          _videoPadding_x = _webViewWidth - _videoWidth;
          break;
        case Configuration.ORIENTATION_LANDSCAPE:
          _videoHeight = (int) (_webViewHeight * 0.3);
          _videoWidth = (int) (_webViewWidth * 0.3);
          // Landscape inset: 30 percent of each side, on the bottom edge, with its right edge at
          // 90 percent of the width. Example: 2000 by 1080 gives 600 by 324 at x 1200, y 756.
          _videoPadding_y = _webViewHeight - _videoHeight;
          _videoPadding_x = (int) Math.round(_webViewWidth * orientation_ratio) - _videoWidth;
          break;
      }
    }

    Set<String> _views = _remoteVideoRenderers.keySet();
    if (_views != null && _remoteVideoRenderers.size() > 0) {
      AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(
              _videoWidth, _videoHeight, _videoPadding_x, _videoPadding_y);
      String key = _views.iterator().next();
      // A view can only have one parent in Android, so it is detached before being added again
      // with the new params.
      if(_remoteVideoRenderers.get(key).getParent() != null) {
        ((ViewGroup)_remoteVideoRenderers.get(key).getParent()).removeView(_remoteVideoRenderers.get(key));
      }

      ((WebView)webView.getView()).addView(_remoteVideoRenderers.get(key), params);
    }
  }

  /**
   * Big fills the 90 percent area from the top-left; Small is a 30 percent inset at the
   * bottom-right of that area. A size other than "Big" or "Small" gives a 0 by 0 view.
   */
  public void setLocalVideoSize (String size) {
    int _webViewWidth = webView.getView().getWidth();
    int _webViewHeight = webView.getView().getHeight();

    int _videoWidth = 0;
    int _videoHeight = 0;
    int _videoPadding_x = 0;
    int _videoPadding_y = 0;

    // Returns early only when there is no renderer and the existing track is disabled; other cases
    // without a renderer reach the null check at the end and place nothing.
    if(_localVideoRenderer == null && (_localVideo != null && !_localVideo.enabled())) {
      return;
    }

    if(size.equals("Big")) {
      switch(_lastOrientation) {
        case Configuration.ORIENTATION_PORTRAIT:
          _videoWidth = _webViewWidth;
          _videoHeight = (int) Math.round(_webViewHeight * 0.9);
          _videoPadding_x = 0;
          _videoPadding_y = 0;
          break;
        case Configuration.ORIENTATION_LANDSCAPE:
          _videoWidth = (int) Math.round(_webViewWidth * 0.9);
          _videoHeight = _webViewHeight;
          _videoPadding_x = 0;
          _videoPadding_y = 0;
          break;
      }
    } else if (size.equals("Small")) {
      switch(_lastOrientation) {
        case Configuration.ORIENTATION_PORTRAIT:
          _videoHeight = (int) (_webViewHeight * 0.3);
          _videoWidth = (int) (_webViewWidth * 0.3);
          // Example in portrait at 1080 by 2000: 324 by 600 placed at x 756, y 1800 - 600 = 1200.
          _videoPadding_y = (int) Math.round(_webViewHeight * 0.9) - _videoHeight;
          _videoPadding_x = _webViewWidth - _videoWidth;
          break;
        case Configuration.ORIENTATION_LANDSCAPE:
          _videoHeight = (int) (_webViewHeight * 0.3);
          _videoWidth = (int) (_webViewWidth * 0.3);
          _videoPadding_y = _webViewHeight - _videoHeight;
          _videoPadding_x = (int) Math.round(_webViewWidth * 0.9) - _videoWidth;
          break;
      }
    }

    if (_localVideoRenderer != null) {
      AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(
              _videoWidth, _videoHeight, _videoPadding_x, _videoPadding_y);
      if(_localVideoRenderer.getParent() != null) {
        ((ViewGroup)_localVideoRenderer.getParent()).removeView(_localVideoRenderer);
      }

      ((WebView)webView.getView()).addView(_localVideoRenderer, params);
    }
  }

  /**
   * Written by setVideoView and changeCameraDirection, read for the camera name when video starts,
   * and cleared by the last disconnect.
   */
  private VideoConfig _videoConfig;

  /**
   * Holds an android Configuration orientation value; it starts at 0, which is
   * ORIENTATION_UNDEFINED and matches no case, so layout sizes stay 0 until
   * initOrientationChangeListener has run.
   */
  private int _lastOrientation;

  private void setActivityOrientationCallback(CallbackContext callbackContext, PluginResult portraitResult, PluginResult landscapeResult) {

    // The listener ignores its arguments and always uses the callback and results captured here.
    CallbackListener listener = res -> {
      checkWebViewDimensionsUpdate(callbackContext, portraitResult, landscapeResult);
    };

    ((AssistBoxActivity)getActivity()).setActivityOrientationCallback(listener);
  }

  /**
   * Web view size recorded by each layout pass, used to detect when the web view has actually
   * resized after a rotation.
   */
  private int _webViewLastWidth;
  private int _webViewLastHeight;

  private void checkWebViewDimensionsUpdate(CallbackContext callbackContext, PluginResult portraitResult, PluginResult landscapeResult) {
    LogService.info(TAG, "checkWebViewDimensionsUpdate fired.");
    cordova.getActivity().runOnUiThread(() -> {
      if (_localVideoRenderer != null) {
        _remoteVideoRenderers.size();
      }
    });

    // Re-checks every 100 ms until the web view has taken its new size after an orientation change
    HandlerWrapper.run(res -> {
      int currentOrientation = getActivity().getResources().getConfiguration().orientation;
      // If the orientation did not change, only a relayout runs and no result is sent.
      if(_lastOrientation == currentOrientation) { adjustViews(); return; }
      // While either dimension still equals the recorded one, the web view is taken as not yet
      // resized and the check is scheduled again with the same callback and results.
      if(_webViewLastWidth == webView.getView().getWidth() || _webViewLastHeight == webView.getView().getHeight()) {
        checkWebViewDimensionsUpdate((CallbackContext)res[0], (PluginResult)res[1], (PluginResult)res[2]); return;
      }

      // The orientation is stored only after the size has changed, so the relayout below uses the
      // new orientation and the new sizes together.
      _lastOrientation = currentOrientation;
      switch (currentOrientation) {
        case Configuration.ORIENTATION_PORTRAIT:
          ((CallbackContext)res[0]).sendPluginResult((PluginResult)res[1]);
          break;
        case Configuration.ORIENTATION_LANDSCAPE:
          ((CallbackContext)res[0]).sendPluginResult((PluginResult)res[2]);
          break;
      }

      adjustViews();
    }, 100L, callbackContext, portraitResult, landscapeResult);
  }

  /**
   * Portrait gives a full-width band 20 percent of the height at the top; landscape gives 90
   * percent of the width by 30 percent of the height at the top-left. It returns early when no
   * text view exists.
   */
  private void setTextViewSize() {
    if(_textView == null || webView == null) {
      return;
    }

    int currentOrientation = getActivity().getResources().getConfiguration().orientation;
    int _viewWidth = 0;
    int _viewHeight = 0;
    int _viewPadding_x = 0;
    int _viewPadding_y = 0;

    switch (currentOrientation) {
      case Configuration.ORIENTATION_PORTRAIT:
        _viewWidth = webView.getView().getWidth();
        _viewHeight = (int) Math.round(webView.getView().getHeight() * 0.2);
        _viewPadding_x = 0;
        _viewPadding_y = 0;
        break;
      case Configuration.ORIENTATION_LANDSCAPE:
        _viewWidth = (int) Math.round(webView.getView().getWidth() * 0.9);
        _viewHeight = (int) Math.round(webView.getView().getHeight() * 0.3);
        _viewPadding_x = 0;
        _viewPadding_y = 0;
        break;
    }

    AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(
            _viewWidth, _viewHeight, _viewPadding_x, _viewPadding_y);

    if(_textView.getParent() != null) {
      ((WebView)_textView.getParent()).removeView(_textView);
    }
    ((WebView)webView.getView()).addView(_textView, params);
    // Brings the text view in front of the video renderers added before it.
    _textView.bringToFront();
  }


  /**
   * This private helper function emulates the Flexbox CSS rules that we have
   * come to know and love. It will relayout the `SurfaceViewRenderer` elements
   * after a change in their number or orientation.
   */
  final void adjustViews() {
    // Zero or one remote renderer uses the one-to-one layout and two or more use the grid; the
    // camera facing is read here so both layouts mirror the local view the same way.
    int totalRemoteVideoCount = _remoteVideoRenderers.size();
    String cameraFacing = RTCCameraManager.getCameraFacing();
    if (totalRemoteVideoCount < 2) {
      adjustViewsForSinglePartyCall(cameraFacing);
    } else {
      adjustViewsForMultiPartyCall(cameraFacing);
    }
  }

  /**
   * This private helper function emulates the Flexbox CSS rules that we have
   * come to know and love. It will relayout the `SurfaceViewRenderer` elements
   * after a change in their number or orientation.
   */
  private void adjustViewsForMultiPartyCall(String cameraFacing) {
    LogService.info(TAG, "adjustViewsForMultiPartyCall fired.");
    // The current web view size is recorded on the calling thread, before the layout runs, for
    // checkWebViewDimensionsUpdate to compare against.
    _webViewLastWidth = webView.getView().getWidth();
    _webViewLastHeight = webView.getView().getHeight();

    cordova.getActivity().runOnUiThread(() -> {
      int col = 0, row = 0;
      // The tile count is the remote track count plus one for the local view, in two columns.
      // Example: 3 remote tracks give 4 tiles in 2 rows; portrait 1080 by 2000 gives tiles 540
      // wide and 1800 / 2 = 900 high.
      double totalRemoteVideoCount = _remoteVideoTracks.size() + 1;
      double rows = Math.ceil(totalRemoteVideoCount / 2.0);

      double videosHeight = 0;
      double videoWidth = 0;
      double totalVideosHeight = 0;

      double cols = 2;

      // Math for mobile goes here
      switch(_lastOrientation) {
        case Configuration.ORIENTATION_PORTRAIT:
          videoWidth = (webView.getView().getWidth() / cols);
          totalVideosHeight = (0.9 * webView.getView().getHeight());
          videosHeight = totalVideosHeight / rows;
          break;

        case Configuration.ORIENTATION_LANDSCAPE:
          videoWidth = (0.9 * webView.getView().getWidth()) / cols;
          totalVideosHeight = webView.getView().getHeight();
          videosHeight = totalVideosHeight / rows;
          break;
      }

      int lastPosY = 0;
      int lastPosX = 0;
      int currentIndex = 0;
      for (String key : _remoteVideoRenderers.keySet()) {
        SurfaceViewRenderer renderer = _remoteVideoRenderers.get(key);
        renderer.setMirror(false);
        if (_isVideoViewsVisible) {
          renderer.setVisibility(View.VISIBLE);
        }
        if(renderer.getParent() != null) {
          ((ViewGroup)renderer.getParent()).removeView(renderer);
        }

        AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(
                (int) videoWidth, (int) videosHeight, lastPosX, lastPosY);

        renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_BALANCED);
        ((WebView)webView.getView()).addView(renderer, params);

        // After each tile the index is col + row * 2; an even index moves to the next row.
        // Example: first tile gives index 1, so the next x is 540; second gives index 2, so the
        // next tile starts at x 0, y 900.
        currentIndex = ++col + (row*2);
        if(currentIndex % 2 == 0) {
          col = 0;
          row++;
          lastPosX = 0;
          lastPosY += videosHeight;
        } else {
          lastPosX += videoWidth;
        }
      }

      SurfaceViewRenderer renderer = _localVideoRenderer;
      if(renderer != null) {
        if(renderer.getParent() != null) {
          ((ViewGroup)_localVideoRenderer.getParent()).removeView(_localVideoRenderer);
        }
        _localVideoRenderer.setMirror(getMirror(cameraFacing, "local"));
        if (_isVideoViewsVisible) {
          if(getLocalVideoTrack() != null && getLocalVideoTrack().enabled()) {
            _localVideoRenderer.setVisibility(View.VISIBLE);
          }
        }

        // The local view takes the whole row when it starts a new one
        double lineTransformer = ((currentIndex + 1) % 2 != 0) ? 2 : 1;

        // The local tile fills the rest of the height. Example with 2 remotes: index 2, (2 + 1) %
        // 2 is 1, so it spans both columns, 1080 wide at y 900; with 3 remotes: index 3, so it is
        // 540 wide at x 540, y 900.
        AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(
                (int) (videoWidth * lineTransformer), (int) (totalVideosHeight - lastPosY), lastPosX, lastPosY);
        ((WebView)webView.getView()).addView(_localVideoRenderer, params);
      }
    });
  }

  /**
   * This private helper function emulates the Flexbox CSS rules that we have
   * come to know and love. It will relayout the `SurfaceViewRenderer` elements
   * after a change in their number or orientation.
   */
  private void adjustViewsForSinglePartyCall(String cameraFacing) {
    LogService.info(TAG, "adjustViewsForSinglePartyCall fired.");
    _webViewLastWidth = webView.getView().getWidth();
    _webViewLastHeight = webView.getView().getHeight();

    cordova.getActivity().runOnUiThread(() -> {
      // Nothing is laid out until setVideoView has stored the container params.
      if(_videoParams == null)
        return;

      boolean isVideoEnableOnRemote = true;

      // Takes the video flag of the last renderer iterated; this layout runs only with at most one
      // remote renderer, so that is its only one.
      if(_remoteVideoRenderers.size() > 0) {
        for(String key : _remoteVideoRenderers.keySet()) {
          isVideoEnableOnRemote = _remoteVideoRenderers.get(key).isVideoStream();
        }
      }

      // In the lobby before the meeting starts, the local preview, if there is one, is shown small.
      if (_meetingLobbyEnable && !_isMeetingStarted && _localVideo != null && _localVideo.enabled()) {
        setLocalVideoSize("Small");
      } else if (_remoteVideoRenderers.size() == 0 || !isVideoEnableOnRemote) {
        setLocalVideoSize("Big");
      } else if (_remoteFrameHeight == 0 || _remoteFrameWidth == 0) {
        setLocalVideoSize("Big");
      } else {
        // Local track off means remote big; front camera or screen sharing means remote big with
        // the local inset on top; back camera means local big with the remote inset on top.
        if (_localVideoRenderer == null || !_localVideo.enabled()) {
          setRemoteVideoSize("Big", _remoteFrameWidth, _remoteFrameHeight);
          setLocalVideoSize("Small");
        } else if(cameraFacing.equals("front") || _trackType.equals("screenSharing")) {
          setRemoteVideoSize("Big", _remoteFrameWidth, _remoteFrameHeight);
          setLocalVideoSize("Small");
          if(_localVideoRenderer != null) {
            _localVideoRenderer.bringToFront();
          }
        } else {
          setLocalVideoSize("Big");
          setRemoteVideoSize("Small", _remoteFrameWidth, _remoteFrameHeight);
          for (String key : _remoteVideoRenderers.keySet()) {
            _remoteVideoRenderers.get(key).bringToFront();
          }
        }
      }

      // Visibility is restored only when views should be shown, and the local view only while its
      // track is enabled.
      if (_isVideoViewsVisible) {
        if (_localVideoRenderer != null) {
          if (getLocalVideoTrack() != null && getLocalVideoTrack().enabled()) {
            _localVideoRenderer.setMirror(getMirror(cameraFacing, "local"));
            _localVideoRenderer.setVisibility(View.VISIBLE);
          }
        }
        for (String key : _remoteVideoRenderers.keySet()) {
          _remoteVideoRenderers.get(key).setMirror(false);
          _remoteVideoRenderers.get(key).setVisibility(View.VISIBLE);
        }
      }

      // A visible, attached text view is re-placed after the renderers, and setZ keeps it drawn
      // above them.
      if (_textView != null && _textView.getVisibility() == View.VISIBLE){
        if (_textView.getParent() != null) {
          ((WebView)_textView.getParent()).removeView(_textView);
          setTextViewSize();
          _textView.setZ(99999.0F);
        }
      }
    });
  }

  private boolean getMirror(String cameraFacing, String videoType) {
    if(videoType.equals("local")) {
      // The local view is mirrored only when the camera facing is "front".
      if(cameraFacing.equals("front")) {
        return true;
      } else {
        return false;
      }
    } else {
      if(_trackType.equals("camera")) {
        return true;
      } else {
        return false;
      }
    }
  }

  void initializeLocalVideoTrack() {
    LogService.info(TAG, "initializeLocalVideoTrack");
    // Drops the old track reference before making a new one from the current source.
    if (_localVideo != null) {
      _localVideo = null;
    }

    // The camera is restarted when no renderer or source exists, using the camera from
    // _videoConfig if set, otherwise "front"; no callback is passed, so failures here are only
    // logged.
    if(_localVideoRenderer == null || _videoSource == null) {
      String cameraName = "front";
      if (_videoConfig != null) {
        cameraName = _videoConfig.getCamera().toLowerCase();
      }
      startCamera(cameraName, null);
    }

    // create ProxyVideoSink
    ProxyVideoSink proxyVideoSink = new ProxyVideoSink();
    // Frames reach the renderer through the proxy; if startCamera could not create a renderer the
    // target is null and frames are dropped.
    proxyVideoSink.setTarget(_localVideoRenderer);

    if (!RTCCameraManager.isCapturerRunning()) {
      RTCCameraManager.startCapture();
    }
    _localVideo = _peerConnectionFactory.createVideoTrack("ARDAMSv0", _videoSource);
    _localVideo.addSink(proxyVideoSink);
    // The new track is enabled and then a relayout places the local renderer.
    _localVideo.setEnabled(true);
    adjustViews();
  }

  void initializeLocalAudioTrack() {
    LogService.info(TAG, "initializeLocalAudioTrack");
    MediaConstraints audioConstraints = new MediaConstraints();
    // Empty constraints take the library defaults for the microphone source.
    _audioSource = _peerConnectionFactory.createAudioSource(audioConstraints);
    _audioTrack = _peerConnectionFactory.createAudioTrack("ARDAMSa0", _audioSource);
  }

  /**
   * Tears down any existing renderer, camera and source before building new ones, so calling it
   * again switches cameras; the callback may be null and, when given, is answered from the capture
   * listener.
   */
  void startCamera(String cameraName, CallbackContext callback) {
    LogService.info(TAG, "startCamera");
    if (cameraName == null) {
      cameraName = "front";
    }

    RendererCommon.RendererEvents rendererEvents = new RendererCommon.RendererEvents() {
      @Override
      public void onFirstFrameRendered() {
        LogService.info(TAG, "First frame rendered on local video renderer.");
      }

      @Override
      public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
        LogService.info(TAG, "Local video renderer width = " + videoWidth + ", height = " + videoHeight + ", rotation = " + rotation);
      }
    };

    if (_localVideoRenderer != null) {
      ((WebView) webView.getView()).removeView(_localVideoRenderer);
      _localVideoRenderer.release();
      _localVideoRenderer = null;
    }

    // The camera manager is disposed before the video source and before it is initialized again
    // with the shared EGL context.
    RTCCameraManager.dispose();

    if (_videoSource != null) {
      _videoSource.dispose();
      _videoSource = null;
    }

    // The renderer and the capturer use the same root EGL context so captured frames can be drawn
    // by the renderer.
    EglBase.Context renderEGLContext = EglUtils.getRootEglBaseContext();
    RTCCameraManager.initialize(getActivity().getApplicationContext(), renderEGLContext);
    VideoCapturer videoCapturer = RTCCameraManager.getVideoCapturer(cameraName);
    if (videoCapturer == null) {
      // No camera can be opened: the page hears the same "false" as from a capture that fails.
      if (callback != null) {
        callback.error("false");
      }
      return;
    }
    _localVideoRenderer = new SurfaceViewRenderer(webView.getView().getContext());
    _localVideoRenderer.init(renderEGLContext, rendererEvents);
    // The source is created as a screencast source only if the capturer reports itself as one.
    _videoSource = _peerConnectionFactory.createVideoSource(videoCapturer.isScreencast());
    CallbackListener captureListener = objects -> {
      if ((Boolean)objects[0]) {
        if(callback != null) {
          callback.success();
        }
        LogService.info(TAG, "captureListener true");
      } else {
        if(callback != null) {
          callback.error("false");
        }
        LogService.info(TAG, "captureListener false");
      }
    };

    RTCCameraManager.initializeVideoCapturer(_videoSource, captureListener);
    // Capture starts right after the listener is installed, so the listener reports the outcome of
    // this start.
    RTCCameraManager.startCapture();
  }

  /**
   * Returns a VideoTrack created from the local camera video stream.
   *
   * @return VideoTrack.
   */
  public VideoTrack getLocalVideoTrack() {
    if (_localVideo == null) {
      return null;
    }

    return _localVideo;
  }

  /**
   * Returns an AudioTrack created from the local microphone audio stream.
   *
   * @return AudioTrack.
   */
  public AudioTrack getLocalAudioTrack() {
    // Null until a microphone track has been created, and again after removeLocalVideo.
    return _audioTrack;
  }

  /**
   * Returns the main PeerConnectionFactory instance for the plugin.
   *
   * @return mPeerConnectionFactory.
   */
  public PeerConnectionFactory getPeerConnectionFactory() {
    // Null before initialization and after the last session has disconnected.
    return _peerConnectionFactory;
  }

  /**
   * Returns the current active Cordova `Context` instance for the plugin.
   */
  public Activity getActivity() {
    // Return the current activity.
    return cordova.getActivity();
  }

  /**
   *  Returns the current WebView instance for the plugin.
   */
  public WebView getWebView() {
    // The Cordova web view is cast to android WebView, which the layout code here also assumes
    // when adding renderers.
    return (WebView) webView.getView();
  }

  public VideoConfig getVideoConfig() {
    return _videoConfig;
  }

  /**
   * Tracks for unknown session keys are ignored; otherwise the track replaces any earlier one for
   * that key and a new renderer is built for it.
   */
  public void addRemoteVideoTrack(String sessionKey, VideoTrack remoteVideoTrack) {
    LogService.info(TAG, "addRemoteVideoTrack fired");

    if (!_sessions.containsKey(sessionKey)) {
      return;
    }

    _remoteVideoTracks.put(sessionKey, remoteVideoTrack);
    initializeRemoteVideoView(sessionKey);
  }

  /**
   * An unknown key only triggers a relayout; a known one is detached, released and removed before
   * the relayout so the layout no longer counts it.
   */
  public void removeRemoteVideoTrack(String sessionKey) {
    LogService.info(TAG, "removeRemoteVideoTrack fired");
    _remoteVideoTracks.remove(sessionKey);

    if(_remoteVideoRenderers.get(sessionKey) != null) {
      if(_remoteVideoRenderers.get(sessionKey).getParent() != null) {
        ((ViewGroup)_remoteVideoRenderers.get(sessionKey).getParent()).removeView(_remoteVideoRenderers.get(sessionKey));
      }

      _remoteVideoRenderers.get(sessionKey).release();
      _remoteVideoRenderers.remove(sessionKey);
    }
    adjustViews();
  }

  /**
   * Any renderer already held for the key is detached and released first, so each session has at
   * most one remote renderer.
   */
  private void initializeRemoteVideoView(final String sessionKey) {
    LogService.info(TAG, "initializeRemoteVideoView sessionKey: " + sessionKey + ", _remoteVideoTracks: " + _remoteVideoTracks);

    if (!_remoteVideoTracks.containsKey(sessionKey)) {
      return;
    }

    if (_remoteVideoRenderers.containsKey(sessionKey)) {
      SurfaceViewRenderer _videoRenderer = _remoteVideoRenderers.get(sessionKey);
      if(_videoRenderer.getParent() != null) {
        ((ViewGroup)_videoRenderer.getParent()).removeView(_videoRenderer);
      }
      _videoRenderer.release();
      _remoteVideoRenderers.remove(sessionKey);
    }

    VideoTrack _remoteVideoTrack = _remoteVideoTracks.get(sessionKey);

    EglBase.Context renderEGLContext = EglUtils.getRootEglBaseContext();
    AssistBoxSurfaceViewRenderer videoRenderer = new AssistBoxSurfaceViewRenderer(webView.getView().getContext());

    // set participant id and session value
    Session session = _sessions.get(sessionKey);
    // The renderer carries the remote participant id so changeRemoteStreamConstraints can find it,
    // and starts with both streams flagged on.
    videoRenderer.setParticipantId(session._config.getRemoteParticipantId());
    videoRenderer.setAudioStream(true);
    videoRenderer.setVideoStream(true);

    videoRenderer.init(renderEGLContext, new RendererCommon.RendererEvents() {
      @Override
      public void onFirstFrameRendered() {
        LogService.info(TAG, "First frame rendered on remote video renderer, sessionKey: " + sessionKey);
      }

      @Override
      public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
        LogService.info(TAG, "Remote video renderer width = " + videoWidth + ", height = " + videoHeight + ", rotation = " + rotation);
        cordova.getActivity().runOnUiThread(() -> {
          boolean adjustNeeded = true;

          // Compares the stored height-over-width quotient with the new one before the stored size
          // is overwritten; only the one-to-one layout uses the result to skip relayout.
          if(_remoteFrameWidth != 0 && videoWidth != 0 && _remoteFrameHeight / _remoteFrameWidth == videoHeight / videoWidth ) {
            adjustNeeded = false;
          }

          // Width and height are stored swapped when rotation is 90 or 270, so _remoteFrameWidth
          // and _remoteFrameHeight describe the frame as displayed for those rotations.
          if(rotation == 90 || rotation == 270) {
            _remoteFrameHeight = videoWidth; _remoteFrameWidth = videoHeight;
          } else {
            _remoteFrameHeight = videoHeight; _remoteFrameWidth = videoWidth;
          }

          // With two or more remote renderers every resolution change relayouts the grid.
          if(_remoteVideoRenderers.size() < 2) {
            if(adjustNeeded) {
              adjustViews();
            }
          } else {
            adjustViews();
          }
        });
      }
    });

    videoRenderer.setOnClickListener(null);

    videoRenderer.setMirror(false);
    // The renderer is registered before the request is sent and the sink attached, so later layout
    // passes can already find it.
    _remoteVideoRenderers.put(sessionKey, videoRenderer);

    try {
      JSONObject request = new JSONObject();
      // Asks, over this session's messaging, for the remote participant's stream constraints; a
      // JSON failure is logged and the view is still set up.
      request.put("type", "__fetchRemoteVideoStreamConstraints");
      request.put("remoteParticipantId", session._config.getRemoteParticipantId());
      session.sendMessage(request);
    } catch (JSONException e) {
      LogService.error(TAG, "sendmessage initializeRemoteVideoView.__fetchRemoteVideoStreamConstraints error: ", e);
    }

    // create ProxyVideoSink
    ProxyVideoSink proxyVideoSink = new ProxyVideoSink();
    proxyVideoSink.setTarget(_remoteVideoRenderers.get(sessionKey));

    if (!_isVideoViewsVisible) {
      _remoteVideoRenderers.get(sessionKey).setVisibility(View.GONE);
    }

    // The remote track feeds the renderer through the proxy and is enabled, then the new view is
    // laid out.
    _remoteVideoTrack.addSink(proxyVideoSink);
    _remoteVideoTrack.setEnabled(true);

    adjustViews();
  }

  /**
   * The session leaves the map at once on the calling thread; all shared media is torn down only
   * when no session remains.
   */
  public void onSessionDisconnect(String sessionKey) {
    LogService.info(TAG, "onSessionDisconnect sessionKey: " + sessionKey + ", sessions: " + _sessions);
    // Whenever a session id disconnects from a session, remove them from the sessions id list.
    _sessions.remove(sessionKey);

    if (_sessions.size() == 0) {
      stopRTCAudioManager();

      cordova.getActivity().runOnUiThread(() -> {
        try {
            // Local view and sources go first, then remote renderers, then the factory, so tracks
            // and sources are disposed before the factory that created them.
            removeLocalVideo();

            if (_remoteVideoRenderers.size() > 0) {
              for (String key : _remoteVideoRenderers.keySet()) {
                if(_remoteVideoRenderers.get(key).getParent() != null) {
                  ((ViewGroup)_remoteVideoRenderers.get(key).getParent()).removeView(_remoteVideoRenderers.get(key));
                }

                _remoteVideoRenderers.get(key).release();
              }

              _remoteVideoRenderers.clear();
            }

            _remoteFrameHeight = 0;
            _remoteFrameWidth = 0;

            // Clearing the flag together with the factory makes the next media action initialize
            // globals and build a new factory.
            if (_peerConnectionFactory != null) {
              _peerConnectionFactory.dispose();
              _peerConnectionFactory = null;
              _initializedAndroidGlobals = false;
            }

            RTCCameraManager.disposeVideoCapturer();
            RTCCameraManager.dispose();

            // Remote tracks are forgotten after their renderers are released and flags reset,
            // leaving the plugin in its starting state except for orientation and track type.
            _remoteVideoTracks.clear();
            _shouldDispose = true;

            _videoConfig = null;
        } catch (Exception ex) {
          LogService.error(TAG, "onSessionDisconnect.catch error: ", ex);
        }

        LogService.info(TAG, "onSessionDisconnect done sessions: " + _sessions);
      });
    }
  }

  /**
   * Used both by removeLocalViewAndTracks and by the last disconnect; it also resets the lobby,
   * meeting and visibility flags.
   */
  private void removeLocalVideo() {
    if (_localVideoRenderer != null) {
      if(webView.getView() != null) {
        ((WebView)webView.getView()).removeView(_localVideoRenderer);
      }
      _localVideoRenderer.release();
      _localVideoRenderer = null;
    }

    if (_localVideo != null) {
      _localVideo = null;
    }

    RTCCameraManager.disposeVideoCapturer();
    RTCCameraManager.dispose();

    if (_videoSource != null) {
      // With more than one session alive the source is only dropped, not disposed.
      if(_shouldDispose) {
        _videoSource.dispose();
      }
      _videoSource = null;
    }

    if (_audioSource != null) {
      // Disposal failures of the audio source are logged and both audio references are cleared
      // anyway, so the next initializeLocalTracks builds new ones.
      try {
        _audioSource.dispose();
      } catch (Exception e) {
        LogService.error(TAG, "onSessionDisconnect._audioSource.dispose() error: ", e);
      }
      _audioSource = null;
      _audioTrack = null;
    }

    _isMeetingStarted = false;
    _isVideoViewsVisible = true;
    _meetingLobbyEnable = false;
  }

  public void setMeetingStarted() {
    // With lobby enabled, this ends the small-preview lobby layout at the next relayout;
    // removeLocalVideo clears it again.
    _isMeetingStarted = true;
  }



  public void stopRTCAudioManager() {
    LogService.info(TAG, "stopRTCAudioManager");
    // The stop is posted to the main looper, so it runs after the current UI work and not on the
    // calling thread.
    Handler mainHandler = new Handler(getActivity().getApplicationContext().getMainLooper());

    mainHandler.post(() -> {
      RTCAudioManager.getInstance(getActivity().getApplicationContext()).stop();
    });
  }

  public boolean shouldDispose() {
    return _shouldDispose;
  }

  /**
   * Synchronized because frames arrive on a video thread while setTarget may be called from the UI
   * thread; with no target each frame is dropped and logged.
   */
  private static class ProxyVideoSink implements VideoSink {
    private VideoSink target;

    @Override
    synchronized public void onFrame(VideoFrame frame) {
      if (target == null) {
        LogService.info("PhoneRTCPlugin", "ProxyVideoSink.onFrame Dropping frame in proxy because target is null.");
        return;
      }

      target.onFrame(frame);
    }

    synchronized public void setTarget(VideoSink target) {
      this.target = target;
    }
  }

  @Override
  public void onRequestPermissionResult(
    int requestCode,
    String[] permissions,
    int[] grantResults)
  {
    // If any permission is denied, the JavaScript callback gets ERROR, as for permissions denied
    // before.
    for (int r:grantResults)
    {
      if (r == PackageManager.PERMISSION_DENIED)
      {
        this.callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
        return;
      }
    }
    // An empty grantResults array also ends here and answers OK.
    PluginResult r = new PluginResult(PluginResult.Status.OK);
    this.callbackContext.sendPluginResult(r);
  }

  public String getTrackType() {
    return _trackType;
  }

  public void setTrackType(String trackType) {
    // Only stores the value; callers must relayout for it to take effect, as changeTrackType does.
    this._trackType = trackType;
  }

  /**
   * The callback was held open by execute; every outcome is an OK result with a number, including
   * a failed dialog setup, which answers 0 like a cancel.
   */
  private void showPolicyPopup(JSONObject policyDetail, Integer participantId, String token, String serviceEndpoint, CallbackContext callbackContext) {
    LogService.info(TAG, "showPolicyPopup");
    cordova.getActivity().runOnUiThread(() -> {
      String deviceId = DeviceUtil.getDeviceId(getActivity());

      PolicyInfoComponent policyInfoComponent = null;
      try {
        policyInfoComponent = new PolicyInfoComponent(cordova.getActivity(), policyDetail, participantId, deviceId, token, serviceEndpoint);
      } catch (JSONException e) {
          LogService.error(TAG, "policy info component init error: ", e);
          callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, 0));
          return;
      }

      // Results: 1 = accepted, 2 = declined, 0 = cancelled
      policyInfoComponent.setPositiveButton(res -> {
        // The positive button reports its own Boolean; false is sent as 0, the same as cancel.
        if ((Boolean)res[0]) {
          callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, 1));
        } else {
          callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, 0));
        }
      });

      policyInfoComponent.setNegativeButton(res ->
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, 2))
      );

      policyInfoComponent.setCancelListener(res ->
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, 0))
      );

      policyInfoComponent.show();
    });
  }

  /**
   * All six keys are read before the dialog is shown, so a missing one throws JSONException to the
   * caller and no dialog appears.
   */
  private void showLinkNotificationPopup(JSONObject linkNotificationDetail, CallbackContext callbackContext) throws JSONException {
    LogService.info(TAG, "showLinkNotificationPopup");

    String labelText = linkNotificationDetail.getString("labelText");
    String saveButtonText = linkNotificationDetail.getString("saveButtonText");
    String appointmentId = linkNotificationDetail.getString("appointmentId");
    String token = linkNotificationDetail.getString("token");
    String serviceUrl = linkNotificationDetail.getString("serviceEndpoint");
    String errorMessage = linkNotificationDetail.getString("emptyMessage");

    cordova.getActivity().runOnUiThread(() -> {
      LinkNotificationComponent linkNotificationComponent = new LinkNotificationComponent(cordova.getActivity(), labelText);

      linkNotificationComponent.setPositiveButton(saveButtonText, (Object[] res) -> {
        String text = (String) res[0];
        // Blank or whitespace-only input shows the error toast and opens a new popup with the same
        // details; the callback stays open until a later answer.
        if (text.trim().length() == 0) {
          Toast toast = Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG);
          toast.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0);
          toast.show();
          try {
            showLinkNotificationPopup(linkNotificationDetail, callbackContext);
          } catch (Exception e) {
            LogService.error(TAG, "linkNotificationComponent.setPositiveButton.showLinkNotificationPopup", e);
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
          }
        } else {
          boolean isSent = false;
          try {
            // The send runs inside the button handler on the UI thread; an exception is logged and
            // counts as not sent.
            isSent = LinkNotificationService.sendLinkNotification(appointmentId, text, token, serviceUrl);
          } catch (Exception e) {
            LogService.error(TAG, "sendLinkNotification", e);
          }

          if (isSent) {
            // Storing the appointment makes the next checkLinkAndSendNotification for it answer OK
            // without showing the popup.
            TokenStorage.storeLinkNotification(getActivity().getApplicationContext(), appointmentId);
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
          } else {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
          }
        }
      });

      linkNotificationComponent.show();
    });
  }
}
