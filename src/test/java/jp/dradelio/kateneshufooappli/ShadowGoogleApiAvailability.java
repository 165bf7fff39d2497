package jp.dradelio.kateneshufooappli;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's part: Robolectric has no Google Play services app, so the real check answers
 * SERVICE_INVALID. This shadow answers as a device that has them (registered in robolectric.properties).
 */
@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {

	/**
	 * Every context gets SUCCESS, so code that checks for Play services goes on to use them; no
	 * other method is shadowed.
	 */
	@Implementation
	protected int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
