/* Stand-in for Firebase Cloud Messaging, Google's push service, which can't be had here; see README "Stand-ins". */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/** The push token of this install: made once per process run. */
public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private final String token = "push-" + UUID.randomUUID();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<String> getToken() {
        return Tasks.forResult(token);
    }
}
