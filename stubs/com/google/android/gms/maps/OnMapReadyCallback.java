// Stand-in for Google Maps' OnMapReadyCallback (com.google.android.gms:play-services-maps, not served by
// the registry).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
	void onMapReady(GoogleMap googleMap);
}
