/*
 * Keeps one row per service in service_data, holding the service name in plain text and the whole
 * service JSON encrypted with the inherited key. findServiceLicense decrypts that JSON back into a
 * ServiceInfo; the other methods delete rows and report the oldest creation time.
 */
package com.zennolor.lightid.sdk.embedded.database.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import com.zennolor.lightid.sdk.embedded.model.ServiceInfo;
import com.zennolor.lightid.sdk.embedded.internal.feedback.CryptoUtils;
import com.zennolor.lightid.sdk.embedded.internal.feedback.logging.Logger;

public class ServiceDataTable extends EncryptedTable {
    private static final String logTag = "i";

    public ServiceDataTable(SQLiteDatabase database, CryptoUtils.CipherKeys cryptoKey) {
        super(database, cryptoKey);
    }

    public void deleteAll() {
        delete("service_data", null, new String[]{});
    }

    public void insertServiceData(String coreServiceId, JSONObject serviceData, Date now) {
        // service_id is the primary key, so inserting a second record for the same service makes
        // insertOrThrow throw; replacing a record needs a delete first.
        ContentValues newValues = new ContentValues();
        newValues.put("service_id", coreServiceId);
        newValues.put("service_name", serviceData.optString("serviceName"));
        newValues.put("encrypt_license_info", encrypt(serviceData.toString()));
        newValues.put("create_date", now.getTime());
        insert("service_data", newValues);
    }

    public Date getMinCreateDate() {
        Cursor cursor = null;
        try {
            cursor = queryMin("service_data", "create_date", null, null);
            // An empty table still yields one MIN row; a time of 0 is reported as null.
            if (cursor.moveToFirst()) {
                long time = cursor.getLong(0);
                if (time == 0) {
                    return null;
                }
                return new Date(time);
            }
            return null;
        } finally {
            closeCursor(cursor);
        }
    }

    public void deleteByServiceId(String serviceId) {
        delete("service_data", "service_id = ?", serviceId);
    }

    public ServiceInfo findServiceLicense(String coreServiceId) {
        Cursor cursor = null;

        try {
            // The cast selects the single-argument overload, and the primary key means at most one
            // row matches. A JSONException is logged and null is returned, the same result as when
            // no row matches.
            cursor = query("service_data", "service_id = ?", coreServiceId, (String) null);
            if (cursor.moveToFirst()) {
                String encryptedLicense = readString(cursor, "encrypt_license_info");
                return new ServiceInfo(coreServiceId, decrypt(encryptedLicense));
            }
        } catch (JSONException e) {
            Logger.logException(logTag, e);
        } finally {
            closeCursor(cursor);
        }

        return null;
    }
}
