/*
 * Keeps three server endpoints in static fields, backed by the app's private shared-preferences
 * file, whose name is the package name plus PREFERENCE_FILE_KEY. Each getter returns the cached
 * value if there is one. Otherwise it reads the file on first use, provided it has a non-null
 * context. Each setter updates the cache first and then persists with apply.
 * setApplicationEndpointIfNotSet seeds the application endpoint from the bundled app.properties
 * asset only when neither the cache nor the file has one.
 */
package com.peltaro.assistbox;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.InputStream;
import java.util.Properties;

public class ServicePath implements Preferences {
    private static final String TAG = "ServicePath";
    static final String SERVICE_ENDPOINT_KEY = "mobileServiceEndpoint";
    static final String STORAGE_ENDPOINT_KEY = "mobileStorageEndpoint";
    static final String APPLICATION_ENDPOINT_KEY = "applicationEndpoint";
    // endpoint access is static
    private static String servicePath;
    private static String storagePath;
    private static String applicationEndpoint;

    public static String getServicePath(Context context) {
        // A null result is not cached, so every call re-reads the preferences until a value has
        // been stored.
        if (servicePath != null) {
            return servicePath;
        }
        if (context == null) {
            // With no cached value and no context, the getter returns null instead of reading the
            // file.
            return null;
        }
        servicePath = context.getSharedPreferences(context.getPackageName() + PREFERENCE_FILE_KEY, Context.MODE_PRIVATE).getString(SERVICE_ENDPOINT_KEY, null);
        return servicePath;
    }

    public static void setServicePath(Context context, String servicePath) {
        // The cache is set before the asynchronous apply, so getters return the new value at once.
        // Passing null makes putString act as a remove of the key.
        ServicePath.servicePath = servicePath;
        // Unlike the getters, the setters need a non-null context.
        SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName() + PREFERENCE_FILE_KEY, Context.MODE_PRIVATE).edit();
        editor.putString(SERVICE_ENDPOINT_KEY, ServicePath.servicePath);
        editor.apply();
    }

    public static String getStoragePath(Context context) {
        if (storagePath != null) {
            return storagePath;
        }

        if (context == null) {
            return null;
        }

        storagePath = context.getSharedPreferences(context.getPackageName() + PREFERENCE_FILE_KEY, Context.MODE_PRIVATE).getString(STORAGE_ENDPOINT_KEY, null);
        return storagePath;
    }

    public static void setStoragePath(Context context, String storagePath) {
        ServicePath.storagePath = storagePath;
        SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName() + PREFERENCE_FILE_KEY, Context.MODE_PRIVATE).edit();
        editor.putString(STORAGE_ENDPOINT_KEY, ServicePath.storagePath);
        editor.apply();
    }

    public static String getApplicationEndpoint(Context context) {
        if (applicationEndpoint != null) {
            return applicationEndpoint;
        }

        if (context == null) {
            return null;
        }

        applicationEndpoint = context.getSharedPreferences(context.getPackageName() + PREFERENCE_FILE_KEY, Context.MODE_PRIVATE).getString(APPLICATION_ENDPOINT_KEY, null);
        return applicationEndpoint;
    }

    public static void setApplicationEndpoint(Context context, String applicationEndpoint) {
        ServicePath.applicationEndpoint = applicationEndpoint;
        SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName() + PREFERENCE_FILE_KEY, Context.MODE_PRIVATE).edit();
        editor.putString(APPLICATION_ENDPOINT_KEY, ServicePath.applicationEndpoint);
        editor.apply();
    }

    /**
     * Loads the application endpoint from the bundled app.properties asset if none is stored yet.
     *
     * @param context
     */
    public static void setApplicationEndpointIfNotSet(Context context) {
        String applicationEndpoint = ServicePath.getApplicationEndpoint(context);

        // A value that is already cached or stored takes precedence, so the asset is read only
        // while no endpoint exists.
        if (applicationEndpoint != null) {
            return;
        }

        Properties properties = new Properties();
        try (InputStream inputStream = context.getAssets().open("app.properties")) {
            properties.load(inputStream);

            // If the asset lacks an "endpoint" property, getProperty returns null, nothing is
            // stored and getApplicationEndpoint keeps returning null.
            ServicePath.setApplicationEndpoint(context, properties.getProperty("endpoint"));

        } catch (Exception e) {
            // Any failure, such as a missing asset or a read error, is logged and swallowed, and
            // the endpoint stays unset.
            LogService.error(TAG, "setApplicationEndpointIfNotSet error: ", e);
        }
    }
}
