// Stand-in for Firebase Messaging's FirebaseMessagingService (com.google.firebase:firebase-messaging, not
// served by the registry): the Service base that MyMessagingService extends. The push service calls
// onNewToken with a new token and onMessageReceived with each message; both do nothing here.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

	public void onNewToken(String token) {
	}

	public void onMessageReceived(RemoteMessage message) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
