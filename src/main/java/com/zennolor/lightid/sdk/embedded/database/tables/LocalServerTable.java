/*
 * Records local servers in local_server, one row per MAC address for a service. Each row is keyed
 * by the SHA-256 hex of the address and holds the server URL, wrapped in JSON and encrypted with
 * the inherited key.
 */
package com.zennolor.lightid.sdk.embedded.database.tables;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import com.zennolor.lightid.sdk.embedded.internal.feedback.CryptoUtils;
import com.zennolor.lightid.sdk.embedded.internal.feedback.logging.Logger;

public class LocalServerTable extends EncryptedTable {
    private static final String logTag = ServiceDataTable.class.getSimpleName();

    public LocalServerTable(SQLiteDatabase database, CryptoUtils.CipherKeys cryptoKey) {
        super(database, cryptoKey);
    }

    /**
     * ローカルサーバ情報を暗号化する。
     * @param serverUrl    ローカルサーバURL
     * @return 暗号化された文字列
     */
    private String encryptServerInfo(String serverUrl){
        // Any failure while building or encrypting the JSON is logged and yields an empty string,
        // which is then stored as is.
        JSONObject jsonObject = new JSONObject();
        String serverInfo = "";

        try {
            jsonObject.put("serverUrl", serverUrl);
            serverInfo = encrypt(jsonObject.toString());
        } catch (Exception e) {
            Logger.logException(logTag, e);
        }

        return serverInfo;
    }

    public void deleteAll() {
        delete("local_server", null, new String[]{});
    }

    public void insertLocalServers(String coreServiceId, JSONArray macAddressList, String serverUrl, Date now) {
        for (int i = 0; i < macAddressList.length(); i++) {
            ContentValues newValues = new ContentValues();
            // The MAC address is hashed rather than encrypted. A repeated address in the list for
            // one service breaks the composite primary key, and insertOrThrow throws.
            String encryptMacAddress = CryptoUtils.sha256Hex(macAddressList.optString(i));
            newValues.put("encrypt_mac_address", encryptMacAddress);
            newValues.put("service_id", coreServiceId);
            newValues.put("encrypt_local_server_info", encryptServerInfo(serverUrl));
            newValues.put("create_date", now.getTime());

            insert("local_server", newValues);
        }
    }

    public void deleteByServiceId(String serviceId) {
        delete("local_server", "service_id = ?", serviceId);
    }
}
