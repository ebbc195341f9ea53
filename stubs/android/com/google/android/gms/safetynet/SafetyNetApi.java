/* Stand-in for Google's reCAPTCHA (SafetyNet) client, a Google verification service that can't be had here; see README "Stand-ins". */
package com.google.android.gms.safetynet;

public class SafetyNetApi {
    public static class RecaptchaTokenResponse {
        private final String tokenResult;

        RecaptchaTokenResponse(String tokenResult) {
            this.tokenResult = tokenResult;
        }

        public String getTokenResult() {
            return tokenResult;
        }
    }
}
