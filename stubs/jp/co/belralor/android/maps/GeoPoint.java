// Stand-in for the map SDK's GeoPoint (jp.co.belralor.android.maps, not in the tree and not served by the
// registry): a point in integer microdegrees (degrees x 1E6).
package jp.co.belralor.android.maps;

public class GeoPoint {

	private final int latitudeE6;
	private final int longitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}

	public int getLatitudeE6() {
		return latitudeE6;
	}

	public int getLongitudeE6() {
		return longitudeE6;
	}
}
