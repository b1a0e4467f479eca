/*
 * Holds the schema as CREATE TABLE strings and a base class that subclasses use to read and write
 * tables. Each write and query wrapper passes straight to the wrapped SQLiteDatabase, logging its
 * arguments before the call and its result or row count after it at debug level. Static helpers
 * read typed cursor columns by name and close cursors without throwing. Dates are written as
 * INTEGER epoch milliseconds, which readDate turns back into Date objects.
 */
package com.zennolor.lightid.sdk.embedded.database.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Arrays;
import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;

import com.zennolor.lightid.sdk.embedded.internal.feedback.DateHelper;
import com.zennolor.lightid.sdk.embedded.internal.feedback.logging.Logger;

public class SqlTable {
    private static final String tag = "e";

    public static String createCalibrationLogSql =
            "CREATE TABLE IF NOT EXISTS calibration_log (" +
            "  log_no INTEGER NOT NULL, " +
            "  timestamp INTEGER NOT NULL, " +
            "  encrypt_log_data TEXT NOT NULL, " +
            "  PRIMARY KEY (log_no AUTOINCREMENT)" +
            ")";

    public static String createAccessLogSql =
            "CREATE TABLE IF NOT EXISTS access_log (" +
            "  log_no INTEGER NOT NULL, " +
            "  destination INTEGER NOT NULL, " +
            "  service_id TEXT NOT NULL, " +
            "  timestamp INTEGER NOT NULL, " +
            "  encrypt_log_data TEXT NOT NULL, " +
            "  PRIMARY KEY (log_no AUTOINCREMENT)" +
            ")";

    /**
     * Keyed by sdk_mode, so each mode holds at most one encrypted status row.
     */
    public static String createActivateStatusSql =
            "CREATE TABLE IF NOT EXISTS activate_status (" +
            "  sdk_mode INTEGER NOT NULL, " +
            "  encrypt_status TEXT NOT NULL, " +
            "  PRIMARY KEY (sdk_mode)" +
            ")";

    /**
     * Keyed by os_version, so at most one parameter set is kept per OS version string.
     */
    public static String createCameraParameterSql =
            "CREATE TABLE IF NOT EXISTS camera_parameter (" +
            "  os_version TEXT NOT NULL, " +
            "  camera_parameter TEXT NOT NULL, " +
            "  decode_with_preview_enabled INTEGER NOT NULL, " +
            "  skew INTEGER NOT NULL, " +
            "  create_date INTEGER NOT NULL, " +
            "  PRIMARY KEY (os_version)" +
            ")";

    /**
     * Read and written by ServiceDataTable; the primary key allows one row per service.
     */
    public static String createServiceDataSql =
            "CREATE TABLE IF NOT EXISTS service_data (" +
            "  service_id TEXT NOT NULL, " +
            "  service_name TEXT, " +
            "  encrypt_license_info TEXT NOT NULL, " +
            "  create_date INTEGER NOT NULL, " +
            "  PRIMARY KEY (service_id)" +
            ")";

    /**
     * Read and written by LinkSettingTable. The frame_id_branch column that class also writes is
     * not declared here; alterAddFrameIdBranchSql adds it. Date columns hold epoch milliseconds.
     */
    public static String createLinkSettingSql =
            "CREATE TABLE IF NOT EXISTS link_setting (" +
            "  link_no INTEGER NOT NULL, " +
            "  service_id TEXT NOT NULL, " +
            "  system_id TEXT NOT NULL, " +
            "  language_attribute TEXT NOT NULL, " +
            "  convert_attribute TEXT NOT NULL, " +
            "  link_start_date INTEGER, " +
            "  link_end_date INTEGER, " +
            "  redirect_uri TEXT NOT NULL, " +
            "  uri_attribute TEXT NOT NULL, " +
            "  title TEXT, " +
            "  history_link INTEGER, " +
            "  thumbnail_src TEXT, " +
            "  location TEXT, " +
            "  position_type TEXT, " +
            "  position_data TEXT, " +
            "  timestamp INTEGER NOT NULL, " +
            "  current_request_date INTEGER NOT NULL, " +
            "  create_date INTEGER NOT NULL, " +
            "  PRIMARY KEY (link_no AUTOINCREMENT)" +
            ")";

