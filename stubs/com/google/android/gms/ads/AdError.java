// Stand-in for Google Mobile Ads' AdError (play-services-ads).
package com.google.android.gms.ads;

public class AdError {
}
