/*
 * Keeps the unlock as a boolean in the app_settings_pref preferences, which isApplicationUnLocked
 * reads. restoreUnlock and purchaseUnlock ask AppStore first and write the flag only on a yes;
 * nothing here ever writes false.
 */
package com.tallarel.wallpaperbase.manager;

import android.app.Activity;
import android.content.Context;

import store.AppStore;

/**
 * Records the in-app unlock once the store has confirmed it.
 */
public class BillingManager {

    public static final String UNLOCK_PRODUCT_ID = "unlock_all_images";
    private static final String KEY_UNLOCKED = "app_unlocked";

    public static boolean isApplicationUnLocked(Context context) {
        // The same file holds the disclaimer flag that ImageGridActivity reads.
        return context.getSharedPreferences("app_settings_pref", Context.MODE_PRIVATE).getBoolean(KEY_UNLOCKED, false);
    }

    /**
     * Asks the store whether the unlock was bought already, and records it if so.
     */
    public static boolean restoreUnlock(Context context) {
        // && skips recordUnlock when the store says no, and recordUnlock always returns true, so
        // both methods return just the store's answer.
        return AppStore.isPurchased(UNLOCK_PRODUCT_ID) && recordUnlock(context);
    }

    /**
     * Buys the unlock; a completed purchase is recorded.
     */
    public static boolean purchaseUnlock(Activity activity) {
        return AppStore.purchase(activity, UNLOCK_PRODUCT_ID) && recordUnlock(activity);
    }

    private static boolean recordUnlock(Context context) {
        // apply() writes to disk later, but the in-memory value changes at once, so an immediate
        // isApplicationUnLocked already sees true.
        context.getSharedPreferences("app_settings_pref", Context.MODE_PRIVATE).edit().putBoolean(KEY_UNLOCKED, true).apply();
        return true;
    }
}
