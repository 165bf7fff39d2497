package quaretia.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import quaretia.entities.TodayDeliveryTime;

@RunWith(RobolectricTestRunner.class)
public class TodayDeliveryTimeLogicTest {

	@Test
	public void createdDeliveryTimeIsStoredWithinTheMorningHours() {
		Context context = RuntimeEnvironment.getApplication();
		TodayDeliveryTimeLogic logic = new TodayDeliveryTimeLogic();
		TodayDeliveryTime created = logic.createDeliveryTime(context);
		TodayDeliveryTime stored = logic.getDeliveryHour(context);
		assertEquals(created.getDeliveryTime(), stored.getDeliveryTime());
		assertEquals(created.getDeliveryMinute(), stored.getDeliveryMinute());
		assertTrue(stored.getDeliveryTime() >= 6 && stored.getDeliveryTime() <= 12);
	}
}
