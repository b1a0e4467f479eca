/*
 * Exposes two methods that the page's JavaScript in a WebView can call, and forwards each call to
 * the app's FirebaseAnalytics instance. An event's parameters arrive as a JSON object string and
 * are converted into a Bundle before logging, while user properties pass straight through.
 */
package com.sytalix.android.ta00032;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * The page's "AnalyticsWebInterface": hands its events and user properties to Firebase Analytics.
 */
public class AnalyticsWebInterface {

    private static final String TAG = "AnalyticsWebInterface";

    private final FirebaseAnalytics mAnalytics;

    public AnalyticsWebInterface(Context context) {
        // One FirebaseAnalytics instance is fetched here and reused by every call from the page.
        mAnalytics = FirebaseAnalytics.getInstance(context);
    }

    @JavascriptInterface
    public void logEvent(String name, String jsonParams) {
        // A null, empty or unparseable jsonParams still logs the event, with an empty parameter
        // Bundle.
        mAnalytics.logEvent(name, bundleFromJson(jsonParams));
    }

    @JavascriptInterface
    public void setUserProperty(String name, String value) {
        mAnalytics.setUserProperty(name, value);
    }

    private Bundle bundleFromJson(String json) {
        // Covers both null and "" without trying to parse them.
        if (TextUtils.isEmpty(json)) {
            return new Bundle();
        }
        Bundle result = new Bundle();
        try {
            // Malformed JSON throws here, before any key is copied, so the catch below returns an
            // empty Bundle.
            JSONObject jsonObject = new JSONObject(json);
            for (Iterator<String> keys = jsonObject.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = jsonObject.get(key);
                // Only strings, ints and doubles are copied. For example
                // {"a":"x","n":2,"p":1.5,"ok":true} yields a, n and p, and "ok" is skipped with a
                // warning, as are nested objects, arrays and JSON null.
                if (value instanceof String) {
                    result.putString(key, (String) value);
                } else if (value instanceof Integer) {
                    result.putInt(key, (Integer) value);
                } else if (value instanceof Double) {
                    result.putDouble(key, (Double) value);
                } else {
                    Log.w(TAG, "Value for key " + key + " not one of [String, Integer, Double]");
                }
            }
        } catch (JSONException e) {
            Log.w(TAG, "Failed to parse JSON, returning empty Bundle.", e);
        }
        return result;
    }
}
