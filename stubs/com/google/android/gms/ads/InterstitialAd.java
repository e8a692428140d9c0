package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the Mobile Ads interstitial, which isn't served here: it never has an ad loaded,
 * so showing one does nothing.
 */
public final class InterstitialAd
{
	public InterstitialAd(Context context)
	{
	}

	public boolean isLoaded()
	{
		return false;
	}

	public void show()
	{
	}
}
