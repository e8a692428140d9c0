/*
 * Wraps a BillingHelper, which is built in the constructor with a private listener. When purchases
 * are checked, the listener decides between premium and free by product id and reports the result
 * to the callback on the activity's UI thread. If no callback is set, the result is dropped.
 */
package com.pellania.imagestovideo;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.g;
import com.pellania.billing.BillingHelper;

import java.util.List;

public final class BillingManager {

    private String payload = "ANY_PAYLOAD_STRING";
    /**
     * Package-private and set from outside; while it is null, purchase results are ignored.
     */
    BillingCallback callback;
    Activity activity;
    private BillingListener listener;
    public BillingHelper billingClient;

    interface BillingCallback {
        void onPremium();
        void onFree();
    }

    private final class BillingListener implements BillingHelper.BillingClientListener {
        @Override
        public void onBillingSetupFinished() {
            Log.d("app-billing", "Billing client set up!! :)");
        }

        @Override
        public void onPurchasesChecked(List<g> purchases) {
            boolean isPremium = false;
            // isPremium becomes true if any element's productId equals the no-ads id; further
            // matches change nothing, and an empty list means free.
            for (g purchase : purchases) {
                if (purchase.c.optString("productId").equals("pellania.images2video_no_ads")) {
                    Log.d("app-billing", "You are Premium!");
                    isPremium = true;
                }
            }
            if (callback != null) {
                if (isPremium) {
                    // Both outcomes are posted through runOnUiThread, so the callback always runs
                    // on the activity's UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onPremium();
                        }
                    });
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFree();
                        }
                    });
                }
            }
        }
    }

    BillingManager(Activity a) {
        activity = a;
        listener = new BillingListener();
        // The listener is created first because BillingHelper is handed it at construction.
        billingClient = new BillingHelper(a, listener);
    }
}
