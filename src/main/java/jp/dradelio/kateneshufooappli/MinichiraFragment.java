/*
 * Shows a remote home page in a WebView and picks which page to load from a URL in the intent
 * extras, the user's registered area, or a location fix. onCreateView sets up the view and the
 * type, then checkViewPagerAttach waits until this is the current pager page before
 * checkFirstActivation loads either the extra URL or a POST built by getPage,
 * sendRequestToQuaretiaServer and getParameters. Links the page opens pass through
 * shouldWebViewOverrideUrlLoading, which handles custom schemes, the location request, external
 * links, shop info and adding favorites. getLocation races a location listener against a 10-second
 * timer, and both paths end in loadCurrentPoint. The methods share the mLat/mLng, mMyLat/mMyLng,
 * mType and mFavShops fields.
 */
package jp.dradelio.kateneshufooappli;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;

import jp.dradelio.kateneshufooappli.api.APIShop;
import quaretia.constants.Constants;
import jp.dradelio.kateneshufooappli.dao.FavoriteDao;
import jp.dradelio.kateneshufooappli.dao.PushDeliveryTimeDao;
import jp.dradelio.kateneshufooappli.dao.QuaretiaDBAccessor;
import jp.dradelio.kateneshufooappli.helper.CookieHelper;
import jp.dradelio.kateneshufooappli.util.AndroidUtils;
import jp.dradelio.kateneshufooappli.util.Common;
import jp.co.belralor.android.maps.GeoPoint;
import jp.co.belralor.android.maps.MapUtil;

import quaretia.entities.MyArea;
import quaretia.logic.DialogLogic;
import quaretia.logic.MyAreaLogic;
import quaretia.util.ActivityResumeChecker;
import quaretia.util.AndroidUtil;

public class MinichiraFragment extends QuaretiaBaseFragmentWebActivity implements BaseFragmentActivity.PageAttachmentInterface {
	private static final String PARAM_LAT = "lat";
	private static final String PARAM_LNG = "lng";
	private static final String PARAM_TYPE = "type";

	private static final String LINE_PROTOCOL_HTTP = "http://line.me/";
	private static final String LINE_PROTOCOL_HTTPS = "https://line.me/";

	/**
	 * mode_ starts as MODE_POST and is set to MODE_GET whenever a URL is loaded directly instead
	 * of posted.
	 */
	private static final int MODE_POST = 0;
	private static final int MODE_GET = 1;

	/**
	 * Sent as the "type" value: TYPE_GPS in the loadCurrentPoint query, mType in the POST body.
	 */
	public static final int TYPE_GPS = 1;
	public static final int TYPE_MYAREA = 2;
	public static final int TYPE_FAVORITE = 3;

	private int mode_ = MODE_POST;

	/**
	 * URL from the "key_mini_get_url_" intent extra; when present it is loaded instead of the
	 * POST.
	 */
	private String mGetUrl;

	/**
	 * Registered-area coordinates as decimal strings, or "" when no area exists; they feed the
	 * POST body.
	 */
	private String mMyLat;
	private String mMyLng;
	/**
	 * Coordinates from a location fix or from the extras, read by loadCurrentPoint.
	 */
	private String mLat;
	private String mLng;

	private String failedUrl;
	// how the current location was obtained (TYPE_*)
	private int mType;

	/**
	 * Favorite shop IDs, written into a cookie before each POST and appended to after a successful
	 * add.
	 */
	private ArrayList<String> mFavShops = new ArrayList<String>();

	private String mWebViewLoadUrl;

	private TextView mHeaderText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mView = inflater.inflate(R.layout.tab_web_view, container, false);

		Intent it = getActivity().getIntent();

