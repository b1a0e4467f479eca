/*
 * Stores and reads link settings in the link_setting table on top of the SqlTable helpers.
 * insertLinkSettings turns each JSON setting into a row, parsing ISO-8601 dates to epoch
 * milliseconds and tagging every row with the given service ID. findLinkSettings reads back the
 * rows for a system ID whose link window contains a given instant and rebuilds JSON objects with
 * the same key names, plus the stored service ID and the request and creation times. Other methods
 * delete rows by service, by creation time or all at once, and report the oldest creation time.
 */
package com.zennolor.lightid.sdk.embedded.database.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.zennolor.lightid.sdk.embedded.internal.feedback.DateHelper;
import com.zennolor.lightid.sdk.embedded.internal.feedback.logging.Logger;

public class LinkSettingTable extends SqlTable {
    private static final String logTag = DateRecordStore.class.getSimpleName();

    /**
     * The link_setting create statement declares no frame_id_branch column, so this statement must
     * run on the database before insertLinkSettings, which always writes that column; otherwise
     * insertOrThrow throws.
     */
    public static String alterAddFrameIdBranchSql =
            "ALTER TABLE link_setting ADD COLUMN frame_id_branch TEXT";

    public LinkSettingTable(SQLiteDatabase database) {
        super(database);
    }

    /**
     * Builds the filter system_id = ? AND link_start_date <= ? AND link_end_date >= ? and binds
     * the instant's epoch milliseconds to both date bounds, so only rows whose window contains
     * that instant match. A non-empty service ID adds one more clause and argument. Rows come back
     * ordered by service_id, and a JSONException ends the loop but still returns the objects built
     * so far.
     */
    private List<JSONObject> queryLinkSettings(String tableName, String systemId, Date time, String serviceId) {
        List<JSONObject> results = new ArrayList<>();
        Cursor cursor = null;

        try {
            String where = "";
            String[] whereArgs = {};

            // システムIDの指定
            where += String.format("%s = ? ", "system_id");
            String timeStr = Long.toString(time.getTime());
            whereArgs = new String[]{
                    systemId,
                    timeStr,
                    timeStr
            };

            // 取得開始日時の指定
            where += String.format("AND %s <= ? ", "link_start_date");

            // 取得有効期限の指定
            where += String.format("AND %s >= ? ", "link_end_date");

            // サービスIDの指定
            if (!StringUtils.isEmpty(serviceId)) {
                where += String.format("AND %s = ? ", "service_id");
                // Grows the argument array by one so the service ID binds to the fourth
                // placeholder: three arguments become four, ending with the service ID.
                String[] temp = whereArgs;
                whereArgs = new String[whereArgs.length + 1];
                System.arraycopy(temp, 0, whereArgs, 0, temp.length);
                whereArgs[whereArgs.length - 1] = serviceId;
            }

            cursor = query(tableName, where, whereArgs, "service_id");

            // レコードの処理
            for (boolean ret = cursor.moveToFirst(); ret; ret = cursor.moveToNext()) {
                JSONObject result = new JSONObject();
                result.put("serviceID", readString(cursor, "service_id"));
                result.put("systemID", readString(cursor, "system_id"));
                result.put("languageAttribute", readString(cursor, "language_attribute"));
                result.put("convertAttribute", readString(cursor, "convert_attribute"));
                result.put("linkStartDate", DateHelper.formatIso8601(readDate(cursor, "link_start_date")));
                result.put("linkEndDate", DateHelper.formatIso8601(readDate(cursor, "link_end_date")));
                result.put("redirectURI", readString(cursor, "redirect_uri"));
                result.put("uriAttribute", readString(cursor, "uri_attribute"));
                result.put("title", readString(cursor, "title"));
                result.put("historyLink", readInt(cursor, "history_link"));
                // Optional columns are copied only when not NULL, so a key left out on insert
                // stays absent after the round trip.
                String location;
                if ((location = readString(cursor, "location")) != null) {
                    result.put("location", location);
                }
                String strPositionType;
                if ((strPositionType = readString(cursor, "position_type")) != null) {
                    result.put("positionType", strPositionType);
                }
                String strPositionData;
                if ((strPositionData = readString(cursor, "position_data")) != null) {
                    result.put("positionData", strPositionData);
                }
                String strThumbnailSrc;
                if ((strThumbnailSrc = readString(cursor, "thumbnail_src")) != null) {
                    result.put("thumbnailSrc", strThumbnailSrc);
                }
                result.put("timestamp", DateHelper.formatIso8601(readDate(cursor, "timestamp")));
                result.put("currentRequestDate", DateHelper.formatIso8601(readDate(cursor, "current_request_date")));
                result.put("createDate", DateHelper.formatIso8601(readDate(cursor, "create_date")));
                // Rows that existed before frame_id_branch was added by ALTER TABLE hold NULL here
                // and get no frameIDBranch key.
                String strFrameIdBranch = readString(cursor, "frame_id_branch");
                if (strFrameIdBranch != null) {
                    result.put("frameIDBranch", strFrameIdBranch);
                }
                results.add(result);
            }
        } catch (JSONException e) {
            Logger.logException(logTag, e);
        } finally {
            closeCursor(cursor);
        }
        return results;
    }

