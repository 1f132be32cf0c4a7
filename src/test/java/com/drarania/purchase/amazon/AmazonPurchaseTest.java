/*
 * Runs the purchase dispatcher and AmazonClient against StandInStore with the Amazon store
 * selected. It checks init, product loading, buying, querying, order finishing and the error
 * codes. StandInStore.sAnswer decides how a buy is answered, and OWNED lists the receipts the
 * store holds.
 */
package com.drarania.purchase.amazon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.drarania.purchase.ProductData;
import com.drarania.purchase.ProductDataManager;
import com.drarania.purchase.PurchaseData;
import com.drarania.purchase.PurchaseDispatcher;
import com.drarania.purchase.PurchaseError;
import com.drarania.purchase.PurchaseInitParameter;
import com.drarania.purchase.PurchaseTestBase;
import com.drarania.purchase.amazon.listener.AmazonBuyListener;
import com.drarania.purchase.listener.BuyCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import standin.StandInStore;

@RunWith(RobolectricTestRunner.class)
public class AmazonPurchaseTest extends PurchaseTestBase {

    /**
     * Records error codes instead of errors so several failures compare as one list of ints.
     */
    private final BuyCallback mBuyRecorder = new BuyCallback() {
        @Override
        public void onSuccess(PurchaseData purchaseData) {
            mResults.add(purchaseData);
        }

        @Override
        public void onFail(PurchaseError error) {
            mResults.add(error.getCode());
        }
    };

    private PurchaseInitParameter amazon() {
        // Same product lists as the base parameter, with Amazon chosen as the store.
        return parameter().setStore(PurchaseInitParameter.Store.AMAZON);
    }

    private void addProducts() {
        // All three ids are requested as ENTITLED, but the store's data wins: gems_100 comes back
        // CONSUMABLE and not_in_store is absent, leaving two products.
        PurchaseDispatcher.get().addProducts(ProductData.ProductType.ENTITLED,
                Arrays.asList("gems_100", "no_ads", "not_in_store"), productRecorder());
        idle();
    }

    @Test
    public void initConnectsAfterUserData() {
        // Nothing is reported until the looper runs.
        PurchaseDispatcher.get().init(amazon());
        assertTrue(mResults.isEmpty());
        idle();

        assertEquals(Arrays.asList("connected"), mResults);
    }

    @Test
    public void addProductsCachesStoreProductsAndRestoresOwnedPurchases() {
        init(amazon());
        StandInStore.sAnswer = StandInStore.Answer.PAID;
        // Gives the store an owned gems_100 receipt before any products are loaded.
        String owned = StandInStore.sell("gems_100").token;

        // Loading products also restores the owned receipt: it reaches mDelivered, and the store
        // then holds no receipts.
        addProducts();

        assertEquals(2, mResults.size());
        ProductData gems = ProductDataManager.get().getProductData("gems_100");
        assertEquals(ProductData.ProductType.CONSUMABLE, gems.getType());
        // 990_000 micros is 0.99 in the currency below.
        assertEquals(990_000L, gems.getPriceAmountMicros());
        assertEquals("USD", gems.getPriceCurrencyCode());
        assertEquals(owned, mDelivered.get(0).getToken());
        assertTrue(StandInStore.OWNED.isEmpty());
    }

    @Test
    public void unpaidBuyFails() {
        init(amazon());
        addProducts();

        // Without a PAID answer the buy fails with 1001 and still logs a failed event.
        assertEquals(1001, ((PurchaseError) buy("no_ads")).getCode());
        assertTrue(events().get(0).contains("status=failed"));
    }

    @Test
    public void paidBuySucceedsWithReceiptAndIsFulfilled() {
        init(amazon());
        addProducts();
        StandInStore.sAnswer = StandInStore.Answer.PAID;

        PurchaseData data = (PurchaseData) buy("no_ads");

        // The token is the receipt id the store issued.
        assertEquals(StandInStore.OWNED.get(0).token, data.getToken());
        // A successful buy is fulfilled at once, without a finishOrder call.
        assertTrue(StandInStore.OWNED.get(0).acknowledged);
        assertEquals(Arrays.asList(data), mDelivered);
        assertTrue(events().get(0).contains("receipt_id=" + data.getToken()));
        assertTrue(events().get(0).contains("type=ENTITLED"));
    }

    @Test
    public void unloadedProductFailsWith1002AndEvent() {
        init(amazon());

        // No addProducts call here, so no_ads is not loaded and the buy fails with 1002.
        assertEquals(1002, ((PurchaseError) buy("no_ads")).getCode());
        assertTrue(events().get(0).contains("status=failed"));
    }

    @Test
    public void queryReturnsReceiptsAndFinishOrderEchoesToken() {
        init(amazon());
        StandInStore.sAnswer = StandInStore.Answer.PAID;
        String token = StandInStore.sell("no_ads").token;
        // A canceled subscription receipt is left out of the query result, so only the no_ads
        // token comes back.
        StandInStore.sell("vip_weekly").canceled = true;

        PurchaseDispatcher.get().queryAllPurchases(purchaseRecorder());
        PurchaseDispatcher.get().finishOrder("no_ads", "r-1", finishRecorder());
        idle();

        // finishOrder's answer arrives before the query's, and it echoes the given token "r-1"
        // unchanged.
        assertEquals("r-1", mResults.get(0));
        assertEquals(token, ((PurchaseData) mResults.get(1)).getToken());
        assertEquals(2, mResults.size());
    }

    @Test
    public void failedStatusesAndCanceledReceiptFailWithTheirCodes() {
        init(amazon());
        StandInStore.sAnswer = StandInStore.Answer.PAID;
        AmazonClient.get().buy("no_ads", mBuyRecorder);
        AmazonClient.get().buy("gems_100", mBuyRecorder);
        // Receipts exist as soon as buy is called, so marking the second one canceled before idle
        // changes the gems_100 response.
        StandInStore.OWNED.get(1).canceled = true;
        idle();
        AmazonClient.get().buy("no_ads", mBuyRecorder);
        AmazonClient.get().buy("not_in_store", mBuyRecorder);
        StandInStore.sAnswer = StandInStore.Answer.PENDING;
        AmazonClient.get().buy("gems_100", mBuyRecorder);
        idle();

        assertTrue(mResults.get(0) instanceof PurchaseData);
        // After the first success: the canceled gems_100 receipt gives 1001, the second no_ads buy
        // gives 1004, not_in_store gives 1003 and the PENDING answer gives 1006.
        assertEquals(Arrays.asList(1001, 1004, 1003, 1006), mResults.subList(1, 5));
    }

    @Test
    public void responseForUnknownRequestIsDropped() {
        AmazonServiceProxy proxy = new AmazonServiceProxy();
        // Registers the proxy itself as the listener, with a null context, so it receives the
        // store's responses.
        com.amazon.device.iap.PurchasingService.registerListener(null, proxy);
        proxy.buy("gems_100", new AmazonBuyListener() {
            @Override
            public void onSuccess(Receipt receipt) {
                mResults.add(receipt);
            }

            @Override
            public void onFail(PurchaseError error) {
                mResults.add(error.getCode());
            }
        });

        // A response for a fresh RequestId matches no pending request, so no callback fires.
        proxy.onPurchaseResponse(new PurchaseResponse(new RequestId(), PurchaseResponse.RequestStatus.FAILED, null));
        assertTrue(mResults.isEmpty());
        idle();
        // The buy's own response, arriving on idle, fails with 1001 because no PAID answer was
        // set.
        assertEquals(Arrays.asList(1001), mResults);
    }
}
