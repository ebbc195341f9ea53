/*
 * Holds the app's backend base URLs and keys in static fields and loads them at runtime from the
 * Firestore "mobile" collection. getVariablesFromFirebase picks the versions, endpoints and
 * parameters documents and finds this build's version type from the app's version name. That type
 * selects which suffixed keys supply the OTP, phone and policy URLs and the AST key. Every
 * subclass service reads these getters when it builds a request, so the load has to finish before
 * any of them are called. Until then each getter returns null.
 */
package com.tt.egorus.service;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.peltaro.assistbox.LogService;
import com.tt.egorus.CallbackWrapper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class BaseService {

    private static final String TAG = "BaseService";

    /**
     * All five values are static and shared by every service class; they are written only by the
     * setters below.
     */
    private static String OTP_SERVICES_BASE_URL;

    private static String PHONE_SERVICES_BASE_URL;

    private static String POLICY_SERVICES_BASE_URL;

    private static String AST_API_KEY;

    private static String RECAPTCHA_SITE_KEY;

    public static String getOtpServicesBaseUrl() {
        return OTP_SERVICES_BASE_URL;
    }

    public static void setOtpServicesBaseUrl(String otpServicesBaseUrl) {
        OTP_SERVICES_BASE_URL = otpServicesBaseUrl;
    }

    public static String getPhoneServicesBaseUrl() {
        return PHONE_SERVICES_BASE_URL;
    }

    public static void setPhoneServicesBaseUrl(String phoneServicesBaseUrl) {
        PHONE_SERVICES_BASE_URL = phoneServicesBaseUrl;
    }

    public static String getPolicyServicesBaseUrl() {
        return POLICY_SERVICES_BASE_URL;
    }

    public static void setPolicyServicesBaseUrl(String policyServicesBaseUrl) {
        POLICY_SERVICES_BASE_URL = policyServicesBaseUrl;
    }

    public static String getAstApiKey() {
        return AST_API_KEY;
    }

    public static void setAstApiKey(String astApiKey) {
        AST_API_KEY = astApiKey;
    }

    public static String getRecaptchaSiteKey() {
        return RECAPTCHA_SITE_KEY;
    }

    public static void setRecaptchaSiteKey(String recaptchaSiteKey) {
        RECAPTCHA_SITE_KEY = recaptchaSiteKey;
    }

    /**
     * Reports the outcome only through callbackWrapper. Every failure path calls onError with code
     * 0, and success calls onSuccess with an empty string once all five values are stored.
     */
    public static void getVariablesFromFirebase(final Context context, final CallbackWrapper callbackWrapper) {
        FirebaseFirestore.getInstance()
                .collection("mobile")
                .get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        // A successful task with no result snapshot is treated as a failure rather
                        // than read further.
                        if(task.getResult() == null) {
                            LogService.error(TAG, "task.getResult() is null");
                            callbackWrapper.onError("", 0);
                            return;
                        }
                        try {
                            DocumentSnapshot versionsDocument = null;
                            DocumentSnapshot endpointsDocuments = null;
                            DocumentSnapshot parameterDocument = null;
                            // Document ids are compared in lower case, so "Versions" or
                            // "ENDPOINTS" also match. Unrecognised documents are ignored, and a
                            // later match for the same id replaces an earlier one.
                            for (DocumentSnapshot document : task.getResult().getDocuments()) {
                                if (document.getId().toLowerCase().equals("versions")) {
                                    versionsDocument = document;
                                } else if (document.getId().toLowerCase().equals("endpoints")) {
                                    endpointsDocuments = document;
                                } else if (document.getId().toLowerCase().equals("parameters")) {
                                    parameterDocument = document;
                                }
                            }
                            // All three documents are required; if any is absent nothing is
                            // stored, so earlier values stay as they were.
                            if (versionsDocument == null || endpointsDocuments == null || parameterDocument == null) {
                                LogService.error(TAG, "one of the documents is null");
                                LogService.info(TAG, "versionsDocument: " + versionsDocument);
                                LogService.info(TAG, "endpointsDocuments: " + endpointsDocuments);
                                callbackWrapper.onError("", 0);
                            } else {
                                // Needs the installed app's versionName, which is the key into the
                                // versions map.
                                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                                String currentVersion = packageInfo.versionName;
                                // Reads the "ANDROID" map of the versions document and takes the
                                // entry for this versionName. If either is missing, toString on
                                // null throws and the catch below reports the error.
                                String versionType = ((HashMap) versionsDocument.getData().get("ANDROID")).get(currentVersion).toString();
                                Map<String, Object> endpoints = endpointsDocuments.getData();
                                // Keys are built by suffixing the version type: with type TEST the
                                // OTP key is OTP_SERVICE_BASE_URL_TEST. A missing endpoint key
                                // stores null without an exception, because casting null does not
                                // throw.
                                BaseService.setOtpServicesBaseUrl((String)endpoints.get("OTP_SERVICE_BASE_URL_" + versionType));
                                BaseService.setPhoneServicesBaseUrl((String)endpoints.get("PHONE_SERVICE_BASE_URL_" + versionType));
                                BaseService.setPolicyServicesBaseUrl((String)endpoints.get("POLICY_SERVICE_BASE_URL_" + versionType));
                                // Unlike the endpoint keys, a missing AST key throws on toString
                                // and ends in onError, leaving the URLs above already updated.
                                BaseService.setAstApiKey(parameterDocument.getData().get("AST_API_KEY_" + versionType).toString());
                                // The reCAPTCHA key has no version suffix, so every version type
                                // shares one value.
                                BaseService.setRecaptchaSiteKey(parameterDocument.getData().get("ANDROID_RECAPTCHA_SITE_KEY").toString());

                                LogService.info(TAG, "versions: " + versionsDocument.getId() + " => " + versionsDocument.getData());
                                LogService.info(TAG, "endpoints: " + endpointsDocuments.getId() + " => " + endpointsDocuments.getData());
                                callbackWrapper.onSuccess("");
                            }
                        } catch(Exception e) {
                            LogService.error(TAG, "getServiceUrls catch error: " + e.getMessage() + Arrays.toString(e.getStackTrace()));
                            callbackWrapper.onError("", 0);
                        }
                    } else {
                        LogService.error(TAG, "Error getting documents.", task.getException());
                        // Forwards the task's exception message when there is one, else an empty
                        // string.
                        callbackWrapper.onError(task.getException() != null && task.getException().getMessage() != null ?
                                task.getException().getMessage() : "", 0);
                    }
                });
    }

}
