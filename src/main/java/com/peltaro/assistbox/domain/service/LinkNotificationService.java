/*
 * Asks the backend to send a link notification for an appointment, identified by an appointment id
 * plus a correlation id, with the token in the "auth" header. The response body is discarded, so
 * the true return only means no exception occurred. Failures are logged and rethrown as
 * RequestSendException.
 */
package com.peltaro.assistbox.domain.service;

import com.peltaro.assistbox.LogService;
import com.peltaro.assistbox.enums.HttpRequestMethodEnum;
import com.peltaro.assistbox.exception.RequestSendException;
import com.peltaro.assistbox.util.HttpRequestUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LinkNotificationService {
    private static final String TAG = "LinkNotificationService";

    public static boolean sendLinkNotification(String appointmentId, String correlationId, String token, String rootUrl) throws RequestSendException {
        try {
            // A null appointmentId or correlationId is left out of the JSON body rather than sent
            // as null, because JSONObject.put removes the key when the value is null.
            JSONObject request = new JSONObject();
            request.put("appointmentId", appointmentId);
            request.put("correlationId", correlationId);

            String url = rootUrl + "/rest/api/linkNotificationService";
            Map<String, String> requestHeaders = new HashMap<>();
            requestHeaders.put("Content-Type", "application/json");
            requestHeaders.put("auth", token);

            HttpRequestUtil.sendRequest(HttpRequestMethodEnum.POST, url, requestHeaders, request.toString());
            return true;
        } catch (Exception e) {
            LogService.error(TAG, "LinkNotificationService.sendLinkNotification error:", e);
            throw new RequestSendException("Couldn't send request for sendLinkNotification");
        }
    }
}
