/*
 * Inflates every layout resource declared in the generated R.layout class inside a Robolectric
 * activity, failing with the name of the first layout whose inflation throws.
 */
package jp.dradelio.kateneshufooappli;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

	/** Every layout inflates in an activity, with the view classes and the fragment it names. */
	@Test
	public void everyLayoutInflates() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The fields are static, so getInt(null) reads each resource id without an instance.
		for (Field layout : R.layout.class.getFields()) {
			try {
				LayoutInflater.from(activity).inflate(layout.getInt(null), new FrameLayout(activity), true);
			} catch (RuntimeException e) {
				// Names the failing layout while keeping the original exception as the cause.
				throw new AssertionError("R.layout." + layout.getName(), e);
			}
		}
	}
}
