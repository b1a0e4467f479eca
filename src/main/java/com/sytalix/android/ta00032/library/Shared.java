package com.sytalix.android.ta00032.library;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The app's settings and state, kept in SharedPreferences. An unset string reads as "".
 */
public class Shared {

    private static final String PREFERENCES = "shared";
    private static final String UID = "uid";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key) {
        return preferences(context).getString(key, "");
    }

    public static void setString(Context context, String value, String key) {
        preferences(context).edit().putString(key, value).apply();
    }

    public static int getInt(Context context, String key) {
        return preferences(context).getInt(key, 0);
    }

    public static void setInt(Context context, int value, String key) {
        preferences(context).edit().putInt(key, value).apply();
    }

    // The id is made on the first call and kept from then on.
    public static synchronized String getUid(Context context) {
        String uid = getString(context, UID);
        if (uid.isEmpty()) {
            uid = UUID.randomUUID().toString();
            setString(context, uid, UID);
        }
        return uid;
    }
}
