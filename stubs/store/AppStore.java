/*
 * Keeps bought product ids in one static set that both queries and purchases only read.
 */
package store;

import android.app.Activity;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the app store's billing service, which is not rebuilt here. It answers unpaid to
 * every query and purchase; only a test's own call to markBoughtForTest makes a product bought.
 */
public class AppStore {

    private static final Set<String> bought = new HashSet<>();

    public static boolean isPurchased(String productId) {
        return bought.contains(productId);
    }

    /** Whether the purchase went through. */
    public static boolean purchase(Activity activity, String productId) {
        return bought.contains(productId);
    }

    public static void markBoughtForTest(String productId, boolean isBought) {
        if (isBought) {
            bought.add(productId);
        } else {
            bought.remove(productId);
        }
    }
}
