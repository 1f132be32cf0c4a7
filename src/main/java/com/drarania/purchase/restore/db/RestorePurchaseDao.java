/*
 * Saves, deletes and looks up restore rows by their token.
 */
package com.drarania.purchase.restore.db;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

/**
 * Rows of restore_purchase; RestorePurchaseDao_Impl implements it.
 */
@Dao
public interface RestorePurchaseDao {

    /**
     * With REPLACE, saving a token that already has a row overwrites it; for example, a pending
     * row becomes a consumable one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void save(RestorePurchaseEntity restorePurchaseEntity);

    @Delete
    void delete(RestorePurchaseEntity restorePurchaseEntity);

    /**
     * Room returns null when no row has this token.
     */
    @Query("SELECT * FROM restore_purchase WHERE token = ?")
    RestorePurchaseEntity queryPurchase(String token);
}