		// For a "minifav" push the type comes from preferences (default TYPE_MYAREA) and the key
		// is removed, so it applies to one launch only.
		if (checkMinichiraPush()) {

			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
			if (sharedPreferences != null) {
				mType = sharedPreferences.getInt("key_mini_type_", TYPE_MYAREA);
				if (sharedPreferences.contains("key_mini_type_")) {
					SharedPreferences.Editor ed = sharedPreferences.edit();
					ed.remove("key_mini_type_");
					ed.apply();
				}

				// A shopid extra also opens a modal with that shop's posts page over this
				// fragment.
				final String shopid = it.getStringExtra("shopid");
				if (shopid != null) {
					((CallingModalActivity) getActivity()).callModalFragment(
							String.format("http://www.quaretia.net/t/miniwv/posts/shop/%s/KateneUser/alliance", shopid),
							getString(R.string.miniChiraTitle), true, "minichira");
				}
			}
		} else {
			mType = TYPE_MYAREA;
		}

		mHeaderLayout = ( LinearLayout ) mView.findViewById( R.id.titleBarForWeb );
		mHeaderLayout.setVisibility( View.VISIBLE );

		View v = mView.findViewById( R.id.dummyView );
		v.setVisibility( View.GONE );

		TextView tv = ( TextView ) mView.findViewById( R.id.titleBarWeb );
		tv.setVisibility( View.VISIBLE );
		tv.setText( getString( R.string.miniChiraTitle ) );
		mHeaderText = tv;

		mHBackButton = ( ImageView ) mView.findViewById( R.id.titleBarBack );
		// INVISIBLE, not GONE, keeps the header layout stable; onWebViewPageFinished shows it once
		// the WebView can go back.
		mHBackButton.setVisibility( View.INVISIBLE );
		mHBackButton.setOnClickListener( buttonClickListener );

		mWebView = ( WebView ) mView.findViewById( R.id.tabWebView );

		// The cache is cleared first, so LOAD_CACHE_ELSE_NETWORK below only reuses what this
		// session fetched.
		mWebView.clearCache( true );
		mWebView.setWebViewClient( new CustomWebViewClient() );
		mWebView.setWebChromeClient( new CustomWebChromeClient() );

		mWebView.setVerticalScrollbarOverlay( true );
		mWebView.getSettings().setJavaScriptEnabled( true );
		mWebView.getSettings().setBuiltInZoomControls( true );

		mWebView.getSettings().setLoadWithOverviewMode( true );
		mWebView.getSettings().setUseWideViewPort( true );
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

