/*
 * Runs the purchase dispatcher with no store chosen against StandInStore. It checks product
 * loading by type at init, buying under paid, pending and unanswered outcomes, querying, order
 * finishing, and the GooglePurchaseError code table.
 */
package com.drarania.purchase.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.drarania.purchase.ProductData;
import com.drarania.purchase.ProductDataManager;
import com.drarania.purchase.PurchaseData;
import com.drarania.purchase.PurchaseDispatcher;
import com.drarania.purchase.PurchaseError;
import com.drarania.purchase.PurchaseInitParameter;
import com.drarania.purchase.PurchaseTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import standin.StandInStore;

@RunWith(RobolectricTestRunner.class)
public class GooglePurchaseTest extends PurchaseTestBase {

    /**
     * Any result other than a PurchaseError makes the cast throw and fails the test.
     */
    private static int code(Object result) {
        return ((PurchaseError) result).getCode();
    }

    @Test
    public void initLoadsProductsByTypeThenConnects() {
        // Init loads each configured list with its own type before reporting "connected".
        PurchaseDispatcher.get().init(parameter());
        idle();

        assertEquals(Arrays.asList("connected"), mResults);
        ProductDataManager products = ProductDataManager.get();
        assertEquals(ProductData.ProductType.CONSUMABLE, products.getProductData("gems_100").getType());
        assertEquals(ProductData.ProductType.ENTITLED, products.getProductData("no_ads").getType());
        assertEquals(ProductData.ProductType.SUBSCRIPTION, products.getProductData("vip_weekly").getType());
        assertEquals(2_990_000L, products.getProductData("no_ads").getPriceAmountMicros());
        // An id the store does not know is not cached, so lookup gives null.
        assertNull(products.getProductData("not_in_store"));
    }

    @Test
    public void addProductsCachesThem() {
        // No product lists here, so addProducts is the only source of gems_100.
        init(new PurchaseInitParameter(RuntimeEnvironment.getApplication()));
        PurchaseDispatcher.get().addProducts(ProductData.ProductType.CONSUMABLE, Arrays.asList("gems_100"), productRecorder());
        idle();

        ProductData gems = ProductDataManager.get().getProductData("gems_100");
        assertEquals(Arrays.asList(gems), mResults);
        assertEquals(ProductData.ProductType.CONSUMABLE, gems.getType());
    }

    @Test
    public void unpaidBuyFailsWithOneEvent() {
        init(parameter());

        // An unanswered buy fails with code 1 and logs exactly one failed event.
        assertEquals(1, code(buy("gems_100")));
        assertEquals(1, events().size());
        assertTrue(events().get(0), events().get(0).contains("status=failed"));
    }

    @Test
    public void unknownProductFailsWithoutStore() {
        init(parameter());
        StandInStore.sAnswer = StandInStore.Answer.PAID;

        // Code 2 with OWNED still empty shows the buy stops before reaching the store when the
        // product was never loaded.
        assertEquals(2, code(buy("not_in_store")));
        assertTrue(StandInStore.OWNED.isEmpty());
        assertTrue(events().get(0).contains("sku_id=not_in_store"));
    }

    @Test
    public void paidEntitlementSucceedsAndIsAcknowledged() {
        init(parameter());
        StandInStore.sAnswer = StandInStore.Answer.PAID;

        PurchaseData data = (PurchaseData) buy("no_ads");

        assertEquals("no_ads", data.getProductId());
        assertEquals(Arrays.asList(data), mDelivered);
        // Without custom verify, a paid entitlement is acknowledged in the store right after
        // success.
        assertTrue(StandInStore.OWNED.get(0).acknowledged);
        assertTrue(events().get(0).contains("status=success"));
        assertTrue(events().get(0).contains("token=" + data.getToken()));
    }

    @Test
    public void pendingBuyFailsWith400() {
        init(parameter());
        StandInStore.sAnswer = StandInStore.Answer.PENDING;

        // A pending purchase fails the buyer's callback with 400 and is not delivered.
        assertEquals(400, code(buy("no_ads")));
        assertTrue(events().get(0).contains("status=pending"));
        assertTrue(mDelivered.isEmpty());
    }

    @Test
    public void queryReturnsOnlyPurchased() {
        init(parameter());
        StandInStore.sAnswer = StandInStore.Answer.PAID;
        PurchaseData owned = (PurchaseData) buy("no_ads");
        StandInStore.sAnswer = StandInStore.Answer.PENDING;
        // This pending subscription is in the store but must not appear in the query.
        buy("vip_weekly");
        mResults.clear();

        PurchaseDispatcher.get().queryAllPurchases(purchaseRecorder());
        idle();

        // Only the purchased no_ads is returned.
        assertEquals(1, mResults.size());
        assertEquals(owned.getToken(), ((PurchaseData) mResults.get(0)).getToken());
    }

    @Test
    public void finishOrderConsumesConsumableAndAcknowledgesOthers() {
        // Custom verify leaves purchases unfinished, so both stay in OWNED until finishOrder is
        // called.
        init(parameter().setCustomVerify(true));
        StandInStore.sAnswer = StandInStore.Answer.PAID;
        String gems = ((PurchaseData) buy("gems_100")).getToken();
        String noAds = ((PurchaseData) buy("no_ads")).getToken();
        assertEquals(2, StandInStore.OWNED.size());
        mResults.clear();

        PurchaseDispatcher.get().finishOrder("gems_100", gems, finishRecorder());
        PurchaseDispatcher.get().finishOrder("no_ads", noAds, finishRecorder());
        PurchaseDispatcher.get().finishOrder("not_in_store", "t", finishRecorder());
        idle();

        // The not_in_store failure is reported first, ahead of the two calls made before it.
        assertEquals(2, code(mResults.get(0)));
        assertEquals(Arrays.asList(gems, noAds), mResults.subList(1, 3));
        // The consumable was consumed and removed; no_ads stays owned and is now acknowledged.
        assertEquals(1, StandInStore.OWNED.size());
        assertTrue(StandInStore.OWNED.get(0).acknowledged);
    }

    @Test
    public void duplicateFinishOfOneTokenIsIgnored() {
        init(parameter().setCustomVerify(true));
        StandInStore.sAnswer = StandInStore.Answer.PAID;
        String token = ((PurchaseData) buy("gems_100")).getToken();
        mResults.clear();

        PurchaseDispatcher.get().finishOrder("gems_100", token, finishRecorder());
        PurchaseDispatcher.get().finishOrder("gems_100", token, finishRecorder());
        idle();

        // The second finish of the same token produces no callback at all, neither success nor
        // error.
        assertEquals(Arrays.asList(token), mResults);
    }

    @Test
    public void errorCodesMapToMessages() {
        assertEquals("user canceled", GooglePurchaseError.get(1).getMsg());
        assertEquals("service unavailable or product not loaded", GooglePurchaseError.get(2).getMsg());
        assertEquals("purchase updated without purchases", GooglePurchaseError.get(100).getMsg());
        assertEquals("purchase pending", GooglePurchaseError.get(400).getMsg());
        // A code missing from the table falls back to "unknown error".
        assertEquals("unknown error", GooglePurchaseError.get(999).getMsg());
    }
}
