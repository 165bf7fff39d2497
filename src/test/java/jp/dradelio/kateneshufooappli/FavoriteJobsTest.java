package jp.dradelio.kateneshufooappli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.dradelio.kateneshufooappli.dao.FavoriteDao;
import jp.dradelio.kateneshufooappli.util.RegistrationUtil;
import server.ServerApi;

@RunWith(RobolectricTestRunner.class)
public class FavoriteJobsTest {

	private BaseFragmentActivity main;

	@Before
	public void setUp() throws Exception {
		AppHost.install();
		// Each test begins as a new user going through the first start to the main screen.
		main = AppHost.firstStart("名駅");
	}

	@After
	public void tearDown() {
		// The limit is static and shared by all tests. It is put back so that a test lowering it
		// affects no later test.
		ServerApi.favoriteLimit = 100;
	}

	/** The page's links add and remove a favourite: the server gets the new list, then the table and the page. */
	@Test
	public void pageLinksAddAndRemoveAFavourite() {
		WebView page = favouritesTab();
		// The app answers each link by loading the javascript: URL into the page.
		tapFav(page, "kateneshufooshopfav://1001", "javascript:shufooshopfavadd(1001);");
		tapFav(page, "kateneshufooshopfav://1002", "javascript:shufooshopfavadd(1002);");
		assertEquals(Arrays.asList("1001", "1002"), FavoriteDao.getFavoriteShopIDs());
		// The server gets the ids joined by "_" in the order they were added.
		assertEquals("1001_1002", serverShops());

		tapFav(page, "kateneshufooshopfavdel://1001", "javascript:shufooshopfavdel(1001);");
		assertEquals(Arrays.asList("1002"), FavoriteDao.getFavoriteShopIDs());
		assertEquals("1002", serverShops());
	}

