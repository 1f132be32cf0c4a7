// Stand-in for the app stores' back ends (Google Play, Amazon Appstore): they can't run here. It
// holds the products both store stand-ins list and the purchases they own. A buy answers unpaid;
// only test code may switch the answer to paid or pending.
package standin;

import java.util.ArrayList;
import java.util.List;

public final class StandInStore {

    public enum Answer { UNPAID, PAID, PENDING }

    public static final class Item {
        public final String id;
        /** "consumable", "entitled" or "subscription". */
        public final String type;
        public final long priceMicros;
        public final String currency;

        Item(String id, String type, long priceMicros, String currency) {
            this.id = id;
            this.type = type;
            this.priceMicros = priceMicros;
            this.currency = currency;
        }

        public String formattedPrice() {
            return String.format(java.util.Locale.US, "$%.2f", priceMicros / 1_000_000.0);
        }
    }

    /** A purchase the store owns; a pending one has no order id yet. */
    public static final class Sale {
        public final String sku;
        public final String token;
        public final long time;
        public boolean pending;
        /** Google: acknowledged; Amazon: fulfilled. */
        public boolean acknowledged;
        /** Amazon: refunded or cancelled. */
        public boolean canceled;

        Sale(String sku, String token, boolean pending) {
            this.sku = sku;
            this.token = token;
            this.time = System.currentTimeMillis();
            this.pending = pending;
        }
    }

    public static final List<Item> PRODUCTS = List.of(
            new Item("gems_100", "consumable", 990_000L, "USD"),
            new Item("no_ads", "entitled", 2_990_000L, "USD"),
            new Item("vip_weekly", "subscription", 4_990_000L, "USD"));

    public static final List<Sale> OWNED = new ArrayList<>();

    /** Answer to the next buys; tests only may change it. */
    public static Answer sAnswer = Answer.UNPAID;

    private static int sNextToken;

    private StandInStore() {
    }

    public static Item find(String id) {
        for (Item item : PRODUCTS) {
            if (item.id.equals(id)) {
                return item;
            }
        }
        return null;
    }

    /** The owned sale with this token (Google's purchase token, Amazon's receipt id), or null. */
    public static Sale owned(String token) {
        for (Sale sale : OWNED) {
            if (sale.token.equals(token)) {
                return sale;
            }
        }
        return null;
    }

    /** Records a paid or pending sale of sku; null when the answer is unpaid. */
    public static Sale sell(String sku) {
        if (sAnswer == Answer.UNPAID) {
            return null;
        }
        Sale sale = new Sale(sku, "token-" + (++sNextToken), sAnswer == Answer.PENDING);
        OWNED.add(sale);
        return sale;
    }

    /** Tests: the pending payments go through. */
    public static void completePending() {
        for (Sale sale : OWNED) {
            sale.pending = false;
        }
    }

    /** Tests: back to an unpaid store that owns nothing. */
    public static void reset() {
        sAnswer = Answer.UNPAID;
        OWNED.clear();
    }
}
