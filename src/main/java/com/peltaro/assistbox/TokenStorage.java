/*
 * Persists the auth token, cached in a static field, in the same private preferences file that
 * ServicePath uses. The file also holds the incoming-call queue id, arbitrary string pairs and
 * link-notification markers. decodeToken takes the token's middle dot-separated segment,
 * base64url-decodes it and parses the JSON into a map. setToken and clearToken accept a null
 * context and then change only the in-memory cache.
 */
package com.peltaro.assistbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.LinkedHashMap;

public class TokenStorage implements Preferences {
    private static final String TOKEN_KEY = "auth_token";
    private static final String POLICY_INFO_KEY = "is_policy_info_approved";
    private static String accessToken;

    public static String getToken(Context context) {
        // A null stored token is not cached, so the file is re-read on each call until a token
        // exists.
        if (accessToken != null) {
            return accessToken;
        }
        if (context == null) {
            return null;
        }
        accessToken = context.getSharedPreferences(context.getPackageName() + PREFERENCE_FILE_KEY, Context.MODE_PRIVATE).getString(TOKEN_KEY, null);
        return accessToken;
    }

    public static void setToken(Context context, String token) {
        TokenStorage.accessToken = token;
        // With a null context the token lives only in memory and is not persisted.
        if (context == null) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName() + PREFERENCE_FILE_KEY, Context.MODE_PRIVATE).edit();
        editor.putString(TOKEN_KEY, TokenStorage.accessToken);
        editor.apply();
    }

    public static void clearToken(Context context) {
        // The cache is cleared first; the in-memory preferences drop the key at once, so getToken
        // then returns null.
        accessToken = null;
        if (context == null) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName() + PREFERENCE_FILE_KEY, Context.MODE_PRIVATE).edit();
        editor.remove(TOKEN_KEY);
        editor.apply();
    }

    static LinkedHashMap<String, Object> decodeToken(Context context) throws IOException {
        return decodeToken(TokenStorage.getToken(context));
    }

    public static LinkedHashMap<String, Object> decodeToken(String token) throws IOException {
        if (token == null) return null;

        // Splits on a literal dot. For "a.b.c", pieces[1] is "b"; a token with no dot throws
        // ArrayIndexOutOfBoundsException.
        String[] pieces = token.split("\\.");
        String b64payload = pieces[1];

        // URL_SAFE decodes the '-' and '_' alphabet that base64url uses.
        byte[] jsonBytes = Base64.decode(b64payload, Base64.URL_SAFE);

        ObjectMapper mapper = new ObjectMapper();
        // Jackson maps the JSON object to a LinkedHashMap, so key order is kept; nested objects
        // become maps too.
        return mapper.readValue(jsonBytes, LinkedHashMap.class);
    }

    public static void storeIncomingCallQueueId(Context context, Integer queueId) {
        SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName() + PREFERENCE_FILE_KEY, Context.MODE_PRIVATE).edit();
        // queueId is unboxed, so a null value throws NullPointerException.
        editor.putInt("incoming_call_queue_id", queueId);
        editor.apply();
    }

    public static Integer retrieveIncomingCallQueueId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName() + PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
        // Returns 0 when nothing is stored, so an absent id and an id of 0 look the same.
        return preferences.getInt("incoming_call_queue_id", 0);
    }

    public static void clearIncomingCallQueueId(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName() + PREFERENCE_FILE_KEY, Context.MODE_PRIVATE).edit();
        editor.remove("incoming_call_queue_id");
        editor.apply();
    }

    public static void storeKeyValuePair(String key, String value, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName() + PREFERENCE_FILE_KEY, Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static String retrieveLinkNotification(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName() + PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
        // Returns an empty string when the key is absent, or "link_notification" after
        // storeLinkNotification.
        return preferences.getString(key, "");
    }

    public static void storeLinkNotification(Context context, String key) {
        SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName() + PREFERENCE_FILE_KEY, Context.MODE_PRIVATE).edit();
        // Stores a fixed marker under the given key, which retrieveLinkNotification then returns.
        editor.putString(key, "link_notification");
        editor.apply();
    }
}
