// Stand-in for Amazon IAP's RequestId: the Appstore can't run here (see PurchasingService).
package com.amazon.device.iap.model;

import java.util.concurrent.atomic.AtomicInteger;

public final class RequestId {
    private static final AtomicInteger sNext = new AtomicInteger();
    private final String mId = "request-" + sNext.incrementAndGet();

    @Override
    public boolean equals(Object o) {
        return o instanceof RequestId && ((RequestId) o).mId.equals(mId);
    }

    @Override
    public int hashCode() {
        return mId.hashCode();
    }

    @Override
    public String toString() {
        return mId;
    }
}
