package jp.dradelio.kateneshufooappli;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.function.BooleanSupplier;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.json.JSONException;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import jp.dradelio.kateneshufooappli.api.APIServerTime;
import jp.dradelio.kateneshufooappli.dao.QuaretiaDBAccessor;
import jp.dradelio.kateneshufooappli.manager.PointStampManager;
import jp.dradelio.kateneshufooappli.util.EncryptionManagerV2;
import jp.dradelio.kateneshufooappli.util.LoginManager;
import quaretia.logic.LoginStatus;
import server.LocalServer;

/**
 * The host's part for the tests and the start command, Robolectric being the device: starts the local
 * server (stubs/server), installs the device key store stand-in, runs the main looper in real time while
 * the app's own threads work, and starts the activities that the app asks for, as the system would.
 */
public final class AppHost {

	/** Intents the app sent to other apps (browser, maps, store), oldest first */
	public static final List<Intent> outside = new ArrayList<>();
	/** The page each web view shows, for loadPage (a script run replaces the view's url) */
	private static final Map<WebView, String> pages = new WeakHashMap<>();
	/** The app's activities, top first */
	private static final Deque<Shown> stack = new ArrayDeque<>();

	private AppHost() {
	}

	public static void install() throws IOException {
		newProcess();
		LocalServer.start();
		if (Security.getProvider("AndroidKeyStore") == null) {
			Security.addProvider(new AndroidKeyStoreStandIn());
		}
	}

	/**
	 * A new user's first start, through the gates as a user passes them: accepts the terms, leaves the first
	 * tour for later and sets the area found for address on the map screen. Returns the main screen.
	 */
	public static BaseFragmentActivity firstStart(String address) {
		setArea(firstMapScreen(), address);
		return follow(BaseFragmentActivity.class, 5000);
	}

	/** A new user's first start up to the first tour: the terms page has loaded, the box is ticked, OK. */
	public static FirstTourActivity acceptTerms() {
		AgreementActivity agreement = launch(new Intent(), AgreementActivity.class, 20000);
		agreement.findViewById(R.id.checkBox).performClick();
		pageLoaded((WebView) agreement.findViewById(R.id.agreementWebView));
		agreement.findViewById(R.id.agreementOKButton).performClick();
		return follow(FirstTourActivity.class, 5000);
	}

	/** A new user's first start up to the map screen (which the main screen opens on its first start). */
	public static MyAreaActivity firstMapScreen() {
		acceptTerms().findViewById(R.id.buttonAfter).performClick();
		MyAreaActivity myArea = follow(MyAreaActivity.class, 5000);
		// the map comes up and shows its first place
		idle(300);
		return myArea;
	}

	/** On the map screen: searches address, then presses the setting button and waits until the area is saved. */
	public static void setArea(MyAreaActivity myArea, String address) {
		type(myArea, myArea.findViewById(R.id.myAreaDditText), address);
		myArea.findViewById(R.id.searchButton).performClick();
		View set = myArea.findViewById(R.id.settingButtonForMyArea);
		if (!waitFor(set::isClickable, 10000)) {
			throw new AssertionError("the area search did not move the map");
		}
		set.performClick();
		if (!waitFor(() -> top() != myArea, 10000)) {
			throw new AssertionError("the area was not saved");
		}
	}

