// Stand-in for the map SDK's MapUtil (jp.co.belralor.android.maps, not in the tree and not served by the
// registry): wgsToTky converts a WGS84 point to the Tokyo datum (the old Japanese datum the app's servers
// take) with the common linear approximation of the datum shift, good to some metres within Japan.
package jp.co.belralor.android.maps;

public class MapUtil {

	public static GeoPoint wgsToTky(GeoPoint wgs) {
		double lat = wgs.getLatitudeE6() / 1E6;
		double lng = wgs.getLongitudeE6() / 1E6;
		double tkyLat = lat + lat * 0.00010696 - lng * 0.000017467 - 0.0046020;
		double tkyLng = lng + lat * 0.000046047 + lng * 0.000083049 - 0.010041;
		return new GeoPoint((int) Math.round(tkyLat * 1E6), (int) Math.round(tkyLng * 1E6));
	}
}
