/*
 * Calls the infolist API with authentication, either for one service or for all of them. It
 * rebuilds the cached service data and local-server rows from the response's serviceList in a
 * single database transaction. Rows in the requested scope are deleted first. Each listed service
 * is then inserted, marked when it is the session's own service, and stored with its optional
 * local-server info. LIDPFWebService runs it synchronously for one service in fetchConvertInfo,
 * and in the background for a full refresh in close.
 */
package com.zennolor.lightid.sdk.embedded.internal.webservice;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.zennolor.lightid.sdk.embedded.Authenticator;
import com.zennolor.lightid.sdk.embedded.SdkDatabaseHelper;
import com.zennolor.lightid.sdk.embedded.WebServiceBase.ServiceException;
import com.zennolor.lightid.sdk.embedded.database.tables.LocalServerTable;
import com.zennolor.lightid.sdk.embedded.database.tables.ServiceDataTable;
import com.zennolor.lightid.sdk.embedded.internal.feedback.DateHelper;
import com.zennolor.lightid.sdk.embedded.internal.feedback.logging.Logger;

import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * InfoListSyncTask is wrapper class of infolist API.
 */
class InfoListSyncTask implements Callable<JSONObject> {
    private static final  String TAG = InfoListSyncTask.class.getSimpleName();

    private final Authenticator authenticator;
    private final SdkDatabaseHelper dbHelper;
    private final String endpoint;
    /**
     * Null or empty means a full sync: no serviceID query parameter is sent and all cached rows
     * are deleted.
     */
    private String serviceId = null;

    public InfoListSyncTask(Authenticator authenticator, SdkDatabaseHelper sdkDatabaseHelper, String endpoint) {
        this(authenticator, sdkDatabaseHelper, endpoint, null);
    }

    public InfoListSyncTask(Authenticator authenticator, SdkDatabaseHelper sdkDatabaseHelper, String endpoint, String serviceId) {
        this.authenticator = authenticator;
        this.dbHelper = sdkDatabaseHelper;
        this.endpoint = endpoint;
        this.serviceId = serviceId;
    }

    @Override
    public JSONObject call() throws ServiceException {
        Uri.Builder path = new Uri.Builder();
        path.appendPath("api/v1/sdk/infolist");
        if(!StringUtils.isEmpty(serviceId)){
            path.appendQueryParameter("serviceID", serviceId);
        }

        JSONObject result = WebApi.getJsonWithAuth(path.build(), endpoint, authenticator);
        // One timestamp, taken right after the response arrives, is shared by every row inserted
        // in this sync.
        Date now = DateHelper.now();

        SQLiteDatabase dbw = null;
        try {
            dbw = dbHelper.getWritableDatabase();
            ServiceDataTable serviceDataTable = new ServiceDataTable(dbw, authenticator.getCipherKey());
            LocalServerTable localServerTable = new LocalServerTable(dbw, authenticator.getCipherKey());

            // The delete scope matches the request scope, so a single-service sync never drops
            // rows of other services.
            if(!StringUtils.isEmpty(serviceId)){
                serviceDataTable.deleteByServiceId(serviceId);
                localServerTable.deleteByServiceId(serviceId);
            }else {
                serviceDataTable.deleteAll();
                localServerTable.deleteAll();
            }

            JSONObject serviceList = result.getJSONObject("serviceList");
            Iterator<String> serviceIds = serviceList.keys();
            while(serviceIds.hasNext()){
                String coreServiceId = serviceIds.next();
                JSONObject serviceData = serviceList.getJSONObject(coreServiceId);
                // The service whose ID equals the session ID gets applicationType 1 added to its
                // stored JSON, which sets it apart from the others.
                if(authenticator.getSessionId().equals(coreServiceId)){
                    serviceData.put("applicationType", 1);
                }
                serviceDataTable.insertServiceData(coreServiceId, serviceData, now);
                JSONObject localServerInfo = serviceData.optJSONObject("localServerInfo");
                // localServerInfo is optional. When it is present, it must carry serverUrl and
                // macAddressList, or getString or getJSONArray throws JSONException.
                if(localServerInfo != null){
                    String serverUrl = localServerInfo.getString("serverUrl");
                    localServerTable.insertLocalServers(coreServiceId, localServerInfo.getJSONArray("macAddressList"), serverUrl, now);
                }
            }
            dbHelper.commitTransaction(dbw);
        } catch(JSONException ex){
            Logger.logException(TAG, ex);
            throw new ServiceException(ex);
        } finally {
            dbHelper.endTransactionQuietly(dbw);
        }

        return result;
    }
}
