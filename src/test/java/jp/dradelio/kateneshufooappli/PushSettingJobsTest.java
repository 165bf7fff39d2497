package jp.dradelio.kateneshufooappli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;


import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.dradelio.kateneshufooappli.logic.FavoriteShopPushLogic;
import jp.dradelio.kateneshufooappli.logic.InfoDeliveryLogic;
import jp.dradelio.kateneshufooappli.util.RegistrationUtil;
import quaretia.logic.MiniChirashiDeliveryLogic;
import server.LocalServer;
import server.ServerApi;

/** The push settings, each kept once the server has accepted it. */
@RunWith(RobolectricTestRunner.class)
public class PushSettingJobsTest {

	private BaseFragmentActivity main;

	@Before
	public void setUp() throws Exception {
		AppHost.install();
		main = AppHost.firstStart("名駅");
	}

	/** A new hour for today's flyers reaches the server, and the screen shows it when opened again. */
	@Test
	public void todaysPushTimeIsSavedOnceTheServerAccepts() {
		settings().findViewById(R.id.layoutTodayChirashi).performClick();
		TodayDeliveryTimeActivity today = AppHost.follow(TodayDeliveryTimeActivity.class, 5000);
		ListView hours = today.findViewById(R.id.listViewDeliveryTime);
		// the list lays out all its rows once the window has focus
		assertTrue(AppHost.waitFor(() -> hours.getChildCount() == hours.getCount(), 2000));
		choose(today, R.id.listViewDeliveryTime, 3);
		assertEquals("7", registered().get("hour_type_today"));
		assertEquals("-1", registered().get("hour_type_fresh"));

		settings().findViewById(R.id.layoutTodayChirashi).performClick();
		assertEquals(3, checked(AppHost.follow(TodayDeliveryTimeActivity.class, 5000), R.id.listViewDeliveryTime));
	}

	/** With the largest system font the titles of the push-time screens are cut once to the title bar, with "...". */
	@Test
	@Config(fontScale = 2.0f)
	public void pushTimeTitlesAreCutToTheTitleBar() {
		assertTitleCut(R.id.layoutTodayChirashi, TodayDeliveryTimeActivity.class, R.string.log_delivery_time)
				.findViewById(R.id.titleBarSettingsClose).performClick();
		assertTitleCut(R.id.layoutTomorrowChirashi, TomorrowDeliveryTimeActivity.class, R.string.log_delivery_time_tomorrow);
	}

	/** Opens the screen of the settings row and checks that its title is the start of titleId followed by "..."; returns the screen. */
	private Activity assertTitleCut(int row, Class<? extends Activity> cls, int titleId) {
		settings().findViewById(row).performClick();
		Activity screen = AppHost.follow(cls, 5000);
		String title = ((TextView) screen.findViewById(R.id.titleBarSettings)).getText().toString();
		assertTrue(title, title.endsWith("...") && screen.getString(titleId).startsWith(title.substring(0, title.length() - 3)));
		return screen;
	}

	/** The same for tomorrow's flyers. */
	@Test
	public void tomorrowsPushTimeIsSavedOnceTheServerAccepts() {
		settings().findViewById(R.id.layoutTomorrowChirashi).performClick();
		TomorrowDeliveryTimeActivity tomorrow = AppHost.follow(TomorrowDeliveryTimeActivity.class, 5000);
		assertEquals(tomorrow.getString(R.string.log_delivery_time_tomorrow),
				((TextView) tomorrow.findViewById(R.id.titleBarSettings)).getText().toString());
		choose(tomorrow, R.id.listViewDeliveryTime, 4);
		assertEquals("22", registered().get("hour_type_tomorrow"));

		settings().findViewById(R.id.layoutTomorrowChirashi).performClick();
		assertEquals(4, checked(AppHost.follow(TomorrowDeliveryTimeActivity.class, 5000), R.id.listViewDeliveryTime));
	}

