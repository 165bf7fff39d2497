// Stand-in for Firebase Messaging's RemoteMessage (com.google.firebase:firebase-messaging, not served by
// the registry): a push message carrying its data map. A test or the start command builds one from the
// data map and hands it to MyMessagingService.onMessageReceived, as the push service would.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

	private final Map<String, String> data;

	public RemoteMessage(Map<String, String> data) {
		this.data = new HashMap<>(data);
	}

	public Map<String, String> getData() {
		return data;
	}
}
