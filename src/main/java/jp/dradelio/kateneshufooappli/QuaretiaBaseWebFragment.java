/*
 * Hosts a WebView inside a fragment and turns the page's link clicks, JavaScript calls and load
 * events into app actions such as opening the flyer viewer, saving or removing favorite shops,
 * switching tabs and opening external browsers. setupWebView wires the view, and its clients send
 * each navigation through the subclass hook shouldOverrideUrl, then hookScheme, then openURL.
 * Flyer and shop lists that the page pushes through the JavaScript bridge are stored in fields,
 * which callViewer and saveFavorite read later. Favorite changes run from the cached lists or an
 * APIShop request, through endAPIShop, into FavoriteDao, then back into the page through
 * endFavorite. A 30-second timer started on each page load swaps in a local error page if the load
 * never finishes.
 */
package jp.dradelio.kateneshufooappli;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Timer;
import java.util.TimerTask;

import jp.dradelio.kateneshufooappli.api.APIChirashiList;
import jp.dradelio.kateneshufooappli.api.APIChirashiPostJSON;
import jp.dradelio.kateneshufooappli.api.APIContents;
import jp.dradelio.kateneshufooappli.api.APIShop;
import quaretia.constants.Constants;
import jp.dradelio.kateneshufooappli.dao.FavoriteDao;
import jp.dradelio.kateneshufooappli.dao.PushDeliveryTimeDao;
import jp.dradelio.kateneshufooappli.entities.Chirashi;
import jp.dradelio.kateneshufooappli.entities.Content;
import jp.dradelio.kateneshufooappli.helper.CookieHelper;
import jp.dradelio.kateneshufooappli.util.AndroidUtils;
import jp.dradelio.kateneshufooappli.util.Common;
import quaretia.util.Logger;
import jp.dradelio.kateneshufooappli.util.LoginManager;
import jp.dradelio.kateneshufooappli.util.RegistrationUtil;
import jp.dradelio.kateneshufooappli.util.WebTransitionUtil;
import jp.dradelio.kateneshufooappli.util.WebviewUtil;

import org.json.JSONException;

import quaretia.logic.DialogLogic;
import quaretia.util.StringUtils;

/**
 * WebViewを利用したShufooFragment
 */
public abstract class QuaretiaBaseWebFragment extends QuaretiaBaseWebFragmentCore implements FavoriteDao.FavoriteListener, APIShop.APIShopHolder {
	private static final String TAG = "QuaretiaBaseWebFragment";

	protected final static String ERROR_HTML = "file:///android_asset/default.html";
	protected final static String JS_TRACK = "javascript:site_catalyst_track();";
	public static final String RESYNC_HTML = "file:///android_asset/resync.html";
	private final static String SCHEME_TWITTER = "twitter.com";
	private final static String SCHEME_LINE    = "line.me";

	protected String failedUrl;

	private String mInfeedUrl;

	/**
	 * Public flag left for subclasses and callers; nothing in this class reads or writes it after
	 * it starts false.
	 */
	public boolean mFragmentFirstLoading = false;
	// お気に入り店舗
	protected ArrayList<String> mFavShops;
	// 最終検索履歴
	protected String mLastSearchHistory;
	/**
	 * Page label passed to every FavoriteDao created here.
	 */
	protected String mPageName;
	/**
	 * At most one of mContentList and mChirashiList is filled by the JavaScript bridge, because
	 * each successful parse clears the other; callViewer and saveFavorite check mContentList
	 * first.
	 */
	private ArrayList<Content> mContentList;
	private ArrayList<Chirashi> mChirashiList;

	/**
	 * Lets JsRelay hand the fragment itself to APIShop, since inside the inner class "this" is the
	 * JsRelay.
	 */
	private final QuaretiaBaseWebFragment self = this;

	/**
	 * Kept so that endAPIShop shows no more than one retry dialog at a time.
	 */
	private AlertDialog mAlertDialog;

	/**
	 * Timer for the running load, replaced on each page start and cleared by timeoutTimerCancel.
	 */
	private Timer timer;

	/**
	 * Set true on page start and false on finish or error; the timer task only acts while it is
	 * still true.
	 */
	private boolean timeout;

