// Stand-in for Adobe Mobile's Config (com.adobe.mobile, not served by the registry; an analytics service):
// takes the lifecycle calls TrackingHelper makes and records nothing.
package com.adobe.mobile;

import android.app.Activity;

public final class Config {

	/**
	 * Does nothing here; Adobe Mobile's SDK starts collecting lifecycle data.
	 */
	public static void collectLifecycleData(Activity activity) {
	}

	public static void pauseCollectingLifecycleData() {
	}
}
