/*
 * Tests ChirashiContainerView on flyer contents built by hand, with no download of contents.xml or
 * link.xml. It checks which link address a screen point hits on a two-page spread. It checks which
 * image tiles of a single page are requested from a local HTTP server, and which edge callbacks a
 * drag fires. Each test stops the view's timer with cancelTimer in a finally block, so the timer
 * is cancelled even when an assertion fails.
 */
package lib.asp.shufoo.net.kateneviewer.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import jp.dradelio.kateneshufooappli.api.APIContents;
import jp.dradelio.kateneshufooappli.api.APILink;
import jp.dradelio.kateneshufooappli.entities.Chirashi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChirashiContainerViewTest {

	/** 1000x1400 px のページ、256 px のタイル、段階 1,2,4 のチラシ(contents.xml / link.xml を読んだ後の状態) */
	private static APIContents contents(String contentURI, int pageStyle, int totalPages,
			HashMap<Integer, List<HashMap<String, String>>> links) throws Exception {
		Chirashi chirashi = new Chirashi();
		chirashi.contentURI_ = contentURI;
		// Only the chirashi's contentURI is filled in; it is the base that tile paths are resolved
		// against.
		APIContents contents = new APIContents(null, chirashi);
		set(contents, "mBookW", 1000);
		set(contents, "mBookH", 1400);
		set(contents, "mSliceW", 256);
		set(contents, "mSliceH", 256);
		set(contents, "mScaleSizes", 3);
		set(contents, "mPageStyle", pageStyle);
		set(contents, "mTotalPages", totalPages);
		set(contents, "mLink", 1);
		// Link areas are keyed by page index, 0 for the left and 1 for the right page of a spread,
		// and held in an APILink that the contents point to.
		APILink link = new APILink(null, chirashi);
		set(link, "mLinkList", links);
		set(contents, "mApiLink", link);
		return contents;
	}

	/**
	 * getDeclaredField looks only at the object's own class, so a field declared in a superclass
	 * would throw NoSuchFieldException.
	 */
	private static void set(Object object, String name, Object value) throws Exception {
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(object, value);
	}

	/**
	 * One link area per page, with every value stored as a string under the keys the viewer reads,
	 * the address key included as spelled.
	 */
	private static List<HashMap<String, String>> link(String adress, int x, int y, int w, int h) {
		HashMap<String, String> item = new HashMap<String, String>();
		item.put("adress", adress);
		item.put("x", "" + x);
		item.put("y", "" + y);
		item.put("w", "" + w);
		item.put("h", "" + h);
		return new ArrayList<HashMap<String, String>>(Collections.singletonList(item));
	}

	@Test
	public void tapOnLinkAreaGivesTheAddressOfThePageUnderIt() throws Exception {
		HashMap<Integer, List<HashMap<String, String>>> links = new HashMap<Integer, List<HashMap<String, String>>>();
		links.put(0, link("http://example.com/left", 100, 200, 200, 100));
		links.put(1, link("tel:0123456789", 100, 200, 200, 100));
		// 2ページ並び、1000x700 の画面に 0.5 倍で収まる: 右ページは x が 500 ずれる
		ChirashiContainerView view = new ChirashiContainerView(RuntimeEnvironment.getApplication(),
				contents("http://localhost:9/c/", 3, 2, links), 0, 1000, 700);
		try {
			// At scale 0.5 the area x 100..300, y 200..300 appears at screen x 50..150, y
			// 100..150. So (100,120) maps to page point (200,240) on the left page, and (600,120)
			// maps to (200,240) on the right page once its 500 px shift is taken off.
			assertEquals("http://example.com/left", view.getLinkAddress(100, 120));
			assertEquals("tel:0123456789", view.getLinkAddress(600, 120));
			// (300,500) maps to page point (600,1000), which lies outside the area, so there is no
			// address.
			assertNull(view.getLinkAddress(300, 500));
		} finally {
			view.cancelTimer();
		}
	}

	@Test
	public void tilesOfTheShownPageAreFetchedFromTheContentUri() throws Exception {
		// The handler runs on the server's threads while the test reads the set, so the set must
		// be synchronized.
		final Set<String> requested = Collections.synchronizedSet(new TreeSet<String>());
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// A small valid JPEG is returned for every path, so each tile request gets decodable image
		// bytes.
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		final byte[] body = jpeg.toByteArray();
		// Port 0 lets the system pick a free port; it is read back through getAddress to build the
		// content URI.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws java.io.IOException {
				requested.add(exchange.getRequestURI().getPath());
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.start();
		// ended[0] marks that the listener ran and ended[1] holds its success flag; an array lets
		// the anonymous listener write them.
		final boolean[] ended = new boolean[2];
		ChirashiContainerView view = new ChirashiContainerView(RuntimeEnvironment.getApplication(),
				contents("http://localhost:" + server.getAddress().getPort() + "/c/",
						1, 1, new HashMap<Integer, List<HashMap<String, String>>>()), 0, 500, 700);
		view.setOnDidEndDownloadListener(new ChirashiContainerView.OnDidEndDownloadListener() {
			@Override
			public void onDidEndDownload(boolean success) {
				ended[0] = true;
				ended[1] = success;
			}
		});
		try {
			// Polls up to 400 times at 50 ms each, about 20 s, idling the main looper each time so
			// callbacks posted there run.
			for (int i = 0; i < 400 && !ended[0]; i++) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertTrue(ended[0] && ended[1]);
			// 0.5 倍で全体が見える: 段階 1 の 4 列 x 6 行
			Set<String> expected = new TreeSet<String>();
			// A 1000x1400 page cut into 256 px tiles gives ceil(1000/256) = 4 columns and
			// ceil(1400/256) = 6 rows, 24 paths in all.
			for (int c = 0; c < 4; c++) {
				for (int r = 0; r < 6; r++) {
					expected.add("/c/index/img/0/1/" + c + "_" + r + ".jpg");
				}
			}
			// Compared as sets, so request order and repeated requests don't matter, but a missing
			// or extra tile fails.
			assertEquals(expected, new TreeSet<String>(requested));
		} finally {
			view.cancelTimer();
			server.stop(0);
		}
	}

	@Test
	public void draggingPastAnEdgeReportsThatEdge() throws Exception {
		final List<String> edges = new ArrayList<String>();
		ChirashiContainerView view = new ChirashiContainerView(RuntimeEnvironment.getApplication(),
				contents("http://localhost:9/c/", 1, 1, new HashMap<Integer, List<HashMap<String, String>>>()),
				0, 500, 700);
		view.setOnChirashiBoundaryListener(new ChirashiContainerView.OnChirashiBoundaryListener() {
			public void onLeftBoundary() { edges.add("left"); }
			public void onRightBoundary() { edges.add("right"); }
			public void onTopBoundary(MotionEvent e1, MotionEvent e2) { edges.add("top " + (int) e1.getY()); }
			public void onBottomBoundary(MotionEvent e1, MotionEvent e2) { edges.add("bottom"); }
		});
		try {
			// 右へ引き続けると、ページの左端が画面の中央を越えたところで左の端(1回だけ)
			drag(view, 100, 350, new float[][] { { 200, 350 }, { 300, 350 }, { 400, 350 }, { 450, 350 } });
			assertEquals(Collections.singletonList("left"), edges);

			// 下へ引くと上の端
			edges.clear();
			drag(view, 250, 300, new float[][] { { 250, 400 } });
			// The reported y of 300 shows that e1 is the down event, not the latest move at 400.
			assertEquals(Collections.singletonList("top 300"), edges);
		} finally {
			view.cancelTimer();
		}
	}

	private static void drag(ChirashiContainerView view, float x, float y, float[][] moves) {
		// Every event carries the same down time, and each move is stamped 20 ms after the one
		// before.
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		long t = down;
		for (float[] m : moves) {
			t += 20;
			view.dispatchTouchEvent(MotionEvent.obtain(down, t, MotionEvent.ACTION_MOVE, m[0], m[1], 0));
			x = m[0];
			y = m[1];
		}
		// 指を止めてから離す(フリックにしない)
		view.dispatchTouchEvent(MotionEvent.obtain(down, t + 1000, MotionEvent.ACTION_UP, x, y, 0));
	}
}
