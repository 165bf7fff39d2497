// Stand-in for Google Maps' CameraPosition (com.google.android.gms:play-services-maps, not served by the
// registry): where the map's camera points (target) and its zoom level; tilt and bearing are not kept.
package com.google.android.gms.maps.model;

public final class CameraPosition {

	public final LatLng target;
	public final float zoom;

	public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
		this.target = target;
		this.zoom = zoom;
	}
}
