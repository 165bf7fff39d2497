/*
 * Shows a web page on a modal screen with a close button and an optional back button, loading the
 * URL passed in the host activity's intent. When a fragment tagged for favorite management is
 * present, loading first looks up a shop from the intent and registers it as a favorite, once,
 * before the page loads. Taps on links pass through shouldOverrideUrl, which sends flyer links to
 * a viewer after a shop lookup, shop links to the shop screen, own-domain links to the WebView and
 * other links to the browser. Page callbacks keep the title and the back button in step with
 * navigation.
 */
package jp.dradelio.kateneshufooappli;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.regex.Matcher;

import jp.dradelio.kateneshufooappli.api.APIShop;
import quaretia.constants.Constants;
import jp.dradelio.kateneshufooappli.dao.FavoriteDao;
import jp.dradelio.kateneshufooappli.entities.Chirashi;
import jp.dradelio.kateneshufooappli.helper.CookieHelper;
import jp.dradelio.kateneshufooappli.util.AndroidUtils;
import jp.dradelio.kateneshufooappli.util.Common;
import jp.dradelio.kateneshufooappli.util.WebTransitionUtil;

import quaretia.util.AndroidUtil;

/**
 * モーダル表示のWeb画面.
 *
 */
public class ModalWebFragment extends QuaretiaBaseWebFragment
	implements View.OnClickListener{

	/** クラス名表示用 */
	private static final String TAG = "ModalWebFragment";
	/** お気に入り管理のタグ */
	public static final String EDIT_FAV_NAME = "EditFav";

	/** LINEメッセージのホスト名 */
	public static final String LINE_ME = "line.me";
	/** Facebookのドメイン */
	public static final String FACEBOOK_COM = ".facebook.com";

	/** 自ビュー */
	private View mView;

	/** 画面タイトルをHTMLの情報から取得する */
	private boolean mTitleFromHtml;
	/** お気に入り管理か否か */
	private boolean mIsEditFav;

	/** バックボタンの有効か否か */
	private boolean mBackBtnVisible;

	/** 店舗情報取得用 */
	private APIShop mApiShop;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// タイトルバーの設定
		mView = inflater.inflate(R.layout.layout_header_type_d, container, false);
		setupWebView(mView, R.id.typeDWebViewFrame);
		setupHeader(mView);
		// Must be set before loadDefaultURL on the next line, because that call chooses between
		// the favorite-registration path and a plain load based on this flag.
		mIsEditFav = getActivity().getSupportFragmentManager().findFragmentByTag(EDIT_FAV_NAME) != null;
		loadDefaultURL();
		return mView;
	}

	@Override
	protected void loadJSTrack() {
	}

	@Override
	protected void loadDefaultURL() {
		// The favorite path ends in doLoadDefaultURL too, but only after the shop lookup and
		// insert callbacks have run.
		if (mIsEditFav) {
			// お気に入り管理からの場合は店舗をお気に入り登録してから読み込む
			checkScheme();
		}
		else {
			doLoadDefaultURL();
		}
	}

	/**
	 * Builds the URL from the activity intent's "key_url_" extra and, if the fragment arguments
	 * carry a non-empty "item_id", appends it as a fragment. For example, item_id "abc" turns URL
	 * u into "u#abc". With no URL extra, nothing is loaded.
	 */
	private final void doLoadDefaultURL() {
		Intent intent = getActivity().getIntent();
		String url = intent.getStringExtra("key_url_");
		if (url == null) return;

		Bundle bundle = getArguments();
		if (bundle != null) {
			String id = bundle.getString("item_id", null);
			if (id != null && !id.isEmpty()) {
				// IDがあれば付け加える
				url += "#" + id;
			}
		}
		webView.loadUrl(url);
	}

	/**
	 * Registers the shop as a favorite only when the intent has "Activity" equal to 2 and a
	 * non-empty "shopid". Otherwise it just loads the page.
	 */
	private final void checkScheme() {
		Activity activity = getActivity();
		Intent intent = activity.getIntent();
		int activityType = intent.getIntExtra("Activity", 0);
		String shopId = intent.getStringExtra("shopid");

		if (activityType == 2
				&& !TextUtils.isEmpty(shopId)) {

			// 1回のみ動かす
			intent.removeExtra("Activity");
			intent.removeExtra("shopid");
			mApiShop = new APIShop(getActivity(), new APIShop.APIShopHolder() {
				@Override
				public void endAPIShop(APIShop api, Exception e) {
					// On a lookup error the retry dialog restarts the same mApiShop instance
					// rather than building a new request.
					if (e != null) {
						final Activity activity = getActivity();
						if (activity == null || activity.isFinishing()) return;
						Common.showRetry(getActivity(), false, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								try {
									mApiShop.start();
								} catch (MalformedURLException e1) {
								}
							}
						});
					}
					else {
						final Activity activity = getActivity();
						if (activity == null || activity.isFinishing()) return;
						// The favorite insert runs only when the lookup returned a shop name. Its
						// listener loads the page whether or not the insert succeeded.
						if (!TextUtils.isEmpty(api.shopName_)) {
							// 店名が取れた
							FavoriteDao.FavoriteListener favoriteLisnter = new FavoriteDao.FavoriteListener() {
								@Override
								public void endFavorite(Exception e, boolean isSuccess, String message) {
									doLoadDefaultURL();
								}
							};

							FavoriteDao dao = new FavoriteDao(favoriteLisnter,  "お気に入り店舗の管理", true, shopId);
							dao.insert(getActivity());
						}
						else {
							// With no shop name the error is shown and the page is still loaded,
							// so the screen never stays blank on this path.
							Common.showErrorNoTitle(getActivity(), getActivity().getString(R.string.error_data_not_found), false);
							doLoadDefaultURL();
						}
					}
				}
			}, shopId, 6);
			try {
				mApiShop.start();
			} catch (MalformedURLException e) {
			}
		}
		else {
			doLoadDefaultURL();
		}
	}

	@Override
	protected void trySyncServerFavListEnded() {
		loadDefaultURL();
	}

	private final void setupHeader(View view) {
		FragmentActivity activity = getActivity();
		Intent intent = activity.getIntent();
		// タイトルバーの設定
		String title = intent.getStringExtra("key_title_");
		// An empty title extra means the header title is filled later from the page title in
		// willReceivedTitle.
		if (TextUtils.isEmpty(title)) {
			mTitleFromHtml = true;
		}
		else {
			AndroidUtil.setText(view.findViewById(R.id.titleBarWeb), title);
		}
		View backBtn = view.findViewById(R.id.titleBarBack);
		// The back button starts hidden with no listener. checkBackState shows it and sets its
		// listener only when the "key_backbtn_visible_" extra read below is true.
		backBtn.setVisibility(View.INVISIBLE);
		view.setOnClickListener(null);

		View closeBtn = view.findViewById(R.id.titleBarClose);
		closeBtn.setVisibility(View.VISIBLE);
		closeBtn.setOnClickListener(this);

		mBackBtnVisible = intent.getBooleanExtra("key_backbtn_visible_", false);
	}

	@Override
	public void onClick(View v) {
		// Any page load in progress is stopped before the back or close action runs.
		webView.stopLoading();
		FragmentActivity activity = getActivity();
		FragmentManager fragmentManager = activity.getSupportFragmentManager();
		switch (v.getId()) {
		case R.id.titleBarBack:
			checkWebViewHistory();
			break;
		case R.id.titleBarClose:
			// Under favorite management, close removes only this screen. Otherwise it sets
			// "finishFlag" on the activity intent and pops every entry down to and including the
			// first one, clearing the whole back stack.
			if (mIsEditFav) {
				// お気に入り管理の場合は1つ戻す
				fragmentManager.popBackStack();
			}
			else {
				// FragmentManagerの持つStackの先頭まで戻して終了する
				// 最低でも1つあるはずなのでインデックス0を用いて終了する
				getActivity().getIntent().putExtra("finishFlag", true);
				FragmentManager.BackStackEntry firstBackStackEntry = fragmentManager.getBackStackEntryAt(0);
				fragmentManager.popBackStack(firstBackStackEntry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
			break;
		}
	}

	private final boolean checkWebViewHistory() {
		if (webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return false;
	}

	@Override
	protected void showBackButton() {
		mView.findViewById(R.id.titleBarBack).setVisibility(View.VISIBLE);
	}

	@Override
	void willPageStarted(WebView view, String url, Bitmap favicon) {
	}

	@Override
	void willPageFinished(WebView view, String url) {
		checkBackState(view);
	}

	/**
	 * Runs after every page finish and title change, so the back button appears only while the
	 * WebView has history to go back to.
	 */
	private final void checkBackState(WebView view) {
		if (!mBackBtnVisible) return;

		View backBtn = getView().findViewById(R.id.titleBarBack);
		if (view.canGoBack()) {
			backBtn.setVisibility(View.VISIBLE);
			backBtn.setOnClickListener(this);
		}
		else {
			backBtn.setVisibility(View.INVISIBLE);
			backBtn.setOnClickListener(null);
		}
	}

	@Override
	boolean willJsAlert(WebView view, String url, String message, JsResult result) {
		// 今のところやることはない
		return false;
	}

	//<String> urlParamList[] ->
	// 0:url, 1:scheme, 2:domain, 3:full_path, 4:queary, 5:hash, 6:user, 7:password, 8:port_number, 9:inner_user_path
	@Override
	boolean shouldOverrideUrl(WebView view, String url, ArrayList<String> urlParamList) {
		if (url.equals("resync://")) {
			loadDefaultURL();
			return true;
		}
		String scheme = urlParamList.get(1);
		// For this scheme, the domain slot holds the shop ID and the full path holds the flyer
		// content ID. The viewer therefore matches on contentId_.
		if (scheme.equals("kateneshufoochirashiinfo")) {
			// チラシ情報スキームの場合はビューアを開く
			String shopId = urlParamList.get(2);
			callViewer(urlParamList.get(3), shopId, true);
			return true;
		}
		else if (mIsEditFav && scheme.equals("kateneshufoo")
				&& urlParamList.get(4).equals("page=setfavinfo")) {
			// お気に入り設定画面を開く
			FragmentActivity activity = getActivity();
			FragmentManager fragmentManager = activity.getSupportFragmentManager();
			fragmentManager.popBackStack();
			Intent intent = new Intent(activity, FavoriteShopSettingActivity.class);
			startActivity(intent);
			return true;
		}
		else if (scheme.equals("http") || scheme.equals("https")) {
			// The same domain match gates both tests below. A flyer-path match wins over a
			// shop-path match, and anything left over is opened as an ordinary link.
			Matcher domainMatcher = Constants.PATTERN_REGX_DOMAIN.matcher(urlParamList.get(2));
			Matcher pathMatcher = Constants.PATTERN_REGX_PATH.matcher(urlParamList.get(3));

			if (domainMatcher.matches() && pathMatcher.matches()) {
				String shopId = pathMatcher.group(1);
				callViewer(pathMatcher.group(2), shopId, false);
				return true;
			}

			Matcher matcher = Constants.PATTERN_REGX_SHOP.matcher(urlParamList.get(3));
			if (domainMatcher.matches() && matcher.matches()) {
				String shopId = matcher.group(1);
				// If a shop info screen is already on the back stack, one entry is popped instead
				// of opening another shop screen on top.
				if (AndroidUtils.checkBackStackEntry(getFragmentManager(), ShopInfoWebFragment.class.getName())) {
					getFragmentManager().popBackStack();
				}
				else {
					((BaseFragmentActivity) getActivity()).callShopInfoFragment(shopId, true);
				}
				return true;
			}

			// The screen view is logged before the link is opened, and only for http(s) links that
			// matched neither pattern.
			sendAnalyticsScreenView(url);
			openURL(url);
			return true;
		}
		// それ以外は起動しない
		return false;
	}

	private void sendAnalyticsScreenView(String url) {
		ArrayList<String> urlParamList = WebTransitionUtil.parseScheme(url);
		String fullPaths = urlParamList.get(3);
		AnalyticsWebInterface.ScreenViewEvent event = null;
		// "shoplist" is checked first, so a path that contains both words is logged as a shop-name
		// search. A path with neither word sends nothing.
		if (fullPaths.indexOf("shoplist") != -1) {
			event = AnalyticsWebInterface.ScreenViewEvent.SEARCH_SHOPNAME;
		}
		else if (fullPaths.indexOf("addresslist") != -1) {
			event = AnalyticsWebInterface.ScreenViewEvent.SEARCH_AREA;
		}
		if (event != null) {
			AnalyticsWebInterface.sendScreenView(getActivity(), event);
		}

	}

	/**
	 * URLを開く. 指定があればパラメータを付加する
	 * @param inputUrl
	 */
	private final void openURL(String inputUrl) {
		String url = inputUrl;
		boolean locPram = false;
		boolean useridPram = false;
		// Everything from "addpram" onward is parameter instructions. Only the text before the
		// first "&" is read, split on commas, and only tokens exactly equal to "lng" or "suid" set
		// a flag. For example, the tail "addpram,lng&x=1" gives the tokens "addpram" and "lng", so
		// only the area parameter is added.
		int index = url.indexOf("addpram");
		if (index != -1) {
			String substring = url.substring(index);
			locPram = false;
			useridPram = false;
			// 0番目以外は無視
			String[] params = substring.split("&")[0].split(",");
			for(String param : params){
				if(param.equals("lng")){
					locPram = true;
				}else if(param.equals("suid")){
					useridPram = true;
				}
			}
			// The index - 1 also drops the single character just before "addpram", such as the "?"
			// or "&" that joined it to the URL.
			url = url.substring(0, index - 1); // addpram以降を取り除く
		}

		FragmentActivity activity = getActivity();
		if(locPram){//エリアコードの追加
			url = AndroidUtil.addMyAreaParam(activity, url);
			if (Constants.isDebug) Log.d(TAG, url);
		}
		if(useridPram){//ユーザIDの追加
			url = AndroidUtil.addSUIDParam(activity, url);
			if (Constants.isDebug) Log.d(TAG, url);
		}

		// Facebook and LINE are checked first, so they go to the browser even when the URL also
		// contains a Quaretia or Dradelio domain.
		if (url.contains(FACEBOOK_COM) || url.contains(LINE_ME)) {
			// FacebookとLINEメッセージはWebViewを用いない
			openBrowser(url);
		}
		else if (url.indexOf(".quaretia.net") != -1
				|| url.contains(".dradelio.jp")) {
			// 自ドメインはWebViewで開く
			webView.stopLoading();
			webView.loadUrl(url);
		}
		else {
			openBrowser(url);
		}
	}

	/**
	 * Fetches the shop's flyers and opens the one whose ID equals itemId. isContentId chooses
	 * contentId_ for the flyer-info scheme and id_ for http flyer paths. The match is handed to
	 * the single-argument callViewer.
	 */
	private final void callViewer(final String itemId, final String shopId, boolean isContentId) {
		try {
			APIShop api = new APIShop(getActivity(), new APIShop.APIShopHolder() {
				@Override
				public void endAPIShop(APIShop api, Exception e) {
					final Activity activity = getActivity();
					if (activity == null || activity.isFinishing()) return;
					// A result with no chirashi_, like a failed request, leads to the retry dialog
					// below rather than the not-found message.
					if (e == null && api.chirashi_ != null) {
						// Viewerを呼び出す
						// チラシリストからIDで探す
						ArrayList<Chirashi> chirashiList = api.mChirashiList;
						Chirashi sendChirashi = null;
						for (Chirashi chirashi : chirashiList) {
							String id = isContentId ? chirashi.contentId_ : chirashi.id_;
							if (id.equals(itemId)) {
								sendChirashi = chirashi;
								break;
							}
						}
						try {
							if (sendChirashi != null) {
								callViewer(sendChirashi);
							}
							else {
								Common.showErrorNoTitle(getActivity(), getString(R.string.message_data_error), false);
							}
						} catch (MalformedURLException e1) {
						}
					}
					else {
						Common.showRetry(getActivity(), getString(R.string.message_data_error)
								, false, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Retry repeats the whole lookup with the same arguments,
										// creating a new APIShop request.
										callViewer(itemId, shopId, isContentId);
									}
								}, null);
					}
				}
			}, shopId, 37);
			api.start();
		} catch (MalformedURLException e) {
		}
	}

	@Override
	void willReceivedTitle(WebView view, String title) {
		// Only applies when the intent gave no title. The page title is shortened before it is
		// shown in the header.
		if (mTitleFromHtml) {
			title = QuaretiaBaseFragmentWebActivity.getShortTitle(title);
			AndroidUtil.setText(mView.findViewById(R.id.titleBarWeb), title);
		}
		checkBackState(view);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The app login cookie is set again on every resume, before the WebView loads anything
		// further.
		CookieHelper.setAppLogin(getActivity());
	}

}
