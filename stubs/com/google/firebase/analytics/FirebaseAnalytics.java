// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics, not served by the registry; an
// analytics service): takes the calls AnalyticsWebInterface makes and records nothing.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

public final class FirebaseAnalytics {

	private static final FirebaseAnalytics instance = new FirebaseAnalytics();

	public static FirebaseAnalytics getInstance(Context context) {
		return instance;
	}

	public void logEvent(String name, Bundle params) {
	}

	public void setUserProperty(String name, String value) {
	}
}
