// Stand-in for Google Mobile Ads' AdSize (play-services-ads).
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {

	public static final AdSize FULL_BANNER = new AdSize();

	public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
		return new AdSize();
	}
}
