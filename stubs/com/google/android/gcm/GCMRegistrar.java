// Stand-in for the legacy GCM client library's registrar (com.google.android.gcm), which is not served, and for
// GCM's server, which can't be had here. It keeps the registration state in the app's preferences, issues or
// withdraws a registration id itself, and answers the app with the registration broadcast as GCM would.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.UUID;

public final class GCMRegistrar {

    public static final long DEFAULT_ON_SERVER_LIFESPAN_MS = 1000L * 3600 * 24 * 7;
    static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
    static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";
    static final String EXTRA_SPECIAL_MESSAGE = "message_type";
    static final String VALUE_DELETED_MESSAGES = "deleted_messages";
    static final String EXTRA_TOTAL_DELETED = "total_deleted";

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";
    private static final String PROPERTY_ON_SERVER = "onServer";
    private static final String PROPERTY_ON_SERVER_EXPIRATION_TIME = "onServerExpirationTime";
    private static final String PROPERTY_ON_SERVER_LIFESPAN = "onServerLifeSpan";

    private GCMRegistrar() {
    }

    /**
     * In this stub only the API level is checked; the GCM library's checkDevice also throws when
     * the Google Services Framework package is missing.
     */
    public static void checkDevice(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
        }
    }

    public static void checkManifest(Context context) {
        String packageName = context.getPackageName();
        String permission = packageName + ".permission.C2D_MESSAGE";
        PackageManager packageManager = context.getPackageManager();
        try {
            packageManager.getPermissionInfo(permission, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Application does not define permission " + permission);
        }
        for (String action : new String[] { INTENT_FROM_GCM_REGISTRATION_CALLBACK, INTENT_FROM_GCM_MESSAGE }) {
            Intent intent = new Intent(action).setPackage(packageName);
            if (packageManager.queryBroadcastReceivers(intent, 0).isEmpty()) {
                throw new IllegalStateException("No receiver allowed to receive " + action);
            }
        }
    }

    /**
     * This stub makes up the id and replies at once, while the GCM library sends a request to
     * Google's servers and the id arrives later through the callback.
     */
    public static void register(Context context, String... senderIds) {
        Intent intent = new Intent(INTENT_FROM_GCM_REGISTRATION_CALLBACK).setPackage(context.getPackageName());
        if (senderIds == null || senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty()) {
            intent.putExtra(EXTRA_ERROR, "INVALID_SENDER");
        } else {
            String registrationId = senderIds[0] + ":" + UUID.randomUUID();
            setRegistrationId(context, registrationId);
            intent.putExtra(EXTRA_REGISTRATION_ID, registrationId);
        }
        context.sendBroadcast(intent);
    }

    public static void unregister(Context context) {
        String registrationId = getRegistrationId(context);
        setRegistrationId(context, "");
        setRegisteredOnServer(context, false);
        context.sendBroadcast(new Intent(INTENT_FROM_GCM_REGISTRATION_CALLBACK).setPackage(context.getPackageName())
                .putExtra(EXTRA_UNREGISTERED, registrationId));
    }

    /**
     * This stub returns the stored id as is, while the GCM library also gives an empty string once
     * the app's version code changed since registering.
     */
    public static String getRegistrationId(Context context) {
        return preferences(context).getString(PROPERTY_REG_ID, "");
    }

    public static boolean isRegistered(Context context) {
        return getRegistrationId(context).length() > 0;
    }

    static void setRegistrationId(Context context, String registrationId) {
        preferences(context).edit().putString(PROPERTY_REG_ID, registrationId).commit();
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        long expirationTime = System.currentTimeMillis() + getRegisterOnServerLifespan(context);
        preferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag)
                .putLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, expirationTime).commit();
    }

    public static boolean isRegisteredOnServer(Context context) {
        SharedPreferences prefs = preferences(context);
        return prefs.getBoolean(PROPERTY_ON_SERVER, false)
                && System.currentTimeMillis() <= prefs.getLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, -1);
    }

    public static long getRegisterOnServerLifespan(Context context) {
        return preferences(context).getLong(PROPERTY_ON_SERVER_LIFESPAN, DEFAULT_ON_SERVER_LIFESPAN_MS);
    }

    public static void setRegisterOnServerLifespan(Context context, long lifespan) {
        preferences(context).edit().putLong(PROPERTY_ON_SERVER_LIFESPAN, lifespan).commit();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
