/*
 * isApplicationUnLocked reads the recorded flag. checkPurchaseAndNotifyUser runs
 * onApplicationUnLocked at once when AppStore already reports the unlock, or after a successful
 * purchase from the dialog. A failed purchase only shows a toast, and Cancel does nothing.
 */
package com.tallarel.wallpaperbase.view;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.tallarel.wallpaperbase.R;
import com.tallarel.wallpaperbase.manager.BillingManager;

/**
 * Base of the screens whose actions need the unlocked app.
 */
public abstract class PurchaseActivity extends AppCompatActivity {

    protected boolean isApplicationUnLocked() {
        return BillingManager.isApplicationUnLocked(this);
    }

    protected abstract void onApplicationUnLocked();

    /**
     * Unlocks at once when the store has the unlock bought already; else offers to buy it.
     */
    protected void checkPurchaseAndNotifyUser() {
        // The store is asked before any dialog, so an unlock already bought never prompts again;
        // restoreUnlock also writes the flag that isApplicationUnLocked reads.
        if (BillingManager.restoreUnlock(this)) {
            onApplicationUnLocked();
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage(R.string.image_locked)
                .setPositiveButton(R.string.unlock, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // purchaseUnlock returns its answer directly, and onApplicationUnLocked
                        // runs only when it is true.
                        if (BillingManager.purchaseUnlock(PurchaseActivity.this)) {
                            onApplicationUnLocked();
                        } else {
                            Toast.makeText(PurchaseActivity.this, R.string.purchase_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
