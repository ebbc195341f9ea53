/* Stand-in for Google's reCAPTCHA (SafetyNet) client, a Google verification service that can't be had here; see README "Stand-ins". */
package com.google.android.gms.safetynet;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Passes every check: the response is "<site key>.<Base64 of package name and a nonce>", which
 * the OTP stand-in accepts for its site key. An empty site key fails.
 */
public class SafetyNetClient {
    private final String packageName;

    SafetyNetClient(String packageName) {
        this.packageName = packageName;
    }

    public Task<SafetyNetApi.RecaptchaTokenResponse> verifyWithRecaptcha(String siteKey) {
        if (siteKey == null || siteKey.isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("Missing site key"));
        }
        String payload = packageName + ":" + UUID.randomUUID();
        return Tasks.forResult(new SafetyNetApi.RecaptchaTokenResponse(
                siteKey + "." + Base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP | Base64.URL_SAFE)));
    }
}
