/*
 * Fetches the full list of country codes from the phone services backend with a GET request,
 * passing the result to the caller's CallbackWrapper through HttpRequestUtil.
 */
package com.tt.egorus.service;

import android.content.Context;

import com.android.volley.Request;
import com.peltaro.assistbox.LogService;
import com.tt.egorus.CallbackWrapper;
import com.tt.egorus.util.HttpRequestUtil;

import java.util.HashMap;
import java.util.Map;

public class CountryCodeService extends BaseService {

	private final static String TAG = "CountryCodeService";

	public static void getAllCountryCodes(final Context context, CallbackWrapper callbackWrapper) {
		LogService.info(TAG, "getAllCountryCodes");
		// Relies on BaseService having loaded the phone services base URL; before that the URL
		// begins with "null".
		String url = getPhoneServicesBaseUrl() + "/rest/api/countryCodeService/getAllCountryCodes";
		Map<String, String> headers = new HashMap<>();
		headers.put("Content-type", "application/json; charset=utf-8");
		HttpRequestUtil.sendNewRequest(context, url, Request.Method.GET, headers, null, callbackWrapper);
	}
}
