/*
 * Exposes two of R.styleable's arrays under this class's names.
 */
package com.pellania.imagestovideo;

/**
 * The custom views' styleable arrays (res/values/attrs.xml); the views read them by index.
 */
public final class StyleAttrs
{
	public static final class Styleable
	{
		public static final int[] SoundTrackAttrs = R.styleable.SoundTrackAttrs;
		public static final int[] ProgressCircleAttrs = R.styleable.ProgressCircleAttrs;
	}
}
