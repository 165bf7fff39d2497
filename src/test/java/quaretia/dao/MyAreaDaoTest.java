package quaretia.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import quaretia.entities.MyArea;

@RunWith(RobolectricTestRunner.class)
public class MyAreaDaoTest {

	@Test
	public void savedAreaIsReadBackAndGoneAfterDelete() {
		Context context = RuntimeEnvironment.getApplication();
		MyAreaDao dao = new MyAreaDao();
		assertNull(dao.getMyArea(context));

		MyArea area = new MyArea();
		area.setLat(35.681236);
		area.setLng(139.767125);
		area.setZipCode("1000005");
		dao.updateMyArea(context, area);

		MyArea read = dao.getMyArea(context);
		assertEquals(35.681236, read.getLat(), 0);
		assertEquals(139.767125, read.getLng(), 0);
		assertEquals("1000005", read.getZipCode());

		MyAreaDao.deleteMyArea(context);
		assertNull(dao.getMyArea(context));
	}
}