	/** Favourite-shop news off. */
	@Test
	public void favoriteShopPushIsTurnedOff() {
		settings().findViewById(R.id.layoutFavoriteShop).performClick();
		choose(AppHost.follow(FavoriteShopSettingActivity.class, 5000), R.id.listViewFavoriteArea, 0);
		assertEquals("0", registered().get("favorite_flag"));
		assertEquals(0, FavoriteShopPushLogic.getFavoriteShopPushStatus(main));
	}

	/** Announcements off, from the page link of the other tab. */
	@Test
	public void announcementPushIsTurnedOff() {
		AppHost.tapLink(otherTab().webView, "kateneshufoo://launch/?page=setallinfo");
		choose(AppHost.follow(InfoSettingActivity.class, 5000), R.id.listViewInfo, 0);
		assertEquals("0", registered().get("info_flag"));
		assertFalse(InfoDeliveryLogic.shouldPushInfo(main));
	}

	/** Mini flyers for my area off, from the page link of the other tab. */
	@Test
	public void miniFlyerPushIsTurnedOff() {
		AppHost.tapLink(otherTab().webView, "kateneshufoo://launch/?page=setmini");
		choose(AppHost.follow(MiniChirashiSettingActivity.class, 5000), R.id.listViewMiniMyArea, 0);
		assertEquals("0", registered().get("mini_myarea_flag"));
		assertFalse(MiniChirashiDeliveryLogic.shouldPushMyArea(main));
	}

	/** The server can't be reached: the setting stays as it was and a retry dialog comes; the retry saves it. */
	@Test
	public void aRefusedSettingIsNotKeptAndCanBeRetried() throws Exception {
		settings().findViewById(R.id.layoutFavoriteShop).performClick();
		FavoriteShopSettingActivity screen = AppHost.follow(FavoriteShopSettingActivity.class, 5000);
		String message = screen.getString(R.string.message_data_error);
		LocalServer.stop();
		try {
			pick(screen, R.id.listViewFavoriteArea, 0);
			screen.findViewById(R.id.settingButton).performClick();
			assertTrue(AppHost.waitFor(() -> dialog() != null && message.equals(shadowOf(dialog()).getMessage().toString()), 10000));
		} finally {
			LocalServer.start();
		}
		assertEquals(1, FavoriteShopPushLogic.getFavoriteShopPushStatus(main));
		assertEquals(screen, AppHost.top());

		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.follow(BaseFragmentActivity.class, 10000);
		assertEquals(0, FavoriteShopPushLogic.getFavoriteShopPushStatus(main));
		assertEquals("0", registered().get("favorite_flag"));
	}

	/** The dialog on screen, if any */
	private static AlertDialog dialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** The settings screen (still shown on the other tab when coming back from a setting). */
	private View settings() {
		return main.getPageNumber() == 4 ? AppHost.shown(main, SettingFragment.class).getView() : AppHost.settings(main);
	}

	/** The user taps the footer's other tab (tab 4). */
	private OtherWebFragment otherTab() {
		return AppHost.tab(main, R.id.fMenu4, OtherWebFragment.class);
	}

	/** Taps a row of the screen's list. */
	private static void pick(Activity screen, int listId, int row) {
		ListView list = screen.findViewById(listId);
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
	}

	/** Taps a row, then the setting button, and waits until the screen has closed. */
	private static void choose(Activity screen, int listId, int row) {
		pick(screen, listId, row);
		screen.findViewById(R.id.settingButton).performClick();
		if (!AppHost.waitFor(() -> AppHost.top() != screen, 10000)) {
			throw new AssertionError("not saved: " + AppHost.describe(screen));
		}
	}

	private static int checked(Activity screen, int listId) {
		return ((ListView) screen.findViewById(listId)).getCheckedItemPosition();
	}

	/** What the server last accepted for this device */
	private Map<String, String> registered() {
		return ServerApi.registrations.get(RegistrationUtil.getRegistrationId(main));
	}
}
