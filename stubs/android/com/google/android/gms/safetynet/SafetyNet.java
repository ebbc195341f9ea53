/* Stand-in for Google's reCAPTCHA (SafetyNet) client, a Google verification service that can't be had here; see README "Stand-ins". */
package com.google.android.gms.safetynet;

import android.app.Activity;

public class SafetyNet {
    public static SafetyNetClient getClient(Activity activity) {
        return new SafetyNetClient(activity.getPackageName());
    }
}
