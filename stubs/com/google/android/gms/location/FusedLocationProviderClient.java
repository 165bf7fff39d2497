// Stand-in for Google Play services location's FusedLocationProviderClient (com.google.android.gms:
// play-services-location, not served by the registry; a device service): getLastLocation answers through
// a real Task from Android's LocationManager, with the newest last known location of its enabled providers
// (null when none has one); without the location permission the Task fails.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FusedLocationProviderClient {

	private final Context context;

	FusedLocationProviderClient(Context context) {
		this.context = context;
	}

	/**
	 * Reads only LocationManager; Play services answers from its fused provider instead.
	 */
	public Task<Location> getLastLocation() {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try {
			Location last = null;
			for (String provider : manager.getProviders(true)) {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null && (last == null || location.getTime() > last.getTime())) {
					last = location;
				}
			}
			return Tasks.forResult(last);
		} catch (SecurityException e) {
			return Tasks.forException(e);
		}
	}
}