    /**
     * Copies the columns and current rows of link_setting at creation, so link_setting must exist
     * first. SQLite's CREATE TABLE AS does not carry over the primary key or NOT NULL constraints,
     * and IF NOT EXISTS leaves an existing copy untouched.
     */
    public static String createOfflineLinkSettingSql = "CREATE TABLE IF NOT EXISTS offline_link_setting AS SELECT * FROM link_setting";

    /**
     * Read and written by LocalServerTable; the composite key allows one row per hashed MAC
     * address and service.
     */
    public static String createLocalServerSql =
            "CREATE TABLE IF NOT EXISTS local_server (" +
            "  encrypt_mac_address TEXT NOT NULL, " +
            "  service_id TEXT NOT NULL, " +
            "  encrypt_local_server_info TEXT NOT NULL, " +
            "  create_date INTEGER NOT NULL, " +
            "  PRIMARY KEY (encrypt_mac_address, service_id)" +
            ")";

    /**
     * The defaults let a row be inserted with only core_service_id and encrypt_id_data.
     */
    public static String createSettingSql =
            "CREATE TABLE IF NOT EXISTS setting (" +
            "  core_service_id TEXT NOT NULL, " +
            "  encrypt_id_data TEXT NOT NULL, " +
            "  agreement_random_code INTEGER NOT NULL DEFAULT 0, " +
            "  agreement_version TEXT NOT NULL DEFAULT '0', " +
            "  PRIMARY KEY (core_service_id)" +
            ")";

    /**
     * language_attribute falls back to 'default' when an insert leaves it out.
     */
    public static String createAttributeSettingSql =
            "CREATE TABLE IF NOT EXISTS attribute_setting (" +
            "  attribute_no INTEGER NOT NULL, " +
            "  language_attribute TEXT NOT NULL DEFAULT 'default', " +
            "  convert_attribute TEXT, " +
            "  PRIMARY KEY (attribute_no AUTOINCREMENT)" +
            ")";

    private SQLiteDatabase database;

