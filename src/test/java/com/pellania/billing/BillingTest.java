/*
 * Checks how the app's ad state follows the billing purchases list. A fresh start has an
 * interstitial that is not loaded. Clicking remove-ads without a purchase shows no toast and keeps
 * it. A purchase stored in the static BillingClient.purchases list before start leaves
 * interstitial null. That list outlives a test, so the purchase is always removed in finally.
 */
package com.pellania.billing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.g;
import com.pellania.imagestovideo.MainActivity;
import com.pellania.imagestovideo.MainActivityTest;
import com.pellania.imagestovideo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BillingTest
{
    @Test
    public void startsFreeAndTheRemoveAdsPurchaseLeavesItFree()
    {
        MainActivity activity = MainActivityTest.start();
        assertNotNull(activity.interstitial);
        assertFalse(activity.interstitial.ad.isLoaded());

        activity.findViewById(R.id.nav_remove_ads).performClick();
        // Runs the callbacks the click posted before the toast is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNotNull(activity.interstitial);
    }

    @Test
    public void aStoredNoAdsPurchaseMakesThePremium() throws Exception
    {
        g purchase = new g("{\"productId\":\"pellania.images2video_no_ads\"}");
        // Added before start, because the activity reads purchases while starting.
        BillingClient.purchases.add(purchase);
        try
        {
            assertNull(MainActivityTest.start().interstitial);
        }
        finally
        {
            // Removed even if the assertion fails, so later tests start with no purchase.
            BillingClient.purchases.remove(purchase);
        }
    }
}
