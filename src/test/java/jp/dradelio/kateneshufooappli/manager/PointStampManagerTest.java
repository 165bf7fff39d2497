/*
 * Drives the PointStampManager singleton across one server day and into the next. checkAndReset
 * keeps a stamp added the same day and clears it once Common's time gap moves the server clock a
 * day ahead. removeStampKey drops a stamp at once, without waiting for a day change.
 */
package jp.dradelio.kateneshufooappli.manager;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.dradelio.kateneshufooappli.util.Common;

@RunWith(RobolectricTestRunner.class)
public class PointStampManagerTest {

	@Test
	public void oneStampADayAndNoneAfterLogout() {
		Context context = RuntimeEnvironment.getApplication();
		Common.setTimeGap(context, new Date());
		PointStampManager manager = PointStampManager.getInstance();

		manager.checkAndReset(context);
		assertEquals(0, manager.getStamp());
		manager.addStamp();
		manager.checkAndReset(context);
		assertEquals(1, manager.getStamp());

		// サーバー時刻で翌日になったらもう一度押せる
		Common.setTimeGap(context, new Date(System.currentTimeMillis() + 24 * 60 * 60 * 1000L));
		manager.checkAndReset(context);
		assertEquals(0, manager.getStamp());

		// A stamp added on the new day is still brought back to 0 by removeStampKey alone.
		manager.addStamp();
		manager.removeStampKey();
		assertEquals(0, manager.getStamp());
	}
}
