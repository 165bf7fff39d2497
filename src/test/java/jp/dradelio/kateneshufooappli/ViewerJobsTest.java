package jp.dradelio.kateneshufooappli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;


import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Clock;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.dradelio.kateneshufooappli.dao.DeviceIDDao;

import lib.asp.shufoo.net.kateneviewer.viewer.ChirashiContainerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.LocalServer;
import server.ServerApi;

@RunWith(RobolectricTestRunner.class)
public class ViewerJobsTest {

	@Before
	public void setUp() throws Exception {
		AppHost.install();
	}

	@After
	public void tearDown() throws Exception {
		LocalServer.clock = Clock.systemDefaultZone();
		LocalServer.down.clear();
	}

	/** A flyer in the flyer tab opens in the viewer with its pages; the view is logged. */
	@Test
	public void flyerLinkOpensTheViewer() throws Exception {
		ViewerActivity viewer = openFlyer(flyerTab(AppHost.firstStart("名駅")), "1001", "5001");

		assertEquals("週末特売チラシ", title(viewer));
		// two pages: the front/back button
		assertTrue(viewer.findViewById(R.id.footerOmoteUraButton).isShown());
		// the first page shown: its view log reached the server
		assertTrue(AppHost.waitFor(() -> beacon(viewer, "&shopid=1001&cid=5001&") != null, 10000));
		String log = beacon(viewer, "&shopid=1001&cid=5001&");
		assertTrue(log, log.startsWith("https://log.shufoo.net/log/s.gif?") && log.contains("&zip=4500002&") && !log.contains("coid="));
	}

	/** A flyer whose publish window has ended gives the invalid-flyer message; without the server time a retry. */
	@Test
	public void flyerOutOfItsWindowOrWithoutServerTimeDoesNotOpen() throws Exception {
		BaseFragmentActivity main = AppHost.firstStart("名駅");
		ChirashiWebFragment tab = flyerTab(main);

		// the page stayed open past the flyer's end (2099/12/31 23:59:59)
		LocalServer.clock = Clock.fixed(LocalDateTime.of(2100, 1, 1, 0, 0).atZone(ZoneId.systemDefault()).toInstant(),
				ZoneId.systemDefault());
		AppHost.tapLink(tab.webView, "kateneshufoochirashiinfo://1001/5001");
		AlertDialog invalid = dialog(10000);
		assertEquals(main.getString(R.string.message_invalid), shadowOf(invalid).getMessage());
		invalid.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertSame(main, AppHost.top());

		// no server time: a retry, which opens the flyer once the server time answers again
		LocalServer.clock = Clock.systemDefaultZone();
		LocalServer.down.add("/t/deliverychirashi/servertime.php");
		AppHost.tapLink(tab.webView, "kateneshufoochirashiinfo://1001/5001");
		AlertDialog retry = dialog(10000);
		assertEquals(main.getString(R.string.error_msg_network), shadowOf(retry).getMessage());
		assertSame(main, AppHost.top());
		LocalServer.down.clear();
		retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("週末特売チラシ", title(AppHost.follow(ViewerActivity.class, 10000)));
	}

