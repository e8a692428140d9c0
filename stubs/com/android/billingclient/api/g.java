package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Stand-in for Play Billing's purchase (its shrunk name is g): the purchase's JSON, as c.
 */
public final class g
{
	public final JSONObject c;

	public g(String json) throws JSONException
	{
		c = new JSONObject(json);
	}

	/** What a purchases query answers: a response code and the purchases found. */
	public static final class PurchasesResult
	{
		private final int responseCode;
		private final List<g> purchases;

		PurchasesResult(int responseCode, List<g> purchases)
		{
			this.responseCode = responseCode;
			this.purchases = purchases;
		}

		public int getResponseCode()
		{
			return responseCode;
		}

		public List<g> getPurchasesList()
		{
			return purchases;
		}
	}
}
