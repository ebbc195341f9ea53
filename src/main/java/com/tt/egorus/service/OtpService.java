/*
 * Wraps five POST calls to the OTP backend for device registration and SMS verification, each
 * building a JSON body and passing it with the headers to HttpRequestUtil. The base URL comes from
 * BaseService, so the Firebase load must run first. Four calls send the auth token stored in
 * SharedPreferencesUtil as the Authorization header. getAuthToken sends none, so it does not
 * depend on a stored token. Results reach the caller only through the CallbackWrapper.
 */
package com.tt.egorus.service;

import android.content.Context;

import com.android.volley.Request;
import com.peltaro.assistbox.LogService;
import com.tt.egorus.CallbackWrapper;
import com.tt.egorus.util.HttpRequestUtil;
import com.tt.egorus.util.SharedPreferencesUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OtpService extends BaseService {
	
	private final static String TAG = "OtpService";

	/**
	 * The caller's uuid is sent as "id" and instanceId as "token", and type is always "ANDROID".
	 */
	public static void checkDeviceRegistration(final Context context, String phoneNumber, String countryCode, String areaCode, String uuid, String instanceId, CallbackWrapper callbackWrapper) {
		LogService.info(TAG, "checkDeviceRegistration");
		String url = getOtpServicesBaseUrl()+"/app/api/devices/v3/check";
		Map<String, String> headers = new HashMap<>();
		headers.put("Content-type", "application/json; charset=utf-8");
		headers.put("Authorization", SharedPreferencesUtil.getAuthToken(context));
		JSONObject reqBody = new JSONObject();
		// Any JSONException is only printed, and the request still goes out with a partial body.
		try {
			reqBody.put("phoneNumber", phoneNumber);
			reqBody.put("countryCode", countryCode);
			reqBody.put("areaCode", areaCode);
			reqBody.put("id", uuid);
			reqBody.put("token", instanceId);
			reqBody.put("type", "ANDROID");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		HttpRequestUtil.sendNewRequest(context, url, Request.Method.POST, headers, reqBody.toString(), callbackWrapper);
	}

	/**
	 * Sends a body identical to checkDeviceRegistration's; only the path differs, ending at
	 * /devices/v3 instead of /check.
	 */
	public static void registerDevice(final Context context, String phoneNumber, String countryCode, String areaCode, String uuid, String instanceId, CallbackWrapper callbackWrapper) {
		LogService.info(TAG, "registerDevice");
		String url = getOtpServicesBaseUrl()+"/app/api/devices/v3";
		Map<String,String> headers = new HashMap<>();
		headers.put("Content-type", "application/json; charset=utf-8");
		headers.put("Authorization", SharedPreferencesUtil.getAuthToken(context));
		JSONObject reqBody = new JSONObject();
		try {
			reqBody.put("phoneNumber", phoneNumber);
			reqBody.put("countryCode", countryCode);
			reqBody.put("areaCode", areaCode);
			reqBody.put("id", uuid);
			reqBody.put("token", instanceId);
			reqBody.put("type", "ANDROID");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		HttpRequestUtil.sendNewRequest(context, url, Request.Method.POST, headers, reqBody.toString(), callbackWrapper);
	}

	/**
	 * The body holds only the phone number.
	 */
	public static void sendSms(final Context context, String phoneNumber, CallbackWrapper callbackWrapper) {
		LogService.info(TAG, "sendSms");
		String url = getOtpServicesBaseUrl()+"/app/api/devices/v3/otp/send";
		Map<String,String> headers = new HashMap<>();
		headers.put("Content-type", "application/json; charset=utf-8");
		headers.put("Authorization", SharedPreferencesUtil.getAuthToken(context));
		JSONObject reqBody = new JSONObject();
		try {
			reqBody.put("phoneNumber", phoneNumber);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		HttpRequestUtil.sendNewRequest(context, url, Request.Method.POST, headers, reqBody.toString(), callbackWrapper);
	}

	/**
	 * Sends the phone number, device id and the SMS code the user entered for the backend to
	 * check.
	 */
	public static void validateSmsCode(final Context context, String phoneNumber, String uuid, String smsCode, CallbackWrapper callbackWrapper) {
		LogService.info(TAG, "validateSmsCode");
		String url = getOtpServicesBaseUrl()+"/app/api/devices/v3/otp/validate";
		Map<String,String> headers = new HashMap<>();
		headers.put("Content-type", "application/json; charset=utf-8");
		headers.put("Authorization", SharedPreferencesUtil.getAuthToken(context));
		JSONObject reqBody = new JSONObject();
		try {
			reqBody.put("phoneNumber", phoneNumber);
			reqBody.put("id", uuid);
			reqBody.put("code", smsCode);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		HttpRequestUtil.sendNewRequest(context, url, Request.Method.POST, headers, reqBody.toString(), callbackWrapper);
	}

	/**
	 * The only call here without an Authorization header. idToken is sent under the key
	 * "response".
	 */
	public static void getAuthToken(final Context context, String phoneNumber, String idToken, CallbackWrapper callbackWrapper) {
		LogService.info(TAG, "getAuthToken");
		String url = getOtpServicesBaseUrl()+"/app/api/devices/v3/auth";
		Map<String,String> headers = new HashMap<>();
		headers.put("Content-type", "application/json; charset=utf-8");
		JSONObject reqBody = new JSONObject();
		try {
			reqBody.put("phoneNumber", phoneNumber);
			reqBody.put("response", idToken);
			reqBody.put("deviceOS", "ANDROID");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		HttpRequestUtil.sendNewRequest(context, url, Request.Method.POST, headers, reqBody.toString(), callbackWrapper);
	}

}
