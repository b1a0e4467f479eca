package com.zennolor.lightid.sdk.embedded.database.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zennolor.lightid.sdk.embedded.constant.SDKMode;
import com.zennolor.lightid.sdk.embedded.internal.feedback.CryptoUtils;
import com.zennolor.lightid.sdk.embedded.internal.feedback.DateHelper;
import com.zennolor.lightid.sdk.embedded.internal.feedback.logging.Logger;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * a class to store datetime data
 */
public class DateRecordStore extends EncryptedTable {
    private static final String TAG = DateRecordStore.class.getSimpleName();

    public DateRecordStore(SQLiteDatabase dbEntity, CryptoUtils.CipherKeys key) {
        super(dbEntity, key);
    }

    /**
     * get a encrypted datetime string
     *
     * @param date last activate date
     * @return an encrypted datetime string
     */
    private String buildEncryptedDate(Date date) {
        JSONObject json = new JSONObject();
        // Stays empty if formatting or encryption throws, and that empty value is what gets saved.
        String encStatus = "";
        try {
            json.put("lastActivateDate", DateHelper.formatIso8601(date));
            encStatus = encrypt(json.toString());
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
        return encStatus;
    }

    /**
     * load encrypted status
     *
     * @param mode SDK mode
     * @return a decrypted status
     */
    private JSONObject loadStatus(SDKMode mode) {

        JSONObject json = new JSONObject();
        Cursor cursor = null;
        try {
            // Only the first matching row is read, so one row per sdk_mode is expected.
            cursor = query("activate_status", "sdk_mode = ?",
                    Integer.toString(mode.getValue()), null);
            if (cursor.moveToFirst()) {
                // The enum object itself is stored, not its getValue() number.
                json.put("sdkMode", mode);
                // decryptStatus returns an empty object on failure, so optString then yields "".
                json.put("lastActivateDate", decryptStatus(SqlTable.readString(cursor, "encrypt_status")).optString("lastActivateDate"));
            } else {
                // No stored row for this mode gives null, which getLastActivateDate passes on as a
                // null date.
                return null;
            }
        } catch (JSONException e) {
            // On a JSON error the partly filled object is returned, not null.
            Logger.logException(TAG, e);
        } finally {
            SqlTable.closeCursor(cursor);
        }
        return json;
    }

    /**
     * get a decrypted status
     *
     * @param encStatus an encrypted status
     * @return a decrypted status
     */
    private JSONObject decryptStatus(String encStatus) {
        JSONObject status = new JSONObject();

        String json = decrypt(encStatus);
        try {
            status = new JSONObject(json);
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
        return status;
    }

    /**
     * get a last activate date
     *
     * @param mode SDK mode
     * @return last activate date
     */
    public Date getLastActivateDate(SDKMode mode) {
        JSONObject status = loadStatus(mode);
        if (status == null) {
            return null;
        }
        return DateHelper.parseIso8601(status.optString("lastActivateDate"));
    }

    /**
     * save a last activate date
     *
     * @param mode SDK mode
     * @param date last activate date
     */
    public void saveLastActivateDate(SDKMode mode, Date date) {

        ContentValues values = new ContentValues();
        // sdk_mode is included so a freshly inserted row matches the "sdk_mode = ?" filter on
        // later reads and updates.
        values.put("sdk_mode", mode.getValue());
        values.put("encrypt_status", buildEncryptedDate(date));

        // Update first and insert only when no row matched, so repeated saves keep a single row
        // per mode.
        int result = update("activate_status", values, "sdk_mode = ?",
                Integer.toString(mode.getValue()));

        if (result < 1) {
            // insert at least one data
            insert("activate_status", values);
        }
    }

}