	/** Link areas (tel, http), the back page, zoom, the next flyer by a swipe and the same shop's strip. */
	@Test
	public void movingInTheViewer() throws Exception {
		ViewerActivity viewer = openFlyer(flyerTab(AppHost.firstStart("名駅")), "1001", "5001");

		// the phone number on the front page: call it
		tap(viewer, 300, 1200, 1);
		AlertDialog call = dialog(2000);
		assertEquals("こちらの番号に発信しますか？", shadowOf(call).getTitle());
		assertEquals("052-000-1001", shadowOf(call).getMessage());
		call.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle(200);
		Intent dial = AppHost.outside.get(AppHost.outside.size() - 1);
		assertEquals(Intent.ACTION_VIEW, dial.getAction());
		assertEquals("tel:052-000-1001", dial.getDataString());
		// on a device with no app for the number the viewer stays
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		tap(viewer, 300, 1200, 1);
		dialog(2000).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle(200);
		assertSame(viewer, AppHost.top());
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

		// the back page and its link to a page
		viewer.findViewById(R.id.footerOmoteUraButton).performClick();
		AppHost.idle(200);
		tap(viewer, 700, 750, 1);
		AlertDialog browse = dialog(2000);
		assertEquals("ブラウザを起動します", shadowOf(browse).getTitle());
		browse.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		// a swipe up past the bottom shows the next flyer of the list, a second one opens it
		swipeUp(viewer);
		assertTrue(viewer.findViewById(R.id.preparationLayout).isShown());
		swipeUp(viewer);
		assertTrue(AppHost.waitFor(() -> "朝市 本日限り".equals(title(viewer)), 10000));

		// the strip of the shop's other flyers leads back
		ViewGroup strip = viewer.findViewById(R.id.sameShopOthersScrollViewBase);
		assertTrue(AppHost.waitFor(() -> strip.getChildCount() == 2 && strip.getChildAt(0).hasOnClickListeners(), 10000));
		strip.getChildAt(0).performClick();
		assertTrue(AppHost.waitFor(() -> "週末特売チラシ".equals(title(viewer)), 10000));

		// a double tap zooms in: the page's finer tiles come from the server
		tap(viewer, 500, 700, 2);
		assertTrue(AppHost.waitFor(() -> String.join(",", viewer.getFilesDir().list()).contains("_contents_5001_index_img_0_2_"), 10000));
	}

	/** A flyer of three pages, by the arrows to its last page and back; the footer stays a bar. */
	@Test
	public void threePagesByTheArrows() throws Exception {
		ViewerActivity viewer = openFlyer(flyerTab(AppHost.firstStart("千種")), "1004", "5004");
		TextView counter = viewer.findViewById(R.id.footerTextView);
		View prev = viewer.findViewById(R.id.footerPrevButton);
		View next = viewer.findViewById(R.id.footerNextButton);
		assertTrue(AppHost.waitFor(() -> "1 / 3".contentEquals(counter.getText()), 10000));
		assertFalse(prev.isClickable());
		assertEquals(viewer.findViewById(R.id.viewerHeader).getHeight(), viewer.findViewById(R.id.chirashiFooter).getHeight());

		// at a user's pace: the viewer takes one page change each 500 ms
		for (String page : new String[] { "2 / 3", "3 / 3" }) {
			AppHost.idle(600);
			next.performClick();
			assertTrue(page, AppHost.waitFor(() -> page.contentEquals(counter.getText()), 5000));
		}
		assertFalse(next.isClickable());
		next.performClick();
		AppHost.idle(500);
		assertEquals("3 / 3", counter.getText().toString());
		assertTrue(prev.isClickable());
		AppHost.idle(600);
		prev.performClick();
		assertTrue(AppHost.waitFor(() -> "2 / 3".contentEquals(counter.getText()), 5000));
		assertTrue(next.isClickable());
	}

	/** A member's view is logged with the member id and gets the day's point stamp once. */
	@Test
	public void memberGetsThePointStampOnceADay() throws Exception {
		// no stamp yet today; a new user logs in on the first tour, then sets the area
		ServerApi.stamps.remove("KL0000001");
		BaseFragmentActivity main = LoginJobsTest.loginOnFirstStart();

		ViewerActivity viewer = openFlyer(flyerTab(main), "1001", "5001");
		List<View> stamps = new ArrayList<>();
		((ViewGroup) viewer.findViewById(R.id.viewerRoot)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			public void onChildViewAdded(View parent, View child) {
				if (child instanceof ImageView && ((ImageView) child).getDrawable() != null
						&& shadowOf(((ImageView) child).getDrawable()).getCreatedFromResId() == R.drawable.katene_point_get) {
					stamps.add(child);
				}
			}

			public void onChildViewRemoved(View parent, View child) {
			}
		});
		assertTrue(AppHost.waitFor(() -> beacon(viewer, "&cid=5001&") != null && !stamps.isEmpty(), 10000));
		// the login token goes over https only
		String log = beacon(viewer, "&cid=5001&");
		assertTrue(log, log.startsWith("https://") && log.endsWith("&coid=KL0000001"));
		assertEquals(Collections.singleton(LocalDate.now(LocalServer.clock).toString()), ServerApi.stamps.get("KL0000001"));

