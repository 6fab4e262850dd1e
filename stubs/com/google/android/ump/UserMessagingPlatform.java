// Stand-in for Google's User Messaging Platform (UMP): consent is not required, so no form is ever loaded.
package com.google.android.ump;

import android.content.Context;

public class UserMessagingPlatform {

	public static ConsentInformation getConsentInformation(Context context) {
		return new ConsentInformation();
	}

	public static void loadConsentForm(Context context, ConsentForm.OnConsentFormLoadSuccessListener successListener, ConsentForm.OnConsentFormLoadFailureListener failureListener) {
		failureListener.onConsentFormLoadFailure(new FormError());
	}
}
