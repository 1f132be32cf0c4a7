package com.drarania.purchase.restore.db;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A purchase kept for restore: its token and why it was kept ("pending" or "consumable").
 */
@Entity(tableName = "restore_purchase")
public class RestorePurchaseEntity {
    @PrimaryKey
    private String token;
    private String type;

    public RestorePurchaseEntity() {
    }

    public RestorePurchaseEntity(String token, String type) {
        this.token = token;
        this.type = type;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
