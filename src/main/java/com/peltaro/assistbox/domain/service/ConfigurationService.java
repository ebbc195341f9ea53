/*
 * Posts a configuration lookup for one company and one configuration type, and returns the
 * backend's raw response string. The body nests the type inside a "configuration" object next to
 * "companyId", and the token goes in the "auth" header. Any exception is logged and rethrown as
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

public class ConfigurationService {
    private static final String TAG = "ConfigurationService";

    public static String getConfigurationsByTypeAndCompanyId(Integer companyId, String type, String token, String rootUrl) throws RequestSendException {
        try {
            LogService.info(TAG, "getCompanyLegalDetails");
            String url = rootUrl + "/rest/api/companyConfigurationService/getConfigurationsByTypeAndCompanyId/";
            Map<String, String> requestHeaders = new HashMap<>();
            requestHeaders.put("Content-Type", "application/json");
            requestHeaders.put("auth", token);

            // Example: companyId 7 and type "X" build
            // {"companyId":7,"configuration":{"type":"X"}}. A null type makes JSONObject.put drop
            // the key, which leaves the configuration object empty.
            JSONObject configurationObject = new JSONObject();
            configurationObject.put("type", type);
            JSONObject request = new JSONObject();
            request.put("companyId", companyId);
            request.put("configuration", configurationObject);

            return HttpRequestUtil.sendRequest(HttpRequestMethodEnum.POST, url, requestHeaders, request.toString());
        } catch (Exception e) {
            LogService.error(TAG, "getConfigurationsByTypeAndCompanyId catch: ", e);
            throw new RequestSendException("Couldn't send request for getCompanyLegalDetails");
        }
    }

}
