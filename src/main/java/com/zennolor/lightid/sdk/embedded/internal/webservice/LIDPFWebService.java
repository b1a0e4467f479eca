/*
 * Implements the WebServiceBase operations over the web API at endpoint: link lookups for a system
 * ID, service info checks, activation, camera parameters, update settings, decode logging and AR
 * downloads. fetchLinks uses cached link settings when all cached groups are fresh; otherwise it
 * calls the convertURI API and refreshes the cache in the background. Each service is checked
 * through fetchConvertInfo, which syncs infolist on demand. Background work goes to four static
 * single-thread executors, created on first use and shared by all instances, so tasks of one kind
 * run in submission order.
 */
package com.zennolor.lightid.sdk.embedded.internal.webservice;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.zennolor.lightid.sdk.embedded.Authenticator;
import com.zennolor.lightid.sdk.embedded.SdkDatabaseHelper;
import com.zennolor.lightid.sdk.embedded.WebServiceBase;
import com.zennolor.lightid.sdk.embedded.model.ServiceInfo;
import com.zennolor.lightid.sdk.embedded.database.tables.AccessLogTable;
import com.zennolor.lightid.sdk.embedded.database.tables.LinkSettingTable;
import com.zennolor.lightid.sdk.embedded.database.tables.ServiceDataTable;
import com.zennolor.lightid.sdk.embedded.internal.feedback.DateHelper;
import com.zennolor.lightid.sdk.embedded.internal.feedback.logging.Logger;
import com.zennolor.lightid.sdk.embedded.constant.DecodeType;
import com.zennolor.lightid.sdk.embedded.internal.controller.CameraControllerBase.ArStateListener;
import com.zennolor.lightid.sdk.embedded.internal.controller.converter.ConvertResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LIDPFWebService extends WebServiceBase {
    private static final String TAG = "LIDPFWebService";

    /**
     * Static, so every instance shares the same queues; none of them is shut down in this class.
     */
    private static ExecutorService logExecutor = null;
    private static ExecutorService infoListExecutor = null;
    private static ExecutorService convertListExecutor = null;
    private static ExecutorService arExecutor = null;

    protected LIDPFWebService(Authenticator authenticator, SdkDatabaseHelper sdkDatabaseHelper, String endpoint) {
        super(authenticator, sdkDatabaseHelper, endpoint);
    }

    /**
     * Turns cached link settings into a JSON object that maps each service ID to its array of
     * settings, the shape fetchLinks iterates. Only an entry whose service is not yet in the map
     * is checked. It must belong to an effective service and be fresh, or the whole cache is
     * rejected with null so that fetchLinks goes to the network. Once a service is accepted, its
     * later entries are appended without checks.
     */
    private JSONObject groupByServiceId(List<JSONObject> linkSettings, Date now) throws ServiceException, JSONException {
        JSONObject convertServices = new JSONObject();

        for (JSONObject json : linkSettings) {
            String serviceId = json.getString("serviceID");
            Date currentRequestDate = DateHelper.parseIso8601(json.getString("currentRequestDate"));
            Date createDate = DateHelper.parseIso8601(json.getString("createDate"));

            if (convertServices.has(serviceId)) {
                JSONArray links = convertServices.getJSONArray(serviceId);
                links.put(json);
                continue;
            }

            JSONArray newLinks = new JSONArray();
            ServiceInfo info;

            try {
                info = fetchConvertInfo(serviceId, now);
            } catch (ServiceException ex) {
                Logger.logException(TAG, ex);
                if (ex.isUnauthorized()) {
                    throw ex;
                }
                continue;
            }

            // Entries whose service info is missing or not effective are dropped without rejecting
            // the cache.
            if (info != null && info.isEffectiveAt(now)) {
                // Cached link settings are stale when older than the service info or than one day
                if (currentRequestDate.compareTo(info.getLastModified()) < 0) {
                    return null;
                }
                // For example, a row created 86400 seconds or more before now is expired; one
                // created 86399 seconds before now is kept.
                if (now.compareTo(DateUtils.addSeconds(createDate, 86400)) >= 0) {
                    return null;
                }

                newLinks.put(json);
                convertServices.put(serviceId, newLinks);
            }
        }

        return convertServices;
    }

    /**
     * Whitelist of link-setting fields passed on to ConvertResult; removeUnknownKeys strips every
     * other key from each returned link object.
     */
    private static final String[] keepKeys = {
            "systemID", "languageAttribute", "convertAttribute",
            "linkStartDate", "linkEndDate", "redirectURI", "uriAttribute", "location",
            "positionType", "positionData",
            "title", "historyLink",
            "thumbnailSrc", "timestamp", "frameIDBranch",
    };

    /**
     * Keys are collected during the scan and removed afterwards, so the object is not changed
     * while its key iterator is in use. Each key is matched by a linear search of keepKeys.
     */
    private void removeUnknownKeys(JSONObject json) {
        Iterator<String> keys = json.keys();
        List<String> unknownKeys = new ArrayList<String>();

        while (keys.hasNext()) {
            String key = keys.next();
            boolean found = false;

            for (String knownKey : keepKeys) {
                if (knownKey.equals(key)) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                unknownKeys.add(key);
            }
        }

        for (String key : unknownKeys) {
            json.remove(key);
        }
    }

    /**
     * Returns null when no cached entry exists for serviceId.
     */
    private ServiceInfo getCachedEntry(String serviceId) {
        // Reads through the readable database with the authenticator's cipher key, the same key
        // InfoListSyncTask writes with.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        return new ServiceDataTable(db, authenticator.getCipherKey()).findServiceLicense(serviceId);
    }

    /**
     * Creates the log executor lazily under the class lock and queues one LogUploadTask; each task
     * uploads at most one batch of stored logs.
     */
    private void scheduleLogUpload() {
        synchronized (LIDPFWebService.class) {
            if (logExecutor == null)
                logExecutor = Executors.newSingleThreadExecutor();
        }

        Runnable task = new LogUploadTask(authenticator, dbHelper, endpoint);
        logExecutor.submit(task);
    }

    /**
     * Returns the cached information of the given service, refreshing it
     * through the infolist API when it is missing or not effective at {@code now}.
     */
    public ServiceInfo fetchConvertInfo(String serviceId, Date now) throws ServiceException {
        ServiceInfo info = getCachedEntry(serviceId);

        if (info != null && info.isEffectiveAt(now))
            return info;

        InfoListSyncTask task = new InfoListSyncTask(authenticator, dbHelper, endpoint, serviceId);

        // Runs the single-service infolist sync on the calling thread, so this method blocks on
        // the network, and its ServiceException propagates. The re-read can still be null or not
        // effective, and callers check for both.
        task.call();
        return getCachedEntry(serviceId);
    }

    /**
     * Returns one ConvertResult per service that is effective at now, each holding that service's
     * link settings reduced to keepKeys. The cache is used only when it has rows and
     * groupByServiceId accepts them. Otherwise the convertURI response is used directly, and a
     * ConvertListSyncTask is queued without waiting so the next call finds a refreshed cache.
     */
    @Override
    public List<ConvertResult> fetchLinks(String systemID, Date now, String cooperationServiceId) throws ServiceException, JSONException {
        JSONObject result = null;
        boolean needToConvert = false;

        // Find cached link-settings
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        LinkSettingTable linkSettingTable = new LinkSettingTable(db);

        List<JSONObject> localLinks = null;
        // A null or empty cooperationServiceId selects the lookup without a cooperation filter.
        if (StringUtils.isEmpty(cooperationServiceId)) {
            localLinks = linkSettingTable.findLinkSettings(systemID, now);
        } else {
            localLinks = linkSettingTable.findLinkSettings(systemID, now, cooperationServiceId);
        }

        if (CollectionUtils.isEmpty(localLinks)) {
            needToConvert = true;
        } else {
            result = groupByServiceId(localLinks, now);
            // groupByServiceId returns null for a stale cache, which forces the network path.
            needToConvert = (result == null);
        }

        if (needToConvert) {
            // Fetch link-settings from web service

            Uri.Builder path = new Uri.Builder();
            path.appendPath("api/v1/sdk/convertURI");
            path.appendQueryParameter("systemID", systemID);
            if (!StringUtils.isEmpty(cooperationServiceId)) {
                path.appendQueryParameter("cooperationServiceID", cooperationServiceId);
            }

            // The response is read as a map from service ID to link array, the same shape
            // groupByServiceId builds.
            result = WebApi.getJsonWithAuth(path.build(), endpoint, authenticator);
            ConvertListSyncTask task = new ConvertListSyncTask(authenticator, dbHelper, endpoint, systemID);

            // Sync cached link-settings with web service
            if (convertListExecutor == null) {
                convertListExecutor = Executors.newSingleThreadExecutor();
            }

            convertListExecutor.submit(task);
        }

        if (result == null) {
            return null;
        }

        Iterator<String> services = result.keys();
        List<ConvertResult> convertResults = new ArrayList<ConvertResult>();

        while (services.hasNext()) {
            String convertServiceId = services.next();
            // On the cached path this finds the entry that groupByServiceId already checked. On
            // the network path it may run an infolist sync for each service.
            ServiceInfo convertInfo = fetchConvertInfo(convertServiceId, now);
            if (convertInfo == null || !convertInfo.isEffectiveAt(now)) {
                continue;
            }

            // getJSONArray throws JSONException when a service's value is not an array.
            JSONArray links = result.getJSONArray(convertServiceId);

            for (int i = 0; i < links.length(); ++i) {
                removeUnknownKeys(links.getJSONObject(i));
            }

            convertResults.add(new ConvertResult(convertInfo, links));
        }

        return convertResults;
    }

    @Override
    public JSONObject requestJson(String serialnumber) {
        Uri.Builder path = new Uri.Builder();
        path.appendPath("api/v1/sdk/activate");
        // The session ID goes out as coreServiceID, osType is always sent as 1, and the serial
        // number goes out as licenseKey.
        path.appendQueryParameter("coreServiceID", authenticator.getSessionId());
        path.appendQueryParameter("osType", Integer.toString(1));
        path.appendQueryParameter("licenseKey", serialnumber);
        return WebApi.getJsonWithAuth(path.build(), endpoint, authenticator);
    }

    @Override
    public JSONObject requestJsonWithOption(String cameraModel, String OSVersion) {
        Uri.Builder path = new Uri.Builder();
        path.appendPath("api/v1/sdk/cameraparameter");
        path.appendQueryParameter("model", cameraModel);
        path.appendQueryParameter("osVersion", OSVersion);
        final HashMap<String, String> customHeaders = new HashMap<String, String>() {
            {
                // String.valueOf(1.5) sends the header value 1.5 as text.
                put("X-LIDPF-CameraParameterVersion", String.valueOf(1.5));
            }
        };
        return WebApi.getJsonWithHeaders(path.build(), endpoint, authenticator, customHeaders);
    }

    @Override
    public void close() {
        // No service ID is given, so the queued sync deletes and rebuilds all cached service data
        // and local-server rows after this call returns.
        InfoListSyncTask task = new InfoListSyncTask(authenticator, dbHelper, endpoint);

        if (infoListExecutor == null)
            infoListExecutor = Executors.newSingleThreadExecutor();

        infoListExecutor.submit(task);
    }

    @Override
    public void downloadArContents(String confUrl, ArStateListener listener) {
        ArContentDownloadTask task = new ArContentDownloadTask(confUrl, listener);

        if (arExecutor == null) {
            arExecutor = Executors.newSingleThreadExecutor();
        }

        arExecutor.submit(task);
    }

    @Override
    public void sendDecodeResult(String frameID, String videoID, String convertResult,
                                 DecodeType decodeType, String lightDecodeInfo, JSONArray sensorInfo) {
        // The log row is committed before the upload is queued. The upload task can then read it,
        // and a failed upload leaves it stored for a later try.
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        try {
            new AccessLogTable(db, authenticator.getCipherKey()).addLog(authenticator.getSessionId(),
                    frameID, videoID, convertResult, authenticator.getStartupSequence(), decodeType,
                    lightDecodeInfo, sensorInfo);
            dbHelper.commitTransaction(db);
        } finally {
            dbHelper.endTransactionQuietly(db);
        }

        scheduleLogUpload();
    }

    @Override
    public JSONObject fetchSettings() throws ServiceException {
        Uri.Builder path = new Uri.Builder();
        // Fetched without the authenticator from a fixed absolute address; the empty path leaves
        // that address unchanged.
        return WebApi.getJson(path.build(),
                "https://download.lightid-serv.biz/lightid_embedded_kit/update/v1/android/sdkUpdateInfo.json");
    }

    @Override
    public void release() {
        // Queues one more upload pass for stored access logs.
        scheduleLogUpload();
    }
}
