// Stand-in for Firebase Instance ID's InstanceIdResult (com.google.firebase:firebase-iid, not served by
// the registry): the result of FirebaseInstanceId.getInstanceId(), holding the device's push token.
package com.google.firebase.iid;

public class InstanceIdResult {

	private final String token;

	InstanceIdResult(String token) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}
}