	// クリックしたURL
	private String mClickedUrl;

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		super.onAttach(activity, 0);
	}

	/**
	 * Adds the inherited webView to the FrameLayout with the given id, sets it to fill that frame,
	 * and installs the settings, bridge and clients; webView must already exist when this is
	 * called.
	 */
	protected final void setupWebView(View contentView, int pageId) {
		// set web view
		FrameLayout fl = (FrameLayout)contentView.findViewById(pageId);
		fl.addView(webView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);

		settings.setGeolocationEnabled(true);

		settings.setDomStorageEnabled(true);

		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setSupportMultipleWindows(true);

		// The true argument also clears cached files on disk, so each fragment starts without
		// cached responses.
		webView.clearCache(true);

		// js i/f settings
		webView.addJavascriptInterface(new JsRelay(), "android");
		// Starts the page at 10 percent scale.
		webView.setInitialScale(10);

		// Page-level client: it runs the load timeout, calls the subclass hooks before the base
		// behavior, and decides where each clicked URL goes.
		webView.setWebViewClient(new WebViewClient() {
			// URL of the most recent page start, used to tell a stale timer or an error for a
			// sub-resource apart from the current page.
			private String callingUrl;
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (Constants.isDebug) {
					Log.d(TAG, "onPageStarted :" + url);
				}

				callingUrl = url;
				timeout = true;
				if (timer != null) {
					timer.cancel();
				}
				// Example: page A starts, and page B starts ten seconds later; A's timer is
				// cancelled, and B's timer fires 30 s after B started unless onPageFinished or
				// onReceivedError cancels it first.
				timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						try {
						if (timeout) {
							// Even if an old task still runs, it only acts when its URL is still
							// the latest page start.
							if (url.equals(callingUrl)) {
								Activity activity = getActivity();
								if (activity == null) {
									return;
								}
								// The task runs on the Timer thread, so the WebView calls are
								// posted to the UI thread.
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										webView.stopLoading();
										failedUrl = url;
										webView.loadUrl(ERROR_HTML);
									}
								});
							}
						}
						timer.cancel();
						timer = null;
						} catch(NullPointerException e) {
							e.printStackTrace();
						}
					}
				}, 30 * 1000);
				willPageStarted(view, url, favicon);
				super.onPageStarted(view, url, favicon);
				// cookieストア
				CookieHelper.getCookies();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (Constants.isDebug) {
					Log.d("url", "onPageFinished :" + url);
				}

				AnalyticsWebInterface.sendWebViewLoadedLogEvent(getActivity(), url);

				// Clears the flag as well as the timer, so a task already running no longer swaps
				// in the error page.
				timeoutTimerCancel();
				// 検索履歴登録
				CookieHelper.storeSearchHistory(getActivity());

				willPageFinished(view, url);
				// On these pages, injects a jQuery handler that makes links whose href contains
				// '#' scroll the window to the matching element instead of navigating; it needs $
				// to exist on the page.
				if(url.contains("/addresslist/")){
					webView.loadUrl("javascript:$('a').click(function(e){var url = $(this).attr('href');if(url.indexOf('#') > -1){e.preventDefault();$(window).scrollTop($(url).offset().top);return false;}});");
				}

				super.onPageFinished(view, url);
			}

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view,
					WebResourceRequest request) {
				return super.shouldInterceptRequest(view, request);
			}

			@Override
			public void onFormResubmission(WebView view, Message dontResend, Message resend) {
				super.onFormResubmission(view, dontResend, resend);
			}

			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(final WebView view, String url) {
				if (Constants.isDebug) {
					Log.d(TAG, "shouldOverrideUrlLoading :" + url);
				}

				// Turns touch off and back on 1.5 s later with a Handler on the calling thread's
				// looper, so taps in that window do not start a second navigation.
				WebviewUtil.setWebViewTouchEnable(view, false);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						WebviewUtil.setWebViewTouchEnable(view, true);
					}
				}, 1500);

				mClickedUrl = url;
				// paese url
				ArrayList<String> columns = WebTransitionUtil.parseScheme(url);
				// A null parse means the URL is not one this class handles, so the WebView loads
				// it itself.
				if (columns == null) {
					return false;
				}

				if (shouldOverrideUrl(view, url, columns)) {
					return true;
				}

				if ("reload://".equals(url)) {
					webView.loadUrl(failedUrl);
					return true;
				}

				String url_x = "", url_y = "";
				String callingUrlCopy = callingUrl;
				if (callingUrlCopy != null) {
					// paese url
					ArrayList<String> columns_calling = WebTransitionUtil.parseScheme(callingUrlCopy);
					url_x = columns_calling.get(3);
					url_y = columns_calling.get(4);
				}

				// link check
				if(hookScheme(columns)) {
					return true;
				}

				// Native-style URLs that hookScheme did not handle are swallowed, so the WebView
				// never tries to load them.
				if (url.startsWith("native:") || url.startsWith("kateneshufoo")) {
					// native URLはここで遷移させない
					return true;
				}

				// openURL returns true for every URL unless opening throws, so the default loading
				// below is reached only in that case.
				if (openURL(url)) {
					return true;
				}

				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Log.w(TAG, "onReceivedError:" + errorCode + " description:" + description + " failingUrl:" + failingUrl);
				// Only an error for the page being loaded (or one before any page start) swaps in
				// the error page; failures of images or scripts with other URLs are only logged.
				if (callingUrl == null || failingUrl.equals(callingUrl)) {
					failedUrl = failingUrl;
					webView.loadUrl(ERROR_HTML);
					timeoutTimerCancel();
				}
			}
		});

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);

				onQuaretiaBaseProgressChanged(view, newProgress);
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				Logger.debug("onReceivedTitle :" + title);

				willReceivedTitle(view, title);
				super.onReceivedTitle(view, title);
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				Logger.debug("onJsAlert :" + message + url);
				if (willJsAlert(view, url, message, result)) {
					return true;
				}
				return false;
			}

			 @Override
			public void onGeolocationPermissionsShowPrompt(String origin,
					GeolocationPermissions.Callback callback) {
				WebviewUtil.confirmGeolocation(getActivity(), origin, callback);
	        }

			 // Gives window.open a fresh WebView that is never added to the layout; its client
			 // only forwards clicked URLs to hookScheme or openURL, so the popup opens nothing in
			 // the app itself.
			 @Override
			 public boolean onCreateWindow(
                     WebView view, boolean isDialog,
                     boolean isUserGesture, Message resultMsg) {
				 WebView popupView = new WebView(view.getContext());
			        popupView.setWebViewClient(new WebViewClient() {
			        	@Override
						public boolean shouldOverrideUrlLoading(WebView view, String url) {
			        	 	mClickedUrl = url;
			    			// paese url
			    			ArrayList<String> columns = WebTransitionUtil.parseScheme(url);
			    			if (hookScheme(columns)) {
			    				return true;
			    			}
			    			if (openURL(url)) {
								return true;
							}
							return super.shouldOverrideUrlLoading(view, url);
			    		}
			        });
			        // The WebView passes the new-window handshake in resultMsg.obj; setting the
			        // popup and sending the message hands the window back to the caller.
			        WebView.WebViewTransport webViewTransport =
			        		(WebView.WebViewTransport)resultMsg.obj;
			        webViewTransport.setWebView(popupView);
			        resultMsg.sendToTarget();
			        return true;
			 }
		});
	}

	/**
	 * Must run whenever a load ends, or the pending task will replace the page with ERROR_HTML
	 * once 30 s pass.
	 */
	protected void timeoutTimerCancel() {
		timeout = false;
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * Maps a parsed URL to an app action and returns true when it has handled it. columns holds
	 * the full URL, the scheme category, two path ids and the params at indexes 0 to 4. The
	 * do/while(false) block lets break skip straight to the final false, and the checks run in
	 * order, so the first match wins.
	 */
	protected final boolean hookScheme(ArrayList<String> columns) {
		// kateneshufoochirashiinfo://idax/idbx
		String url = columns.get(0);
		String category = columns.get(1);
		String idx = columns.get(2);
		String idy = columns.get(3);
		String params = columns.get(4);
		do {
			if (category.equals("kateneshufoochirashiinfo")) {
				callViewer(columns.get(3), columns.get(2));
				return true;
			}

			if (category.equals("kateneshufooshopfav") || category.equals("shufooshopadd")) {
				addFavorite(columns.get(2));
				return true;
			}

			if (category.equals("kateneshufooshopfavdel")) {
				deleteFavorite(columns.get(2));
				return true;
			}

			if (category.equals("kateneshufooshopinfo")) {
				// ブラウザに飛ばさない
				FragmentManager fragmentManager = getFragmentManager();
				String shopInfoTag = ShopInfoWebFragment.class.getName();
				// Does nothing when shop info is already on top; if it is deeper in the back
				// stack, one entry is popped instead of pushing a second copy.
				if (!AndroidUtils.getBackStackEntryTopName(fragmentManager).equals(shopInfoTag)) {
					if (AndroidUtils.checkBackStackEntry(fragmentManager, shopInfoTag)) {
						getFragmentManager().popBackStack();
					} else {
						// 店舗情報画面を表示する
						String shopId = columns.get(2);
						getActivity().getIntent().getBooleanExtra("key_category_search_", false);
						((BaseFragmentActivity)getActivity()).callShopInfoFragment(shopId, true);
					}
				}
				return true;
			}

			//お気に入り管理ページへ
			if (columns.get(4).equals("page=setfavmanage")) {
				//親ウィンドウを取得
				((BaseFragmentActivity)getActivity()).goEditFav();
				return true;
			}

			// external browser
			if (category.equals("native") && idx.equals("urlopen")) {
				// parse not scheme url
				String nativeUrl = url.substring(url.indexOf(idy));
				if (openURL(nativeUrl)) {
					return true;
				}
			}

			// Infeed
			if (category.equals("kateneshufooinfeed")) {
				mInfeedUrl = url.replace("kateneshufooinfeed://", "");
				if (mInfeedUrl.indexOf("http//") != -1) {
					mInfeedUrl = mInfeedUrl.replace("http//", "http://");
				} else if (mInfeedUrl.indexOf("https//") != -1) {
					mInfeedUrl = mInfeedUrl.replace("https//", "https://");
				}
				if (!TextUtils.isEmpty(mInfeedUrl)) {
					// 外部サイト用WebViewで開く
					Intent intent = new Intent(getActivity(), ExternalSiteWebViewActivity.class);
					intent.putExtra("web_url", mInfeedUrl);
					startActivity(intent);
				}
				// Returns false even after starting the activity, so shouldOverrideUrlLoading goes
				// on to its later checks for this URL.
				return false;
			}

			// The launch rules below apply only to these two categories; every other category
			// stops here with false.
			if (!"kateneshufoo".equals(category) && !"kateneshufootop".equals(category)) {
				break;
			}

			// Launch
			if ("launch".equals(idx)) {
				if (category.equals("kateneshufootop")) {
					// トップページへ
                    startActivity(new Intent(getActivity(), LaunchActivity.class));
					getActivity().finish();
					return true;
				} else if (params.equals("page=appguide")) {
					// アプリ使い方ガイド
					Intent introIntent = new Intent(getActivity(), FirstTourActivity.class);
					startActivityForResult(introIntent, 5);
					return true;
				} else if (params.equals("page=kateneshufoomyarea://")) {
					// マイエリア設定
					Intent myAreaIntent = new Intent(getActivity(), MyAreaActivity.class);
					startActivityForResult(myAreaIntent, 5);
					return true;
				}	else if (params.equals("page=mytop")) {
					// マイページTOP
					((BaseFragmentActivity)getActivity()).goMyPageTab();
					return true;
				} else if (params.startsWith("page=browser")) {
					// 外部ブラウザを起動する
					int index = params.indexOf("&url=");
					if (index != -1) {
						try {
							String targetUrl = URLDecoder.decode(params.substring(index + 5), "UTF-8");
							Logger.debug("targetUrl=" + targetUrl);
							openBrowser(targetUrl);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
					return true;
				} else if (params.startsWith("page=innerwebview")) {
					int index = params.indexOf("&url=");
					if (index != -1) {
						try {
							String targetUrl = URLDecoder.decode(params.substring(index + 5), "UTF-8");
							Logger.debug("targetUrl=" + targetUrl);
							goInnerWebview(targetUrl);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
					return true;
				} else if (params.equals("goReceiptReward")) {
					goReceiptReward();
					return true;
				}

				// These tab switches pass the page name without its "page=" prefix, for example
				// "postmyarea"; unlike the branches above they do not return, so the method still
				// returns false.
				if (params.equals("page=postmyarea")) {
					// エリアで検索
					((BaseFragmentActivity)getActivity()).goChirashiTab(params.replace("page=", ""));
				}
				if (params.equals("page=postlocation")) {
					// 現在地で検索
					((BaseFragmentActivity)getActivity()).goChirashiTab(params.replace("page=", ""));
				}
				if (params.equals("page=postrecent")) {
					// 最近みた店舗 →サブ画面
					((BaseFragmentActivity)getActivity()).goChirashiTab(params.replace("page=", ""));
				}
				if (params.equals("page=postsearchtop")) {
					// チラシ検索トップ
					((BaseFragmentActivity)getActivity()).goChirashiTab(params.replace("page=", ""));
				}
				if (params.equals("page=searchshop")) {
					// キーワードで検索
					((BaseFragmentActivity)getActivity()).goChirashiTab(params.replace("page=", ""));
				}
				if (params.equals("page=searcharea")) {
					// カテゴリ,地図で探す
					((BaseFragmentActivity)getActivity()).goChirashiTab(params.replace("page=", ""));
				}
				if (params.equals("page=favtop")) {
					// お気に入りTOP
					((BaseFragmentActivity)getActivity()).goFavoriteTab();
				}
				if (params.equals("page=othertop")
					|| params.equals("page=othersetting") || params.equals("page=setmyarea") || params.equals("page=setfavmanage")
					|| params.equals("page=settoday") || params.equals("page=settomorrow") || params.equals("page=setmini")
					|| params.equals("page=setfavinfo") || params.equals("page=setfavinfo")
					|| params.equals("page=dm") || params.equals("page=setallinfo")
					|| params.equals("page=otherabout") || params.equals("page=otherusage") || params.equals("page=otheragree")
					|| params.equals("page=othercontact")
				) {
					// その他TOP
					((BaseFragmentActivity)getActivity()).goEtc(params.replace("page=", ""));
				}
			}
		} while(false);
		return false;
	}

	/**
	 * Checks login asynchronously with request code 18 and opens the receipt screen only if the
	 * user is logged in and the activity is still alive when the answer comes back.
	 */
	private void goReceiptReward() {
		LoginManager.getInstance().checkLoginStatus(getActivity(), 18, new LoginManager.OnLoginStatusCheckListener() {
			@Override
			public void onCheckLoginStatusCompleted(boolean isLogin) {
				// 画面が存在している時のみ遷移
				if (getActivity() != null && !getActivity().isFinishing()) {
					if (isLogin) {
						LoginWebActivity.openReceiptReward(getActivity());

						AnalyticsWebInterface.sendScreenView(getActivity(), AnalyticsWebInterface.ScreenViewEvent.RECEIPT_REWARD);
					}
				}
			}
		});
	}

	private void goInnerWebview(final String targetUrl) {
		// Same login gate as goReceiptReward, with request code 19; the target URL goes to the
		// login check as well as to the new screen, and is left off the Intent when empty.
		LoginManager.getInstance().checkLoginStatusWithUrl(getActivity(), 19, targetUrl, new LoginManager.OnLoginStatusCheckListener() {
			@Override
			public void onCheckLoginStatusCompleted(boolean isLogin) {
				// 画面が存在している時のみ遷移
				if (getActivity() != null && !getActivity().isFinishing()) {
					if (isLogin) {
						Intent intent = new Intent(getActivity(), KateneSiteWebViewActivity.class);
						if (!StringUtils.isEmpty(targetUrl)) {
							intent.putExtra("targetUrl", targetUrl);
						}
						startActivity(intent);
					}
				}
			}
		});
	}

	/**
	 * URLを開く。quaretia.netのドメインはモーダルで、それ以外は外部ブラウザで開く
	 *
	 * @param url
	 * @return 開いた場合true
	 */
 	private final boolean openURL(String url) {
 		// Uses the host as the match key; when the URL cannot be parsed, the whole string is
 		// matched instead, so a non-URL string goes to the external branch unless it ends with the
 		// domain suffix.
 		String mobile_url = url;
 		String category = "";

 		try {
 	 		URL shu_url = new URL(url);
 	 		category = shu_url.getHost();
 		} catch (MalformedURLException e) {
 			category = mobile_url;
 		}

		// 内部で遷移させるドメイン処理
		if(category.endsWith(".quaretia.net")){
			// WebView停止処理
			webView.stopLoading();
			((CallingModalActivity) getActivity()).callModalFragment(url, null, true, "innerweb");
			return true;
		} else {
			try {
				// Line公式アカウント送客処理
				if (url != null && url.equals("https://line.me/R/ti/p/%40sampleshop")) {
					// One fixed external URL also logs a banner-tap analytics event before the
					// browser opens.
					AnalyticsWebInterface.sendBannerClickActionLogEvent(getContext(), new Bundle(), AnalyticsWebInterface.TapEvent.TAP_LINE, url);
				}

				// 外部ドメインはブラウザを起動する
				openBrowser(url);
				return true;
			} catch (Exception e) {
			}
		}
		return false;

	}

 	/**
 	 * ブラウザを開く
 	 *
 	 * @param url
 	 */
	protected final void openBrowser(String url) {
		((CallingModalActivity) getActivity()).openBrowser(url);
	}

	/**
	 * チラシビューアー
	 *
	 * @param contentId
	 * @param shopId
	 * @param contentList
	 */
	protected final void callViewer(String contentId, String shopId, ArrayList<Content> contentList) {
		// Keeps the list so later lookups, and the viewer's chirashiList extra, use it.
		mContentList = contentList;
		callViewer(contentId, shopId);
	}

	/**
	 *
	 * @param contentId
	 * @param shopId
	 */
	private final void callViewer(String contentId, String shopId) {
		Chirashi chirashi = null;
		int fromIndex = 0;

		if (mContentList != null) {
			Content content = null;
			for (Content tempContent : mContentList) {
				if (tempContent.getContentId().equals(contentId)) {
					for (Content.ContentShop shop : tempContent.getShopList()) {
						if (shop.getId().equals(shopId)) {
							content = tempContent;
							// fromIndex is the content's position in the list, for example 2 when
							// it is the third item; it goes into the conversion with the chosen
							// shop.
							fromIndex = mContentList.indexOf(content);
							content.setCurrentShop(shop);
							break;
						}
					}
					if (content != null) {
						break;
					}
				}
			}
			if (content == null) {
				Common.showError(getActivity(), getString(R.string.message_data_error), false);
				return;
			}
			chirashi = Common.convertContentToChirashi(content, fromIndex);
		} else {
			// This branch needs mChirashiList to be set, which JsRelay or a subclass must have
			// done before the call.
			for (Chirashi data : mChirashiList) {
				if (data.contentId_.equals(contentId) && data.shopId_.equals(shopId)) {
					chirashi = data;
					break;
				}
			}
			if (chirashi == null) {
				Common.showError(getActivity(), getString(R.string.message_data_error), false);
				return;
			}
		}
		try {
			callViewer(chirashi);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			Log.e(TAG, "invalid chirashi data:" + contentId + ", " + shopId);
		}
	}

	/**
	 * チラシビューアー
	 *
	 * @param chirashi
	 * @throws MalformedURLException
	 */
	protected final void callViewer(final Chirashi chirashi) throws MalformedURLException {
		// Loads the flyer contents asynchronously; the callback either offers a retry that runs
		// this method again, lets a viewer subclass reuse itself, or starts ViewerActivity with
		// request code 1.
		new APIContents(new ChirashiViewHolder() {
			@Override
			public void onChirashiTimeOver() {
				// チラシビューアー画面で「掲載時間オーバー」の場合
				AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
				.setMessage(getString(R.string.message_invalid)).setPositiveButton(getString(R.string.button_name_close), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create();
				alertDialog.show();
				// DialogLogic keeps a reference to the dialog.
				DialogLogic.addReference(alertDialog);
			};
			@Override
			public void contentsDidLoad(Object data, Exception exception, Object object) {
				if (exception != null) {
					Common.showRetry(getActivity(), false, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								callViewer(chirashi);
							} catch (MalformedURLException e) {
							}
						}
					});
					return;
				}
				Activity activity = getActivity();
				if (activity == null) {
					return;
				}

				// Inside the viewer activity, a subclass can take the loaded contents itself by
				// returning true from callViewerOnViewer.
				if (activity instanceof ViewerActivity) {
					if (callViewerOnViewer((APIContents)data)) {
						return;
					}
				}
				ArrayList<Chirashi> chirashiList = null;
				try {
					// A failed conversion is ignored, so the viewer then gets a null chirashiList
					// extra.
					chirashiList = Common.convertContentToChirashiList(mContentList);
				} catch (Exception e) {}
				Intent intent = null;
				intent = new Intent(getActivity(), ViewerActivity.class);
				intent.putExtra("APIContents", (APIContents)data);
				intent.putExtra("chirashiList", chirashiList);
				intent.putExtra("listloopflg", true);

				// 店舗詳細からであればチラシビューアーに知らせる
				if (AndroidUtils.checkBackStackEntry(getFragmentManager(), ShopInfoWebFragment.class.getName())) {
					intent.putExtra("key_from_shopinfo_", true);
				}
				startActivityForResult(intent, 1);
			};
		}, chirashi).start();
	}

	/**
	 * Default keeps the normal path of starting a new ViewerActivity.
	 */
	protected boolean callViewerOnViewer(APIContents apiContents) {
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Request code 1 is the viewer started by callViewer; its result tells the page which
		// clips and favorites changed in the viewer.
		if(requestCode == 1 && intent != null){

			try {
			LinkedHashSet<String> delClips = (LinkedHashSet<String>) intent.getSerializableExtra("deleted_clips_");
			LinkedHashSet<String> addClips = (LinkedHashSet<String>) intent.getSerializableExtra("added_clips_");
			LinkedHashSet<String> delFavs = (LinkedHashSet<String>) intent.getSerializableExtra("deleted_favs_");
			LinkedHashSet<String> addFavs = (LinkedHashSet<String>) intent.getSerializableExtra("added_favs_");
			// All four sets are read before any loop runs; a missing set throws at its own loop,
			// so only the sets before it reach the page.
			for (String shopId : addClips) {
				webView.loadUrl(String.format("javascript:shufoochirashiadd(%s)", shopId));
			}
			for (String shopId : delClips) {
				webView.loadUrl(String.format("javascript:shufoochirashidel(%s)", shopId));
			}
			for (String shopId : addFavs) {
				webView.loadUrl(String.format("javascript:shufooshopfavadd(%s)", shopId));
			}
			for (String shopId : delFavs) {
				webView.loadUrl(String.format("javascript:shufooshopfavdel(%s)", shopId));
			}

			String id = intent.getStringExtra("showed_id_");
			if (!TextUtils.isEmpty(id)) {
				// Asks the page to scroll back to the flyer the viewer last showed.
				webView.loadUrl(String.format("javascript:return_scroll_position(%s)", id));
			}
			} catch(NullPointerException e) {
			}

			try {
			boolean popToRoot = intent.getBooleanExtra("poptoroot", false);
			if (popToRoot) {
				FragmentManager fm = getActivity().getSupportFragmentManager();
				// Pops back to the first entry inclusive, which empties the back stack; with no
				// entries the exception is swallowed.
				FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(0);
				fm.popBackStack(entry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * お気に入り処理
	 *
	 * @param idx
	 */
	private final void addFavorite(String idx) {
		if (TextUtils.isEmpty(idx)) {
			return;
		}

		if (FavoriteDao.canInsert(idx)) {
			int limit = FavoriteDao.count();
			if (99 < limit) {
				new AlertDialog.Builder(getActivity())
				.setMessage(getString(R.string.message_fav_exceeded))
				.setPositiveButton(R.string.button_name_close, null)
				.create().show();
				return;
			}
			saveFavorite(idx);
		}
	}

	/**
	 * お気に入り解除処理
	 *
	 * @param idx
	 */
	private final void deleteFavorite(String idx) {
		if (TextUtils.isEmpty(idx)) {
			return;
		}
		try {
			FavoriteDao dao = new FavoriteDao(this, mPageName, false, idx);
			dao.delete(getActivity(), idx);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * お気に入り登録
	 *
	 * @param shopId_
	 */
	private final void saveFavorite(final String shopId_) {
		if (Constants.isDebug) {
			Log.d("saveFavorite", "content:" + mContentList + " chirashi:" + mChirashiList);
		}
		// キャッシュにデータが存在する場合は利用する
		if (mContentList != null && mContentList.size() != 0) {
			for (Content data : mContentList) {
				for (Content.ContentShop shop : data.getShopList()) {
					if (shop.getId().equals(shopId_)) {
						APIShop api = new APIShop(null, null, shopId_, 0);
						api.shopId_ = shopId_;
						api.shopName_ = shop.getName();
						api.categoryId_ = shop.getCategoryId();
						endAPIShop(api, null);
						return;
					}
				}
			}
		}
		if (mChirashiList != null && mChirashiList.size() != 0) {
			for (Chirashi data : mChirashiList) {
				if (data.shopId_.equals(shopId_)) {
					APIShop api = new APIShop(null, null, shopId_, 0);
					api.shopId_ = shopId_;
					api.shopName_ = data.shopName_;
					api.categoryId_ = data.categoryId_;
					endAPIShop(api, null);
					return;
				}
			}
		}
		APIShop api = new APIShop(getActivity(), this, shopId_, 13);
		try {
			// start may throw MalformedURLException, which is swallowed, so no callback follows.
			api.start();
		} catch (MalformedURLException e) {
		}
	}

	@Override
	public void endAPIShop(final APIShop api, final Exception exception) {
		Activity activity = getActivity();
		if (activity == null || activity.isFinishing() == true)
		{
			return;
		}

		if (exception != null) {
			if (mAlertDialog != null && mAlertDialog.isShowing()) {
				return;
			}
			mAlertDialog = Common.showRetry(getActivity(), getString(R.string.message_data_error), false, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Retries with the id that the request searched for, since shopId_ may not be
					// set after a failure.
					saveFavorite(api.searchShopId_);
				}
			}, null);
			return;
		}
		// Passing true marks this FavoriteDao as an insert; the result comes back through
		// endFavorite.
		FavoriteDao dao = new FavoriteDao(this, mPageName, true, api.shopId_);
		dao.shopId_ = api.shopId_;
		dao.shopName_ = api.shopName_;
		dao.categoryId_ = api.categoryId_;
		dao.address_ = api.address_;
		dao.insert(getActivity());
	}

	@Override
	public void endFavorite(Exception exeption, boolean isFav, String shopId) {
		if (exeption != null) {
			return;
		}

		// お気に入り店舗情報更新
		CookieHelper.setFavoriteShop(FavoriteDao.getFavoriteShopIDs());

		String url = null;
		if (isFav) {
			url = String.format("javascript:shufooshopfavadd(%s);", shopId);
			addFavoriteEnded();
		} else {
			url = String.format("javascript:shufooshopfavdel(%s);", shopId);
			deleteFavoriteEnded();
		}
		webView.loadUrl(url);
	}

	protected void addFavoriteEnded() {
		// do nothing.
	}

	protected void deleteFavoriteEnded() {
		// do nothing.
	}

	/**
	 * JavaScriptとの連携用
	 */
	protected class JsRelay {

		/**
		 * JavaScriptから渡されたチラシ・店舗データを解析して保持する
		 *
		 * @param json
		 */
		@JavascriptInterface
		public void finishjsongetapi(String json){
			if (Constants.isDebug) {
				Log.d(TAG, json);
			}

			try {
				APIChirashiPostJSON jsonParser = new APIChirashiPostJSON(null);
				mContentList = jsonParser.jsonToArray(json);
				mChirashiList = null;
				return;
			} catch (JSONException e) {
			}

			try {
				APIChirashiList chirashiListParser = new APIChirashiList();
				mChirashiList = chirashiListParser.parseJSON(json);
				mContentList = null;
				return;
			} catch (JSONException e) {
			}

			try {
				// 店舗系のデータを拾う
				APIShop shopParser = new APIShop(getActivity(), self, null, 0);
				mChirashiList = shopParser.parseXML(json);
				mContentList = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * javascriptから戻るボタンの表示コントロール
		 *
		 * @param str
		 */
		@JavascriptInterface
		public void setBackButton(String str){
			// Acts only on the exact string "value"; the UI work is posted to the main looper
			// because bridge calls arrive off the UI thread.
			if (str.equals("value")) {
				final Activity activity = getActivity();
				if (activity != null) {
					Handler mHandler = new Handler(activity.getMainLooper());
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							showBackButton();
						}
					});
				}
			}
		}
	}

	protected void showBackButton(){
		if (Constants.isDebug) {
			Log.d(TAG, "showBackButton ");
		}
	}



	/**
	 * Subclass hook run before every rule here; returning true marks the URL as handled.
	 */
	abstract boolean shouldOverrideUrl(WebView view, String url, ArrayList<String> columns);

	abstract void willReceivedTitle(WebView view, String title);

	abstract boolean willJsAlert(WebView view, String url, String message, JsResult result);

	abstract void willPageFinished(WebView view, String url);

	abstract void willPageStarted(WebView view, String url, Bitmap favicon);

	protected void onQuaretiaBaseProgressChanged(WebView view, int newProgress){
		// サブクラスでオーバーライドされる
	}

	@Override
	public void onResume() {
		super.onResume();
		// Keyboard and notifications are cleared each time the fragment comes back to the front.
		hideKeyboard();

		// 通知バーを閉じる
		MyMessagingService.clearAllNotification();
	}

	@Override
	public void onPause() {
		hideKeyboard();
		super.onPause();
	}

	public void stopLoading(){
		webView.stopLoading();
	}

	/**
	 * チラシビューアーローディング
	 */
	public void chirashiLoading(String url) {
		// Runs a flyer URL through the same scheme rules as a link clicked in the page.
		hookScheme(WebTransitionUtil.parseScheme(url));
	}

	@Override
	public void onDestroyView() {
		// Detaching the clients stops late load callbacks and timer-triggered loads from reaching
		// a fragment whose view is gone; any exception here is ignored so teardown still finishes.
		try {
			webView.stopLoading();
			webView.setWebViewClient(null);
			webView.setWebChromeClient(null);
		} catch (Exception e) {}
		super.onDestroyView();
	}

	protected final void hideKeyboard() {
		Activity activity = getActivity();
		// With no focused view there is no window token, so the window's soft-input mode is set to
		// hidden instead.
		if (activity.getCurrentFocus() == null) {
			getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		} else {
			((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
			.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
		}
	}

	protected abstract void loadDefaultURL();

	protected abstract void loadJSTrack();

	/**
	 * プッシュトークン登録済みの場合、サーバの配信時間を更新する
	 */
	protected final void trySyncServerFavList() {
		if (TextUtils.isEmpty(RegistrationUtil.getRegistrationId(getActivity()))) {
			return;
		}
		new PushDeliveryTimeDao() {
			@Override
			protected void endRead(Exception exception) {
				if (exception == null)
				{
					trySyncServerFavListEnded();
				}
				else
				{
					webView.loadUrl(RESYNC_HTML);
				}
			}
		}.updateServerDeliveryTime(getActivity());
	}

	protected void trySyncServerFavListEnded() { }

	/**
	 * サーバからお気に入り取得完了後の処理
	 */
	protected void getServerFavoriteListEnded() {
		// 処理は継承先で実装する
	}
}