	/** The fragment of class cls that activity shows, once it is on screen (a web screen: once its page is asked for) */
	public static <T extends Fragment> T shown(FragmentActivity activity, Class<T> cls) {
		Fragment[] found = new Fragment[1];
		boolean ok = waitFor(() -> {
			for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
				if (cls.isInstance(f) && f.isResumed() && f.getView() != null && f.getView().isShown()
						&& (!(f instanceof QuaretiaBaseWebFragment) || ((QuaretiaBaseWebFragment) f).webView.getUrl() != null)) {
					found[0] = f;
					return true;
				}
			}
			return false;
		}, 5000);
		if (!ok) {
			throw new AssertionError("no " + cls.getSimpleName() + " shown: " + describe(activity));
		}
		return cls.cast(found[0]);
	}

	/**
	 * The user taps a footer button of the main screen and gets its tab, at a user's pace: the app drops taps
	 * closer than 750 ms apart and tab reloads closer than 100 ms apart.
	 */
	public static <T extends QuaretiaBaseWebFragment> T tab(BaseFragmentActivity main, int button, Class<T> cls) {
		idle(800);
		main.findViewById(button).performClick();
		T tab = shown(main, cls);
		idle(200);
		return tab;
	}

	/** The user taps the other tab (tab 4) and the settings link of its page; returns the settings list's view. */
	public static View settings(BaseFragmentActivity main) {
		tapLink(tab(main, R.id.fMenu4, OtherWebFragment.class).webView, "kateneshufoo://launch/?page=othersetting");
		return shown(main, SettingFragment.class).getView();
	}

	/** The user taps into a text field and types text (Robolectric leaves the window's focus to the host). */
	public static void type(Activity activity, TextView field, String text) {
		field.requestFocus();
		shadowOf(activity).setCurrentFocus(field);
		field.setText(text);
	}

	/** Runs the main looper until done is true or timeoutMs have passed; returns done. */
	public static boolean waitFor(BooleanSupplier done, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			system();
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
		stack.clear();
		outside.clear();
		start(intent, null, -1);
		return follow(until, timeoutMs);
	}

	/** Lets the app run until an activity of class until is on top; fails past timeoutMs. */
	public static <T extends Activity> T follow(Class<T> until, long timeoutMs) {
		if (!waitFor(() -> until.isInstance(top()), timeoutMs)) {
			throw new AssertionError("no " + until.getSimpleName() + ", on top: " + (top() == null ? null : describe(top())));
		}
		return until.cast(top());
	}

	/** The activity on top of the app's stack */
	public static Activity top() {
		return stack.isEmpty() ? null : stack.peek().controller.get();
	}

	/**
	 * The system's part, done between two runs of the main looper: starts the activities the app asked for
	 * (pausing the one below), closes the finished ones, hands results back and resumes what comes back on top.
	 */
	private static void system() {
		ShadowActivity.IntentForResult forResult;
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			forResult = top() == null ? null : shadowOf(top()).peekNextStartedActivityForResult();
			int requestCode = -1;
			if (forResult != null && forResult.intent == intent) {
				shadowOf(top()).getNextStartedActivityForResult();
				requestCode = forResult.requestCode;
			}
			if (intent.getComponent() == null) {
				outside.add(intent);
			} else {
				start(intent, top(), requestCode);
			}
		}
		boolean closed = false;
		for (Shown shown : new ArrayList<>(stack)) {
			if (shown.controller.get().isFinishing()) {
				boolean wasTop = shown == stack.peek();
				if (wasTop) {
					shown.controller.pause();
				}
				shown.controller.stop().destroy();
				stack.remove(shown);
				if (shown.requestCode >= 0 && shown.caller != null) {
					ShadowActivity child = shadowOf(shown.controller.get());
					shadowOf(shown.caller).receiveResult(shown.intent, child.getResultCode(), child.getResultIntent());
				}
				closed |= wasTop;
			}
		}
		if (closed && !stack.isEmpty()) {
			stack.peek().controller.restart().resume().topActivityResumed(true).windowFocusChanged(true);
		}
	}

	@SuppressWarnings("unchecked")
	private static void start(Intent intent, Activity caller, int requestCode) {
		Class<? extends Activity> cls;
		try {
			cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		int flags = intent.getFlags();
		for (Shown shown : new ArrayList<>(stack)) {
			boolean clearTask = (flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
			boolean clearTop = (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && stack.stream().anyMatch(s -> cls.isInstance(s.controller.get()));
			if (clearTask || clearTop) {
				Shown removed = stack.pop();
				removed.controller.pause().stop().destroy();
				if (clearTop && cls.isInstance(removed.controller.get())) {
					break;
				}
			}
		}
		if (!stack.isEmpty()) {
			stack.peek().controller.pause().windowFocusChanged(false).stop();
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
		if (requestCode >= 0) {
			shadowOf(controller.get()).setCallingActivity(caller.getComponentName());
		}
		stack.push(new Shown(controller, caller, intent, requestCode));
		// the system gives the resumed activity's window focus
		controller.setup().windowFocusChanged(true);
	}

	private static final class Shown {
		final ActivityController<? extends Activity> controller;
		final Activity caller;
		final Intent intent;
		final int requestCode;

		Shown(ActivityController<? extends Activity> controller, Activity caller, Intent intent, int requestCode) {
			this.controller = controller;
			this.caller = caller;
			this.intent = intent;
			this.requestCode = requestCode;
		}
	}

	/** The web engine's part: the page the view was asked for has loaded. */
	public static void pageLoaded(WebView view) {
		String url = shadowOf(view).getLastLoadedUrl();
		shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
		shadowOf(view).getWebViewClient().onPageFinished(view, url);
	}

	/** The shown page asks for the location and the user refuses in the dialog that comes; returns whether the page got it. */
	public static boolean refuseLocation(WebView view) {
		boolean[] allowed = {true};
		shadowOf(view).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://katene.dradelio.jp",
				(origin, allow, retain) -> allowed[0] = allow);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(100);
		return allowed[0];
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

	/**
	 * A new process for the app, as the system gives each start after its data was cleared (Robolectric keeps
	 * the app's classes, and their static fields, from one test to the next): the static database handle and
	 * the singletons of an earlier test (which keep the preferences they were made with) are let go.
	 */
	private static void newProcess() {
		for (String field : new String[] { "db_", "quaretiaDB_", "context_" }) {
			ReflectionHelpers.setStaticField(QuaretiaDBAccessor.class, field, null);
		}
		ReflectionHelpers.setStaticField(QuaretiaDBAccessor.class, "readingCount_", 0);
		ReflectionHelpers.setStaticField(QuaretiaDBAccessor.class, "writing_", false);
		ReflectionHelpers.setStaticField(LoginManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(LoginStatus.class, "sInstance", null);
		ReflectionHelpers.setStaticField(PointStampManager.class, "sInstance", null);
		ReflectionHelpers.<Map<?, ?>>getStaticField(EncryptionManagerV2.class, "mInstances").clear();
		// no server-time request in flight: one whose answer went with the last test's main looper would hold every later one
		for (String field : new String[] { "sInstance", "sServerTimeHolders", "sServerTimeHolderRefs" }) {
			ReflectionHelpers.setStaticField(APIServerTime.class, field, null);
		}
	}

	/** The system starts intent as it is (a tapped notification, another app) and follows to an activity of class until. */
	public static <T extends Activity> T open(Intent intent, Class<T> until, long timeoutMs) {
		start(intent, top(), -1);
		return follow(until, timeoutMs);
	}

	/**
	 * The web engine's part for the view's page: fetches it from the server with the app's cookies, keeps the
	 * cookies the server sets, adds it to the view's history, hands each call NAME.METHOD("…") of the page's
	 * script to the app's JavaScript interface registered as NAME and reports the page loaded. Returns the page.
	 */
	public static String loadPage(WebView view) throws IOException {
		String url = view.getUrl().startsWith("javascript:") ? pages.get(view) : view.getUrl();
		pages.put(view, url);
		// a browser sends the query's "|" as it is; the JDK's server takes it only escaped, and reads it unescaped
		HttpURLConnection c = (HttpURLConnection) new URL(url.replaceFirst("#.*", "").replace("|", "%7C")).openConnection();
		c.setInstanceFollowRedirects(false);
		String cookie = CookieManager.getInstance().getCookie(url);
		if (cookie != null) {
			c.setRequestProperty("Cookie", cookie);
		}
		String page = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		for (Map.Entry<String, List<String>> header : c.getHeaderFields().entrySet()) {
			if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
				for (String s : header.getValue()) {
					CookieManager.getInstance().setCookie(url, s);
				}
			}
		}
		if (url.equals(shadowOf(view).getLastLoadedUrl())) {
			shadowOf(view).pushEntryToHistory(url);
		}
		shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
		Matcher call = Pattern.compile("(\\w+)\\.(\\w+)\\((\"(?:[^\"\\\\]|\\\\.)*\")\\)").matcher(page);
		while (call.find()) {
			Object bridge = shadowOf(view).getJavascriptInterface(call.group(1));
			if (bridge != null) {
				try {
					bridge.getClass().getMethod(call.group(2), String.class).invoke(bridge, new JSONTokener(call.group(3)).nextValue());
				} catch (ReflectiveOperationException | JSONException e) {
					throw new AssertionError(e);
				}
			}
		}
		shadowOf(view).getWebViewClient().onPageFinished(view, url);
		idle(50);
		return page;
	}
}
