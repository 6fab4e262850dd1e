// Stand-in for Google Mobile Ads' AdRequest (play-services-ads): nothing is sent anywhere.
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {

	public static class Builder {

		public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
			return this;
		}

		public Builder addKeyword(String keyword) {
			return this;
		}

		public Builder setContentUrl(String contentUrl) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
