/*
 * Loads camera parameters for a device model and OS version from JSON files bundled as raw
 * resources. loadCameraParams first calls findParentModel, which reads the model_device_table
 * resource, looks up the model, and picks a parent model from its PARENT_MODEL_LIST.
 * PARAMETER_TYPE decides how the list is searched: by version comparison or by regular expression.
 * It then opens the raw resource named after that parent and parses it. A missing model, no match,
 * a missing resource, or a read or parse error ends in null, logged at debug level or as an
 * exception. The table is read again on every call, because nothing is cached.
 */
package com.zennolor.lightid.sdk.embedded.cameraparams;

import android.content.Context;
import android.content.res.Resources;

import com.zennolor.lightid.sdk.embedded.R;
import com.zennolor.lightid.sdk.embedded.core.camera.manager.CameraParamsManager;
import com.zennolor.lightid.sdk.embedded.internal.feedback.logging.Logger;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CameraParamsLoader extends CameraParamsBase {

    /**
     * The tag is taken from CameraParamsManager, not this class, so this loader's log lines appear
     * under that manager's name.
     */
    private static final String TAG = CameraParamsManager.class.getSimpleName();

    private final Context context;

    public CameraParamsLoader(Context context) {
        this.context = context;
    }

    /**
     * Returns null when the table cannot be read or parsed, when the model has no entry, or when
     * PARAMETER_TYPE is neither 1 nor 2. The matchers return "" when no list entry fits, so
     * callers must treat both null and "" as not found.
     */
    private String findParentModel(final Resources resources, final String modelName, String osVersion) {
        JSONObject modelDeviceTable = null;
        try (final InputStream is = resources.openRawResource(R.raw.model_device_table)) {
            final String contents = IOUtils.toString(is, Charset.defaultCharset());
            final JSONObject jsons = new JSONObject(contents);
            modelDeviceTable = jsons.getJSONObject("MODEL_DEVICE_TABLE");
        } catch (Exception e) {
            Logger.logException(TAG, e);
            return null;
        }

        final JSONObject model = modelDeviceTable.optJSONObject(modelName);
        if(model == null) {
            final String logMessage = "Not found parent model [model=%s, osVer=%s]";
            Logger.log(Logger.LogLevel.DEBUG, TAG, logMessage, modelName, osVersion);
            return null;
        }

        String parentModelName = null;
        // optInt gives 0 when PARAMETER_TYPE is absent, which falls to the default branch and
        // leaves the result null.
        int matchMode = model.optInt("PARAMETER_TYPE");
        JSONArray parentModelList = model.optJSONArray("PARENT_MODEL_LIST");
        switch (matchMode) {
            case 1:
                // バージョン範囲で比較する方式
                parentModelName = matchOsVersionRange(osVersion, parentModelList);
                break;
            case 2:
                // 正規表現でマッチする方式
                parentModelName = matchOsVersionPattern(osVersion, parentModelList);
                break;
            default:
                break;
        }

        return parentModelName;
    }

    /**
     * The first entry whose version is no higher than the OS version wins, comparing major, then
     * minor, then patch; so list order decides. No match gives "".
     */
    private String matchOsVersionRange(String osVersion, JSONArray modelList) {
        if(modelList == null) { return ""; }
        String matchedModel = "";
        int[] version = parseVersion(osVersion);
        for (int i=0; i < modelList.length(); i++) {
            JSONObject entry = modelList.optJSONObject(i);
            int[] entryVersion = parseVersion(entry.optString("OS_VERSION"));
            // Worked case: osVersion "10.1" parses to [10,1,0]. An entry "11" gives [11,0,0] and
            // fails because 10 < 11. A later entry "10.0.5" gives [10,0,5] and matches because the
            // majors tie and minor 1 > 0.
            if (version[0] > entryVersion[0]
                    || (version[0] == entryVersion[0] && (version[1] > entryVersion[1]
                    || (version[1] == entryVersion[1] && version[2] >= entryVersion[2])))) {
                matchedModel = entry.optString("PARENT_MODEL");
                break;
            }
        }
        return matchedModel;
    }

    /**
     * Reads at most the first three dot-separated parts; missing parts, parts beyond the third,
     * and parts that are not all digits count as 0. So "12" becomes [12,0,0] and "9.0-beta"
     * becomes [9,0,0].
     */
    private int[] parseVersion(String version) {
        int[] ary = {0, 0, 0};
        String[] values = version.split("\\.");
        if(1 <= values.length) {
            if (NumberUtils.isDigits(values[0])) {
                ary[0] = NumberUtils.toInt(values[0]);
            }
        }
        if(2 <= values.length) {
            if (NumberUtils.isDigits(values[1])) {
                ary[1] = NumberUtils.toInt(values[1]);
            }
        }
        if(3 <= values.length) {
            if (NumberUtils.isDigits(values[2])) {
                ary[2] = NumberUtils.toInt(values[2]);
            }
        }
        return ary;
    }

    /**
     * Each OS_VERSION is compiled as a regular expression and tested with find, so it only has to
     * match somewhere in the version string. For example, "8" matches both "8.1" and "10.8" unless
     * the pattern is anchored. The first matching entry wins, and "" is returned when none match.
     */
    private String matchOsVersionPattern(String osVersion, JSONArray modelList) {
        if(modelList == null) { return ""; }
        String matchedModel = "";
        for (int i=0; i < modelList.length(); i++) {
            JSONObject entry = modelList.optJSONObject(i);
            java.util.regex.Pattern pattern = java.util.regex.Pattern.compile(entry.optString("OS_VERSION"));
            java.util.regex.Matcher matcher = pattern.matcher(osVersion);
            if(matcher.find()) {
                matchedModel = entry.optString("PARENT_MODEL");
                break;
            }
        }
        return matchedModel;
    }

    /**
     * Return the camera parameters of the parent model of the given model and OS version.
     * Return null when no parameters are found.
     */
    public JSONObject loadCameraParams(String modelName, String osVersion) {
        Resources resources = context.getResources();
        String parentModelName = findParentModel(resources, modelName, osVersion);
        // isEmpty covers both the null from findParentModel and the "" the matchers return on no
        // match.
        if (StringUtils.isEmpty(parentModelName)) {
            final String logMessage = "Not found parent model [model=%s, osVer=%s]";
            Logger.log(Logger.LogLevel.DEBUG, TAG, logMessage, modelName, osVersion);
            return null;
        }

        // A parent named "ModelA" maps to the raw resource camera_params_modela. Locale.ROOT keeps
        // the lowercasing independent of the device locale. getIdentifier returns 0 for an unknown
        // name, hence the check below.
        int resId = resources.getIdentifier(String.format("camera_params_%s", parentModelName.toLowerCase(Locale.ROOT)),
                "raw", context.getPackageName());
        if (resId < 1) {
            final String logMessage = "Not found camera parameter file [model=%s, osVer=%s]";
            Logger.log(Logger.LogLevel.DEBUG, TAG, logMessage, modelName, osVersion);
            return null;
        }

        JSONObject result = null;
        // The file is decoded with the platform default charset; a read or parse failure is logged
        // and leaves result null.
        try (final InputStream is = resources.openRawResource(resId)) {
            final String contents = IOUtils.toString(is, Charset.defaultCharset());
            result = new JSONObject(contents);
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }

        return result;
    }
}
