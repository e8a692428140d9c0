/*
 * Builds a BillingClient with itself as the purchase listener and starts connecting at once. After
 * a successful setup it tells the listener and queries in-app purchases. Both that query and
 * onPurchasesUpdated hand their list to onPurchasesChecked; any response that isn't OK passes
 * nothing on.
 */
package com.pellania.billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.g;

import java.util.List;

/**
 * The app's link to Play Billing: connects, hands the purchases the store holds to the listener,
 * and starts a purchase, whose result is handed on the same way.
 */
public final class BillingHelper implements PurchasesUpdatedListener
{
	public interface BillingClientListener
	{
		void onBillingSetupFinished();

		void onPurchasesChecked(List<g> purchases);
	}

	private final Activity activity;
	private final BillingClientListener listener;
	private final BillingClient billingClient;

	public BillingHelper(Activity activity, BillingClientListener listener)
	{
		this.activity = activity;
		this.listener = listener;
		billingClient = BillingClient.newBuilder(activity).setListener(this).build();
		billingClient.startConnection(new BillingClientStateListener()
		{
			@Override
			public void onBillingSetupFinished(int responseCode)
			{
				// A failed setup calls neither listener method.
				if (responseCode != BillingClient.BillingResponse.OK) return;
				BillingHelper.this.listener.onBillingSetupFinished();
				queryPurchases();
			}
		});
	}

	private void queryPurchases()
	{
		// Only the INAPP type is queried.
		g.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
		if (result.getResponseCode() == BillingClient.BillingResponse.OK)
			listener.onPurchasesChecked(result.getPurchasesList());
	}

	public void initiatePurchaseFlow(String skuId, String skuType)
	{
		BillingFlowParams params = BillingFlowParams.newBuilder().setSku(skuId).setType(skuType).build();
		// The outcome arrives later through onPurchasesUpdated, because this object is the
		// client's listener.
		billingClient.launchBillingFlow(activity, params);
	}

	/** A finished purchase is checked as the stored ones are; a failed one changes nothing. */
	@Override
	public void onPurchasesUpdated(int responseCode, List<g> purchases)
	{
		// An OK response with a null list also passes nothing on.
		if (responseCode == BillingClient.BillingResponse.OK && purchases != null)
			listener.onPurchasesChecked(purchases);
	}
}
