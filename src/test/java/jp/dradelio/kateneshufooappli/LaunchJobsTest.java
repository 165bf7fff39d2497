package jp.dradelio.kateneshufooappli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchJobsTest {

	@Before
	public void setUp() throws Exception {
		AppHost.install();
	}

	/** J01: the first start shows the terms; OK works only once the page has loaded and the box is ticked. */
	@Test
	public void termsAcceptedLeadToTheFirstTour() {
		AgreementActivity agreement = AppHost.launch(new Intent(), AgreementActivity.class, 20000);
		View ok = agreement.findViewById(R.id.agreementOKButton);
		assertEquals(View.GONE, ok.getVisibility());

		agreement.findViewById(R.id.checkBox).performClick();
		assertEquals(View.VISIBLE, ok.getVisibility());
		ok.performClick();
		assertFalse(PreferenceManager.getDefaultSharedPreferences(agreement).getBoolean("key_agreement_completed_", false));

		AppHost.pageLoaded((WebView) agreement.findViewById(R.id.agreementWebView));
		ok.performClick();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(agreement).getBoolean("key_agreement_completed_", false));
		AppHost.follow(FirstTourActivity.class, 5000);
	}

	@Test
	public void firstStartSetsTheArea() {
		BaseFragmentActivity main = AppHost.firstStart("名駅");
		assertEquals("4500002", new quaretia.logic.MyAreaLogic().getMyArea(main).getZipCode());
	}
}
