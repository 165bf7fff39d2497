/*
 * Drives the app from the flyer tab to a shop page under Robolectric: a shop link opens the shop
 * page over the tab, an address link on it sends a map intent out of the app, and the flyer
 * viewer's shop button opens the same page. shopPage waits for that page on any activity.
 */
package jp.dradelio.kateneshufooappli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShopJobsTest {

	/**
	 * Both routes must load this URL, which carries shop id 1001, the id the test taps.
	 */
	private static final String SHOP_PAGE = "https://www.quaretia.net/t/idpwv_katene/android/v1/shop_info/?shopId=1001";

	@Before
	public void setUp() throws Exception {
		AppHost.install();
	}

	/** A shop link opens the shop page over the tab, its address opens the map; the viewer's shop button opens it too. */
	@Test
	public void shopLinkAndViewerButtonShowTheShopPage() throws Exception {
		BaseFragmentActivity main = AppHost.firstStart("名駅");
		ChirashiWebFragment tab = ViewerJobsTest.flyerTab(main);

		AppHost.tapLink(tab.webView, "kateneshufooshopinfo://1001");
		ShopInfoWebFragment shop = shopPage(main);
		assertEquals(SHOP_PAGE, shadowOf(shop.webView).getLastLoadedUrl());
		AppHost.pageLoaded(shop.webView);
		AppHost.tapLink(shop.webView, "native://addressopen/35.1709,136.8815");
		AppHost.idle(200);
		// The map intent is the last one the app sent outside itself.
		Intent map = AppHost.outside.get(AppHost.outside.size() - 1);
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		// The link's coordinates become both the geo point and the query, with zoom 17.
		assertEquals("geo:35.1709,136.8815?q=35.1709,136.8815&z=17", map.getDataString());

		// back to the tab, into a flyer, and its shop button
		shop.getView().findViewById(R.id.titleBarBack).performClick();
		// An empty back stack shows the shop page has left the tab before a flyer is opened.
		assertTrue(AppHost.waitFor(() -> main.getSupportFragmentManager().getBackStackEntryCount() == 0, 2000));
		ViewerActivity viewer = ViewerJobsTest.openFlyer(tab, "1001", "5001");
		// The tap waits until the viewer has set the button's listener.
		AppHost.waitFor(() -> viewer.findViewById(R.id.titleBarToShopInfo).hasOnClickListeners(), 5000);
		viewer.findViewById(R.id.titleBarToShopInfo).performClick();
		assertEquals(SHOP_PAGE, shadowOf(shopPage(viewer).webView).getLastLoadedUrl());
	}

	/** The shop page shown over the activity, once it is there */
	static ShopInfoWebFragment shopPage(FragmentActivity activity) {
		String tag = ShopInfoWebFragment.class.getName();
		// The fragment must be both found by its tag and resumed, so one still being added is not
		// returned.
		assertTrue(AppHost.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) instanceof ShopInfoWebFragment
				&& activity.getSupportFragmentManager().findFragmentByTag(tag).isResumed(), 5000));
		return (ShopInfoWebFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
	}
}
