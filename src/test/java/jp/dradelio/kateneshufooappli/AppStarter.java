package jp.dradelio.kateneshufooappli;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (tools/start.sh), not a test: its name keeps it out of `mvn test`. Starts the local
 * server, launches the app from its launcher and does the host's part only: follows the activities the app
 * starts, prints each screen as it appears (again when its texts change), stops once no new activity has come
 * for QUIET_MS, and draws the last screen into target/screen.png.
 * Arguments (APP_START_ARGS, one a line): a deep-link URI, the launching intent's data; name=value (name:int=value
 * for a number), an extra of the launching intent; "push" and the name=value pairs after it, a push message
 * delivered to MyMessagingService once the app has settled, as the push service would; prints the notification.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStarter {

	private static final long QUIET_MS = 5000;
	private static final long MAX_MS = 120000;

	@Test
	public void start() throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Map<String, String> push = null;
		// An unset variable splits into one empty string, which the last branch lets through.
		for (String arg : System.getenv().getOrDefault("APP_START_ARGS", "").split("\n")) {
			int eq = arg.indexOf('=');
			if (arg.matches("[a-z][a-z0-9+.-]*://.*")) {
				intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(arg));
			} else if (arg.equals("push")) {
				push = new HashMap<>();
			} else if (eq > 0 && push != null) {
				push.put(arg.substring(0, eq), arg.substring(eq + 1));
			} else if (eq > 0 && arg.substring(0, eq).endsWith(":int")) {
				// "count:int=3" puts the int 3 under "count". A value that is not a number throws
				// NumberFormatException.
				intent.putExtra(arg.substring(0, eq - 4), Integer.parseInt(arg.substring(eq + 1)));
			} else if (eq > 0) {
				// eq > 0 requires a name, so "=x" is rejected.
				intent.putExtra(arg.substring(0, eq), arg.substring(eq + 1));
			} else if (!arg.isEmpty()) {
				throw new IllegalArgumentException("not a URI, name=value or push: " + arg);
			}
		}
		AppHost.install();
		// Activity.class accepts the first activity of any kind.
		AppHost.launch(intent, Activity.class, 20000);
		Activity[] shown = {AppHost.top()};
		String[] printed = {null};
		long[] since = {System.currentTimeMillis()};
		// The timer resets only when the top activity changes. Text changes alone are printed but
		// do not reset it. MAX_MS caps the whole wait.
		AppHost.waitFor(() -> {
			Activity top = AppHost.top();
			if (top != shown[0]) {
				shown[0] = top;
				since[0] = System.currentTimeMillis();
			}
			String screen = top == null ? "(no activity)" : AppHost.describe(top);
			if (!screen.equals(printed[0])) {
				System.out.println("---- " + screen);
				printed[0] = screen;
			}
			return System.currentTimeMillis() - since[0] > QUIET_MS;
		}, MAX_MS);
		if (push != null) {
			// The service is created and handed the message directly, with no delivery in between.
			Robolectric.buildService(MyMessagingService.class).create().get().onMessageReceived(new RemoteMessage(push));
			NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
			for (Notification n : shadowOf(nm).getAllNotifications()) {
				System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
						+ n.extras.getCharSequence(Notification.EXTRA_TEXT) + " -> " + shadowOf(n.contentIntent).getSavedIntent().toUri(0));
			}
			if (shadowOf(nm).size() == 0) {
				System.out.println("notification: none (the app dropped the push)");
			}
		}
		Activity last = AppHost.top();
		if (last != null) {
			// The path is relative to the working directory.
			File png = new File("target/screen.png");
			AppHost.screenshot(last, png);
			System.out.println("last screen: " + png.getAbsolutePath());
		}
	}
}
