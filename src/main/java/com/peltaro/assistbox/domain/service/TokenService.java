/*
 * Wraps two token endpoints that are called without an "auth" header. One exchanges an API key for
 * a token; the other sends a JWT and returns the data the backend reads from it. Both return the
 * raw response string, and both log any exception and rethrow it as RequestSendException.
 */
package com.peltaro.assistbox.domain.service;

import com.peltaro.assistbox.LogService;
import com.peltaro.assistbox.enums.HttpRequestMethodEnum;
import com.peltaro.assistbox.exception.RequestSendException;
import com.peltaro.assistbox.util.HttpRequestUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TokenService {

    private static final String TAG = "TokenService";

    public static String getTokenWithApiKey(String apiKey, String rootUrl) throws RequestSendException {
        try {
            LogService.info(TAG, "getTokenWithApiKey");
            // The API key is appended to the URL path unchanged, and the PUT carries an empty JSON
            // object, "{}", as its body.
            String url = rootUrl + "/rest/api/tokenService/getTokenWithApiKey/" + apiKey;
            JSONObject payload = new JSONObject();

            Map<String, String> requestHeaders = new HashMap<>();
            requestHeaders.put("Content-Type", "application/json");
            return HttpRequestUtil.sendRequest(HttpRequestMethodEnum.PUT, url, requestHeaders, payload.toString());
        } catch (Exception e) {
            LogService.error(TAG, "TokenService.getTokenWithApiKey error: ", e);
            throw new RequestSendException("Couldn't send request for getTokenWithApiKey");
        }
    }

    public static String getDataFromJwtToken(String token, String rootUrl) throws RequestSendException{
        try {
            LogService.info(TAG, "getDataFromJwtToken");
            String url = rootUrl + "/rest/api/tokenService/getDataFromJwtToken";

            Map<String, String> requestHeaders = new HashMap<>();
            // The token itself is the whole request body, sent as plain text instead of JSON, so a
            // null token means the request has no body content.
            requestHeaders.put("Content-Type", "text/plain");
            return HttpRequestUtil.sendRequest(HttpRequestMethodEnum.POST, url, requestHeaders, token);
        } catch (Exception e) {
            LogService.error(TAG, "TokenService.getDataFromJwtToken error: ", e);
            throw new RequestSendException("Couldn't send request for getDataFromJwtToken");
        }
    }
}
