/*
 * Checks that each purchase is recorded by its token in the restore database with a type
 * ("pending" or "consumable") and reaches the delivery list once. Each test sets the store's
 * answer through StandInStore.sAnswer, buys through the base class's buy, and reads the saved row
 * back with savedType. The re-query tests call queryAllPurchases and then idle() before asserting,
 * so the queued restore work has run. The last test skips the purchase flow: it writes a row,
 * closes the database, reopens it and reads the row on one background thread.
 */
package com.drarania.purchase.restore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drarania.purchase.PurchaseData;
import com.drarania.purchase.PurchaseDispatcher;
import com.drarania.purchase.PurchaseError;
import com.drarania.purchase.PurchaseTestBase;
import com.drarania.purchase.restore.db.RestorePurchaseDatabase;
import com.drarania.purchase.restore.db.RestorePurchaseEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import standin.StandInStore;

@RunWith(RobolectricTestRunner.class)
public class PurchaseRestoreTest extends PurchaseTestBase {

    /**
     * Returns null when no row exists for the token, so an equality check on the type also fails
     * when nothing was saved at all.
     */
    private static String savedType(String token) {
        RestorePurchaseEntity entity = PurchaseRestoreManager.get().queryPurchase(token);
        return entity == null ? null : entity.getType();
    }

    @Test
    public void paidConsumableIsConsumedAndSaved() {
        init(parameter());
        StandInStore.sAnswer = StandInStore.Answer.PAID;

        // With a PAID answer the buy ends with the item consumed (gone from OWNED), its row typed
        // "consumable" and exactly one delivery.
        PurchaseData data = (PurchaseData) buy("gems_100");

        assertTrue(StandInStore.OWNED.isEmpty());
        assertEquals("consumable", savedType(data.getToken()));
        assertEquals(1, mDelivered.size());
    }

    @Test
    public void pendingIsSavedAndDeliveredOnceWhenPurchased() {
        init(parameter());
        StandInStore.sAnswer = StandInStore.Answer.PENDING;
        // A pending buy comes back as a PurchaseError with code 400, yet the store keeps the item
        // in OWNED, the row is typed "pending" and nothing is delivered.
        assertEquals(400, ((PurchaseError) buy("gems_100")).getCode());
        String token = StandInStore.OWNED.get(0).token;
        assertEquals("pending", savedType(token));
        assertTrue(mDelivered.isEmpty());

        StandInStore.completePending();
        // The callback is replaced before the re-query, so its inner assertion runs at delivery
        // time and proves the item was still owned, that is, delivered before it was consumed.
        PurchaseDispatcher.get().setPurchaseCallback(data -> {
            // Delivered before the consume takes it from the store.
            assertEquals(1, StandInStore.OWNED.size());
            mDelivered.add(data);
        });
        PurchaseDispatcher.get().queryAllPurchases(null);
        idle();

        assertEquals(token, mDelivered.get(0).getToken());
        assertTrue(StandInStore.OWNED.isEmpty());
        assertEquals("consumable", savedType(token));
    }

    @Test
    public void consumableGrantedAtBuyIsNotGrantedAgain() {
        init(parameter().setCustomVerify(true));
        StandInStore.sAnswer = StandInStore.Answer.PAID;
        PurchaseData data = (PurchaseData) buy("gems_100");
        // Marking the row "consumable" records the grant made at buy time; the re-query must then
        // skip it, leaving mDelivered at the single entry from buy.
        PurchaseRestoreManager.get().savePurchase(data, "consumable");

        PurchaseDispatcher.get().queryAllPurchases(null);
        idle();

        assertEquals(1, mDelivered.size());
    }

    @Test
    public void rowsSurviveReopeningTheDatabase() throws Exception {
        // DAO calls run on one background thread and are awaited with get(), so each call finishes
        // before the database is closed or the row is checked.
        ExecutorService background = Executors.newSingleThreadExecutor();
        RestorePurchaseDatabase first = RestorePurchaseDatabase.open(RuntimeEnvironment.getApplication());
        background.submit(() -> first.restorePurchaseDao().save(new RestorePurchaseEntity("t1", "pending"))).get();
        // Closing before reopening makes the read come from storage rather than from the instance
        // that wrote the row.
        first.close();

        RestorePurchaseDatabase second = RestorePurchaseDatabase.open(RuntimeEnvironment.getApplication());
        RestorePurchaseEntity row = background.submit(() -> second.restorePurchaseDao().queryPurchase("t1")).get();
        second.close();
        background.shutdown();

        assertEquals("pending", row.getType());
    }
}
