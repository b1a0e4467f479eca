/*
 * Base for schema migrations, each tagged with the version it produces; migrationClasses lists
 * MigrationV2 as its only entry.
 */
package com.zennolor.lightid.sdk.embedded.storage.setting.migration;

import android.database.sqlite.SQLiteDatabase;

public abstract class Migration {
    public static final Class<?>[] migrationClasses =
    {
        MigrationV2.class
    };
    private final int version;
    protected Migration(int version) {
        this.version = version;
    }

    public abstract void migrate(SQLiteDatabase db);

    /**
     * True when the given version is older, so MigrationV2 answers true for 1 and false for 2.
     */
    public boolean isNewerThan(int version) {
        return version < this.version;
    }
}
