package com.drarania.purchase.restore;

import android.content.Context;

import com.drarania.purchase.ProductData;
import com.drarania.purchase.ProductDataManager;
import com.drarania.purchase.PurchaseCallbackManager;
import com.drarania.purchase.PurchaseData;
import com.drarania.purchase.PurchaseLogUtil;
import com.drarania.purchase.restore.db.RestorePurchaseDao;
import com.drarania.purchase.restore.db.RestorePurchaseDatabase;
import com.drarania.purchase.restore.db.RestorePurchaseEntity;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps {token, type} rows of purchases so that each paid purchase reaches the game once: "pending"
 * for a buy still waiting for its payment, "consumable" for a consumable granted and being
 * consumed. Database work runs on one background thread, in call order.
 */
public class PurchaseRestoreManager {
    private static final String TAG = "Purchase_PurchaseRestoreManager";
    static final String TYPE_CONSUMABLE = "consumable";

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private RestorePurchaseDatabase mDatabase;
    private volatile RestorePurchaseDao mDao;

    private static class Holder {
        private static final PurchaseRestoreManager INSTANCE = new PurchaseRestoreManager();
    }

    public static PurchaseRestoreManager get() {
        return Holder.INSTANCE;
    }

    public synchronized void init(Context context) {
        RestorePurchaseDatabase previous = mDatabase;
        mDatabase = RestorePurchaseDatabase.open(context);
        mDao = mDatabase.restorePurchaseDao();
        if (previous != null) {
            // After the work already queued for it.
            mExecutor.execute(previous::close);
        }
    }

    public void savePurchase(PurchaseData purchaseData, String type) {
        PurchaseLogUtil.log(TAG, "savePurchase " + type + ": " + purchaseData.getToken());
        RestorePurchaseDao dao = mDao;
        mExecutor.execute(() -> dao.save(new RestorePurchaseEntity(purchaseData.getToken(), type)));
    }

    /**
     * Called for each paid purchase a query finds, before it is consumed or acknowledged. A
     * consumable granted when it was bought is not granted again; any other purchase (a pending
     * one that went through, one whose buy answer was lost, an owned entitlement or subscription)
     * goes to the game's global listener.
     */
    public void restorePurchase(PurchaseData purchaseData) {
        RestorePurchaseEntity entity = queryPurchase(purchaseData.getToken());
        if (entity != null && TYPE_CONSUMABLE.equals(entity.getType())) {
            PurchaseLogUtil.log(TAG, "restorePurchase, granted before: " + purchaseData.getToken());
            return;
        }
        PurchaseLogUtil.log(TAG, "restorePurchase: " + purchaseData);
        PurchaseCallbackManager.get().onSuccess(purchaseData);
        ProductData productData = ProductDataManager.get().getProductData(purchaseData.getProductId());
        if (productData != null && productData.getType() == ProductData.ProductType.CONSUMABLE) {
            // Granted now: if its consume fails, the next query must not grant it again.
            savePurchase(purchaseData, TYPE_CONSUMABLE);
        } else if (entity != null) {
            RestorePurchaseDao dao = mDao;
            mExecutor.execute(() -> dao.delete(entity));
        }
    }

    /** The row of this token, or null; waits for the background thread. */
    RestorePurchaseEntity queryPurchase(String token) {
        RestorePurchaseDao dao = mDao;
        try {
            return mExecutor.submit(() -> dao.queryPurchase(token)).get();
        } catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException("restore query failed", e);
        }
    }
}
