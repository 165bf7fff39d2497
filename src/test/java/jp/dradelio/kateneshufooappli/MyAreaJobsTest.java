package jp.dradelio.kateneshufooappli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.dradelio.kateneshufooappli.util.RegistrationUtil;
import quaretia.constants.Constants;
import quaretia.entities.MyArea;
import quaretia.logic.MyAreaLogic;
import server.LocalServer;
import server.ServerApi;

@RunWith(RobolectricTestRunner.class)
public class MyAreaJobsTest {

	@Before
	public void setUp() throws Exception {
		AppHost.install();
		// Cleared so the postcode checks see only the registration made in this test.
		ServerApi.registrations.clear();
	}

	/** On the first start the map shows the default place; the set button works once the user has moved the map. */
	@Test
	public void panningTheMapSetsTheArea() {
		MyAreaActivity myArea = AppHost.firstMapScreen();
		View set = myArea.findViewById(R.id.settingButtonForMyArea);
		// Until the map has moved, the set button does not react.
		assertFalse(set.isClickable());

		// the finger moves 500 px to the left: the map shows what lies east of the default place
		drag(myArea, -500, 0);
		assertTrue(AppHost.waitFor(set::isClickable, 5000));
		set.performClick();
		BaseFragmentActivity main = AppHost.follow(BaseFragmentActivity.class, 10000);

		MyArea area = new MyAreaLogic().getMyArea(main);
		assertEquals("1638001", area.getZipCode());
		// A horizontal drag leaves the latitude as it was (within 0.0001) and moves the longitude
		// east by more than 0.01.
		assertEquals(Constants.DEFAULT_LOCATION.latitude, area.getLat(), 0.0001);
		assertTrue(area.getLng() > Constants.DEFAULT_LOCATION.longitude + 0.01);
		assertEquals("1638001", ServerApi.registrations.get(RegistrationUtil.getRegistrationId(main)).get("postcode"));
	}

	/**
	 * My area from the settings: the current-location button moves the map to the device's place. A place far from
	 * every area is refused by the server (retry dialog, the area stays); a place in an area is saved.
	 */
	@Test
	public void currentLocationSetsTheAreaOnlyWhereTheServerKnowsIt() {
		BaseFragmentActivity main = AppHost.firstStart("名駅");
		// Granted before the map screen opens, so the current-location button can read the place.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		AppHost.settings(main).findViewById(R.id.layoutMyArea).performClick();
		MyAreaActivity myArea = AppHost.follow(MyAreaActivity.class, 5000);
		AppHost.idle(300);
		View set = myArea.findViewById(R.id.settingButtonForMyArea);

		// 北海道 (札幌): no area within reach
		lastKnownLocation(43.0621, 141.3544);
		myArea.findViewById(R.id.currentLocation).performClick();
		assertTrue(AppHost.waitFor(set::isClickable, 5000));
		set.performClick();
		// the progress dialog makes way for the retry dialog
		assertTrue(AppHost.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 10000));
		AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(retry.isShowing());
		assertEquals(myArea.getString(R.string.message_data_error), shadowOf(retry).getMessage().toString());
		// The refused place leaves the area set on the first start.
		assertEquals("4500002", new MyAreaLogic().getMyArea(main).getZipCode());
		retry.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The negative button closes the dialog and stays on the map screen.
		assertSame(myArea, AppHost.top());

		// 栄
		lastKnownLocation(35.1686, 136.9084);
		myArea.findViewById(R.id.currentLocation).performClick();
		assertTrue(AppHost.waitFor(set::isClickable, 5000));
		set.performClick();
		AppHost.follow(BaseFragmentActivity.class, 10000);
		assertEquals("4600008", new MyAreaLogic().getMyArea(main).getZipCode());
		assertEquals("4600008", ServerApi.registrations.get(RegistrationUtil.getRegistrationId(main)).get("postcode"));
	}

	/**
	 * A search word that no area matches gives a message; when the geocoding server can't answer, a retry
	 * dialog comes; a search word that several areas match shows a chooser; the chosen one moves the map and is set.
	 */
	@Test
	public void severalAddressesFoundShowAChooser() {
		MyAreaActivity myArea = AppHost.firstMapScreen();
		AppHost.type(myArea, myArea.findViewById(R.id.myAreaDditText), "該当なし");
		myArea.findViewById(R.id.searchButton).performClick();
		// With no match, the progress dialog's message changes to "取得エラー".
		assertTrue(AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& "取得エラー".equals(String.valueOf(shadowOf((ProgressDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 10000));
		ShadowAlertDialog.getLatestAlertDialog().cancel();

		AppHost.type(myArea, myArea.findViewById(R.id.myAreaDditText), "中区");
		// Every request to this path fails until down is cleared.
		LocalServer.down.add("/t/googlemapsapi/geocoding.php");
		try {
			myArea.findViewById(R.id.searchButton).performClick();
			assertTrue(AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
					&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
					&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 10000));
			assertEquals(myArea.getString(R.string.message_data_error),
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		} finally {
			// clear empties the whole set, so the retry below reaches the server.
			LocalServer.down.clear();
		}
		// The positive button repeats the search, now with the server answering.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().getListView() != null, 10000));
		ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
		assertEquals(2, list.getAdapter().getCount());
		// Two candidates; the second one is chosen below.
		assertTrue(String.valueOf(list.getAdapter().getItem(1)).endsWith("中区金山"));

		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		View set = myArea.findViewById(R.id.settingButtonForMyArea);
		assertTrue(AppHost.waitFor(set::isClickable, 5000));
		set.performClick();
		BaseFragmentActivity main = AppHost.follow(BaseFragmentActivity.class, 10000);
		assertEquals("4600022", new MyAreaLogic().getMyArea(main).getZipCode());
	}

	/** The user drags the map by (dx, dy) pixels. */
	private static void drag(MyAreaActivity myArea, float dx, float dy) {
		View map = myArea.getFragmentManager().findFragmentById(R.id.map).getView();
		long t = SystemClock.uptimeMillis();
		// The drag starts at the map's centre: with a width of 1000 and dx of -500, x goes 500,
		// 250, 0.
		float x = map.getWidth() / 2f, y = map.getHeight() / 2f;
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// One move halfway along, 100 ms after the press, then the release 100 ms later at the
		// full offset.
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
	}

	/** The device's last known place (network provider). */
	private static void lastKnownLocation(double lat, double lng) {
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
		// The provider is enabled so its last known place is reported.
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
	}
}
