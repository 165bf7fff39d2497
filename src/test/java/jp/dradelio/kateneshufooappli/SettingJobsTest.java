package jp.dradelio.kateneshufooappli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import java.util.Map;

import jp.dradelio.kateneshufooappli.util.RegistrationUtil;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import quaretia.logic.MyAreaLogic;
import server.ServerApi;

@RunWith(RobolectricTestRunner.class)
public class SettingJobsTest {

	@Before
	public void setUp() throws Exception {
		AppHost.install();
		// With the server's registrations cleared, the cache-clear test reads only a registration
		// made during the test.
		ServerApi.registrations.clear();
	}

	/** The settings list follows the state: without an area no delivery-time rows, with one they show; no logout row while logged out. */
	@Test
	public void settingsListShowsTheCurrentState() {
		// buttonAfter leaves the first tour for the area screen, as at 383.
		AppHost.acceptTerms().findViewById(R.id.buttonAfter).performClick();
		// the user closes the map screen of the first start without setting an area
		AppHost.follow(MyAreaActivity.class, 5000).findViewById(R.id.titleBarSettingsClose).performClick();
		BaseFragmentActivity main = AppHost.follow(BaseFragmentActivity.class, 5000);

		View settings = AppHost.settings(main);
		assertEquals(View.GONE, settings.findViewById(R.id.layoutTodayChirashi).getVisibility());
		assertEquals(View.GONE, settings.findViewById(R.id.layoutTomorrowChirashi).getVisibility());
		assertEquals(View.GONE, settings.findViewById(R.id.layoutLogout).getVisibility());
		assertTrue(settings.findViewById(R.id.layoutMyArea).isShown());

		settings.findViewById(R.id.layoutMyArea).performClick();
		AppHost.setArea(AppHost.follow(MyAreaActivity.class, 5000), "名駅");
		AppHost.follow(BaseFragmentActivity.class, 5000);
		// The same settings view is read again; its rows are updated in place once an area is set.
		assertTrue(settings.findViewById(R.id.layoutTodayChirashi).isShown());
		assertTrue(settings.findViewById(R.id.layoutTomorrowChirashi).isShown());
		assertEquals(View.GONE, settings.findViewById(R.id.layoutLogout).getVisibility());
	}

	/** Cache clear asks first, registers the device again without an area, clears the data and restarts the app at the launcher. */
	@Test
	public void cacheClearResetsTheApp() {
		BaseFragmentActivity main = AppHost.firstStart("名駅");
		View settings = AppHost.settings(main);
		settings.findViewById(R.id.layoutCacheClear).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(confirm.isShowing());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// the agreement is kept: the launcher goes on to the first tour, as for a new user who has agreed
		FirstTourActivity tour = AppHost.follow(FirstTourActivity.class, 10000);
		// Either state shows the old main screen is going away, depending on how far its lifecycle
		// has run.
		assertTrue(main.isFinishing() || main.isDestroyed());
		assertNull(new MyAreaLogic().getMyArea(tour));
		Map<String, String> registration = ServerApi.registrations.get(RegistrationUtil.getRegistrationId(tour));
		// Registered again without an area: lat "0.0" and an empty postcode.
		assertEquals("0.0", registration.get("lat"));
		assertEquals("", registration.get("postcode"));
		tour.findViewById(R.id.buttonAfter).performClick();
		AppHost.follow(MyAreaActivity.class, 5000);
	}

}
