/*
 * Tests the API response disk cache against the server clock, which Common derives from a stored
 * time gap. The test moves that clock a day ahead with setTimeGap instead of changing the device
 * time. It checks that a response saved on the current server day is returned, that the same URL
 * gives null a day later, and that it gives null after clearCache.
 */
package jp.dradelio.kateneshufooappli.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.dradelio.kateneshufooappli.util.Common;

@RunWith(RobolectricTestRunner.class)
public class APIDiscCacheTest {

	// A cached response is served only on the server day it was saved, and not after clearCache.
	@Test
	public void cacheServesOnlyOnTheSavedServerDay() {
		Context context = RuntimeEnvironment.getApplication();
		// Start with no gap, so the day written by saveTime and the corrected clock agree.
		Common.setTimeGap(context, new Date());
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPAN);
		// The saved time is written in Tokyo time in this yyyy/MM/dd HH:mm:ss form, and it is
		// passed to saveTime as text.
		format.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
		String url = "http://www.quaretia.net/api/deliveryChirashi.php?responseFormat=json";

		APIDiscCache cache = new APIDiscCache(context);
		assertNull(cache.getCache(url));
		cache.saveCache(url, "{\"data\":{}}");
		cache.saveTime(format.format(new Date()));
		assertEquals("{\"data\":{}}", cache.getCache(url));

		// A 24 h gap makes the corrected clock read the next day, so the saved day is now past and
		// the entry is not served.
		Common.setTimeGap(context, new Date(System.currentTimeMillis() + 24 * 60 * 60 * 1000L));
		assertNull(cache.getCache(url));

		// Putting the gap back to zero first means the final null comes from clearCache, not from
		// the day check.
		Common.setTimeGap(context, new Date());
		cache.clearCache();
		assertNull(cache.getCache(url));
	}
}
