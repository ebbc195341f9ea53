/*
 * Calls the backend's policy log endpoints. One call asks whether a device has approved a given
 * company legal detail and returns the raw response. Two overloads record an approval decision,
 * with or without a participant id. Every call posts a JSON body with the token in the "auth"
 * header, and turns any exception into RequestSendException after logging it.
 */
package com.peltaro.assistbox.domain.service;

import android.util.Base64;

import com.peltaro.assistbox.LogService;
import com.peltaro.assistbox.enums.HttpRequestMethodEnum;
import com.peltaro.assistbox.exception.RequestSendException;
import com.peltaro.assistbox.util.HttpRequestUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PolicyLogService {

    private static final String TAG = "PolicyLogService";

    public static String checkPolicyApproval(String deviceId, Integer companyLegalDetailId, String token, String rootUrl) throws RequestSendException {
        try {
            LogService.info(TAG, "checkPolicyApproval");
            String url = rootUrl + "/rest/api/policyLogService/checkPolicyApproval";
            // The body is {"deviceId":…,"companyLegalDetailId":…}; either key is omitted when its
            // value is null, because JSONObject.put drops null values.
            JSONObject payload = new JSONObject();
            payload.put("deviceId", deviceId);
            payload.put("companyLegalDetailId", companyLegalDetailId);

            Map<String, String> requestHeaders = new HashMap<>();
            requestHeaders.put("Content-Type", "application/json");
            requestHeaders.put("auth", token);
            return HttpRequestUtil.sendRequest(HttpRequestMethodEnum.POST, url, requestHeaders, payload.toString());
        } catch (Exception e) {
            LogService.error(TAG, "PolicyLogService.checkPolicyApproval error:", e);
            throw new RequestSendException("Couldn't send request for checkPolicyApproval");
        }
    }

    /**
     * Records the decision for one participant. isAgreed is sent under the "isApproved" key, and
     * the token is sent both in the body and in the header.
     */
    public static void createPolicyLog(Integer companyLegalDetailId, String deviceId, Integer participantId, boolean isAgreed, String token, String rootUrl)  throws RequestSendException  {
        try {
            LogService.info(TAG, "createPolicyLog");
            String url = rootUrl + "/rest/api/policyLogService";

            JSONObject payload = new JSONObject();
            payload.put("deviceId", deviceId);
            payload.put("companyLegalDetailId", companyLegalDetailId);
            payload.put("participantId", participantId);
            payload.put("isApproved", isAgreed);
            payload.put("token", token);
            // The "url" field carries the Base64 encoding of the fixed string "ANDROID". NO_WRAP
            // keeps line breaks out of the encoded value, and getBytes() uses Android's default
            // charset, UTF-8.
            payload.put("url", Base64.encodeToString("ANDROID".getBytes(), Base64.NO_WRAP));

            Map<String, String> requestHeaders = new HashMap<>();
            requestHeaders.put("Content-Type", "application/json");
            requestHeaders.put("auth", token);

            HttpRequestUtil.sendRequest(HttpRequestMethodEnum.POST, url, requestHeaders, payload.toString());
        } catch (Exception e) {
            LogService.error(TAG, "PolicyLogService.createPolicyLog1 error:", e);
            throw new RequestSendException("Couldn't send request for checkPolicyApproval");
        }
    }

    /**
     * Sends the same request as the overload above, except that the body has no "participantId"
     * key at all rather than a null one.
     */
    public static void createPolicyLog(Integer companyLegalDetailId, String deviceId, boolean isAgreed, String token, String rootUrl)  throws RequestSendException  {
        try {
            LogService.info(TAG, "createPolicyLog");
            String url = rootUrl + "/rest/api/policyLogService";

            JSONObject payload = new JSONObject();
            payload.put("deviceId", deviceId);
            payload.put("companyLegalDetailId", companyLegalDetailId);
            payload.put("isApproved", isAgreed);
            payload.put("token", token);
            payload.put("url", Base64.encodeToString("ANDROID".getBytes(), Base64.NO_WRAP));

            Map<String, String> requestHeaders = new HashMap<>();
            requestHeaders.put("Content-Type", "application/json");
            requestHeaders.put("auth", token);

            // The response body is discarded, so success is signalled only by returning without an
            // exception.
            HttpRequestUtil.sendRequest(HttpRequestMethodEnum.POST, url, requestHeaders, payload.toString());
        } catch (Exception e) {
            LogService.error(TAG, "PolicyLogService.createPolicyLog2 error:", e);
            throw new RequestSendException("Couldn't send request for checkPolicyApproval");
        }
    }
}
