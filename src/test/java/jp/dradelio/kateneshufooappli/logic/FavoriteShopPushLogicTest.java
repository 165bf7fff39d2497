package jp.dradelio.kateneshufooappli.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.dradelio.kateneshufooappli.dao.QuaretiaDBAccessor;

/**
 * The new status is kept exactly when the server accepted it (endAPI gets null), and endAPI runs
 * on the UI thread. Without the local server the POST fails and the old status must stay; with it
 * (hosts file and local server, see README) the server accepts and the new status is kept.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoriteShopPushLogicTest {

	@Test
	public void statusChangesOnlyWhenTheServerAccepts() throws Exception {
		final Context context = RuntimeEnvironment.getApplication();
		QuaretiaDBAccessor.init(context);
		FavoriteShopPushLogic.setFavoriteShopPushStatus(context, 0);
		final Exception[] result = new Exception[1];
		final boolean[] done = new boolean[2];

		new FavoriteShopPushLogic() {
			@Override
			protected void endAPI(Exception e) {
				result[0] = e;
				done[1] = Looper.myLooper() == Looper.getMainLooper();
				done[0] = true;
			}
		}.updateServerPushStatus(context, 1);

		long end = System.currentTimeMillis() + 60000;
		while (!done[0] && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(done[0]);
		assertTrue(done[1]);
		assertEquals(result[0] == null ? 1 : 0, FavoriteShopPushLogic.getFavoriteShopPushStatus(context));
	}
}
