/*
 * Uploads one batch of stored access logs, at most 10 per run, and deletes them locally only after
 * the post succeeds. Each row's logData string is parsed into JSON and wrapped in a logList array,
 * which is posted with the device's current time. When parsing or posting fails, the rows stay
 * stored for a later run. LIDPFWebService queues this task after each decode result and on
 * release.
 */
package com.zennolor.lightid.sdk.embedded.internal.webservice;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.zennolor.lightid.sdk.embedded.Authenticator;
import com.zennolor.lightid.sdk.embedded.SdkDatabaseHelper;
import com.zennolor.lightid.sdk.embedded.database.tables.AccessLogTable;
import com.zennolor.lightid.sdk.embedded.internal.feedback.DateHelper;
import com.zennolor.lightid.sdk.embedded.internal.feedback.logging.Logger;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.json.JSONArray;
import org.json.JSONObject;

class LogUploadTask implements Runnable {
    private static final String TAG = LogUploadTask.class.getSimpleName();

    private final Authenticator authenticator;
    private final SdkDatabaseHelper dbHelper;
    private final String endpoint;

    LogUploadTask(Authenticator auth, SdkDatabaseHelper dbHelper, String endpoint) {
        this.authenticator = auth;
        this.dbHelper = dbHelper;
        this.endpoint = endpoint;
    }

    /**
     * Returns null when any row lacks logData or holds text that is not a JSON object, so the
     * whole batch is skipped for this run.
     */
    private JSONObject buildLogPayload(List<JSONObject> logs) {
        try {
            JSONArray jsonLogArray = new JSONArray();

            for (JSONObject log : logs) {
                String logJson = log.getString("logData");
                JSONObject access = new JSONObject(logJson);
                jsonLogArray.put(access);
            }

            JSONObject payload = new JSONObject();
            payload.put("logList", jsonLogArray);

            return payload;
        } catch (Exception ex) {
            Logger.logException(TAG, ex);
            return null;
        }
    }

    @Override
    public void run() {
        // Only one batch is sent per run; any further rows wait for the next queued task.
        int BULK_LOG_READ_LIMIT = 10;

        List<JSONObject> logs = new AccessLogTable(dbHelper.getReadableDatabase(),
                authenticator.getCipherKey()).getLogs(BULK_LOG_READ_LIMIT);
        if (CollectionUtils.isEmpty(logs)) return;

        JSONObject payload = buildLogPayload(logs);
        if (payload == null) return;

        Uri.Builder path = new Uri.Builder();
        path.appendPath("api/v1/log/application/access");
        // terminalDate is the device clock in ISO 8601, sent alongside the logs.
        path.appendQueryParameter("terminalDate", DateHelper.formatIso8601(DateHelper.now()));

        try {
            WebApi.postJson(path.build(), endpoint, payload, authenticator);
        } catch (Exception ex) {
            Logger.logException(TAG, ex);
            return;
        }

        // Deletion goes by each row's logNo, so rows added while the post was running are not in
        // logs and stay stored.
        SQLiteDatabase dbw = dbHelper.getWritableDatabase();
        try {
            AccessLogTable logTable = new AccessLogTable(dbw, authenticator.getCipherKey());
            for (JSONObject log : logs) {
                logTable.deleteLog(log.getLong("logNo"));
            }
            dbHelper.commitTransaction(dbw);
        } catch (Exception ex) {
            // If any delete throws, commitTransaction is skipped and finally ends the transaction
            // without it.
            Logger.logException(TAG, ex);
        } finally {
            dbHelper.endTransactionQuietly(dbw);
        }
    }
}
