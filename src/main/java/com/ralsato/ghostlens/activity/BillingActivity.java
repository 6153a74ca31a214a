/*
 * Abstract activity base that tracks whether the user owns the purchase in the purchased flag and
 * calls the subclass hook onPurchaseStateChanged only when that flag flips. initBilling builds the
 * billing processor once and binds its service. While that processor is null, showPurchaseDialog,
 * purchaseUnlock, restorePurchases and onActivityResult do nothing, so initBilling has to run
 * first. Purchased product ids live in the PurchaseManager singleton and are persisted through
 * AppSettings, and onDestroy unbinds what initBilling bound.
 */
package com.ralsato.ghostlens.activity;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.ralsato.ghostlens.PurchaseManager;
import com.ralsato.ghostlens.util.AppSettings;
import com.ralsato.ghostlens.util.FirstOptionListener;
import com.ralsato.ghostlens.util.SecondOptionListener;
import com.ralsato.ghostlens.util.ThirdOptionListener;
import com.ralsato.ghostlens.widget.ButtonDialog;
import com.ralsato.splitlens.R;

import java.util.ArrayList;

public abstract class BillingActivity extends AppCompatActivity implements com.anjlab.android.iab.v3.c.b {

    /**
     * Static, so one setRestorePending call is seen by every instance, and nothing in this class
     * resets it.
     */
    static boolean restorePending = false;
    private com.anjlab.android.iab.v3.c billingProcessor;
    /**
     * Checked before each onPurchaseStateChanged call so subclasses hear only about changes, not
     * repeated callbacks.
     */
    private boolean purchased = false;

    public static void setRestorePending() {
        restorePending = true;
    }

    @Override
    public final void a(String productId) {
        PurchaseManager manager = PurchaseManager.getInstance();
        AppSettings settings = new AppSettings();
        manager.purchaseCode = settings.getLong(AppSettings.purchaseCodeKey, 13L);
        // The stored list is loaded only when the singleton has none yet, so later calls extend
        // the in-memory copy.
        if (manager.purchasedSkus == null) {
            manager.purchasedSkus = settings.getPurchaseList();
        }
        // Purchased products are stored as a ';'-separated list
        if (!manager.purchasedSkus.contains(productId)) {
            // The id and a trailing ';' are appended before the whole list is committed. For
            // example, "a;" plus "b" becomes "a;b;".
            manager.purchasedSkus = manager.purchasedSkus + productId;
            manager.purchasedSkus = manager.purchasedSkus + ";";
            settings.setPurchaseList(manager.purchasedSkus).commit();
        }
        // Only a false-to-true change notifies, so a second call for another product updates the
        // list but stays silent.
        if (!purchased) {
            purchased = true;
            onPurchaseStateChanged();
        }
    }

    @Override
    public final void b() {
        if (purchased) {
            purchased = false;
            onPurchaseStateChanged();
        }
    }

    @Override
    public final void c_() {
        // Any exception from the processor is logged to Crashlytics with the "GMS" tag and is not
        // rethrown.
        try {
            billingProcessor.d();
            new StringBuilder("purchaseSupported: ").append(billingProcessor.e())
                    .append(", subscriptionUpdateSupported: ").append(billingProcessor.f());
        } catch (Exception e) {
            Crashlytics.log(Log.ERROR, "GMS", e.getMessage());
        }
    }

    @Override
    public final void d_() {
        com.anjlab.android.iab.v3.b cache = billingProcessor.c_3;
        // The key set of the cache's map b is copied into a new list before it is handed to
        // saveSkus.
        PurchaseManager.getInstance().saveSkus(new ArrayList(cache.b.keySet()));
        if (!purchased) {
            purchased = true;
            onPurchaseStateChanged();
        }
    }

    public final void initBilling() {
        // When this static check fails, the flag is forced false and no processor is built, so the
        // later billing calls that test for null do nothing.
        if (!com.anjlab.android.iab.v3.c.a(this)) {
            purchased = false;
            return;
        }

        // Seeded from stored state so the flag is right before any callback arrives.
        purchased = PurchaseManager.getInstance().hasAdsFree();
        // Built once per activity. Repeated initBilling calls, such as one per onStart, reuse it
        // but still bind again below.
        if (billingProcessor == null) {
            try {
                billingProcessor = com.anjlab.android.iab.v3.c.a(this,
                        PurchaseManager.getInstance().publicKey, this);
            } catch (Exception ignored) {
                billingProcessor = null;
                Toast.makeText(this, R.string.dialog_inapp_purchase_init_failed,
                        Toast.LENGTH_LONG).show();
                return;
            }
        }

        com.anjlab.android.iab.v3.c processor = billingProcessor;
        try {
            // A bind failure is logged and passed to the processor's g() instead of propagating.
            processor.a.bindService(com.anjlab.android.iab.v3.c.b(), processor.d, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            Log.e("iabv3", "error in bindPlayServices", e);
            processor.g();
        }
    }

    public abstract void onPurchaseStateChanged();

    public final void showPurchaseDialog() {
        if (billingProcessor != null) {
            ThirdOptionListener notNow = new ThirdOptionListener();
            ButtonDialog dialog = new ButtonDialog(this)
                    .setTitleText(getString(R.string.dialog_inapp_purchase_title))
                    .setMessage(getString(R.string.dialog_inapp_purchase_subtitle))
                    .setFirstButton(getString(R.string.dialog_inapp_purchase_option_first), new FirstOptionListener(this))
                    .setSecondButton(getString(R.string.dialog_inapp_purchase_option_second), new SecondOptionListener(this))
                    .setThirdButton(getString(R.string.dialog_inapp_purchase_option_third), notNow);
            dialog.setOnCancelListener(notNow);
            dialog.show();
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The processor sees the result first, and super runs only when it returns false.
        if (billingProcessor != null && !billingProcessor.a(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public final void purchaseUnlock() {
        try {
            // A missing processor and a false e() both show the failure toast. An exception from
            // e() returns without one.
            if (billingProcessor == null || !billingProcessor.e()) {
                Toast.makeText(this, R.string.dialog_inapp_purchase_init_failed,
                        Toast.LENGTH_LONG).show();
                return;
            }
        } catch (Exception e) {
            e.toString();
            return;
        }

        billingProcessor.a(this, PurchaseManager.getInstance().adsFreeSku, "inapp");
    }

    public final void restorePurchases() {
        if (billingProcessor != null) {
            billingProcessor.d();
        }
    }

    @Override
    public void onDestroy() {
        if (billingProcessor != null) {
            com.anjlab.android.iab.v3.c processor = billingProcessor;
            // Unbinds only when c() holds and the field d used by bindService in initBilling is
            // set. A failing unbind is logged, so super.onDestroy still runs.
            if (processor.c() && processor.d != null) {
                try {
                    processor.a.unbindService(processor.d);
                } catch (Exception e) {
                    Log.e("iabv3", "Error in release", e);
                }
                processor.b = null;
            }
        }

        super.onDestroy();
    }

}