		AndroidUtil.hardwareAccelerationSwitch(getActivity(), true);
		// confirmation dialog before opening the external browser
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder( getActivity() );
		dialogBuilder.setTitle( R.string.go_browser_message );
		dialogBuilder.setMessage( "\u3088\u308d\u3057\u3044\u3067\u3059\u304b\uff1f" );
		// Cancel just dismisses; GoBrowserDialogListener handles the positive choice.
		dialogBuilder.setNegativeButton( R.string.dialog_negative_label,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mAlert.dismiss();
					}
				});
		dialogBuilder.setPositiveButton( R.string.dialog_positive_label, new GoBrowserDialogListener() );

		mAlert = dialogBuilder.create();

		// Loading is deferred until the page is visible, so an off-screen fragment issues no
		// request.
		checkViewPagerAttach();

		return mView;
	}

	/**
	 * getArguments() must be non-null here; an empty or missing "key_push_type_" gives false, and
	 * only "minifav" gives true.
	 */
	private boolean checkMinichiraPush() {
		String checkString = getArguments().getString("key_push_type_", "");
		if (!TextUtils.isEmpty(checkString)) {
			return "minifav".equals(checkString);
		}
		return false;
	}

	@Override
	protected void webChromeOnReceivedTitle(WebView view, String title) {
		super.webChromeOnReceivedTitle(view, title);
	}

	/** Thread waiting until this page is shown in the ViewPager */
	private volatile Thread mThreadViewPagerCheck;

	/**
	 * A Handler built without arguments posts to the looper of the thread that constructs the
	 * fragment; the polling thread uses it to return to that thread.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Set to true the first time checkFirstActivation runs with an activity attached.
	 */
	public boolean mFragmentFirstLoading = false;

	/**
	 * Starts loading once this page is the current ViewPager page.
	 */
	private void checkViewPagerAttach()
	{
		// The host activity must be a BaseFragmentActivity, or this cast throws.
		final BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();

		if (3 != activity.getPageNumber()) {
			// Polls every 100 ms on a plain thread until page index 3 is shown; onDestroyView
			// stops the loop by nulling the field.
			mThreadViewPagerCheck = new Thread(new Runnable() {
				@Override
				public void run()
				{
					// poll until the page is shown or the check is cancelled (thread set to null)
					while(mThreadViewPagerCheck != null && 3 != activity.getPageNumber())
					{
						Common.trySleep(100);
					}

					// The field is null only after cancellation, so nothing is loaded for a
					// destroyed view.
					if (mThreadViewPagerCheck == null) return;

					// The WebView must be touched on the UI thread, so loading is posted back
					// through mHandler.
					mHandler.post(new Runnable() {
						@Override
						public void run()
						{
							mThreadViewPagerCheck = null;
							checkFirstActivation();
						}
					});
				}
			});

			mThreadViewPagerCheck.start();

		} else {

			// The screen_view event is sent only on this branch, where the page is already current
			// on the first check.
			Bundle bundle = new Bundle();
			bundle.putString("screen_name", getString(R.string.log_timeline));

			AnalyticsWebInterface.sendLogEvent(getContext(), "screen_view", bundle);

			checkFirstActivation();
		}
	}

	private void checkFirstActivation(){
		if (getActivity() == null) return;

		mFragmentFirstLoading = true;

		// These extras come from the activity's intent, not from the fragment arguments that
		// checkMinichiraPush reads.
		Bundle args = getActivity().getIntent().getExtras();

		if (args != null) {
			mGetUrl = args.getString("key_mini_get_url_");
			// A direct URL wins: the area lookup and the POST are skipped entirely.
			if( mGetUrl != null ) {
				mWebView.loadUrl(mGetUrl);
				mode_ = MODE_GET;
				return;
			}
		}

		MyArea area = null;
		if (getActivity() != null) {
			MyAreaLogic myAreaLogic = new MyAreaLogic();
			area = myAreaLogic.getMyArea(getActivity());
		}

		if (area != null) {
			// String concatenation turns the doubles into decimal text, for example 35.68 becomes
			// "35.68".
			mMyLat = "" + area.getLat();
			mMyLng = "" + area.getLng();
		}else {
			// Empty strings make calcPoint return empty values, so the POST sends "mylat=&mylng=".
			mMyLat = "";
			mMyLng = "";
		}

		getPage(args);
	}

	/**
	 * The DB accessor is initialised before FavoriteDao is queried, and a null list becomes empty
	 * so the cookie setter always gets a list.
	 */
	private final void getPage(Bundle args){
		QuaretiaDBAccessor.init (getActivity());
		mFavShops = FavoriteDao.getFavoriteShopIDs();
		if( mFavShops == null ) {
			mFavShops = new ArrayList<String>( 0 );
		}

		if (args != null) {
			// Extras lat/lng are only stored in mLat/mLng, where loadCurrentPoint reads them.
			mLat = args.getString(PARAM_LAT);
			mLng = args.getString(PARAM_LNG);
		}

		sendRequestToQuaretiaServer();
	}

	/**
	 * Syncs the favorite data with the server.
	 */
	private final void trySyncServerFavList() {
		PushDeliveryTimeDao dao = new PushDeliveryTimeDao() {
			@Override
			protected void endRead(Exception e) {
				if (e == null) {
					checkFirstActivation();
				} else {
					// let the user retry when syncing failed
					mWebView.loadUrl("file:///android_asset/resync.html");
				}
			}
		};
		dao.updateServerDeliveryTime(getActivity());
	}

	@Override
	public void onResume() {
		// For a push launch the last pause date is cleared before super.onResume runs.
		if (checkMinichiraPush()) {
			ActivityResumeChecker.clearLastPauseDate();
		}

		super.onResume();
		try {
			// WebView.onResume is called by reflection, and any exception is swallowed, so resume
			// never fails here.
			Method tmpMethod = WebView.class.getMethod("onResume");
			tmpMethod.invoke( mWebView );
		} catch( Exception e ) {
			// ignored when the method is unavailable
		}
	}

	@Override
	public void onPause() {
		// A pending location timeout is cancelled, so it cannot fire its fallback or error dialog
		// while the fragment is paused.
		if( mLocationTimer != null ) {
			mLocationTimer.cancel();
			mLocationTimer = null;
			mLocationManager.removeUpdates( mLocationListener );
		}

		super.onPause();
		try {
			Method tmpMethod = WebView.class.getMethod("onPause");
			tmpMethod.invoke( mWebView );
		} catch( Exception e ) {
			// ignored when the method is unavailable
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Nulling the field ends the polling loop and stops its pending load.
		mThreadViewPagerCheck = null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A result carrying KEY_MINI_GET_URL is loaded directly, the same way as the intent-extra
		// URL.
		if( data != null ) {
			Bundle e = data.getExtras();
			String url = e.getString( "KEY_MINI_GET_URL" );
			if( !TextUtils.isEmpty( url ) ){
				mWebView.loadUrl(url);
				mode_ = MODE_GET;
			}
		}
	}

	private LocationManager mLocationManager = null;
	private MinichirashiLocationListener mMinichirashiLocationListener = null;
	/**
	 * Non-null while a location lookup is waiting; the listeners and the error path set it back to
	 * null.
	 */
	private Timer mLocationTimer = null;
	private CustomLocationListener mLocationListener = new CustomLocationListener();

	/**
	 * mLat/mLng are blanked first, so a failed lookup never reuses an old fix. With no service the
	 * error page is shown and no lookup starts.
	 */
	protected void getLocation() {
		mLat = "";
		mLng = "";

		if ( AndroidUtil.getNoServiceFlag( getActivity() ) ) {
			showErrorMessage();
			return;
		}

		mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

		// Created on the calling thread, so every result and dialog below runs there rather than
		// on the worker or timer thread.
		final Handler handler = new Handler();
		(new Thread() {
			public void run() {
				mMinichirashiLocationListener = new MinichirashiLocationListener(MinichiraFragment.this, mLocationManager);

				// Cancelling an earlier timer means repeated taps leave only one pending timeout.
				if( mLocationTimer != null ) {
					mLocationTimer.cancel();
				}
				mLocationTimer = new Timer();
				// on timeout fall back to the last known location
				mLocationTimer.schedule(new TimerTask() {

					@Override
					public void run() {
						// On timeout the live listener is removed, so a late fix cannot load a
						// second page.
						mLocationManager.removeUpdates(mMinichirashiLocationListener);

						Location location_gps;
						Location location_network;
						try {
							location_gps = mLocationManager.getLastKnownLocation("gps");
							location_network = mLocationManager.getLastKnownLocation("network");
							// When neither provider has a fix, the thrown exception sends control
							// to the same error dialog as any other failure.
							if (location_gps == null && location_network == null) {
								throw new NullPointerException();
							}
							else {
								// use the newer of the two known locations
								Location location = location_network;
								if (location_gps == null) {
								} else if (location_network == null) {
									location = location_gps;

								} else if (location_gps.getTime() >= location_network.getTime()) {
									location = location_gps;
								}

								mLat = String.valueOf(location.getLatitude());
								mLng = String.valueOf(location.getLongitude());

								handler.post(new Runnable() {
									@Override
									public void run() {
										loadCurrentPoint();
									}
								});
							}
						} catch (Exception e) {
							// After the error dialog, OK falls back to posting the registered-area
							// page.
							handler.post(new Runnable() {
								@Override
								public void run() {
									AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
									ad.setMessage(getString(R.string.message_locate_error));
									ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											sendRequestToQuaretiaServer();
										}
									});
									AlertDialog ald = ad.create();
									ald.show();
									DialogLogic.addReference(ald);

									mLocationTimer = null;
								}
							});
						}
					}

				}, 10000);

				// requestLocationUpdates without a Looper needs a looper thread, so registration
				// is posted to the handler instead of running on this plain worker thread. The
				// network provider is used with 0 ms and 0 m limits.
				handler.post(new Runnable() {
					@Override
					public void run() {
						mLocationManager.requestLocationUpdates("network", 0, 0,
								mMinichirashiLocationListener);
					}
				});
			}
		}).start();
	}

	/**
	 * The cookies must be set before postUrl so the request carries the favorites and the SUID,
	 * which is set under two cookie setters.
	 */
	protected void sendRequestToQuaretiaServer(){

		CookieHelper.setMiniFavoriteShop( mFavShops );
		CookieHelper.set__Suid(Common.getSUID(getActivity()));
		CookieHelper.set__MiniSuid(Common.getSUID(getActivity()));
		mWebView.postUrl( "http://www.quaretia.net/t/allianceapp/homeInfo/home", getParameters() );
	}

	// POST body
	private byte[] getParameters(){
		ArrayList<String> info = calcPoint(mMyLat, mMyLng);

		StringBuilder requestParam = new StringBuilder();

		setParam( requestParam, "mylat", info.get(0), false );
		setParam( requestParam, "mylng", info.get(1), false );
		setParam( requestParam, PARAM_TYPE, "" + mType, false );
		setParam( requestParam, "un", "KateneUser", false );
		setParam( requestParam, "widgetid", "alliance", true );

		byte[] outData = null;
		try {
			outData = requestParam.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
		}

		return outData;
	}

	/**
	 * isLast leaves off the trailing "&" after the final pair.
	 */
	private void setParam(StringBuilder params, final String key, final String value, final boolean isLast ) {
		params.append( key );
		params.append( "=" );
		params.append( value );

		if( !isLast ) {
			params.append( "&" );
		}
	}

	// loads the page for the current GPS position
	private void loadCurrentPoint() {
		StringBuilder sb = new StringBuilder();
		sb.append( "http://www.quaretia.net/t/allianceapp/homeInfo/home" );
		sb.append( "?" + PARAM_TYPE + "=" + TYPE_GPS );

		try {
			ArrayList<String> list = calcPoint( mLat, mLng );
			sb.append( "&" + PARAM_LAT + "=" + URLEncoder.encode( list.get(0), "UTF-8" ) );
			sb.append( "&" + PARAM_LNG + "=" + URLEncoder.encode( list.get(1), "UTF-8" ) );

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		mWebView.loadUrl( sb.toString() );
	}

	@Override
	protected void onWebViewPageStarted(WebView view, String url, Bitmap favicon) {
		// pictureUpdateDidLoad sets mReloading. The next page start then logs one screen_view and
		// clears history, so back cannot return to pages from before the reload.
		if(mReloading){
			Bundle bundle = new Bundle();
			bundle.putString("screen_name", getString(R.string.log_timeline));

			AnalyticsWebInterface.sendLogEvent(getContext(), "screen_view", bundle);

			mWebView.clearHistory();
			mReloading = false;
		}
	}

	@Override
	protected boolean shouldWebViewOverrideUrlLoading(WebView view, final String url) {
		if (url.equals("resync://")) {
			trySyncServerFavList();
			return true;
		}
		else if(url.equals("reload://")){
			// Once an error has stored failedUrl, it takes precedence over the last good URL.
			if(TextUtils.isEmpty(failedUrl)){
				mWebView.loadUrl(mWebViewLoadUrl);
			}else{
				mWebView.loadUrl(failedUrl);
			}

			return true;
		}
		else if( url.equals( "http://www.quaretia.net/t/allianceapp/homeInfo/home?type=1" ) ) {
			if( !AndroidUtils.isSomeAccessLocationEnabled() ) {
				Toast.makeText(getActivity(), getString(R.string.permission_request_location_setting), Toast.LENGTH_LONG).show();
			} else {
				getLocation();
			}
			return true;
		}
		// LINE links are opened outside the app
		else if( url.startsWith( LINE_PROTOCOL_HTTP ) || url.startsWith( LINE_PROTOCOL_HTTPS ) ) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);

			return true;
		}
		else{
			// Group 1 of the shop-info pattern is the shop ID passed to the shop info screen.
			Matcher info = Constants.PATTERN_MINI_SHUFOOSHOPINFO.matcher(url);
			if(info.find()){
				String shopid = info.group(1);

				((BaseFragmentActivity) this.getActivity()).callShopInfoFragment(shopid, true);

				return true;
			}else{
				Matcher add = Constants.PATTERN_MINI_SHUFOOSHOPADD.matcher(url);
				if(add.find()){
					final String shopid = add.group(1);


					// shop cannot be added as a favorite
					if (!FavoriteDao.canInsert(shopid)) {
						AlertDialog dialog = new AlertDialog.Builder(getActivity())
						.setTitle(getString(R.string.message_favorite_add_comp))
						.setPositiveButton(R.string.dialog_positive_label, null)
						.create();
						dialog.show();
						DialogLogic.addReference(dialog);
					}
					// favorite limit reached
					else if (99 < FavoriteDao.count()) {
						AlertDialog dialog = new AlertDialog.Builder(getActivity())
						.setMessage(getString(R.string.message_fav_exceeded))
						.setPositiveButton(R.string.dialog_positive_label, null)
						.create();
						dialog.show();
						DialogLogic.addReference(dialog);
					}
					else if (AndroidUtil.getNoServiceFlag(getActivity())) {
						// Retry calls this method again with a null view and the same URL, which
						// repeats all the checks.
						Common.showRetry(getActivity(),
								getString(R.string.message_data_error), false,
								new DialogInterface.OnClickListener() { // retry
									@Override
									public void onClick(DialogInterface dialog, int which) {
										shouldWebViewOverrideUrlLoading(null, url);
									}
								}, null);
					} else {
						// The constructor starts the request itself, so no reference needs to be
						// kept.
						SaveFavoritTask task = new SaveFavoritTask(getActivity(), shopid);
					}

					return true;

				}else{
					return false;
				}
			}
		}
	}

	@Override
	public void pictureUpdateDidLoad(){
		mLoadEndFlag = false;
		mReloading = true;
	}

	private boolean mReloading = false;
	private boolean mLoadEndFlag = false;

	@Override
	protected boolean onWebViewPageFinished( WebView view, String url ) {
		// The bundled error page is skipped, so it never becomes the reload target and does not
		// change the back button.
		if ( getActivity() != null && !"file:///android_asset/default.html".equals( url ) ) {
			if (Constants.PATTERN_URL.matcher(url).find()) {
				mWebViewLoadUrl = url;
			}

			if( view.canGoBack() ) {
				mHBackButton.setVisibility( View.VISIBLE );
			} else {
				mHBackButton.setVisibility( View.INVISIBLE );
			}
		}

		// Any finished page resets mType, so a push-supplied type affects only the first POST.
		mType = TYPE_MYAREA;

		return true;
	}

	@Override
	protected void onWebViewReceivedError(WebView view, int errorCode, String description,
			String failingUrl) {
		this.failedUrl = failingUrl;

		showErrorMessage();
	}

	@Override
	public void sendAnalyticsScreenViewDidLoad(int pageNumber) {
	}

	/**
	 * Shows the error page.
	 */
	private void showErrorMessage(){

		// History is cleared after loading the error page, so back cannot return to the failed
		// page.
		mWebView.setInitialScale(10);
		mWebView.loadUrl("file:///android_asset/default.html");
		mWebView.clearHistory();
	}

	/**
	 * These header button handlers return false, so none of those clicks are handled here.
	 */
	@Override
	protected boolean onWebBackButtonClick(View thisView) {
		return false;
	}

	@Override
	protected boolean onWebForwardButtonClick(View thisView) {
		return false;
	}

	@Override
	protected boolean onWebReloadButtonClick(View thisView) {
		return false;
	}

	@Override
	protected boolean onBackButtonClick( View thisView ) {
		return false;
	}

	@Override
	protected boolean onErrorReAcquisitionButtonClick(View thisView) {
		return false;
	}

	// converts WGS84 coordinates to the Tokyo datum
	private ArrayList<String> calcPoint( String lat, String lng ){
		ArrayList<String> list = new ArrayList<String>();

		if(TextUtils.isEmpty(lat) || TextUtils.isEmpty(lng)){
			list.add( "" );
			list.add( "" );
			return list;
		}else{
			double wlat = Double.valueOf(lat) * 1E6;
			double wlng = Double.valueOf(lng) * 1E6;

			GeoPoint locate = MapUtil.wgsToTky( new GeoPoint( (int)wlat, (int)wlng ) );
			list.add(  "" + ( (double)locate.getLatitudeE6() / 1e6 ) );
			list.add(  "" + ( (double)locate.getLongitudeE6() / 1e6 ) );

		}

		return list;
	}


	/**
	 * Holds an implicit strong reference to the fragment. On the first fix it stops its timer and
	 * updates, then loads the GPS page.
	 */
	private class CustomLocationListener implements LocationListener {
		@Override
		public void onLocationChanged(Location location) {
			if( mLocationTimer != null ) {
				mLocationTimer.cancel();
				mLocationTimer = null;
			}
			//---locationListenerを削除---
			mLocationManager.removeUpdates(this);

			mLat = "" + location.getLatitude();
			mLng = "" + location.getLongitude();

			loadCurrentPoint();
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status,
				Bundle extras) {
		}
	}

	/**
	 * Static, with weak references, so a registered listener does not keep the fragment or manager
	 * alive; if either has been collected the fix is ignored.
	 */
	private static class MinichirashiLocationListener implements LocationListener {

		private WeakReference<MinichiraFragment> mFragment;
		private WeakReference<LocationManager> mManager;

		public MinichirashiLocationListener(MinichiraFragment f, LocationManager manager) {
			mFragment = new WeakReference<MinichiraFragment>(f);
			mManager = new WeakReference<LocationManager>(manager);
		}

		@Override
		public void onLocationChanged(Location location) {

			MinichiraFragment fragment = mFragment.get();
			LocationManager manager = mManager.get();

			if (fragment == null || manager == null) return;

			if( fragment.mLocationTimer != null ) {
				fragment.mLocationTimer.cancel();
				fragment.mLocationTimer = null;
			}
			//---locationListenerを削除---
			manager.removeUpdates( this );
			// Any failure while storing or loading the fix falls back to the error page.
			try {
				fragment.mLat = "" + location.getLatitude();
				fragment.mLng = "" + location.getLongitude();
				fragment.loadCurrentPoint();
			} catch (Exception e) {
				fragment.showErrorMessage();
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status,
				Bundle extras) {
		}
	}

	/**
	 * The constructor sends the shop lookup. A MalformedURLException is stored in e_ and closes
	 * the progress layout, which makes onResponse skip the save.
	 */
	private class SaveFavoritTask extends APIShop {

		private Exception e_;
		private String shopId_;

		public SaveFavoritTask(Context context, String shopId) {
			super((BaseFragmentActivity) context, shopId, 36);
			shopId_ = shopId;
			try {
				start();
			} catch (MalformedURLException e) {
				e_ = e;
				MinichiraFragment.this.closeProgressLayout();
			}

		}

		@Override
		protected void onResponse(Exception e, String jsonStrig) {
			super.onResponse(e, jsonStrig);
			if (e == null && e_ == null) {
				if (shopName_ == null) {
					Common.showError(MinichiraFragment.this.getActivity(), MinichiraFragment.this.getString(R.string.message_data_error), false);
				} else {
					saveFavorite();
					mWebView.loadUrl("javascript:shufooshopadd("+shopId_+")");
					mFavShops.add(shopId_);
					CookieHelper.addMiniFavoriteShop( shopId_);
				}
			}
		}

		/**
		 * Copies the lookup result fields into a new FavoriteDao. The address is a fixed prefix
		 * character, the zip code, a space and the address.
		 */
		private void saveFavorite() {
			FavoriteDao dao = new FavoriteDao(MinichiraFragment.this.getString(R.string.log_minichirashi_web));
			dao.shopId_ = shopId_;
			dao.shopName_ = shopName_;
			dao.categoryId_ = categoryId_;
			dao.address_ = "\u3012" + zipCode_ + " " + address_;
			dao.insert(MinichiraFragment.this.getActivity());
		}
	}
}
