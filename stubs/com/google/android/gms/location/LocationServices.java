// Stand-in for Google Play services location's LocationServices (com.google.android.gms:
// play-services-location, not served by the registry; a device service).
package com.google.android.gms.location;

import android.app.Activity;

public class LocationServices {

	public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
		return new FusedLocationProviderClient(activity);
	}
}
