package jp.dradelio.kateneshufooappli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.webkit.WebView;


import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import jp.dradelio.kateneshufooappli.api.APIContents;
import jp.dradelio.kateneshufooappli.dao.FavoriteDao;

/** The web tabs of the main screen (my page, favourites, flyers, shop news, other) and the web screens they open. */
@RunWith(RobolectricTestRunner.class)
public class WebTabJobsTest {

	private static final String V1 = "http://www.quaretia.net/t/idpwv_katene/android/v1/";
	private static final String HTTPS_V1 = "https://www.quaretia.net/t/idpwv_katene/android/v1/";

	private BaseFragmentActivity main;

	@Before
	public void setUp() throws Exception {
		AppHost.install();
		main = AppHost.firstStart("名駅");
	}

	/** The flyer tab shows my area's flyers (found by the server from the app's cookies); the data the page hands back opens a flyer; then recently viewed. */
	@Test
	public void flyerTabShowsMyAreaFlyersAndRecentlyViewed() throws Exception {
		WebView web = AppHost.tab(main, R.id.fMenu2, ChirashiWebFragment.class).webView;
		assertEquals(HTTPS_V1 + "post_myarea/?infeed=on", web.getUrl());
		String page = AppHost.loadPage(web);
		assertTrue(page, page.contains("愛知県名古屋市中村区名駅のチラシ"));

		AppHost.tapLink(web, link(page, "kateneshufoochirashiinfo://1001/5001"));
		ViewerActivity viewer = AppHost.follow(ViewerActivity.class, 10000);
		assertEquals("5001", ((APIContents) viewer.getIntent().getSerializableExtra("APIContents")).chirashi_.contentId_);
		viewer.findViewById(R.id.footerBackButton).performClick();
		AppHost.follow(BaseFragmentActivity.class, 5000);

		web = next(web, "kateneshufoo://launch/?page=postsearchtop");
		assertEquals(V1 + "post_search_top/?infeed=on", web.getUrl());
		web = next(web, "kateneshufoo://launch/?page=postrecent");
		assertEquals(V1 + "post_list/?type=history&infeed=on", web.getUrl());
		assertTrue(AppHost.loadPage(web).contains("週末特売チラシ"));
	}

	/** Current-location flyers follow the device's location once the user allows it; without it the page can't tell the place. */
	@Test
	public void currentLocationFlyersNeedTheLocation() throws Exception {
		WebView web = AppHost.tab(main, R.id.fMenu2, ChirashiWebFragment.class).webView;
		web = next(next(web, "kateneshufoo://launch/?page=postsearchtop"), "kateneshufoo://launch/?page=postlocation");
		assertEquals(V1 + "post_location/?infeed=on", web.getUrl());
		assertTrue(AppHost.loadPage(web).contains("場所がわかりません"));

		// the user allows the location the main screen asked for; the device is at Sakae
		Location sakae = new Location(LocationManager.GPS_PROVIDER);
		sakae.setLatitude(35.1686);
		sakae.setLongitude(136.9084);
		sakae.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, sakae);
		ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
		main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
				new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

