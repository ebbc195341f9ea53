/*
 * Saves and reads the app's settings in one private SharedPreferences file, named from the package
 * name plus a fixed suffix. Each method opens that file again, so the file is the only state they
 * share. With a null context, getters return null and setters do nothing. Writes go through apply,
 * so the disk write happens in the background but later reads see the value at once. The country
 * code is stored as a JSON string written and read with Jackson.
 */
package com.tt.egorus.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.tt.egorus.entity.CountryCode;

public class SharedPreferencesUtil {

    static final String PHONE_NUMBER_KEY = "phoneNumber";
    static final String COUNTRY_CODE_KEY = "countryCode";
    static final String DEVICE_ID_KEY = "deviceId";
    static final String IS_POLICY_APPROVED_KEY = "isPolicyApproved";
    static final String AREA_CODE_KEY = "areaCode";
    static final String AUTH_TOKEN_KEY = "authToken";
    /**
     * The suffix is added to the package name, so package "com.tt.egorus" gives the file
     * "com.tt.egorus_egorus_pref".
     */
    static final String PREFERENCE_FILE_KEY = "_egorus_pref";

    public static String getPhoneNumber(Context context) {
        if (context == null) {
            return null;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                context.getPackageName() + PREFERENCE_FILE_KEY,
                Context.MODE_PRIVATE);

        // Returns null if no phone number was ever stored.
        return sharedPreferences.getString(PHONE_NUMBER_KEY, null);
    }

    public static void storePhoneNumber(Context context, String newPhoneNumber) {
        if (context == null) {
            return;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                context.getPackageName() + PREFERENCE_FILE_KEY,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(PHONE_NUMBER_KEY, newPhoneNumber);
        // apply updates the in-memory copy at once and writes to disk in the background, so a
        // getPhoneNumber call right after this sees the new value.
        editor.apply();
    }

    public static CountryCode getCountryCode(Context context) {
        if (context == null) {
            return null;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                context.getPackageName() + PREFERENCE_FILE_KEY,
                Context.MODE_PRIVATE);

        try {
            final String jsonCountryCode = sharedPreferences.getString(COUNTRY_CODE_KEY, null);
            // A missing key gives null without trying to parse anything.
            return jsonCountryCode != null ? new ObjectMapper().readValue(jsonCountryCode, CountryCode.class) : null;
        } catch (Exception e) {
            // Any parse failure is printed and falls through to null, so callers get the same
            // result for corrupt data as for a missing value.
            e.printStackTrace();
        }
        return null;
    }

    public static void storeCountryCode(Context context, CountryCode newCountryCode) {
        if (context == null) {
            return;
        }

        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(
                    context.getPackageName() + PREFERENCE_FILE_KEY,
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // The pretty printer only adds whitespace, and readValue in getCountryCode reads that
            // back without trouble.
            ObjectWriter ow = new ObjectMapper().writer().withDefaultPrettyPrinter();
            final String jsonCountryCode = ow.writeValueAsString(newCountryCode);
            editor.putString(COUNTRY_CODE_KEY, jsonCountryCode);
            editor.apply();
        } catch (Exception e) {
            // If serialization fails, apply is never reached and the stored country code stays as
            // it was.
            e.printStackTrace();
        }
    }

    public static String getDeviceId(Context context) {
        if (context == null) {
            return null;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                context.getPackageName() + PREFERENCE_FILE_KEY,
                Context.MODE_PRIVATE);

        return sharedPreferences.getString(DEVICE_ID_KEY, null);
    }

    public static void storeDeviceId(Context context, String newDeviceId) {
        if (context == null) {
            return;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                context.getPackageName() + PREFERENCE_FILE_KEY,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(DEVICE_ID_KEY, newDeviceId);
        editor.apply();
    }

    public static void setPolicyApproved(Context context, Boolean isApproved) {
        if (context == null) {
            return;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                context.getPackageName() + PREFERENCE_FILE_KEY,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // putBoolean takes a primitive, so a null isApproved throws NullPointerException when it
        // is unboxed here.
        editor.putBoolean(IS_POLICY_APPROVED_KEY, isApproved);
        editor.apply();
    }

    public static Boolean getPolicyApproved(Context context) {
        if (context == null) {
            return null;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                context.getPackageName() + PREFERENCE_FILE_KEY,
                Context.MODE_PRIVATE);

        // An unset flag reads as false, so null comes back only for a null context.
        return sharedPreferences.getBoolean(IS_POLICY_APPROVED_KEY, false);
    }

    public static String getAreaCode(Context context) {
        if (context == null) {
            return null;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                context.getPackageName() + PREFERENCE_FILE_KEY,
                Context.MODE_PRIVATE);
        return sharedPreferences.getString(AREA_CODE_KEY, null);
    }

    public static void storeAreaCode(Context context, String areaCode) {
        if (context == null) {
            return;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                context.getPackageName() + PREFERENCE_FILE_KEY,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(AREA_CODE_KEY, areaCode);
        editor.apply();
    }

    public static String getAuthToken(Context context) {
        if (context == null) {
            return null;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                context.getPackageName() + PREFERENCE_FILE_KEY,
                Context.MODE_PRIVATE);
        // Returns null until a token has been set.
        return sharedPreferences.getString(AUTH_TOKEN_KEY, null);
    }

    public static void setAuthToken(Context context, String newAuthToken) {
        if (context == null) {
            return;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                context.getPackageName() + PREFERENCE_FILE_KEY,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Passing null removes the key, and getAuthToken then returns null.
        editor.putString(AUTH_TOKEN_KEY, newAuthToken);
        editor.apply();
    }
}
