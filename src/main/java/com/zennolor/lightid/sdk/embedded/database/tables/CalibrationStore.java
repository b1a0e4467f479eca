package com.zennolor.lightid.sdk.embedded.database.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zennolor.lightid.sdk.embedded.internal.feedback.DateHelper;
import com.zennolor.lightid.sdk.embedded.internal.feedback.logging.Logger;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * a class to manipulate calibration data
 */
public class CalibrationStore extends SqlTable {
    private final static String TAG = CalibrationStore.class.getSimpleName();

    public CalibrationStore(SQLiteDatabase dbEntity) {
        super(dbEntity);
    }

    /**
     * store calibration data
     *
     * @param osVersion OS version
     * @param cameraParameter camera parameter
     * @param isDecodeWithPreviewEnabled in-device decoding flag
     * @param skew skew
     */
    public void saveCameraParameter(String osVersion, JSONObject cameraParameter, boolean isDecodeWithPreviewEnabled, long skew) {

        // now time
        Date now = DateHelper.now();

        ContentValues values = new ContentValues();
        values.put("os_version", osVersion);
        // A null cameraParameter throws here; nothing in this method catches it.
        values.put("camera_parameter", cameraParameter.toString());
        // Stored as 1 or 0. loadCameraParameter treats only 1 as true.
        values.put("decode_with_preview_enabled", isDecodeWithPreviewEnabled ? 1 : 0);
        values.put("skew", skew);
        // create_date is rewritten on every save, including updates of an existing row.
        values.put("create_date", now.getTime());

        // Rows are keyed by OS version: update the matching row, and insert only when none
        // matched.
        int result = update("camera_parameter", values,
                "os_version = ?", osVersion);

        if (result < 1) {
            // insert at least one data
            insert("camera_parameter", values);
        }
    }

    /**
     * load calibration data
     *
     * @param osVersion OS version
     * @return calibration data
     */
    public JSONObject loadCameraParameter(String osVersion) {
        Cursor cursor = null;
        JSONObject json = new JSONObject();

        try {
            cursor = query("camera_parameter",
                    "os_version = ?", osVersion, null);

            if (cursor.moveToFirst()) {
                json.put("osVersion", SqlTable.readString(cursor, "os_version"));
                // The parameter comes back as its JSON text, not as a JSONObject.
                json.put("cameraParameter", SqlTable.readString(cursor, "camera_parameter"));
                json.put("isDecodeWithPreviewEnabled", (1L == SqlTable.readLong(cursor, "decode_with_preview_enabled")));
                json.put("skew", SqlTable.readLong(cursor, "skew"));
                json.put("createDate",
                        DateHelper.formatIso8601(SqlTable.readDate(cursor, "create_date")));
            } else {
                // No row for this OS version gives null, which isDecodeWithPreviewEnabled maps to
                // false.
                return null;
            }
        } catch (JSONException e) {
            // On a JSON error the partly filled object is returned rather than null.
            Logger.logException(TAG, e);
        } finally {
            SqlTable.closeCursor(cursor);
        }
        return json;
    }

    /**
     * get a in-device decoding flag
     *
     * @param osVersion OS version
     * @return in-device decoding flag (if there is no data -> false)
     */
    public boolean isDecodeWithPreviewEnabled(String osVersion) {
        JSONObject json = loadCameraParameter(osVersion);
        if (json == null) {
            return false;
        }
        // optBoolean yields false if the key is missing.
        return json.optBoolean("isDecodeWithPreviewEnabled");
    }

}
