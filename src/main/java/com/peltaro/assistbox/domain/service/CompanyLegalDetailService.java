/*
 * Fetches a company's active legal details from the backend and returns the raw response string.
 * The single static method builds the URL from the given root URL and company id, and sends the
 * token in an "auth" header. It logs any exception and rethrows it as RequestSendException, so the
 * caller gets only that exception's message.
 */
package com.peltaro.assistbox.domain.service;

import com.peltaro.assistbox.LogService;
import com.peltaro.assistbox.enums.HttpRequestMethodEnum;
import com.peltaro.assistbox.exception.RequestSendException;
import com.peltaro.assistbox.util.HttpRequestUtil;

import java.util.HashMap;
import java.util.Map;

public class CompanyLegalDetailService {

    private static final String TAG = "CompanyService";

    public static String getActiveCompanyLegalDetails(Integer companyId, String token, String rootUrl) throws RequestSendException {
        try {
            LogService.info(TAG, "getCompanyLegalDetails");
            // The company id is the last path segment, so a null id becomes the literal segment
            // "null".
            String url = rootUrl + "/rest/api/companyLegalDetailService/getActiveCompanyLegalDetailsOfCompany/" + companyId;
            Map<String, String> requestHeaders = new HashMap<>();
            requestHeaders.put("Content-Type", "application/json");
            requestHeaders.put("auth", token);
            // GET with no body. Any failure ends up as RequestSendException below.
            return HttpRequestUtil.sendRequest(HttpRequestMethodEnum.GET, url, requestHeaders, null);
        } catch (Exception e) {
            LogService.error(TAG, "CompanyLegalDetailService.getActiveCompanyLegalDetails error: ", e);
            throw new RequestSendException("Couldn't send request for getCompanyLegalDetails");
        }
    }

}
