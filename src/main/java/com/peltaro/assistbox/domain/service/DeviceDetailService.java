/*
 * Registers the current Android device for a user by posting the user id together with the
 * platform, OS release, model and manufacturer. The endpoint root comes from ServicePath through
 * the given Context, not from a root URL argument. The response body is ignored. A true return
 * only means the send call finished without throwing; any exception is logged under the
 * "DeviceDetailUtil" tag and rethrown as RequestSendException.
 */
package com.peltaro.assistbox.domain.service;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.peltaro.assistbox.ServicePath;
import com.peltaro.assistbox.enums.HttpRequestMethodEnum;
import com.peltaro.assistbox.exception.RequestSendException;
import com.peltaro.assistbox.util.HttpRequestUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DeviceDetailService {

    public static boolean createDeviceDetail(Context context, Integer userId, String token) throws RequestSendException {
        try {
            JSONObject userInfo = new JSONObject();
            userInfo.put("id", userId);
            JSONObject deviceInfo = new JSONObject();
            // The platform is a fixed string, while the other three device fields are read from
            // android.os.Build at call time.
            deviceInfo.put("platform", "ANDROID");
            deviceInfo.put("deviceVersion", Build.VERSION.RELEASE);
            deviceInfo.put("model", Build.MODEL);
            deviceInfo.put("manufacturer", Build.MANUFACTURER);
            // Body shape: {"userInfo":{"id":userId},"deviceInfo":{...}}; a null userId leaves
            // userInfo as an empty object.
            JSONObject request = new JSONObject();
            request.put("userInfo", userInfo);
            request.put("deviceInfo", deviceInfo);

            String url = ServicePath.getApplicationEndpoint(context) + "/rest/api/userDeviceDetailService/createUserDeviceDetail";
            Map<String, String> requestHeaders = new HashMap<>();
            requestHeaders.put("Content-Type", "application/json");
            requestHeaders.put("auth", token);

            HttpRequestUtil.sendRequest(HttpRequestMethodEnum.POST, url, requestHeaders, request.toString());
            return true;
        } catch (Exception e) {
            Log.e("DeviceDetailUtil", e.getMessage(), e);
            throw new RequestSendException("Couldn't send request for createDeviceDetail");
        }
    }
}
