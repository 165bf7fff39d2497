package jp.dradelio.kateneshufooappli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.LocalServer;
import server.ServerApi;

/**
 * Each test starts from AppHost.install() and reads the state the app keeps in the default shared
 * preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

	private SharedPreferences sp;

	@Before
	public void setUp() throws Exception {
		AppHost.install();
		// RegistrationId holds the device token and SEND_REGISTRATION_ID is true once the server
		// has it; both tests read these keys.
		sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** The launch registers the device's token with the server; a new token from the push service is registered too. */
	@Test
	public void launchAndTokenRefreshRegisterTheDevice() {
		AppHost.launch(new Intent(), AgreementActivity.class, 20000);
		// Registration runs after the launch returns, so the test waits for the flag rather than
		// checking it at once.
		assertTrue(AppHost.waitFor(() -> sp.getBoolean("SEND_REGISTRATION_ID", false), 5000));
		String token = sp.getString("RegistrationId", "");
		assertEquals("id_and_katene", ServerApi.registrations.get(token).get("appid"));

		// The service is called directly, as the push service would call it; the prefix gives a
		// token different from the first one.
		Robolectric.buildService(MyMessagingService.class).create().get().onNewToken("refreshed" + token);
		assertTrue(AppHost.waitFor(() -> ServerApi.registrations.containsKey("refreshed" + token), 5000));
		assertEquals("refreshed" + token, sp.getString("RegistrationId", ""));
	}

	/** A registration the server never got is sent again at the next launch, with the same token. */
	@Test
	public void failedRegistrationIsRetriedAtTheNextLaunch() throws Exception {
		// With the server down, the token is still obtained and stored, but the registration
		// cannot be delivered.
		LocalServer.stop();
		AppHost.launch(new Intent(), AgreementActivity.class, 20000);
		// A failure leaves nothing to wait for, so a fixed idle gives the attempt time to end.
		AppHost.idle(1000);
		String token = sp.getString("RegistrationId", "");
		assertFalse(token.isEmpty());
		assertFalse(sp.getBoolean("SEND_REGISTRATION_ID", false));

		AppHost.install();
		AppHost.launch(new Intent(), AgreementActivity.class, 20000);
		// The check uses the token read before the second launch, so the retry must send the
		// stored token, not a new one.
		assertTrue(AppHost.waitFor(() -> ServerApi.registrations.containsKey(token), 5000));
	}

	/**
	 * A flyer push becomes a notification; its tap opens the flyers it tells of: the favourite shops' newest
	 * in the favourites tab, today's for my area in the flyer tab.
	 */
	@Test
	public void flyerPushesOpenTheirTab() {
		AppHost.firstStart("名駅");
		// A null uri leaves the "uri" key out of the message.
		Notification notification = push("chirashi", null, MyMessagingService.ID_FAV);
		assertEquals("新しいチラシがあります", notification.extras.getString(Notification.EXTRA_TEXT));
		// The intent saved in the notification's PendingIntent is opened as the user's tap would
		// open it.
		BaseFragmentActivity main = AppHost.open(shadowOf(notification.contentIntent).getSavedIntent(), BaseFragmentActivity.class, 10000);
		// Page numbers in these tests: 1 favourites, 2 flyers, 3 home, 4 the other tab.
		assertEquals(1, main.getPageNumber());
		assertTrue(AppHost.waitFor(() -> AppHost.describe(main).contains("/favorite/?sort=new"), 5000));

		notification = push("today", null, MyMessagingService.ID_NEW);
		BaseFragmentActivity today = AppHost.open(shadowOf(notification.contentIntent).getSavedIntent(), BaseFragmentActivity.class, 10000);
		assertEquals(2, today.getPageNumber());
		assertTrue(AppHost.waitFor(() -> AppHost.describe(today).contains("/post_myarea/"), 5000));
	}

	/** A shop-news push opens the home tab: a summary at its place in the page, a shop's news with its posts. */
	@Test
	public void shopNewsPushesOpenTheHomeTab() {
		AppHost.firstStart("名駅");
		Map<String, String> data = new HashMap<>();
		data.put("type", "favsum");
		data.put("location", "favorite");
		BaseFragmentActivity main = AppHost.open(shadowOf(push(data, MyMessagingService.ID_FAV).contentIntent).getSavedIntent(), BaseFragmentActivity.class, 10000);
		assertEquals(3, main.getPageNumber());
		assertTrue(AppHost.waitFor(() -> AppHost.describe(main).contains("/homeInfo/home?") && AppHost.describe(main).contains("#favorite"), 5000));

		data.put("type", "minifav");
		data.put("shopid", "1001");
		BaseFragmentActivity mini = AppHost.open(shadowOf(push(data, MyMessagingService.ID_FAV).contentIntent).getSavedIntent(), BaseFragmentActivity.class, 10000);
		assertEquals(3, mini.getPageNumber());
		assertTrue(AppHost.waitFor(() -> AppHost.describe(mini).contains("/miniwv/posts/shop/1001/"), 5000));
	}

	/** An announcement push goes through InfoNotifiCationActivity: a shop link opens the shop page, a web link the browser. */
	@Test
	public void infoPushOpensItsLink() {
		AppHost.firstStart("名駅");
		Notification notification = push("info", "kateneshufooshopinfo://1001", MyMessagingService.ID_INFO);
		BaseFragmentActivity main = AppHost.open(shadowOf(notification.contentIntent).getSavedIntent(), BaseFragmentActivity.class, 10000);
		assertTrue(AppHost.waitFor(() -> AppHost.describe(main).contains("/shop_info/?shopId=1001"), 5000));

		notification = push("info", "https://www.quaretia.net/campaign/", MyMessagingService.ID_INFO);
		AppHost.open(shadowOf(notification.contentIntent).getSavedIntent(), BaseFragmentActivity.class, 10000);
		assertTrue(AppHost.waitFor(() -> AppHost.outside.stream().anyMatch(
				i -> Intent.ACTION_VIEW.equals(i.getAction()) && "https://www.quaretia.net/campaign/".equals(i.getDataString())), 3000));

		// an announcement without a link leaves no blank screen
		notification = push("info", null, MyMessagingService.ID_INFO);
		// setup() runs the activity through resume, so a finishing activity at this point means no
		// screen stayed up.
		assertTrue(Robolectric.buildActivity(InfoNotifiCationActivity.class, shadowOf(notification.contentIntent).getSavedIntent()).setup().get().isFinishing());
	}

	/** The push service delivers a message of type (with uri) to the app; returns the notification posted under id. */
	private static Notification push(String type, String uri, int id) {
		Map<String, String> data = new HashMap<>();
		data.put("type", type);
		if (uri != null) {
			data.put("uri", uri);
		}
		return push(data, id);
	}

	/** The push service delivers a message with data to the app; returns the notification posted under id. */
	private static Notification push(Map<String, String> data, int id) {
		// Every push carries the same text; flyerPushesOpenTheirTab checks that it becomes the
		// notification text.
		data.put("message", "新しいチラシがあります");
		// the user allows the app's notifications in the system settings (the app targets SDK 34)
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
		// A new service instance is built for each message.
		Robolectric.buildService(MyMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(nm).getNotification(id);
		// getNotification gives null when nothing was posted under id; failing here names the
		// missing id.
		if (notification == null) {
			throw new AssertionError("no notification " + id);
		}
		return notification;
	}
}
