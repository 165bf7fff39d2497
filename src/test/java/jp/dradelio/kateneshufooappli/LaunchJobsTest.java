package jp.dradelio.kateneshufooappli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import jp.dradelio.kateneshufooappli.api.APIContents;
import jp.dradelio.kateneshufooappli.dao.FavoriteDao;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import server.LocalServer;
import server.ServerApi;

/**
 * Each test starts from AppHost.install(); the flows run against the local server and record what
 * leaves the app in AppHost.outside.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchJobsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		AppHost.install();
	}

	/** true while the server runs over a changed copy of its data */
	private boolean changedServer;

	@After
	public void tearDown() {
		// The temporary folder the changed server reads from is deleted by the rule after this
		// method has run.
		if (changedServer) {
			// the next install() starts it again over stubs/server
			LocalServer.stop();
		}
	}

	/** The first start shows the terms; OK works only once the page has loaded and the box is ticked. */
	@Test
	public void termsAcceptedLeadToTheFirstTour() {
		AgreementActivity agreement = AppHost.launch(new Intent(), AgreementActivity.class, 20000);
		View ok = agreement.findViewById(R.id.agreementOKButton);
		// OK stays hidden until the box is ticked.
		assertEquals(View.GONE, ok.getVisibility());

		agreement.findViewById(R.id.checkBox).performClick();
		assertEquals(View.VISIBLE, ok.getVisibility());
		// A tap before the terms page has loaded must not record the agreement.
		ok.performClick();
		assertFalse(PreferenceManager.getDefaultSharedPreferences(agreement).getBoolean("key_agreement_completed_", false));

		// Only once the page has loaded does the same tap save the flag and move on.
		AppHost.pageLoaded((WebView) agreement.findViewById(R.id.agreementWebView));
		ok.performClick();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(agreement).getBoolean("key_agreement_completed_", false));
		AppHost.follow(FirstTourActivity.class, 5000);
	}

	@Test
	public void firstStartSetsTheArea() {
		BaseFragmentActivity main = AppHost.firstStart("名駅");
		// The area set on the first start comes from the search word passed to firstStart.
		assertEquals("4500002", new quaretia.logic.MyAreaLogic().getMyArea(main).getZipCode());
	}

	/** The first tour's information button opens the portal in the browser; its login button the login screen. */
	@Test
	public void firstTourOffersInformationAndLogin() {
		FirstTourActivity tour = AppHost.acceptTerms();

		tour.findViewById(R.id.firstTourInfomation).performClick();
		AppHost.idle(100);
		// The last entry of outside is the latest intent the app sent out.
		Intent browser = AppHost.outside.get(AppHost.outside.size() - 1);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://portal.example", browser.getDataString());
		// Opening the browser leaves the tour on top.
		assertEquals(tour, AppHost.top());

		tour.findViewById(R.id.buttonLogin).performClick();
		AppHost.follow(LoginWebActivity.class, 5000);
	}

	/** A newer version on the server offers the update; "後で" lets the launch go on. */
	@Test
	public void optionalUpdateCanBePutOff() throws IOException {
		// Newer than the installed 1.2.7 in its third part.
		serveUpdate("1.2.8", false);
		AppHost.launch(new Intent(), LaunchActivity.class, 5000);
		AlertDialog dialog = updateDialog();
		// The positive button is "後で"; updateDialog has already checked that the negative one is
		// "更新".
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.follow(AgreementActivity.class, 5000);
	}

	/** A server version with more parts than the installed 1.2.7 is compared part by part: 1.2.7.1 is newer. */
	@Test
	public void longerServerVersionOffersTheUpdate() throws IOException {
		// The first three parts equal 1.2.7; the extra fourth part is what makes it newer.
		serveUpdate("1.2.7.1", false);
		AppHost.launch(new Intent(), LaunchActivity.class, 5000);
		updateDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.follow(AgreementActivity.class, 5000);
	}

	/** A forced update has only "更新", which opens the store; the launch goes no further. */
	@Test
	public void forcedUpdateStopsTheLaunch() throws IOException {
		serveUpdate("1.3.0", true);
		LaunchActivity launch = AppHost.launch(new Intent(), LaunchActivity.class, 5000);
		AlertDialog dialog = updateDialog();
		// With mustUpdate the putting-off button is hidden, so the user cannot get past the
		// dialog.
		assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHost.idle(1500);
		// The store address is the storeUrl that serveUpdate writes into the update list.
		assertEquals("market://details?id=jp.dradelio.kateneshufooappli", AppHost.outside.get(AppHost.outside.size() - 1).getDataString());
		// Still on the launch screen: the launch did not go on to the terms.
		assertEquals(launch, AppHost.top());
	}

	/**
	 * Links from outside open the shop page, the flyer viewer and the favourite manager (which adds the shop),
	 * but only past the terms and area gates.
	 */
	@Test
	public void deepLinksOpenShopFlyerAndFavouriteManager() {
		// Before the terms are accepted the link gets no further than the terms screen.
		AppHost.launch(view("kateneshufooshopinfo://1001"), AgreementActivity.class, 20000);
		AppHost.firstStart("名駅");

		// Past both gates the same link reaches the main screen and the shop page.
		BaseFragmentActivity main = AppHost.launch(view("kateneshufooshopinfo://1001"), BaseFragmentActivity.class, 10000);
		assertTrue(AppHost.waitFor(() -> AppHost.describe(main).contains("/shop_info/?shopId=1001"), 5000));

		ViewerActivity viewer = AppHost.launch(view("kateneshufoochirashiinfo://1001/5001"), ViewerActivity.class, 10000);
		// The second part of the link's path becomes the flyer's contentId.
		assertEquals("5001", ((APIContents) viewer.getIntent().getSerializableExtra("APIContents")).chirashi_.contentId_);

		AppHost.launch(view("kateneshufooshopfav://1002"), FavoriteEditingActivity.class, 10000);
		assertTrue(AppHost.waitFor(() -> FavoriteDao.getFavoriteShopIDs().contains("1002"), 5000));
		String token = PreferenceManager.getDefaultSharedPreferences(main).getString("RegistrationId", "");
		// The server's registration, found by the id kept in the preferences, lists exactly the
		// one added shop.
		assertTrue(AppHost.waitFor(() -> "1002".equals(ServerApi.registrations.get(token).get("shops")), 5000));
	}

	private static Intent view(String uri) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
	}

	/** Restarts the local server over a copy of its data whose update list offers version (mustUpdate as given). */
	private void serveUpdate(String version, boolean mustUpdate) throws IOException {
		// newFolder fails if the folder already exists, so serveUpdate can run only once per test.
		File dir = tmp.newFolder("server");
		// The copy keeps every stub file; only the update list is replaced below.
		for (File f : new File("stubs/server").listFiles()) {
			Files.copy(f.toPath(), new File(dir, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		String xml = "<updateList><content><updateContent><updateStartDate>2024/01/01 00:00:00</updateStartDate>"
				+ "<version>" + version + "</version><minimumDeviceVersion>21</minimumDeviceVersion>"
				+ "<mustUpdate>" + mustUpdate + "</mustUpdate><storeUrl>market://details?id=jp.dradelio.kateneshufooappli</storeUrl>"
				+ "</updateContent></content></updateList>";
		Files.write(new File(dir, "update_android.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
		LocalServer.stop();
		// Set before the restart so that tearDown stops the server even if start fails.
		changedServer = true;
		// The server must be stopped first, as it listens on the same ports.
		LocalServer.start(dir, 80, 443, new File("target/localserver"));
	}

	private static AlertDialog updateDialog() {
		// On a timeout the message names the screen on top, which shows where the launch stopped.
		if (!AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000)) {
			throw new AssertionError("no update dialog, on top: " + AppHost.describe(AppHost.top()));
		}
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The message and button text tell the update dialog apart from any other alert.
		assertEquals("新しいバージョンのアプリがあります", shadowOf(dialog).getMessage().toString());
		assertEquals("更新", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		return dialog;
	}
}
