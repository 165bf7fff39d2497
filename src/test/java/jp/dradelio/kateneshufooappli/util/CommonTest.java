package jp.dradelio.kateneshufooappli.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommonTest {

	// Each push type MyMessagingService delivers lands on a key that LaunchActivity's switch and
	// BaseFragmentActivity's page choice both handle; unknown types keep the caller's default.
	@Test
	public void pushTypesMapToTheScreenKeysTheLaunchersBranchOn() {
		// 99 is a default that no type maps to, so any other number shows the mapping.
		assertEquals(2, Common.getTargetKeyForPush("chirashi", 99));
		assertEquals(11, Common.getTargetKeyForPush("edm", 99));
		assertEquals(35, Common.getTargetKeyForPush("favsum", 99));
		assertEquals(35, Common.getTargetKeyForPush("minifav", 99));
		assertEquals(11, Common.getTargetKeyForPush("today", 99));
		assertEquals(11, Common.getTargetKeyForPush("tomorrow", 99));
		assertEquals(11, Common.getTargetKeyForPush("fresh", 99));
		// An unknown or null type returns the default unchanged.
		assertEquals(99, Common.getTargetKeyForPush("unknown", 99));
		assertEquals(99, Common.getTargetKeyForPush(null, 99));
	}

	@Test
	public void correctedTimeAddsTheStoredServerGap() {
		Context context = RuntimeEnvironment.getApplication();
		long hour = 60 * 60 * 1000L;
		// The server clock is one hour ahead of the device.
		Common.setTimeGap(context, new Date(System.currentTimeMillis() + hour));

		long corrected = Common.getCorrectedTime(context).getTime();
		long expected = System.currentTimeMillis() + hour;
		// 5 s allows for time passing between the two reads.
		assertTrue(Math.abs(corrected - expected) < 5000);
	}

	// The viewer reads ChirashiTable back by the raw types 32 and 37, so those must be stored
	// unchanged; a search re-run from history is stored as its search type.
	@Test
	public void searchTypesKeepTheViewerTypesAndFoldHistoryTypes() {
		assertEquals(32, Common.changeSearchType(32));
		assertEquals(37, Common.changeSearchType(37));
		// History types fold onto search types: 8 to 0, 22 to 20.
		assertEquals(0, Common.changeSearchType(8));
		assertEquals(20, Common.changeSearchType(22));
	}
}
