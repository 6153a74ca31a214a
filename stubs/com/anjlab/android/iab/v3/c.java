// Stand-in for anjlab billing's BillingProcessor (obfuscated name): the service binds but answers unpaid.
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;

public final class c {

    /** IBillingHandler. */
    public interface b {
        /** onProductPurchased. */
        void a(String productId);

        /** onBillingError. */
        void b();

        /** onBillingInitialized. */
        void c_();

        /** onPurchaseHistoryRestored. */
        void d_();
    }

    public final Context a;
    /** The bound billing service; null while unbound. */
    public IBinder b;
    /** The cache of owned products. */
    public final com.anjlab.android.iab.v3.b c_3 = new com.anjlab.android.iab.v3.b();
    public final ServiceConnection d;
    private final b handler;

    private c(Context context, final b handler) {
        this.a = context;
        this.handler = handler;
        this.d = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A host without the store may connect with no binder; the connection still counts.
                c.this.b = service != null ? service : new Binder();
                handler.c_();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                c.this.b = null;
            }
        };
    }

    /** isIabServiceAvailable. */
    public static boolean a(Context context) {
        return true;
    }

    /** newBillingProcessor; the licence key only verifies purchases, and there are none to verify. */
    public static c a(Context context, String licenseKey, b handler) {
        return new c(context, handler);
    }

    /** The intent that binds the billing service. */
    public static Intent b() {
        return new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
    }

    /** Reports that binding failed. */
    public void g() {
        handler.b();
    }

    /** isInitialized. */
    public boolean c() {
        return b != null;
    }

    /** loadOwnedPurchasesFromGoogle: the service owns nothing for this user. */
    public void d() {
        c_3.b.clear();
    }

    /** isOneTimePurchaseSupported. */
    public boolean e() {
        return c();
    }

    /** isSubscriptionUpdateSupported. */
    public boolean f() {
        return false;
    }

    /** handleActivityResult: no purchase flow is ever started, so no result belongs to it. */
    public boolean a(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** purchase: the service answers unpaid, so the purchase fails. */
    public boolean a(Activity activity, String productId, String purchaseType) {
        handler.b();
        return false;
    }
}
