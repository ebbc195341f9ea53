/*
 * Sends this device's notification token and a description of the device to the phone services
 * backend as a JSON PUT. The request goes through HttpRequestUtil, and the caller's
 * CallbackWrapper receives the response.
 */
package com.tt.egorus.service;

import android.content.Context;
import android.os.Build;

import com.android.volley.Request;
import com.peltaro.assistbox.LogService;
import com.tt.egorus.CallbackWrapper;
import com.tt.egorus.util.HttpRequestUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginInfoService extends BaseService {

	private final static String TAG = "LoginInfoService";

	public static void saveLoginInfo(final Context context, String notificationToken, String uuid, CallbackWrapper callbackWrapper) {
		LogService.info(TAG, "saveLoginInfo");
		String url = getPhoneServicesBaseUrl() + "/rest/api/authenticationInfoService";
		Map<String, String> headers = new HashMap<>();
		headers.put("Content-type", "application/json; charset=utf-8");
		JSONObject reqBody = new JSONObject();
		// A JSONException only prints its trace; the request is still sent with whatever fields
		// were added before it.
		try {
			JSONObject deviceInfo = new JSONObject();
			deviceInfo.put("model", Build.MODEL);
			deviceInfo.put("manufacturer", Build.MANUFACTURER);
			deviceInfo.put("platform", devicePlatform());
			deviceInfo.put("serial", Build.SERIAL);
			deviceInfo.put("uuid", uuid);
			deviceInfo.put("deviceVersion", Build.VERSION.RELEASE);
			reqBody.put("notificationToken", notificationToken);
			reqBody.put("deviceInfo", deviceInfo);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		HttpRequestUtil.sendNewRequest(context, url, Request.Method.PUT, headers, reqBody.toString(), callbackWrapper);
	}

	private static String devicePlatform() {
		// Exact, case-sensitive match: only the manufacturer string "amazon-fireos" reports
		// AMAZON, and every other device reports ANDROID.
		if (Build.MANUFACTURER.equals("amazon-fireos")) {
			return "AMAZON";
		}
		return "ANDROID";
	}

}
