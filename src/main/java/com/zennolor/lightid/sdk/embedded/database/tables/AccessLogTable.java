package com.zennolor.lightid.sdk.embedded.database.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.zennolor.lightid.sdk.embedded.constant.DecodeType;
import com.zennolor.lightid.sdk.embedded.constant.StartupSequence;
import com.zennolor.lightid.sdk.embedded.internal.feedback.CryptoUtils;
import com.zennolor.lightid.sdk.embedded.internal.feedback.DateHelper;
import com.zennolor.lightid.sdk.embedded.internal.feedback.logging.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * a class to manipulate access_log records
 */
public class AccessLogTable extends EncryptedTable {
    /**
     * Used as the log tag for every message written by this class.
     */
    private final static String TAG = AccessLogTable.class.getSimpleName();

    /**
     * a class constructor
     *
     * @param dbEntity a dbEntity instance
     * @param key an encryption key
     */
    public AccessLogTable(SQLiteDatabase dbEntity, CryptoUtils.CipherKeys key) {
        super(dbEntity, key);
    }

    /**
     * Insert a log record
     *
     * @param destinationValue a destination
     * @param serviceId a core service ID
     * @param cooperationServiceId a cooperation service ID
     * @param languageAttribute a language attribute
     * @param convertAttribute a convert attribute
     * @param startupSequence a startup sequence
     * @param decodeType a decode type
     * @param idBranchNo a branch number
     * @param result a result array
     * @return log number, error (-1)
     */
    private long insertLog(int destinationValue, String serviceId, String cooperationServiceId, String languageAttribute,
                           String convertAttribute, StartupSequence startupSequence, DecodeType decodeType,
                           String idBranchNo, JSONArray result) {
        // One instant feeds both the encrypted JSON timestamp and the timestamp column, so the two
        // always match.
        Date now = new Date();

        // If building or encrypting the data fails part-way, whatever was already put into the
        // JSON is still encrypted.
        String encLogData = buildLogData(now, serviceId, cooperationServiceId, languageAttribute, convertAttribute,
                startupSequence, decodeType, idBranchNo, result);
        // When there is no encrypted text, nothing is inserted and -1 is returned, the same value
        // the method documents for an error.
        if (StringUtils.isEmpty(encLogData)) {
            Logger.writeLog(Logger.LogLevel.WARN, TAG, "No Log Data!!");
            return -1;
        }

        ContentValues values = new ContentValues();
        values.put("destination", destinationValue);
        // The service_id column holds the cooperation ID when one is given, otherwise the core ID.
        // The JSON keeps both.
        if (!StringUtils.isEmpty(cooperationServiceId)) {
            // Set a cooperation service ID
            values.put("service_id", cooperationServiceId);
        } else {
            // Set a core service ID
            values.put("service_id", serviceId);
        }
        // Stored as epoch milliseconds. getLogs formats it back to ISO 8601.
        values.put("timestamp", now.getTime());
        values.put("encrypt_log_data", encLogData);

        // Return the inserted log number
        return insert("access_log", values);
    }

    /**
     * create a log record
     *
     * @param now current date
     * @param coreServiceId a core service ID
     * @param cooperationServiceId a cooperation service ID
     * @param languageAttribute a language attribute
     * @param convertAttribute a convert attribute
     * @param startupSequence a startup sequence
     * @param decodeType a decode type
     * @param idBranchNo a branch number
     * @param result a result array
     * @return log data
     */
    private String buildLogData(Date now, String coreServiceId, String cooperationServiceId, String languageAttribute,
                                String convertAttribute, StartupSequence startupSequence, DecodeType decodeType,
                                String idBranchNo, JSONArray result) {
        JSONObject json = new JSONObject();

        try {
            json.put("timestamp", DateHelper.formatIso8601(now));
            // Spaces are stripped from the model, e.g. "AB 12 X" becomes "AB12X".
            json.put("model", Build.MODEL.replace(" ", ""));
            // No separator is added, e.g. release "13" gives "Android13".
            json.put("osVersion", "Android" + Build.VERSION.RELEASE);
            json.put("coreServiceID", coreServiceId);
            // The key is left out entirely when the cooperation ID is null or empty.
            if (! StringUtils.isEmpty(cooperationServiceId)) {
                json.put("cooperationServiceID", cooperationServiceId);
            }
            json.put("languageAttribute", languageAttribute);
            json.put("convertAttribute", convertAttribute);
            // A null startupSequence or decodeType throws here. The catch below logs it, and the
            // fields put before that are still encrypted.
            json.put("startupSequence", startupSequence.getValue());
            json.put("decodeType", decodeType.getValue());
            // idBranchNo is written only for FrameID decoding and only when it is non-null.
            if (decodeType.equals(DecodeType.FrameID) && idBranchNo != null) {
                json.put("idBranchNo", idBranchNo);
            }
            json.put("result", result);
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
        return encrypt(json.toString());
    }


    /**
     * Add a log record
     *
     * @param coreServiceId a core service ID
     * @param cooperationServiceId a cooperation service ID
     * @param languageAttribute a language attribute
     * @param convertAttribute a convert attribute
     * @param startupSequence a startup sequence
     * @param decodeType a decode type
     * @param idBranchNo a branch number
     * @param result a result array
     * @return log number, error (-1)
     */
    public long addLog(String coreServiceId, String cooperationServiceId, String languageAttribute, String convertAttribute,
                       StartupSequence startupSequence, DecodeType decodeType, String idBranchNo, JSONArray result) {
        // Destination 0 is the only value getLogs reads back, so logs added here are the ones it
        // returns.
        return insertLog(0, coreServiceId, cooperationServiceId, languageAttribute, convertAttribute,
                startupSequence, decodeType, idBranchNo, result);
    }


    /**
     * Get log records
     *
     * @param count a number of records
     * @return list of log records
     */
    public List<JSONObject> getLogs(int count) {

        List<JSONObject> logList = new ArrayList<>();
        Cursor cursor = null;

        try {
            // Only rows with destination 0 are selected. count and "timestamp" are passed through
            // to queryWithLimit.
            cursor = queryWithLimit("access_log",
                         "destination = ?", new String[]{Integer.toString(0)},
                         "timestamp", count);

            // look through all the data
            for (boolean record = cursor.moveToFirst(); record; record = cursor.moveToNext()) {
                JSONObject logData = new JSONObject();
                logData.put("logNo", SqlTable.readLong(cursor, "log_no"));
                logData.put("serviceID", SqlTable.readString(cursor, "service_id"));
                logData.put("timestamp", DateHelper.formatIso8601(SqlTable.readDate(cursor, "timestamp")));
                // The decrypted text is added as a plain string, not parsed into a JSONObject.
                logData.put("logData", decrypt(SqlTable.readString(cursor, "encrypt_log_data")));
                logList.add(logData);
            }

        } catch (JSONException e) {
            Logger.logException(TAG, e);
        } finally {
            SqlTable.closeCursor(cursor);
        }
        return logList;
    }

    /**
     * delete a log record
     *
     * @param logNo a log number
     */
    public void deleteLog(long logNo) {
        // logNo is the value insertLog returned and getLogs lists as "logNo".
        delete("access_log",
                "log_no = ?", Long.toString(logNo));
    }

}
