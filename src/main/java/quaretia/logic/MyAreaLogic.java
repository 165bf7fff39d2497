/*
 * Wraps MyAreaDao to read and store the user's area, and converts an area's WGS84 latitude and
 * longitude to a Tokyo-datum Location through MapUtil.
 */
package quaretia.logic;

import android.content.Context;
import android.location.Location;

import jp.co.belralor.android.maps.GeoPoint;
import jp.co.belralor.android.maps.MapUtil;

import quaretia.dao.MyAreaDao;
import quaretia.entities.MyArea;

public class MyAreaLogic {

	private MyAreaDao myAreaDao;

	public MyAreaLogic() {
		myAreaDao = new MyAreaDao();
	}

	public MyArea getMyArea(Context context) {
		return myAreaDao.getMyArea(context);
	}

	public void updateMyArea(Context context, MyArea myArea) {
		myAreaDao.updateMyArea(context, myArea);
	}

	// 世界測地系の座標を日本測地系に変換する
	public static final Location getTkyLocation(MyArea myArea) {
		// Degrees become integer microdegrees, and the cast truncates: a latitude of 35.6812369
		// becomes 35681236, so anything below one millionth of a degree is lost.
		GeoPoint wgsPoint = new GeoPoint((int) (myArea.getLat() * 1E6), (int) (myArea.getLng() * 1E6));
		GeoPoint tkyPoint = MapUtil.wgsToTky(wgsPoint);

		Location loc = new Location("");
		// Divides by 1E6 to turn the converted microdegrees back into degrees.
		loc.setLatitude(tkyPoint.getLatitudeE6() / 1E6);
		loc.setLongitude(tkyPoint.getLongitudeE6() / 1E6);
		return loc;
	}
}
