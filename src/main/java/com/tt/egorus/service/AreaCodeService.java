/*
 * Fetches the area codes belonging to one country code from the phone services backend with a GET
 * request, handing the response to the caller's CallbackWrapper through HttpRequestUtil.
 */
package com.tt.egorus.service;

import android.content.Context;

import com.android.volley.Request;
import com.peltaro.assistbox.LogService;
import com.tt.egorus.CallbackWrapper;
import com.tt.egorus.util.HttpRequestUtil;

import java.util.HashMap;
import java.util.Map;

public class AreaCodeService extends BaseService {

	private final static String TAG = "AreaCodeService";

	/**
	 * The base URL comes from BaseService, so getVariablesFromFirebase must have succeeded first;
	 * otherwise string concatenation yields a URL starting with "null".
	 */
	public static void getAreaCodesByCountryId(final Context context, Integer countryCodeId, CallbackWrapper callbackWrapper) {
		LogService.info(TAG, "getAllCountryCodes");
		// The id is appended as a path segment; a null id becomes the text "null".
		String url = getPhoneServicesBaseUrl() + "/rest/api/areaCodeService/getAreaCodesByCountryCodeId/" + countryCodeId;
		Map<String, String> headers = new HashMap<>();
		headers.put("Content-type", "application/json; charset=utf-8");
		// GET carries no body, so null is passed for it.
		HttpRequestUtil.sendNewRequest(context, url, Request.Method.GET, headers, null, callbackWrapper);
	}
}