	/** The viewer's star adds the flyer's shop and, tapped again, removes it (server first, then the table). */
	@Test
	public void viewerStarTogglesTheFavourite() {
		ViewerActivity viewer = AppHost.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("kateneshufoochirashiinfo://1001/5001")), ViewerActivity.class, 20000);
		ImageView star = viewer.findViewById(R.id.footerFavButton);
		star.performClick();
		// Waits on the table first. The idle then lets the star's image catch up.
		assertTrue(AppHost.waitFor(() -> FavoriteDao.getFavoriteShopIDs().equals(Arrays.asList("1001")), 10000));
		AppHost.idle(100);
		// getCreatedFromResId tells which drawable the star shows.
		assertEquals(R.drawable.s03_chirashi_star_on, shadowOf(star.getDrawable()).getCreatedFromResId());
		assertEquals("1001", serverShops());

		star.performClick();
		assertTrue(AppHost.waitFor(() -> FavoriteDao.getFavoriteShopIDs().isEmpty(), 10000));
		AppHost.idle(100);
		assertEquals(R.drawable.s03_chirashi_star, shadowOf(star.getDrawable()).getCreatedFromResId());
		assertEquals("", serverShops());
	}

	/** The server refuses a list over its limit (420): the limit message, nothing stored, the page unchanged. */
	@Test
	public void serverLimitRefusesTheFavourite() {
		// A limit of 1 allows the first shop and refuses the second.
		ServerApi.favoriteLimit = 1;
		WebView page = favouritesTab();
		tapFav(page, "kateneshufooshopfav://1001", "javascript:shufooshopfavadd(1001);");

		// tapLink is used directly because no script is expected in reply.
		AppHost.tapLink(page, "kateneshufooshopfav://1002");
		assertTrue(dialogSays(main.getString(R.string.message_fav_exceeded)));
		assertEquals(Arrays.asList("1001"), FavoriteDao.getFavoriteShopIDs());
		assertEquals("1001", serverShops());
		// The page's last URL is still the script of the first add.
		assertEquals("javascript:shufooshopfavadd(1001);", shadowOf(page).getLastLoadedUrl());
	}

	/**
	 * The favourites tab's title button opens the manager; a drag on a row reorders (saved in index_),
	 * a touch on a row's delete button deletes (server first) and does not drag; with none left, the empty view.
	 */
	@Test
	public void managerReordersByDragAndDeletes() {
		WebView page = favouritesTab();
		for (String id : new String[] { "1001", "1002", "1003" }) {
			tapFav(page, "kateneshufooshopfav://" + id, "javascript:shufooshopfavadd(" + id + ");");
		}
		AppHost.shown(main, FavoriteWebFragment.class).getView().findViewById(R.id.titleBarRightBtn).performClick();
		FavoriteEditingActivity manager = AppHost.follow(FavoriteEditingActivity.class, 5000);
		ListView list = manager.findViewById(android.R.id.list);
		// The manager shows the newest first, the reverse of the order added.
		assertEquals(Arrays.asList("1003", "1002", "1001"), rows(list));

		// 1行目を3行目へドラッグ
		View first = list.getChildAt(0);
		View third = list.getChildAt(2);
		// x = 10 stays at the row's left edge. Dragging row 0 to row 2 turns 1003, 1002, 1001 into
		// 1002, 1001, 1003.
		touch(list, MotionEvent.ACTION_DOWN, 10, first.getTop() + first.getHeight() / 2);
		touch(list, MotionEvent.ACTION_MOVE, 10, third.getTop() + third.getHeight() / 2);
		touch(list, MotionEvent.ACTION_UP, 10, third.getTop() + third.getHeight() / 2);
		AppHost.idle(100);
		assertEquals(Arrays.asList("1002", "1001", "1003"), rows(list));
		assertEquals(Arrays.asList("1002", "1001", "1003"), FavoriteDao.getFavoriteShopIDsOrderByIndexDesc());

		// 1行目の削除ボタン
		tapDelete(list, 0);
		// Deleting 1002 leaves 1001 and 1003.
		assertTrue(AppHost.waitFor(() -> rows(list).equals(Arrays.asList("1001", "1003")), 10000));
		assertEquals(Arrays.asList("1001", "1003"), FavoriteDao.getFavoriteShopIDsOrderByIndexDesc());
		assertEquals("1001_1003", serverShops());

		tapDelete(list, 0);
		assertTrue(AppHost.waitFor(() -> rows(list).equals(Arrays.asList("1003")), 10000));
		tapDelete(list, 0);
		assertTrue(AppHost.waitFor(() -> manager.findViewById(R.id.favoriteEditEmpty).isShown(), 10000));
		// Once nothing is left, the list is GONE and only the empty view shows.
		assertEquals(View.GONE, manager.findViewById(R.id.favoriteList).getVisibility());
		assertEquals(new ArrayList<String>(), FavoriteDao.getFavoriteShopIDs());
		assertEquals("", serverShops());
	}

	/**
	 * The deep link kateneshufooshopfav://ID opens the manager, which looks the shop up and adds it;
	 * a shop already there is not added twice; an unknown shop gives "not found" and nothing is stored.
	 */
	@Test
	public void deepLinkAddsTheShopInTheManager() {
		FavoriteEditingActivity manager = deepLink("kateneshufooshopfav://1002");
		ListView list = manager.findViewById(android.R.id.list);
		assertTrue(AppHost.waitFor(() -> rows(list).equals(Arrays.asList("1002")), 10000));
		assertEquals("1002", serverShops());

		// The same shop again gives message_favorite_add_comp and no second row.
		deepLink("kateneshufooshopfav://1002");
		assertTrue(dialogSays(main.getString(R.string.message_favorite_add_comp)));
		assertEquals(Arrays.asList("1002"), FavoriteDao.getFavoriteShopIDs());

		deepLink("kateneshufooshopfav://9999");
		assertTrue(dialogSays(main.getString(R.string.error_data_not_found)));
		assertEquals(Arrays.asList("1002"), FavoriteDao.getFavoriteShopIDs());
		assertEquals("1002", serverShops());
	}

	// ---- ここから補助 ----

	/** The user taps the favourites tab in the footer; the page has loaded. */
	private WebView favouritesTab() {
		WebView page = AppHost.tab(main, R.id.fMenu1, FavoriteWebFragment.class).webView;
		AppHost.pageLoaded(page);
		return page;
	}


	/** Taps a favourite link and waits until the app hands the page its script js. */
	static void tapFav(WebView page, String link, String js) {
		AppHost.tapLink(page, link);
		assertTrue(link, AppHost.waitFor(() -> js.equals(shadowOf(page).getLastLoadedUrl()), 10000));
	}

	private FavoriteEditingActivity deepLink(String uri) {
		// Resetting means getLatestAlertDialog only sees dialogs from this launch.
		ShadowAlertDialog.reset();
		return AppHost.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), FavoriteEditingActivity.class, 20000);
	}

	/** Waits until the latest dialog shows text (as its message or its title). */
	private static boolean dialogSays(String text) {
		return AppHost.waitFor(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog != null && dialog.isShowing()
					&& (text.equals(String.valueOf(shadowOf(dialog).getMessage())) || text.equals(String.valueOf(shadowOf(dialog).getTitle())));
		}, 10000);
	}

	/** The shop ids this device last registered at the server */
	private String serverShops() {
		return ServerApi.registrations.get(RegistrationUtil.getRegistrationId(main)).get("shops");
	}

	/** The shop ids of the list's rows, top first */
	private static List<String> rows(ListView list) {
		List<String> ids = new ArrayList<>();
		// The list's children are only the rows laid out on screen. That covers the three rows
		// used here.
		for (int i = 0; i < list.getChildCount(); i++) {
			ids.add(((TextView) list.getChildAt(i).findViewById(R.id.valueFavoriteShopId)).getText().toString());
		}
		return ids;
	}

	/** A finger down and up on the delete button of the row */
	private static void tapDelete(ListView list, int row) {
		View button = list.getChildAt(row).findViewById(R.id.buttonFavoriteDelete);
		int[] at = new int[2];
		int[] origin = new int[2];
		button.getLocationInWindow(at);
		list.getLocationInWindow(origin);
		// The position is made relative to the list because dispatchTouchEvent takes coordinates
		// in the list's own frame.
		int x = at[0] - origin[0] + button.getWidth() / 2;
		int y = at[1] - origin[1] + button.getHeight() / 2;
		touch(list, MotionEvent.ACTION_DOWN, x, y);
		touch(list, MotionEvent.ACTION_UP, x, y);
	}

	private static void touch(View view, int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are the same, with no meta state. The idle lets the list handle
		// each event before the next.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
		AppHost.idle(50);
	}
}