		// the next flyer viewed the same day: logged, no second stamp
		ViewGroup strip = viewer.findViewById(R.id.sameShopOthersScrollViewBase);
		assertTrue(AppHost.waitFor(() -> strip.getChildCount() == 2 && strip.getChildAt(1).hasOnClickListeners(), 10000));
		strip.getChildAt(1).performClick();
		assertTrue(AppHost.waitFor(() -> beacon(viewer, "&cid=5002&") != null, 10000));
		assertTrue(beacon(viewer, "&cid=5002&").endsWith("&coid=KL0000001"));
		AppHost.idle(1000);
		assertEquals(1, stamps.size());
	}

	// ---- the user's part ----

	/** Taps the flyer tab of the main screen; its page loads and hands its flyers to the app. */
	static ChirashiWebFragment flyerTab(BaseFragmentActivity main) throws Exception {
		ChirashiWebFragment tab = AppHost.tab(main, R.id.fMenu2, ChirashiWebFragment.class);
		AppHost.pageLoaded(tab.webView);
		AppHost.loadPage(tab.webView);
		return tab;
	}

	/** Taps a flyer in the tab's page and waits for the viewer. */
	static ViewerActivity openFlyer(ChirashiWebFragment tab, String shopId, String contentId) {
		AppHost.tapLink(tab.webView, "kateneshufoochirashiinfo://" + shopId + "/" + contentId);
		return AppHost.follow(ViewerActivity.class, 10000);
	}

	static String title(ViewerActivity viewer) {
		String text = ((TextView) viewer.findViewById(R.id.titleBarTextView)).getText().toString();
		return text.substring(text.indexOf('\n') + 1);
	}

	private static android.app.Dialog sLastDialog;

	/** The next dialog shown, once it is there */
	static AlertDialog dialog(long timeoutMs) {
		assertTrue("no dialog", AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != sLastDialog && ShadowDialog.getLatestDialog().isShowing(), timeoutMs));
		sLastDialog = ShadowDialog.getLatestDialog();
		return (AlertDialog) sLastDialog;
	}

	/** The last view log of this device that the server received with the given part, or null */
	static String beacon(Context context, String part) {
		String suid;
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(new DeviceIDDao().getDeviceId(context).getBytes());
			suid = String.format("&suid=katene00oa000%032x&", new BigInteger(1, md5));
		} catch (NoSuchAlgorithmException e) {
			throw new AssertionError(e);
		}
		String found = null;
		synchronized (LocalServer.beacons) {
			for (String b : LocalServer.beacons) {
				found = b.contains(suid) && b.contains(part) ? b : found;
			}
		}
		return found;
	}

	/** The viewer's page container (the last added: the one on top) */
	static ChirashiContainerView container(ViewerActivity viewer) {
		ViewGroup root = viewer.findViewById(R.id.viewerRoot);
		for (int i = root.getChildCount() - 1; i >= 0; i--) {
			if (root.getChildAt(i) instanceof ChirashiContainerView) {
				return (ChirashiContainerView) root.getChildAt(i);
			}
		}
		return null;
	}

	/** The user taps the point (x, y) of the page (1000 x 1400 px, fit to the screen), taps times in a row. */
	static void tap(ViewerActivity viewer, float x, float y, int taps) {
		DisplayMetrics dm = viewer.getResources().getDisplayMetrics();
		float scale = Math.min(dm.widthPixels / 1000f, dm.heightPixels / 1400f);
		float sx = (dm.widthPixels - 1000 * scale) / 2 + x * scale;
		float sy = (dm.heightPixels - 1400 * scale) / 2 + y * scale;
		View view = container(viewer);
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < taps; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150 * i, MotionEvent.ACTION_DOWN, sx, sy, 0));
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150 * i + 50, MotionEvent.ACTION_UP, sx, sy, 0));
		}
		AppHost.idle(100);
	}

	/** The user drags the page from the bottom up by most of the screen, slowly, and lets go. */
	static void swipeUp(ViewerActivity viewer) {
		DisplayMetrics dm = viewer.getResources().getDisplayMetrics();
		View view = container(viewer);
		float x = dm.widthPixels / 2f;
		float y0 = dm.heightPixels * 0.85f;
		float y1 = dm.heightPixels * 0.2f;
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, y0 + (y1 - y0) * i / 10, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1200, MotionEvent.ACTION_UP, x, y1, 0));
		AppHost.idle(1000);
	}
}
