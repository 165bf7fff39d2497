// Stand-in for Google Maps' UiSettings (com.google.android.gms:play-services-maps, not served by the
// registry; a renderer): the stand-in map draws no controls, so these settings change nothing.
package com.google.android.gms.maps;

public final class UiSettings {

	public void setZoomControlsEnabled(boolean enabled) {
	}

	public void setMapToolbarEnabled(boolean enabled) {
	}

	public void setTiltGesturesEnabled(boolean enabled) {
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
	}
}
