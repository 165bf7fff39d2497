package jp.dradelio.kateneshufooappli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import jp.dradelio.kateneshufooappli.util.LoginManager;
import jp.dradelio.kateneshufooappli.util.RegistrationUtil;
import quaretia.logic.LoginStatus;
import server.ServerApi;

/** The device is set to Japanese, as the app's users' are (the announcements' dates are read in its date format). */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

	private static final String POINTS_URL = "https://katene.dradelio.jp/clubkatene/point/history.do";
	private static final String POINTS = "kateneshufoo://launch/?page=innerwebview&url=https%3A%2F%2Fkatene.dradelio.jp%2Fclubkatene%2Fpoint%2Fhistory.do";
	private static final String RECEIPT = "https://members.example/club/receiptreward/index.html?by=quaretia&id=";

	@Before
	public void setUp() throws Exception {
		AppHost.install();
	}

	/**
	 * The first tour's "login" opens the member site's sign-in; the member stays logged in, the settings
	 * offer the logout, and the logout ends it.
	 */
	@Test
	public void firstTourLoginKeepsTheMemberUntilLogout() throws IOException {
		BaseFragmentActivity main = loginOnFirstStart();
		assertTrue(LoginManager.getInstance().isTcidLogin());
		assertTrue(LoginStatus.getInstance().hasDone(main));
		assertEquals("KL0000001", LoginStatus.getInstance().getTlsc(main));
		Map<String, String> registration = ServerApi.registrations.get(RegistrationUtil.getRegistrationId(main));
		assertEquals("KL0000001", registration.get("coid"));
		assertEquals("1", registration.get("edm_flag"));

		View logout = AppHost.settings(main).findViewById(R.id.layoutLogout);
		assertEquals(View.VISIBLE, logout.getVisibility());
		logout.performClick();
		dialogSaying("ログアウトしますか").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle(200);
		assertFalse(LoginManager.getInstance().isTcidLogin());
		assertFalse(LoginStatus.getInstance().hasDone(main));
		assertEquals("", LoginStatus.getInstance().getTlsc(main));
		assertEquals(View.GONE, AppHost.settings(main).findViewById(R.id.layoutLogout).getVisibility());
	}

	/**
	 * Auto-login and keep-login, receipt reward: once the member site's session has timed out, the
	 * receipt link of my page logs in again through the bridge with the kept tokens and opens the receipt page
	 * in the browser. With "keep login" off in the settings the login screen asks instead.
	 */
	@Test
	public void receiptRewardLogsInAgainUnlessKeepLoginIsOff() throws IOException {
		BaseFragmentActivity main = loginOnFirstStart();
		String token = LoginManager.getInstance().getTcidAccessToken();
		WebView myPage = myPage(main);
		String page = AppHost.loadPage(myPage);
		assertTrue(page, page.contains("会員 KL0000001 さんのマイページです"));
		// the receipt page's address carries the member site's session id, which its page has set
		AppHost.tapLink(myPage, "kateneshufoo://launch/?goReceiptReward");
		assertTrue(AppHost.waitFor(() -> browsed().startsWith(RECEIPT), 5000));
		Matcher session = Pattern.compile("JSESSIONID=(\\w+)").matcher(CookieManager.getInstance().getCookie("katene.dradelio.jp/clubkatene"));
		assertTrue(session.find());
		assertEquals(RECEIPT + session.group(1), browsed());
		AppHost.outside.clear();

		ServerApi.expireSessions();
		AppHost.tapLink(myPage, "kateneshufoo://launch/?goReceiptReward");
		assertTrue(AppHost.waitFor(() -> browsed().startsWith(RECEIPT), 5000));
		assertTrue(AppHost.top() instanceof BaseFragmentActivity);
		assertTrue(LoginManager.getInstance().isTcidLogin());
		assertNotEquals(token, LoginManager.getInstance().getTcidAccessToken());

		AppHost.settings(main).findViewById(R.id.keep_login).performClick();
		KeepLoginSettingActivity keep = AppHost.follow(KeepLoginSettingActivity.class, 5000);
		shadowOf((ListView) keep.findViewById(R.id.listView_keep_login)).clickFirstItemContainingText("省略しない");
		keep.findViewById(R.id.settingButton).performClick();
		AppHost.follow(BaseFragmentActivity.class, 5000);
		ServerApi.expireSessions();
		AppHost.outside.clear();
		AppHost.tapLink(myPage(main), "kateneshufoo://launch/?goReceiptReward");
		LoginWebActivity login = AppHost.follow(LoginWebActivity.class, 5000);
		assertFalse(LoginManager.getInstance().isTcidLogin());
		signIn(login);
		assertTrue(AppHost.waitFor(() -> browsed().startsWith(RECEIPT), 5000));
	}

	/** My page of a user who never logged in offers the login; after the sign-in the member site shows the member's page. */
	@Test
	public void myPageLoginShowsTheMembersPage() throws IOException {
		WebView myPage = myPage(AppHost.firstStart("名駅"));
		String page = AppHost.loadPage(myPage);
		assertTrue(page, page.contains("ログインしていません"));
		AppHost.tapLink(myPage, "https://katene.dradelio.jp/index.html");
		signIn(AppHost.follow(LoginWebActivity.class, 5000));
		KateneSiteWebViewActivity site = AppHost.follow(KateneSiteWebViewActivity.class, 5000);
		page = AppHost.loadPage(site.findViewById(R.id.tsiteWebView));
		assertTrue(page, page.contains("会員 KL0000001 さんのマイページです"));

		// a download asks for the storage permission; refused, a second download asks again
		DownloadListener download = shadowOf((WebView) site.findViewById(R.id.tsiteWebView)).getDownloadListener();
		download.onDownloadStart("https://katene.dradelio.jp/clubkatene/receipt.pdf", "", "", "application/pdf", 0);
		ShadowActivity.PermissionsRequest asked = shadowOf(site).getLastRequestedPermission();
		site.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
		download.onDownloadStart("https://katene.dradelio.jp/clubkatene/receipt.pdf", "", "", "application/pdf", 0);
		assertNotSame(asked, shadowOf(site).getLastRequestedPermission());

		// a page of the site asks for the location: the user is asked, and refuses
		assertFalse(AppHost.refuseLocation(site.findViewById(R.id.tsiteWebView)));
	}

	/**
	 * A member-site link of my page, tapped by a user who never logged in: the auto-login has no tokens
	 * and is refused, the login screen opens, and after the sign-in the member page opens in the app.
	 */
	@Test
	public void memberSiteLinkOpensAfterTheLogin() throws IOException {
		BaseFragmentActivity main = AppHost.firstStart("名駅");
		AppHost.tapLink(myPage(main), POINTS);
		dialogSaying("利用登録がされていません").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		LoginWebActivity login = AppHost.follow(LoginWebActivity.class, 5000);

		signIn(login);
		KateneSiteWebViewActivity site = AppHost.follow(KateneSiteWebViewActivity.class, 5000);
		assertEquals(POINTS_URL, shadowOf((WebView) site.findViewById(R.id.tsiteWebView)).getLastLoadedUrl());
		assertTrue(LoginStatus.getInstance().hasDone(main));
	}

	/**
	 * Once the member site's session has ended the site sends the member to its login page: the app's
	 * login screen opens instead and, after the sign-in, the member site's top again.
	 */
	@Test
	public void memberSiteLogsInAgainWhenItsSessionEnded() throws IOException {
		BaseFragmentActivity main = loginOnFirstStart();
		AppHost.tapLink(myPage(main), POINTS);
		KateneSiteWebViewActivity site = AppHost.follow(KateneSiteWebViewActivity.class, 5000);
		ServerApi.expireSessions();
		AppHost.tapLink(site.findViewById(R.id.tsiteWebView), "https://katene.dradelio.jp/index.html");
		signIn(AppHost.follow(LoginWebActivity.class, 5000));
		KateneSiteWebViewActivity again = AppHost.follow(KateneSiteWebViewActivity.class, 5000);
		assertNotSame(site, again);
		assertEquals("https://katene.dradelio.jp/clubkatene/list/top.do", shadowOf((WebView) again.findViewById(R.id.tsiteWebView)).getLastLoadedUrl());
		assertTrue(LoginStatus.getInstance().hasDone(main));
	}

	/**
	 * The member site's "お知らせ" lists the announcements for this app with their dates, the new ones
	 * marked NEW; while the server is in maintenance (an HTML answer) the dialog shows the maintenance page.
	 */
	@Test
	public void announcementsListOrMaintenancePage() throws IOException {
		BaseFragmentActivity main = loginOnFirstStart();
		AppHost.tapLink(myPage(main), POINTS);
		KateneSiteWebViewActivity site = AppHost.follow(KateneSiteWebViewActivity.class, 5000);
		View bell = find(site.getWindow().getDecorView(), v -> v instanceof TextView && "お知らせ".contentEquals(((TextView) v).getText()));
		bell.performClick();
		ViewGroup rows = announcements().findViewById(R.id.myPageOshiraseLayout);
		assertTrue(AppHost.waitFor(() -> rows.getChildCount() == 2, 5000));
		assertEquals("2024.06.01", ((TextView) rows.getChildAt(0).findViewById(R.id.myPageOshiraseDate)).getText().toString());
		assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.myPageOshiraseNew).getVisibility());
		assertEquals("2024.01.01", ((TextView) rows.getChildAt(1).findViewById(R.id.myPageOshiraseDate)).getText().toString());
		assertEquals(View.GONE, rows.getChildAt(1).findViewById(R.id.myPageOshiraseNew).getVisibility());
		ShadowDialog.getLatestDialog().findViewById(R.id.noticeCloseButton).performClick();

		ServerApi.maintenance = true;
		try {
			AppHost.idle(1100);
			bell.performClick();
			WebView maintenance = announcements().findViewById(R.id.errorWebView);
			assertTrue(AppHost.waitFor(() -> maintenance.getVisibility() == View.VISIBLE, 5000));
			assertEquals("http://info.portal.example/", shadowOf(maintenance).getLastLoadedUrl());
		} finally {
			ServerApi.maintenance = false;
		}
	}

	/** The announcements dialog, once shown */
	private static Dialog announcements() {
		if (!AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof FreeWebDialogActivity
				&& ShadowDialog.getLatestDialog().isShowing(), 5000)) {
			throw new AssertionError("no announcements");
		}
		return ShadowDialog.getLatestDialog();
	}

	/** The first view under view that matches, or null */
	private static View find(View view, Predicate<View> match) {
		if (match.test(view)) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), match);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * A new user: the terms, the first tour's "login", the sign-in page, and the area on the map screen.
	 * Returns the main screen.
	 */
	static BaseFragmentActivity loginOnFirstStart() throws IOException {
		AppHost.acceptTerms().findViewById(R.id.buttonLogin).performClick();
		signIn(AppHost.follow(LoginWebActivity.class, 5000));
		AppHost.setArea(AppHost.follow(MyAreaActivity.class, 5000), "名駅");
		return AppHost.follow(BaseFragmentActivity.class, 5000);
	}

	/** Waits for the dialog that shows text */
	private static AlertDialog dialogSaying(String text) {
		if (!AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains(text), 5000)) {
			throw new AssertionError("no dialog saying " + text);
		}
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The page last opened in the browser, or "" */
	private static String browsed() {
		String url = "";
		for (Intent intent : AppHost.outside) {
			url = Intent.ACTION_VIEW.equals(intent.getAction()) ? intent.getDataString() : url;
		}
		return url;
	}

	/** The user taps the my-page tab; its page has loaded. */
	private static WebView myPage(BaseFragmentActivity main) {
		WebView web = AppHost.tab(main, R.id.fMenu0, MyPageFragment.class).webView;
		AppHost.pageLoaded(web);
		return web;
	}

	/**
	 * The member (katene001, a TC ID member) fills in the sign-in page shown by the login screen and sends it;
	 * the web engine's part: the form is posted and the page's answer (a redirect to the app's success link)
	 * goes to the app's client.
	 */
	private static void signIn(LoginWebActivity login) throws IOException {
		WebView web = login.findViewById(R.id.baseWebView);
		AppHost.pageLoaded(web);
		HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		c.setInstanceFollowRedirects(false);
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write("loginID=katene001&passwd=pass001".getBytes(StandardCharsets.UTF_8));
		}
		String location = c.getHeaderField("Location");
		c.getInputStream().close();
		AppHost.tapLink(web, location);
	}
}
