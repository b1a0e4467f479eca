package com.zennolor.lightid.sdk.embedded;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zennolor.lightid.sdk.embedded.database.tables.SqlTable;
import com.zennolor.lightid.sdk.embedded.storage.setting.migration.Migration;
import com.zennolor.lightid.sdk.embedded.storage.setting.migration.MigrationV2;
import com.zennolor.lightid.sdk.embedded.internal.feedback.logging.Logger;

/**
 * SQLiteOpenHelper implementations for IDSDK
 */
public class SdkDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Tag used for every log call from this class.
     */
    private static final String TAG = SdkDatabaseHelper.class.getSimpleName();
    private static SdkDatabaseHelper instance;

    /**
     * Constructor (Singletonly).
     * @param context Application contexts.
     */
    private SdkDatabaseHelper(Context context) {
        // Schema version 2. A database stored at a lower version triggers onUpgrade, and a new
        // file triggers onCreate.
        super(context, "lightid_sdk_db", null, 2,
                new DatabaseErrorHandler() {
                    public void onCorruption(SQLiteDatabase dbObj) {
                        //nop
                    }
                });

    }

    /**
     * Method to obtain the instance of this class.
     * @param context Application context.
     * @return This class instance.
     */
    static SdkDatabaseHelper getInstance(Context context) {
        // Lazily created; the context from the first call is the one kept, and later contexts are
        // ignored.
        if (instance == null) {
            instance = new SdkDatabaseHelper(context);
        }
        return instance;
    }

    /**
     * Creates all tables of this SQLiteOpenHelper instance.
     */
    private void createTables(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(SqlTable.createAccessLogSql);
        sqLiteDatabase.execSQL(SqlTable.createActivateStatusSql);
        sqLiteDatabase.execSQL(SqlTable.createCalibrationLogSql);
        sqLiteDatabase.execSQL(SqlTable.createCameraParameterSql);
        sqLiteDatabase.execSQL(SqlTable.createServiceDataSql);
        sqLiteDatabase.execSQL(SqlTable.createLinkSettingSql);
        sqLiteDatabase.execSQL(SqlTable.createOfflineLinkSettingSql);
        sqLiteDatabase.execSQL(SqlTable.createLocalServerSql);
        sqLiteDatabase.execSQL(SqlTable.createSettingSql);
        sqLiteDatabase.execSQL(SqlTable.createAttributeSettingSql);
    }

    /**
     * Transaction complete method for database.
     * @param sqLiteDatabase SQLiteDatabase instance.
     */
    public void commitTransaction(SQLiteDatabase sqLiteDatabase) {
        // Must come before endTransaction; without it, endTransaction rolls the transaction back.
        sqLiteDatabase.setTransactionSuccessful();
        sqLiteDatabase.endTransaction();
    }

    /**
     * Transaction completion method for database (quietly)
     * @param sqLiteDatabase SQLiteDatabase instance.
     */
    public void endTransactionQuietly(SQLiteDatabase sqLiteDatabase) {
        // Accepts null so it can be called from cleanup paths even when opening failed.
        if (sqLiteDatabase == null) {
            return;
        }
        try {
            // Only ends an open transaction, so calling this after commitTransaction does nothing.
            // Any transaction still open is rolled back because it was never marked successful.
            if (sqLiteDatabase.inTransaction()) {
                sqLiteDatabase.endTransaction();
            }
        } catch (Exception e) {
            // Errors are logged and swallowed so cleanup never throws.
            Logger.logException(TAG, e);
        }
    }

    /**
     * Opens the database and begins a transaction on it.
     */
    @Override
    public SQLiteDatabase getWritableDatabase() {
        // Each call returns a database with a transaction already begun. The caller must finish it
        // with commitTransaction or endTransactionQuietly.
        SQLiteDatabase sqliteDatabase = super.getWritableDatabase();
        sqliteDatabase.beginTransaction();
        return sqliteDatabase;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
        // A new database is created directly at version 2, so onUpgrade never runs for it. The
        // version 2 data step is applied here instead.
        new MigrationV2().migrate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.log(Logger.LogLevel.DEBUG, TAG,"[onUpgrade]Method start (v%s -> v%s)",
                oldVersion, newVersion);

        // Execute each Migration class data update in order.
        for (Class<?> migrationClass : Migration.migrationClasses) {
            Migration migration = null;
            try {
                // Each migration class needs a public no-argument constructor.
                migration = (Migration) migrationClass.getConstructor().newInstance();
            } catch (Exception e) {
                Logger.logException(TAG, e);
                // A class that cannot be built stops the upgrade instead of silently skipping a
                // step.
                throw new RuntimeException(e);
            }

            // Only migrations for which isNewerThan(oldVersion) is true run. The rest are already
            // in the stored schema.
            if (migration.isNewerThan(oldVersion)) {
                Logger.log(Logger.LogLevel.DEBUG, TAG,"[onUpgrade]Upgrade start class=%s",
                        migration.getClass().getSimpleName());
                migration.migrate(db);
            }
        }
        Logger.log(Logger.LogLevel.DEBUG, TAG,"[onUpgrade]Method end (v%s -> v%s)", oldVersion,
                                                                                    newVersion);
    }
}
