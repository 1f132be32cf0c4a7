package com.drarania.purchase.restore.db;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * The restore store; Room loads RestorePurchaseDatabase_Impl by name. Its calls must run off the
 * main thread.
 */
@Database(entities = {RestorePurchaseEntity.class}, version = 1, exportSchema = false)
public abstract class RestorePurchaseDatabase extends RoomDatabase {
    static final String NAME = "purchase_restore.db";

    public abstract RestorePurchaseDao restorePurchaseDao();

    public static RestorePurchaseDatabase open(Context context) {
        return Room.databaseBuilder(context.getApplicationContext(), RestorePurchaseDatabase.class, NAME).build();
    }
}