    public SqlTable(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Reads the column as epoch milliseconds; the column must be in the cursor's projection.
     */
    protected static Date readDate(Cursor cursor, String colName) {
        long timestamp = cursor.getLong(cursor.getColumnIndex(colName));
        return new Date(timestamp);
    }

    /**
     * Skips null or already closed cursors and logs close failures instead of rethrowing them, so
     * a call from a finally block never replaces an exception already in flight.
     */
    protected static void closeCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            try {
                cursor.close();
            } catch (Exception e) {
                Logger.logException(tag, e);
            }
        }
    }

    /**
     * 作成から1日を過ぎたリンク設定レコードを除去
     * @param db データベース
     */
    public static void purgeExpiredLinkSettings(final SQLiteDatabase db) {
        // 86400 seconds is one day: with now at 100,000,000 ms the cutoff is 13,600,000 ms, and
        // only rows created earlier are removed. Failures are logged and swallowed, so callers
        // never see them.
        Date now = DateHelper.now();
        LinkSettingTable linkSettingTable = new LinkSettingTable(db);
        try {
            linkSettingTable.deleteCreatedBefore(DateUtils.addSeconds(now, -86400));
        } catch (Exception e) {
            Logger.logException(tag, e);
        }
    }

    protected static int readInt(Cursor cursor, String colName) {
        return cursor.getInt(cursor.getColumnIndex(colName));
    }

    protected static long readLong(Cursor cursor, String colName) {
        return cursor.getLong(cursor.getColumnIndex(colName));
    }

    protected static String readString(Cursor cursor, String colName) {
        return cursor.getString(cursor.getColumnIndex(colName));
    }

    /**
     * Wraps the single argument in an array, so the clause must have exactly one placeholder.
     */
    protected int update(String tableName, ContentValues values, String whereClause, String whereArg) {
        return update(tableName, values, whereClause, new String[]{whereArg});
    }

    /**
     * Returns the number of rows changed; a null whereClause updates every row.
     */
    protected int update(String tableName, ContentValues values, String whereClause, String[] whereArgs) {
        Logger.log(Logger.LogLevel.DEBUG, tag, "Update start %s [values->%s, where->%s, args->%s]", tableName, values.toString(), whereClause, Arrays.toString(whereArgs));

        int count = database.update(tableName, values, whereClause, whereArgs);

        Logger.log(Logger.LogLevel.DEBUG, tag, "Update end %s [values->%s, where->%s, args->%s, result->%s]", tableName, values.toString(), whereClause, Arrays.toString(whereArgs), count);
        return count;
    }

    /**
     * Single-argument form for a clause with one placeholder.
     */
    protected int delete(String tableName, String whereClause, String whereArg) {
        return delete(tableName, whereClause, new String[]{whereArg});
    }

    protected int delete(String tableName, String whereClause, String[] whereArgs) {
        Logger.log(Logger.LogLevel.DEBUG, tag, "Delete start %s [where->%s, args->%s]", tableName, whereClause, Arrays.toString(whereArgs));

        // Returns the number of rows removed; a null whereClause with no arguments removes every
        // row.
        int count = database.delete(tableName, whereClause, whereArgs);

        Logger.log(Logger.LogLevel.DEBUG, tag, "Delete end %s [where->%s, args->%s, count->%s]", tableName, whereClause, Arrays.toString(whereArgs), count);
        return count;
    }

    protected long insert(String tableName, ContentValues values) {
        Logger.log(Logger.LogLevel.DEBUG, tag, "Insert start %s [values->%s]", tableName, values.toString());

        // insertOrThrow throws SQLException on a constraint violation instead of returning -1, so
        // a duplicate key stops the caller; on success the result is the new row ID.
        long result = database.insertOrThrow(tableName, null, values);

        Logger.log(Logger.LogLevel.DEBUG, tag, "Insert end %s [values->%s, result->%s]", tableName, values.toString(), result);
        return result;
    }

    protected Cursor query(String tableName) {
        // Selects every column and every row, unordered.
        return query(tableName, null, new String[]{}, null);
    }

    protected Cursor query(String tableName, String whereClause, String whereArg, String orderBy) {
        return query(tableName, whereClause, new String[]{whereArg}, orderBy);
    }

    protected Cursor query(String tableName, String whereClause, String[] whereArgs, String orderBy) {
        Logger.log(Logger.LogLevel.DEBUG, tag, "Select start %s [where->%s, args->%s, orderBy->%s]", tableName, whereClause, Arrays.toString(whereArgs), orderBy);

        // A null column list selects every column, so readers look columns up by name.
        Cursor cursor = database.query(tableName, null, whereClause, whereArgs, null, null, orderBy);

        Logger.log(Logger.LogLevel.DEBUG, tag, "Select end %s [where->%s, args->%s, orderBy->%s, count->%s]", tableName, whereClause, Arrays.toString(whereArgs), orderBy, cursor != null ? cursor.getCount() : 0);
        return cursor;
    }

    protected Cursor queryWithLimit(String tableName, String whereClause, String[] whereArgs, String orderBy, int limit) {
        Logger.log(Logger.LogLevel.DEBUG, tag, "Select start %s [where->%s, args->%s, orderBy->%s, limit->%s]", tableName, whereClause, Arrays.toString(whereArgs), orderBy, limit);

        // The limit is passed as a string, the form SQLiteDatabase.query takes.
        Cursor cursor = database.query(tableName, null, whereClause, whereArgs, null, null, orderBy, Integer.toString(limit));

        Logger.log(Logger.LogLevel.DEBUG, tag, "Select end %s [where->%s, args->%s, orderBy->%s, limit->%s, count->%s]", tableName, whereClause, Arrays.toString(whereArgs), orderBy, limit, cursor != null ? cursor.getCount() : 0);
        return cursor;
    }

    protected Cursor queryMin(String tableName, String colName, String whereClause, String[] whereArgs) {
        Logger.log(Logger.LogLevel.DEBUG, tag, "Select min start %s [where->%s, args->%s]", tableName, whereClause, whereArgs);
        // Selects the single column min(colName), which callers read by index 0 because its name
        // is the expression. An aggregate without GROUP BY returns exactly one row, holding NULL
        // when nothing matches.
        String[] columns = new String[]{String.format("min(%s)", colName)};
        Cursor cursor = database.query(tableName, columns, whereClause, whereArgs, null, null, null);
        Logger.log(Logger.LogLevel.DEBUG, tag, "Select min end %s [where->%s, args->%s, count->%s]", tableName, whereClause, whereArgs, cursor != null ? cursor.getCount() : 0);
        return cursor;
    }

    protected int updateAll(String tableName, ContentValues values) {
        // A null where clause updates every row of the table.
        return update(tableName, values, null, new String[]{});
    }
}
