// Stand-in for Firebase Instance ID (com.google.firebase:firebase-iid, not served by the registry; its
// push server can't be had here). getInstanceId() answers through a real play-services Task with a token
// made on the device once and kept in the app's SharedPreferences, so later launches get the same token.
package com.google.firebase.iid;

import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

import jp.dradelio.kateneshufooappli.QuaretiaApp;

public class FirebaseInstanceId {

	private static final FirebaseInstanceId instance = new FirebaseInstanceId();

	public static FirebaseInstanceId getInstance() {
		return instance;
	}

	public synchronized Task<InstanceIdResult> getInstanceId() {
		SharedPreferences sp = QuaretiaApp.getInstance().getApplicationContext()
				.getSharedPreferences("com.google.firebase.iid", 0);
		String token = sp.getString("token", null);
		if (token == null) {
			token = UUID.randomUUID().toString().replace("-", "");
			sp.edit().putString("token", token).apply();
		}
		return Tasks.forResult(new InstanceIdResult(token));
	}
}
