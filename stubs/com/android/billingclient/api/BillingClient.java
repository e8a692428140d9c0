package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play Billing's client, which isn't served here. It connects at once, answers
 * purchase queries from the purchases list (empty: only a test's own call adds one) and can't
 * sell: every purchase flow ends as billing unavailable. Answers come on the main thread.
 */
public final class BillingClient
{
	public interface BillingResponse
	{
		int OK = 0;
		int BILLING_UNAVAILABLE = 3;
	}

	public interface SkuType
	{
		String INAPP = "inapp";
	}

	/** The purchases this device holds. */
	public static final List<g> purchases = new ArrayList<>();

	private final PurchasesUpdatedListener listener;
	private final Handler handler = new Handler(Looper.getMainLooper());

	private BillingClient(PurchasesUpdatedListener listener)
	{
		this.listener = listener;
	}

	public static Builder newBuilder(Context context)
	{
		// The context is ignored in this stub, whereas Play Billing's builder keeps it to bind the
		// Play Store billing service.
		return new Builder();
	}

	public static final class Builder
	{
		private PurchasesUpdatedListener listener;

		public Builder setListener(PurchasesUpdatedListener listener)
		{
			this.listener = listener;
			return this;
		}

		public BillingClient build()
		{
			return new BillingClient(listener);
		}
	}

	public void startConnection(BillingClientStateListener stateListener)
	{
		handler.post(() -> stateListener.onBillingSetupFinished(BillingResponse.OK));
	}

	public g.PurchasesResult queryPurchases(String skuType)
	{
		return new g.PurchasesResult(BillingResponse.OK, new ArrayList<>(purchases));
	}

	public int launchBillingFlow(Activity activity, BillingFlowParams params)
	{
		handler.post(() -> listener.onPurchasesUpdated(BillingResponse.BILLING_UNAVAILABLE, null));
		return BillingResponse.BILLING_UNAVAILABLE;
	}
}
