/*
 * Base class for the store purchase tests. Before each test it resets StandInStore and the log,
 * and routes every purchase the dispatcher delivers into mDelivered. Its helpers capture each
 * callback's outcome in mResults and run the main looper before results are read, because results
 * arrive only when the main looper runs.
 */
package com.drarania.purchase;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.drarania.purchase.listener.BuyCallback;
import com.drarania.purchase.listener.ConnectedCallback;
import com.drarania.purchase.listener.FinishOrderListener;
import com.drarania.purchase.listener.ProductDataListener;
import com.drarania.purchase.listener.PurchaseDataListener;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import standin.StandInStore;

/** Starts purchases as the game does and records what comes back. */
public abstract class PurchaseTestBase {
    /**
     * Mixed results from per-call callbacks: strings, ProductData, PurchaseData or PurchaseError,
     * in arrival order.
     */
    protected final List<Object> mResults = new ArrayList<>();
    /**
     * Purchases passed to the dispatcher's global purchase callback, kept apart from each buy's
     * own callback.
     */
    protected final List<PurchaseData> mDelivered = new ArrayList<>();

    @Before
    public void resetStore() {
        StandInStore.reset();
        ShadowLog.clear();
        // The dispatcher is a shared instance, so each test points its callback at the current
        // test's list.
        PurchaseDispatcher.get().setPurchaseCallback(mDelivered::add);
    }

    protected static void idle() {
        // Runs every task queued on the main looper so pending callbacks fire.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected PurchaseInitParameter parameter() {
        // gems_100 is consumable, no_ads and not_in_store are entitled, and vip_weekly is a
        // subscription; the connect callback records "connected" or the error.
        return new PurchaseInitParameter(RuntimeEnvironment.getApplication())
                .setConsumableProductList(Arrays.asList("gems_100"))
                .setEntitledProductList(Arrays.asList("no_ads", "not_in_store"))
                .setSubscriptionProductList(Arrays.asList("vip_weekly"))
                .setConnectedCallback(new ConnectedCallback() {
                    @Override
                    public void onSuccess() {
                        mResults.add("connected");
                    }

                    @Override
                    public void onFail(PurchaseError error) {
                        mResults.add(error);
                    }
                });
    }

    protected void init(PurchaseInitParameter parameter) {
        PurchaseDispatcher.get().init(parameter);
        // Idling finishes the connection; clearing then removes "connected" so later checks see
        // only their own results.
        idle();
        mResults.clear();
    }

    /** Buys and returns what the buyer's callback got: PurchaseData or PurchaseError. */
    protected Object buy(String productId) {
        // Starts empty so only this buy's callback results are counted.
        mResults.clear();
        PurchaseDispatcher.get().buy(new PurchaseDispatcher.BuyParams(null, productId).setBuyCallback(new BuyCallback() {
            @Override
            public void onSuccess(PurchaseData purchaseData) {
                mResults.add(purchaseData);
            }

            @Override
            public void onFail(PurchaseError error) {
                mResults.add(error);
            }
        }));
        idle();
        // Exactly one result is returned by itself; zero or several return the whole list.
        return mResults.size() == 1 ? mResults.get(0) : mResults;
    }

    /** Records the products, or the error, in mResults. */
    protected ProductDataListener productRecorder() {
        return new ProductDataListener() {
            @Override
            public void onSuccess(List<ProductData> productDataList) {
                mResults.addAll(productDataList);
            }

            @Override
            public void onFail(PurchaseError error) {
                mResults.add(error);
            }
        };
    }

    /** Records the purchases, or the error, in mResults. */
    protected PurchaseDataListener purchaseRecorder() {
        return new PurchaseDataListener() {
            @Override
            public void onSuccess(List<PurchaseData> purchaseDataList) {
                mResults.addAll(purchaseDataList);
            }

            @Override
            public void onFail(PurchaseError error) {
                mResults.add(error);
            }
        };
    }

    /** Records the finished token, or the error, in mResults. */
    protected FinishOrderListener finishRecorder() {
        return new FinishOrderListener() {
            @Override
            public void onSuccess(String token) {
                mResults.add(token);
            }

            @Override
            public void onFail(PurchaseError error) {
                mResults.add(error);
            }
        };
    }

    /** The purchase events sent, as one analytics platform received them. */
    protected static List<String> events() {
        // Keeping only Firebase lines counts each purchase event once, and keeping the full
        // message lets tests search fields such as status=failed.
        return ShadowLog.getLogsForTag("AnalyzeManager").stream().map(l -> l.msg)
                .filter(m -> m.startsWith("Firebase iap_purchase")).collect(Collectors.toList());
    }
}
