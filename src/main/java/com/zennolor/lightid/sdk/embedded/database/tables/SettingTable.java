/*
 * Stores the service setup for each core service id in an encrypted SQLite table named setting and
 * reads it back as one flat JSONObject. saveSetting and updateActivateResult encrypt the activate
 * result and the id data as JSON text before writing. loadSetting decrypts both columns of the
 * first row and merges them with the plain columns, and getAccessKey builds on loadSetting. The
 * encrypt and decrypt helpers come from EncryptedTable, using the keys handed to the constructor.
 * The statements array is the schema change that MigrationV2 executes.
 */
package com.zennolor.lightid.sdk.embedded.database.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zennolor.lightid.sdk.embedded.internal.feedback.CryptoUtils;
import com.zennolor.lightid.sdk.embedded.internal.feedback.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingTable extends EncryptedTable {
    /**
     * These must run in this order: the old table is renamed first so the new one can take its
     * name, the rows are copied across, and the copy is dropped last. The old encrypt_id_data
     * values land in encrypt_activate_result, while the new encrypt_id_data column takes its
     * default ''.
     */
    public static final String[] statements = new String[] {
            "ALTER TABLE setting RENAME TO tmp_setting",
            "CREATE TABLE IF NOT EXISTS setting (core_service_id TEXT NOT NULL, encrypt_activate_result TEXT NOT NULL, encrypt_id_data TEXT NOT NULL DEFAULT '', agreement_random_code INTEGER NOT NULL DEFAULT 0, agreement_version TEXT NOT NULL DEFAULT '0', PRIMARY KEY (core_service_id))",
            "INSERT INTO setting(core_service_id,encrypt_activate_result,agreement_random_code,agreement_version) SELECT core_service_id,encrypt_id_data,agreement_random_code,agreement_version FROM tmp_setting",
            "DROP TABLE tmp_setting",
    };
    private final static String logTag = "j";

    public SettingTable(SQLiteDatabase db, CryptoUtils.CipherKeys keys) {
        super(db, keys);
    }

    /**
     * Any encryption failure is logged and stored as an empty string, which loadSetting reads back
     * as an empty object instead of decrypting it.
     */
    private String encryptJson(JSONObject data) {
        String encrypted;
        try {
            encrypted = encrypt(data.toString());
        } catch (Exception e) {
            Logger.logException(logTag, e);
            encrypted = "";
        }
        return encrypted;
    }

    /**
     * Wraps the value as {"uuid": value} before encrypting, so loadSetting can read it back under
     * the uuid key; failures yield an empty string, as in encryptJson.
     */
    private String encryptUuid(String uuid) {
        String encrypted;
        JSONObject data = new JSONObject();
        try {
            data.put("uuid", uuid);
            encrypted = encrypt(data.toString());
        } catch (Exception e) {
            Logger.logException(logTag, e);
            encrypted = "";
        }
        return encrypted;
    }

    /**
     * Text that does not parse as JSON after decryption is logged, and an empty JSONObject is
     * returned rather than null.
     */
    private JSONObject decryptJson(String encryptedJson) {
        JSONObject result = new JSONObject();
        String decode = decrypt(encryptedJson);
        try {
            result = new JSONObject(decode);
        } catch (Exception e) {
            Logger.logException(logTag, e);
        }
        return result;
    }

    /**
     * Returns null when the table has no row, and reads only the first row. If the activate result
     * has no accessKey, getString throws, the JSONException is logged, and the object comes back
     * with only coreServiceID set.
     */
    public JSONObject loadSetting() {
        JSONObject jsonResultData = new JSONObject();

        Cursor cursor = null;
        try {
            cursor = this.query("setting");
            if (!cursor.moveToFirst()) {
                // no data
                return null;
            }

            jsonResultData.put("coreServiceID", SqlTable.readString(cursor, "core_service_id"));


            String encryptedActivateResult = SqlTable.readString(cursor, "encrypt_activate_result");
            JSONObject jsonActivateResult;

            if (StringUtils.isEmpty(encryptedActivateResult)) {
                jsonActivateResult = new JSONObject();
            } else {
                jsonActivateResult = decryptJson(encryptedActivateResult);
            }

            String encryptedIdData = SqlTable.readString(cursor, "encrypt_id_data");
            JSONObject jsonIdData;

            if (StringUtils.isEmpty(encryptedIdData)) {
                jsonIdData = new JSONObject();
            } else {
                jsonIdData = decryptJson(encryptedIdData);
            }

            jsonResultData.put("accessKey", jsonActivateResult.getString("accessKey"));
            if (jsonActivateResult.has("allowedDecodeType"))
                jsonResultData.put("allowedDecodeType", jsonActivateResult.getJSONArray("allowedDecodeType"));
            // A missing uuid becomes an empty string rather than an absent key.
            jsonResultData.put("uuid", jsonIdData.has("uuid") ? jsonIdData.getString("uuid") : "");

            // Both agreement values come back as strings. saveSetting does not write
            // agreement_version, so a row it creates holds the column default '0'.
            jsonResultData.put("agreement_random_code", SqlTable.readString(cursor, "agreement_random_code"));
            jsonResultData.put("agreement_version", SqlTable.readString(cursor, "agreement_version"));
        } catch (JSONException e) {
            Logger.logException(logTag, e);
        } finally {
            SqlTable.closeCursor(cursor);
        }

        return jsonResultData;
    }

    /**
     * idDataJson is stored whole as the uuid value, not merged as JSON. core_service_id is the
     * primary key, so this writes a new row; updateActivateResult is the path that changes an
     * existing row's activate result.
     */
    public void saveSetting(String coreServiceID, JSONObject activateResult, String idDataJson, int agreement_random_code) {
        final String encryptedIdDataJson = encryptUuid(idDataJson);
        final String encryptedActivateJson = encryptJson(activateResult);
        ContentValues cv = new ContentValues();
        cv.put("core_service_id", coreServiceID);
        cv.put("encrypt_activate_result", encryptedActivateJson);
        cv.put("encrypt_id_data", encryptedIdDataJson);
        cv.put("agreement_random_code", agreement_random_code);
        insert("setting", cv);
    }

    /**
     * Rewrites only encrypt_activate_result in the row whose core_service_id matches; the other
     * columns are untouched.
     */
    public void updateActivateResult(JSONObject activateResult, String coreServiceID) {
        final String encryptedActivateJson = encryptJson(activateResult);
        ContentValues cv = new ContentValues();
        cv.put("encrypt_activate_result", encryptedActivateJson);
        update("setting", cv, "core_service_id = ?", coreServiceID);
    }

    /**
     * Yields an empty string both when no row exists and when loadSetting returned without an
     * accessKey, because optString defaults to "".
     */
    public String getAccessKey() {
        JSONObject result = loadSetting();
        if (result == null) {
            return "";
        }
        return result.optString("accessKey");
    }
}
