// Stand-in for Firebase's FirebaseApp (firebase-common): nothing to set up.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

	public static void initializeApp(Context context) {
	}
}