		web = AppHost.tab(main, R.id.fMenu2, ChirashiWebFragment.class).webView;
		web = next(next(web, "kateneshufoo://launch/?page=postsearchtop"), "kateneshufoo://launch/?page=postlocation");
		assertTrue(AppHost.loadPage(web).contains("愛知県名古屋市中区栄のチラシ"));
	}

	/** Search by shop name, area and category in the search modal; clearing the search history empties it. */
	@Test
	public void searchFlyersAndClearTheHistory() throws Exception {
		WebView web = next(AppHost.tab(main, R.id.fMenu2, ChirashiWebFragment.class).webView, "kateneshufoo://launch/?page=postsearchtop");
		String top = AppHost.loadPage(web);
		assertTrue(top.contains("検索履歴はありません"));

		String[][] searches = {{"native://searchshop/", "「サンプル」のお店のチラシ"}, {"native://searcharea/", "愛知県名古屋市中区栄のチラシ"},
				{"native://searchcategory/1", "カテゴリ 1 のチラシ"}};
		for (String[] s : searches) {
			AppHost.tapLink(web, link(top, s[0]));
			assertTrue(AppHost.loadPage(modal("search").webView).contains(s[1]));
			close("search");
		}

		top = AppHost.loadPage(web);
		assertTrue(top, top.contains("検索履歴: 栄、サンプル"));
		AppHost.tapLink(web, link(top, "native://searchhistorydelete"));
		AppHost.idle(200);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(main).contains("appsearchlist_"));
		assertTrue(AppHost.loadPage(web).contains("検索履歴はありません"));
	}

	/** The favourites tab lists the favourite shops' flyers; a `chirashi` push opens it newest first. */
	@Test
	public void favouritesTabListsFavouriteShopsFlyers() throws Exception {
		WebView web = AppHost.tab(main, R.id.fMenu2, ChirashiWebFragment.class).webView;
		AppHost.tapLink(web, link(AppHost.loadPage(web), "kateneshufooshopfav://1002"));
		assertTrue(AppHost.waitFor(() -> FavoriteDao.count() == 1, 5000));

		web = AppHost.tab(main, R.id.fMenu1, FavoriteWebFragment.class).webView;
		assertEquals(HTTPS_V1 + "favorite/", web.getUrl());
		String page = AppHost.loadPage(web);
		assertTrue(page.contains("週末特売チラシ"));
		assertFalse(page.contains("朝市 本日限り"));

		main = AppHost.launch(new Intent().putExtra("key_push_type_", "chirashi"), BaseFragmentActivity.class, 20000);
		assertEquals(1, main.getPageNumber());
		assertEquals(HTTPS_V1 + "favorite/?sort=new", AppHost.shown(main, FavoriteWebFragment.class).webView.getUrl());
	}

	/**
	 * Shop news: the home page for my area and two favourite shops (the server reads them from the page's
	 * address); its flyer opens the viewer, a shop's posts open in a modal.
	 */
	@Test
	public void shopNewsOpensFlyersAndShopPosts() throws Exception {
		WebView favs = AppHost.tab(main, R.id.fMenu1, FavoriteWebFragment.class).webView;
		AppHost.pageLoaded(favs);
		for (String id : new String[] { "1003", "1004" }) {
			FavoriteJobsTest.tapFav(favs, "kateneshufooshopfav://" + id, "javascript:shufooshopfavadd(" + id + ");");
		}
		WebView web = AppHost.tab(main, R.id.fMenu3, HomeInfoWebFragment.class).webView;
		assertTrue(web.getUrl(), web.getUrl().startsWith("https://www.quaretia.net/t/allianceapp/homeInfo/home?allianceId=katene&device=android&myarea_lat=35.170915&myarea_lng=136.881537&suid="));
		assertTrue(web.getUrl(), web.getUrl().matches(".*&favshops=(1003\\|1004|1004\\|1003)&.*"));
		String page = AppHost.loadPage(web);
		String favourites = page.substring(page.indexOf("<h2>お気に入り</h2>"));
		assertTrue(favourites, favourites.contains("月間ドラッグセール") && favourites.contains("春の大感謝祭"));

		AppHost.tapLink(web, link(page, "native://minichiraopen/1001"));
		WebView posts = modal("minichira").webView;
		assertEquals("https://www.quaretia.net/t/miniwv/posts/shop/1001/KateneUser/alliance#1001", posts.getUrl());
		assertTrue(AppHost.loadPage(posts).contains("サンプルマート 名駅店からのお知らせです。"));
		close("minichira");

		AppHost.tapLink(web, link(page, "kateneshufoochirashiinfo://1002/5001?chirashi_to=home_new_myarea"));
		ViewerActivity viewer = AppHost.follow(ViewerActivity.class, 10000);
		assertEquals("5001", ((APIContents) viewer.getIntent().getSerializableExtra("APIContents")).chirashi_.contentId_);
	}

	/** The other tab's links open about, how-to, terms, contact and licence pages. */
	@Test
	public void otherTabOpensTheAppPages() throws Exception {
		WebView web = AppHost.tab(main, R.id.fMenu4, OtherWebFragment.class).webView;
		assertEquals("https://app-portal.example/quaretia/app/2017/other_Android_v2.html", web.getUrl());
		String page = AppHost.loadPage(web);
		String[][] pages = {
				{"otherabout", "https://portal.example/quaretia/app/2017/about_app_v2.html", "このアプリについて"},
				{"otherusage", "https://portal.example/quaretia/app/use.html", "アプリの使い方"},
				{"otheragree", "https://portal.example/quaretia/app/terms_Android_v2.html", "利用規約"},
				{"othercontact", "https://app-portal.example/quaretia/app/contact.html", "お問い合わせ"},
				{"otherlicense", "https://portal.example/quaretia/app/2017/license_Android_v2.html", "ライセンス"}};
		for (String[] p : pages) {
			AppHost.tapLink(web, link(page, "kateneshufoo://launch/?page=" + p[0]));
			WebControllerActivity controller = AppHost.follow(WebControllerActivity.class, 5000);
			WebView shown = controller.findViewById(R.id.tabWebView);
			assertEquals(p[1], shown.getUrl());
			assertTrue(AppHost.loadPage(shown).contains(p[2]));
			controller.findViewById("othercontact".equals(p[0]) ? R.id.titleBarClose : R.id.titleBarSettingsClose).performClick();
			AppHost.follow(BaseFragmentActivity.class, 5000);
		}
	}

	/** An infeed link opens the outside page in the in-app browser with back, forward, reload and open in browser. */
	@Test
	public void infeedLinkOpensTheInAppBrowser() throws Exception {
		WebView web = AppHost.tab(main, R.id.fMenu2, ChirashiWebFragment.class).webView;
		AppHost.tapLink(web, link(AppHost.loadPage(web), "kateneshufooinfeed://"));
		ExternalSiteWebViewActivity browser = AppHost.follow(ExternalSiteWebViewActivity.class, 5000);
		WebView site = browser.findViewById(R.id.tsiteWebView);
		assertEquals("https://portal.example/", site.getUrl());
		assertFalse(browser.findViewById(R.id.baseWebAction).isClickable());
		String page = AppHost.loadPage(site);

		AppHost.tapLink(site, link(page, "https://portal.example/quaretia/app/use.html"));
		AppHost.loadPage(site);
		browser.findViewById(R.id.baseWebBack).performClick();
		assertEquals("https://portal.example/", site.getUrl());
		browser.findViewById(R.id.baseWebForward).performClick();
		assertEquals("https://portal.example/quaretia/app/use.html", site.getUrl());
		browser.findViewById(R.id.baseWebReload).performClick();
		assertEquals(1, shadowOf(site).getReloadInvocations());

		browser.findViewById(R.id.baseWebAction).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle(100);
		Intent open = AppHost.outside.get(AppHost.outside.size() - 1);
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("https://portal.example/quaretia/app/use.html", open.getDataString());

		// the back key closes the in-app browser
		browser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		browser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AppHost.follow(BaseFragmentActivity.class, 5000);
	}

	/** The first screen is the my-page tab; the footer and a push of key 10 come back to it. */
	@Test
	public void myPageTabShowsTheMemberPage() throws Exception {
		assertEquals(0, main.getPageNumber());
		AppHost.tab(main, R.id.fMenu4, OtherWebFragment.class);
		WebView web = AppHost.tab(main, R.id.fMenu0, MyPageFragment.class).webView;
		assertEquals("https://katene.dradelio.jp/clubkatene/list/top.do", web.getUrl());
		assertTrue(AppHost.loadPage(web).contains("ログインしていません"));

		// a page asks for the location: the user is asked, and refuses
		assertFalse(AppHost.refuseLocation(web));

		main = AppHost.launch(new Intent().putExtra("key_push_type_", "info").putExtra("key_page_num_", 10), BaseFragmentActivity.class, 20000);
		assertEquals(0, main.getPageNumber());
		assertEquals("https://katene.dradelio.jp/clubkatene/list/top.do", AppHost.shown(main, MyPageFragment.class).webView.getUrl());

		// a page's top-page link starts the app again from its top
		AppHost.tapLink(AppHost.shown(main, MyPageFragment.class).webView, "kateneshufootop://launch/");
		AppHost.follow(LaunchActivity.class, 5000);
		assertTrue(main.isFinishing());
	}

	// ---- the user's part and the web engine's part ----

	/** The user taps the link to start in the flyer tab's page; returns the flyer tab's web view with the page it moved to. */
	private WebView next(WebView web, String start) throws IOException {
		// at a user's pace: the app drops tab reloads closer than 100 ms apart
		AppHost.idle(200);
		AppHost.tapLink(web, link(AppHost.loadPage(web), start));
		return AppHost.shown(main, ChirashiWebFragment.class).webView;
	}

	/** The modal web screen with tag, once it is shown */
	private ModalWebFragment modal(String tag) {
		assertTrue("no modal " + tag, AppHost.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null, 5000));
		return (ModalWebFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/** The user closes the modal with tag */
	private void close(String tag) {
		modal(tag).getView().findViewById(R.id.titleBarClose).performClick();
		assertTrue(AppHost.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(tag) == null, 5000));
	}

	/** The address of the first link in page that starts with start */
	private static String link(String page, String start) {
		Matcher m = Pattern.compile("href=\"(" + Pattern.quote(start.replace("&", "&amp;")) + "[^\"]*)\"").matcher(page);
		assertTrue("no link " + start + " in " + page, m.find());
		return m.group(1).replace("&amp;", "&");
	}
}