    public List<JSONObject> findLinkSettings(String systemId, Date now) {
        // An empty service ID skips the service filter, so matching settings for every service are
        // returned.
        return findLinkSettings(systemId, now, "");
    }

    public List<JSONObject> findLinkSettings(String systemId, Date now, String serviceId) {
        return queryLinkSettings("link_setting", systemId, now, serviceId);
    }

    public void deleteAll() {
        // A null where clause deletes every row; the empty argument array binds nothing.
        delete("link_setting", null, new String[]{});
    }

    /**
     * Writes one row per element, each tagged with coreServiceId rather than any ID inside the
     * JSON, and stores currentRequestDate and now as epoch milliseconds on every row of the batch.
     * Because insert uses insertOrThrow, a failing row throws and stops the loop after the earlier
     * rows were already inserted.
     */
    public void insertLinkSettings(String coreServiceId, JSONArray linkSettings, Date currentRequestDate, Date now) {
        for (int i = 0; i < linkSettings.length(); i++) {
            JSONObject linkSetting = linkSettings.optJSONObject(i);
            ContentValues newValues = new ContentValues();
            newValues.put("service_id", coreServiceId);
            newValues.put("system_id", linkSetting.optString("systemID"));
            newValues.put("language_attribute", linkSetting.optString("languageAttribute"));
            newValues.put("convert_attribute", linkSetting.optString("convertAttribute"));
            // Stored as epoch milliseconds so queryLinkSettings can compare them numerically with
            // the bound instant.
            newValues.put("link_start_date", DateHelper.parseIso8601(linkSetting.optString("linkStartDate")).getTime());
            newValues.put("link_end_date", DateHelper.parseIso8601(linkSetting.optString("linkEndDate")).getTime());
            newValues.put("redirect_uri", linkSetting.optString("redirectURI"));
            newValues.put("uri_attribute", linkSetting.optString("uriAttribute"));
            if (linkSetting.has("location")) {
                newValues.put("location", linkSetting.optString("location"));
            }
            if (linkSetting.has("positionType")) {
                newValues.put("position_type", linkSetting.optString("positionType"));
            }
            if (linkSetting.has("positionData")) {
                newValues.put("position_data", linkSetting.optString("positionData"));
            }
            if (linkSetting.has("thumbnailSrc")) {
                newValues.put("thumbnail_src", linkSetting.optString("thumbnailSrc"));
            }
            newValues.put("title", linkSetting.optString("title"));
            newValues.put("history_link", linkSetting.optInt("historyLink"));
            newValues.put("timestamp", DateHelper.parseIso8601(linkSetting.optString("timestamp")).getTime());
            newValues.put("current_request_date", currentRequestDate.getTime());
            newValues.put("create_date", now.getTime());
            // A missing frameIDBranch is stored as "*" rather than NULL, so rows written here
            // always carry that key when read back.
            newValues.put("frame_id_branch", linkSetting.has("frameIDBranch") ? linkSetting.optString("frameIDBranch") : "*");

            insert("link_setting", newValues);
        }
    }

    /**
     * 指定日より前のレコードを除去
     * @param datetime
     */
    public void deleteCreatedBefore(Date datetime) {
        // Strict comparison in epoch milliseconds: a row created exactly at datetime is kept.
        String where = "create_date < ?";
        delete("link_setting", where, Long.toString(datetime.getTime()));
    }

    public Date getMinCreateDate() {
        Cursor cursor = null;
        try {
            // MIN yields one row even on an empty table; a time of 0, as read from a NULL minimum,
            // is reported as null instead of as the epoch.
            cursor = queryMin("link_setting", "create_date", null, null);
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
        // Removes every setting stored under the service ID that insertLinkSettings was given.
        delete("link_setting", "service_id = ?", serviceId);
    }
}
