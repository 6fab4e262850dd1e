// Stand-in for UMP's ConsentForm (never loaded: consent is not required).
package com.google.android.ump;

import android.app.Activity;

public interface ConsentForm {

	interface OnConsentFormLoadSuccessListener {
		void onConsentFormLoadSuccess(ConsentForm form);
	}

	interface OnConsentFormLoadFailureListener {
		void onConsentFormLoadFailure(FormError error);
	}

	interface OnConsentFormDismissedListener {
		void onConsentFormDismissed(FormError error);
	}

	void show(Activity activity, OnConsentFormDismissedListener listener);
}
