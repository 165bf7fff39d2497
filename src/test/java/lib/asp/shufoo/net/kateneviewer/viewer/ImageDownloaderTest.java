package lib.asp.shufoo.net.kateneviewer.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The tile downloader ends each tile once: a cancelled download and a tile whose address can't be read. */
@RunWith(RobolectricTestRunner.class)
public class ImageDownloaderTest {

	private final List<Boolean> ended = Collections.synchronizedList(new ArrayList<Boolean>());

	private final ImageDownloader downloader = new ImageDownloader(RuntimeEnvironment.getApplication(),
			(source, fileName, textureId, aborted) -> ended.add(aborted));

	/** A download cancelled while the server is still answering ends as aborted and is not fetched again. */
	@Test
	public void cancelledDownloadIsNotFetchedAgain() throws Exception {
		AtomicInteger requests = new AtomicInteger();
		CountDownLatch asked = new CountDownLatch(1);
		ExecutorService executor = Executors.newCachedThreadPool();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			asked.countDown();
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
			}
			exchange.close();
		});
		server.setExecutor(executor);
		server.start();
		try {
			downloader.putData(new GLSurfaceViewProperty.TexturePNGBean(), "http://localhost:" + server.getAddress().getPort() + "/c/0_0.jpg");
			assertTrue(asked.await(5, TimeUnit.SECONDS));
			downloader.cancelAllRequests();
			assertTrue(waitForEnd());
			Thread.sleep(500);
			assertEquals(Collections.singletonList(true), ended);
			assertEquals(1, requests.get());
		} finally {
			downloader.halt();
			server.stop(0);
			executor.shutdownNow();
		}
	}

	/** A tile whose address is no URL ends without a file instead of being tried again and again. */
	@Test
	public void tileWithoutAUrlEnds() throws Exception {
		downloader.putData(new GLSurfaceViewProperty.TexturePNGBean(), "c/0_0.jpg");
		try {
			assertTrue(waitForEnd());
			assertEquals(Collections.singletonList(false), ended);
		} finally {
			downloader.halt();
		}
	}

	private boolean waitForEnd() throws InterruptedException {
		for (int i = 0; i < 100 && ended.isEmpty(); i++) {
			Thread.sleep(50);
		}
		return !ended.isEmpty();
	}
}
