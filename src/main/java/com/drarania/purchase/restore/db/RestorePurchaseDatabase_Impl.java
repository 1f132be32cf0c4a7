/*
 * Builds the SQLite open helper for the restore store by hand. A version-1 delegate creates the
 * single restore_purchase table, a RoomOpenHelper checks the stored identity hash, and the
 * configured open-helper factory makes the helper. The DAO is created once, lazily, and then
 * shared. clearAllTables empties the one table and must run off the main thread.
 */
package com.drarania.purchase.restore.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Written in the form Room's compiler gives, which this project does not run.
 */
public final class RestorePurchaseDatabase_Impl extends RestorePurchaseDatabase {
    /** Stored in the file on create; Room refuses a file whose hash differs. */
    private static final String IDENTITY_HASH = "6f1d2c0a8e4b4a3f9c7d5e2b1a0f3c91";

    private volatile RestorePurchaseDao mRestorePurchaseDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        RoomOpenHelper.Delegate delegate = new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                // token is the primary key and may not be null; type may be null.
                db.execSQL("CREATE TABLE IF NOT EXISTS `restore_purchase` (`token` TEXT NOT NULL, `type` TEXT, PRIMARY KEY(`token`))");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS `restore_purchase`");
            }

            @Override
            public void onCreate(SupportSQLiteDatabase db) {
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // Starts Room's change tracking each time the file is opened.
                internalInitInvalidationTracker(db);
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                // Reports the schema as valid without inspecting the table, so a file is accepted
                // on its identity hash alone.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        };
        SupportSQLiteOpenHelper.Configuration configuration = SupportSQLiteOpenHelper.Configuration.builder(config.context)
                .name(config.name)
                .callback(new RoomOpenHelper(config, delegate, IDENTITY_HASH, IDENTITY_HASH))
                .build();
        return config.sqliteOpenHelperFactory.create(configuration);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Only restore_purchase is tracked, with no shadow tables and no views.
        return new InvalidationTracker(this, new HashMap<>(0), new HashMap<>(0), "restore_purchase");
    }

    @Override
    public void clearAllTables() {
        // Throws if this is called on the main thread.
        assertNotMainThread();
        SupportSQLiteDatabase db = getOpenHelper().getWritableDatabase();
        db.execSQL("DELETE FROM `restore_purchase`");
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        return Collections.singletonMap(RestorePurchaseDao.class, RestorePurchaseDao_Impl.getRequiredConverters());
    }

    @Override
    public RestorePurchaseDao restorePurchaseDao() {
        // Double-checked locking. The volatile field lets later callers skip the lock, and the
        // second check inside the lock stops two threads that both saw null from creating two
        // DAOs.
        if (mRestorePurchaseDao == null) {
            synchronized (this) {
                if (mRestorePurchaseDao == null) {
                    mRestorePurchaseDao = new RestorePurchaseDao_Impl(this);
                }
            }
        }
        return mRestorePurchaseDao;
    }
}
