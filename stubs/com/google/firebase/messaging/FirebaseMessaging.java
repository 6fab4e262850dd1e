// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: no push service; the token is made on this device.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {

	private static final String TOKEN = UUID.randomUUID().toString();

	public static FirebaseMessaging getInstance() {
		return new FirebaseMessaging();
	}

	public Task<String> getToken() {
		return Tasks.forResult(TOKEN);
	}
}
