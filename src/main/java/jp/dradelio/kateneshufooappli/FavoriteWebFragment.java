package jp.dradelio.kateneshufooappli;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;

import java.util.ArrayList;

import jp.dradelio.kateneshufooappli.dao.FavoriteDao;
import jp.dradelio.kateneshufooappli.helper.CookieHelper;

import quaretia.util.AndroidUtil;

public class FavoriteWebFragment extends QuaretiaBaseWebFragment implements BaseFragmentActivity.PageAttachmentInterface, View.OnClickListener {

	/**
	 * Root view inflated in onCreateView and returned as this fragment's view.
	 */
	private View	mView;


	/**
	 * 本fragmentの一番メインになるviewを生成する
	 * @param inflater レイアウトを読み込むのに使う
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view returned by the superclass is discarded; this fragment returns its own inflated
		// layout instead.
		super.onCreateView(inflater, container, savedInstanceState);

		mView = inflater.inflate(R.layout.layout_header_type_fav, container, false);
		// INVISIBLE rather than GONE, so the hidden back button still takes up its space in the
		// title bar.
		mView.findViewById(R.id.titleBarBack).setVisibility(View.INVISIBLE);
		AndroidUtil.setText(mView.findViewById(R.id.titleBarWeb), getString(R.string.log_favorite_web));
		
		mView.findViewById(R.id.titleBarRightBtn).setOnClickListener(this);
		// The web view is set up inside the typeDWebViewFrame container before the default URL
		// load below can use it.
		setupWebView(mView, R.id.typeDWebViewFrame);
		// ERROR時に読み込むURL
		failedUrl = "https://www.quaretia.net/t/idpwv_katene/android/v1/favorite/";

		// The first load happens here only when the activity reports page number 1; on other pages
		// nothing loads until a later callback such as loadJSTrack or a sync end.
		if (((BaseFragmentActivity)getActivity()).getPageNumber() == 1) {
			loadDefaultURL();
		}

		AnalyticsWebInterface.sendScreenView(getActivity(), AnalyticsWebInterface.ScreenViewEvent.FAVORITE);
		return mView;
	}

	/**
	 * ボタン押下時の処理定義
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.titleBarRightBtn:
			// お気に入り編集画面へ遷移
			goSetFavManage();
			break;
		}
	}

	/**
	 * お気に入り設定画面への遷移
	 */
	private final void goSetFavManage() {
		((BaseFragmentActivity)this.getActivity()).goEditFav();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * デフォルトURL読み込み
	 */
	@Override
	protected void loadDefaultURL() {
		doLoadDefaultURL();
	}
	/**
	 * Cookies are written before loadUrl so that the request already carries the favorite shops
	 * and login state. Nothing loads when the activity intent is null, and getArguments() must be
	 * non-null.
	 */
	private final void doLoadDefaultURL() {
		bakeCookie();

		Intent i = this.getActivity().getIntent();
		if (i != null) {
			// A missing key yields "", which selects the plain favorites page.
			final String pNExtra = this.getArguments().getString("key_push_type_", "");
			if (TextUtils.isEmpty(pNExtra)) {
				// 通常のお気に入り表示
				webView.loadUrl("https://www.quaretia.net/t/idpwv_katene/android/v1/favorite/");
				i.putExtra("scheme", false);
			} else {
				// Any non-empty push type other than "chirashi" loads nothing at all.
				if ("chirashi".equals(pNExtra)) {
					// 一番新しいチラシの表示
					final StringBuilder sb = new StringBuilder();
					sb.append("https://www.quaretia.net/t/idpwv_katene/android/v1/favorite/").append("?sort=new");
					// Copies the push type onto the activity intent, where the plain branch sets
					// "scheme" to false instead.
					i.putExtra("key_push_type_", pNExtra);

					final String targetUrl = sb.toString();
					webView.loadUrl(targetUrl);
				}
			}
		}
	}

	/**
	 * サーバお気に入り取得完了イベント
	 */
	@Override
	protected void getServerFavoriteListEnded() {
		doLoadDefaultURL();
	}

	/**
	 * 同期ボタン押下処理終了時イベント
	 */
	@Override
	protected void trySyncServerFavListEnded() {
		// 画面の再読み込み
		loadDefaultURL();
	}

	/**
	 * cookieの生成
	 */
	private final void bakeCookie() {
		// Shop IDs are passed in descending index order.
		CookieHelper.setFavoriteShop(FavoriteDao.getFavoriteShopIDsOrderByIndexDesc());
		CookieHelper.setAppLogin(this.getActivity());
	}

	@Override
	public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}


	/* ***************************************************************************
	 * Override
	 *****************************************************************************/
	/** @see QuaretiaBaseWebFragment */
	@Override
	void willPageStarted(WebView webView, String url, Bitmap favicon) {

	}

	@Override
	boolean shouldOverrideUrl(WebView view, String url, ArrayList<String> urlParams) {
		// The page requests a reload with this URL; returning true stops the web view from trying
		// to open it.
		if (url.equals("resync://")) {
			loadDefaultURL();
			return true;
		}

		// URL解析ロジック
		final String scheme = urlParams.get(1);
		final String scheme2 = urlParams.get(2);
		final String shopID = urlParams.get(3);
		if (scheme.equals("native") && scheme2.equals("minichiraopen")) {
			CallingModalActivity activity = (CallingModalActivity)getActivity();
			// The shop ID is placed into the %s slot of the modal page URL; the activity must be a
			// CallingModalActivity or the cast throws.
			activity.callModalFragment(String.format("http://www.quaretia.net/t/miniwv/posts/shop/%s/KateneUser/alliance", shopID), getString(R.string.miniChiraTitle), false, "minichira");
			return true;
		} else if(scheme.equals("kateneshufoo") && scheme2.equals("launch") && urlParams.get(4).equals("page=postsearchtop")){
			((BaseFragmentActivity)getActivity()).goChirashiTab("postsearchtop");
			return true;
		} else {
			// Any other URL is left unhandled here.
			return false;
		}
	}
	
	@Override
	protected void loadJSTrack() {
		// Tracking and the reload happen only on page 1, which matches the condition on the first
		// load in onCreateView.
		if (((BaseFragmentActivity) getActivity()).getPageNumber() == 1) {
			webView.loadUrl("javascript:site_catalyst_track();");
			// 画面の再読み込み(favoriteのときだけ欲しい)
			loadDefaultURL();
		}
	}

	@Override
	boolean willJsAlert(WebView view, String url, String message, JsResult result) {
		return false;
	}

	@Override
	void willPageFinished(WebView webView, String url) {

	}

	@Override
	void willReceivedTitle(WebView webView, String title) {

	}

	/* ***************************************************************************
	 * PageAttachmentInterface
	 *****************************************************************************/

	@Override
	public void pictureUpdateDidLoad() {
	}

	@Override
	public void sendAnalyticsScreenViewDidLoad(int pageNumber) {
	}

}
