package jp.dradelio.kateneshufooappli;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;

import java.util.ArrayList;

import jp.dradelio.kateneshufooappli.helper.CookieHelper;

import quaretia.util.AndroidUtil;

/**
 * マイページタブ(0). 会員サイトのマイメニューを表示する.
 */
public class MyPageFragment extends QuaretiaBaseWebFragment implements BaseFragmentActivity.PageAttachmentInterface {

	/** マイメニューのURL */
	private static final String MYPAGE_URL = "https://katene.dradelio.jp/clubkatene/list/top.do";
	/** マイメニューのホスト. このホスト内の遷移はタブ内で表示する */
	private static final String MYPAGE_HOST = "katene.dradelio.jp";

	private View mView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		mPageName = getString(R.string.log_browser_katene_mymenu);
		mView = inflater.inflate(R.layout.layout_header_type_d, container, false);
		mView.findViewById(R.id.titleBarBack).setVisibility(View.INVISIBLE);
		AndroidUtil.setText(mView.findViewById(R.id.titleBarWeb), mPageName);
		setupWebView(mView, R.id.typeDWebViewFrame);
		// ERROR時に読み込むURL
		failedUrl = MYPAGE_URL;

		// When another page of the activity is showing, the menu is not loaded here.
		if (((BaseFragmentActivity) getActivity()).getPageNumber() == 0) {
			loadDefaultURL();
		}
		return mView;
	}

	@Override
	public void onResume() {
		super.onResume();
		CookieHelper.setAppLogin(getActivity());
	}

	@Override
	protected void loadDefaultURL() {
		CookieHelper.setAppLogin(getActivity());
		webView.loadUrl(MYPAGE_URL);
	}

	@Override
	protected void trySyncServerFavListEnded() {
		// After the favorite list sync ends, the menu page is loaded again from its fixed URL.
		loadDefaultURL();
	}

	@Override
	protected void loadJSTrack() {
	}

	@Override
	boolean shouldOverrideUrl(WebView view, String url, ArrayList<String> schemes) {
		if (url.equals("resync://")) {
			loadDefaultURL();
			return true;
		}
		// ログインページのURLの場合はログイン画面を開く
		if (url.indexOf("katene.dradelio.jp/index.html") != -1) {
			Intent intent = new Intent(getActivity(), LoginWebActivity.class);
			intent.putExtra("Activity", 16);
			startActivityForResult(intent, 0);
			return true;
		}
		// 会員サイト内のリンクはタブ内で開く
		if (MYPAGE_HOST.equals(Uri.parse(url).getHost())) {
			view.loadUrl(url);
			return true;
		}
		// Returning false lets the calling base class decide how the URL is handled.
		return false;
	}

	@Override
	void willReceivedTitle(WebView view, String title) {
	}

	@Override
	boolean willJsAlert(WebView view, String url, String message, JsResult result) {
		return false;
	}

	@Override
	void willPageFinished(WebView view, String url) {
	}

	@Override
	void willPageStarted(WebView view, String url, Bitmap favicon) {
	}

	@Override
	public void pictureUpdateDidLoad() {
	}

	@Override
	public void sendAnalyticsScreenViewDidLoad(int pageNumber) {
	}
}
