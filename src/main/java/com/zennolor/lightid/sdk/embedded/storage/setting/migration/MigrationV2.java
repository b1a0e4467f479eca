/*
 * Upgrades the database to version 2. It executes SettingTable's statements in order, empties the
 * link setting table, then executes LinkSettingTable.alterAddFrameIdBranchSql.
 */
package com.zennolor.lightid.sdk.embedded.storage.setting.migration;

import android.database.sqlite.SQLiteDatabase;

import com.zennolor.lightid.sdk.embedded.database.tables.LinkSettingTable;
import com.zennolor.lightid.sdk.embedded.database.tables.SettingTable;

public class MigrationV2 extends Migration {
    public MigrationV2() {
        super(2);
    }

    @Override
    public void migrate(SQLiteDatabase db) {
        for(String statement : SettingTable.statements) {
            db.execSQL(statement);
        }
        new LinkSettingTable(db).deleteAll();
        db.execSQL(LinkSettingTable.alterAddFrameIdBranchSql);
    }
}
