package quaretia.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginStatusTest {

	// The member id of a login is what API and push requests send as tlsc/coid; logout drops it.
	@Test
	public void loginKeepsTheLinkIdUntilLogout() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LoginStatus status = LoginStatus.getInstance();
		assertFalse(status.hasDone(activity));
		assertEquals("", status.getTlsc(activity));

		status.init(activity);
		status.succeeded("link123", activity);
		assertTrue(status.hasDone(activity));
		assertEquals("link123", status.getTlsc(activity));

		status.logout(activity);
		assertFalse(status.hasDone(activity));
		assertEquals("", status.getTlsc(activity));
	}
}
