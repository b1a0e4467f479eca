/*
 * Fetches the convertList for one system ID with authentication. It then replaces the cached link
 * settings of every service named in the response, giving each row the server's currentRequestDate
 * and the local time. Services absent from the response keep their rows. LIDPFWebService queues it
 * on a single-thread executor after it has already answered a link lookup from the network, so
 * there it only refreshes the cache, and its returned JSON is discarded.
 */
package com.zennolor.lightid.sdk.embedded.internal.webservice;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.zennolor.lightid.sdk.embedded.Authenticator;
import com.zennolor.lightid.sdk.embedded.SdkDatabaseHelper;
import com.zennolor.lightid.sdk.embedded.database.tables.LinkSettingTable;
import com.zennolor.lightid.sdk.embedded.internal.feedback.DateHelper;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class ConvertListSyncTask implements Callable {
    private final Authenticator authenticator;
    private final SdkDatabaseHelper dbHelper;
    private final String endpoint;
    private final String systemId;

    public ConvertListSyncTask(Authenticator auth, SdkDatabaseHelper dbHelper,
                               String endpoint, String systemId) {
        this.authenticator = auth;
        this.dbHelper = dbHelper;
        this.endpoint = endpoint;
        this.systemId = systemId;
    }

    @Override
    public JSONObject call() throws JSONException {
        Uri.Builder path = new Uri.Builder();
        path.appendPath("api/v1/sdk/convertList");
        path.appendQueryParameter("systemID", systemId);

        JSONObject result = WebApi.getJsonWithAuth(path.build(), endpoint, authenticator);
        // Parsed before the database is opened, so a response without this date throws
        // JSONException and nothing is written.
        Date currentRequestDate = DateHelper.parseIso8601(result.getString("currentRequestDate"));

        SQLiteDatabase dbw = dbHelper.getWritableDatabase();
        try {
            JSONObject convertList = result.getJSONObject("convertList");
            Iterator<String> convertServiceKeys = convertList.keys();
            if (convertServiceKeys.hasNext()) {
                Date now = DateHelper.now();
                LinkSettingTable lst = new LinkSettingTable(dbw);
                Set<String> serviceIds = new HashSet<String>();
                while (convertServiceKeys.hasNext()) {
                    String convertServiceId = convertServiceKeys.next();
                    // Deleting before inserting makes the stored set for a service mirror the
                    // response instead of growing. optJSONArray hands insertLinkSettings null when
                    // the value is not an array.
                    lst.deleteByServiceId(convertServiceId);
                    lst.insertLinkSettings(convertServiceId, convertList.optJSONArray(convertServiceId), currentRequestDate, now);
                    serviceIds.add(convertServiceId);
                }
                // Commits only when the list named at least one service. For an empty list, the
                // finally block ends the transaction without a commit.
                dbHelper.commitTransaction(dbw) ;
            }
        } finally {
            dbHelper.endTransactionQuietly(dbw);
        }
        return result;
    }
}
