package jp.dradelio.kateneshufooappli;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.Security;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import server.LocalServer;

/**
 * The host's part for the tests and the start command, Robolectric being the device: starts the local
 * server (stubs/server), installs the device key store stand-in, runs the main looper in real time while
 * the app's own threads work, and starts the activities that the app asks for, as the system would.
 */
public final class AppHost {

	/** Intents the app sent to other apps (browser, maps, store), oldest first */
	public static final List<Intent> outside = new ArrayList<>();

	private AppHost() {
	}

	public static void install() throws IOException {
		LocalServer.start();
		if (Security.getProvider("AndroidKeyStore") == null) {
			Security.addProvider(new AndroidKeyStoreStandIn());
		}
	}

	/** Runs the main looper until done is true or timeoutMs have passed; returns done. */
	public static boolean waitFor(BooleanSupplier done, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (done.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	public static void idle(long ms) {
		waitFor(() -> false, ms);
	}

	/** Launches the app from its launcher intent (with the given extras or data) and follows it to an activity of class until. */
	public static <T extends Activity> T launch(Intent intent, Class<T> until, long timeoutMs) {
		intent.setClass(RuntimeEnvironment.getApplication(), LaunchActivity.class);
		return follow(start(intent), until, timeoutMs);
	}

	/** Starts the activities the app asks for until one of class until is shown; fails past timeoutMs. */
	public static <T extends Activity> T follow(Activity current, Class<T> until, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!until.isInstance(current)) {
			Activity next = next(end - System.currentTimeMillis());
			if (next == null) {
				throw new AssertionError("no " + until.getSimpleName() + " after " + current.getClass().getSimpleName());
			}
			current = next;
		}
		return until.cast(current);
	}

	/** Waits for the app to start one of its own activities and starts it; null when none comes within timeoutMs. */
	public static Activity next(long timeoutMs) {
		Intent[] found = new Intent[1];
		waitFor(() -> {
			Intent intent;
			while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				if (intent.getComponent() != null) {
					found[0] = intent;
					return true;
				}
				outside.add(intent);
			}
			return false;
		}, Math.max(timeoutMs, 0));
		return found[0] == null ? null : start(found[0]);
	}

	/** Starts an activity of the app from an intent, as the system would. */
	@SuppressWarnings("unchecked")
	public static Activity start(Intent intent) {
		try {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The web engine's part: the page the view was asked for has loaded. */
	public static void pageLoaded(WebView view) {
		String url = shadowOf(view).getLastLoadedUrl();
		shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
		shadowOf(view).getWebViewClient().onPageFinished(view, url);
	}

	/** The user taps a link to url in the shown page: the app's client may take it, else the view loads it. */
	public static void tapLink(WebView view, String url) {
		if (!shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url)) {
			view.loadUrl(url);
		}
	}

	/** The screen: the activity and the texts it shows (and the page of each shown web view). */
	public static String describe(Activity activity) {
		StringBuilder sb = new StringBuilder(activity.getClass().getSimpleName());
		describe(activity.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void describe(View view, StringBuilder sb) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			sb.append("\n  ").append(((TextView) view).getText());
		} else if (view instanceof WebView && shadowOf((WebView) view).getLastLoadedUrl() != null) {
			sb.append("\n  [web] ").append(shadowOf((WebView) view).getLastLoadedUrl());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				describe(((ViewGroup) view).getChildAt(i), sb);
			}
		}
	}

	/** Draws the screen into a PNG (needs Robolectric's native graphics). */
	public static void screenshot(Activity activity, File png) throws IOException {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		try (OutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
