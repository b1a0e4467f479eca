package com.zennolor.lightid.sdk.embedded.internal.controller.ar;

import org.json.JSONObject;

/**
 * The AR file helpers the contents download uses, over ArWrapper.
 */
public class ArFileUtils {

    /**
     * The directory of the contents at this URL inside the current session.
     */
    public static String getArDirectory(String url) {
        return ArWrapper.getDataDir(url);
    }

    /**
     * The string value of the key, or "" when it is missing.
     */
    public static String getJsonString(JSONObject json, String key) {
        return ArWrapper.getStringOrEmpty(json, key);
    }
}
