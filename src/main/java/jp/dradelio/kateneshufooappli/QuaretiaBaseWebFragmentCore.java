package jp.dradelio.kateneshufooappli;

import android.content.Context;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

/**
 * WebViewを持つFragmentの土台.
 * アタッチ時にWebViewを生成し、サブクラスはsetupWebViewでレイアウトに配置して使う.
 */
public abstract class QuaretiaBaseWebFragmentCore extends Fragment {

	/** 画面で使うWebView. onAttach(Context, int)で生成する */
	protected WebView webView;

	/**
	 * WebViewを生成する. onAttach(Context)の後に呼ばれる.
	 *
	 * @param context アタッチ先
	 * @param layerType WebViewのレイヤータイプ(View.LAYER_TYPE_*)
	 */
	public void onAttach(Context context, int layerType) {
		// 再アタッチでは作り直さない
		if (webView == null) {
			// The WebView is built with the first context it is attached to.
			webView = new WebView(context);
		}
		// The layer type is applied on every attach, including when the WebView is reused.
		webView.setLayerType(layerType, null);
	}

	/**
	 * モーダルでWeb画面を開く
	 *
	 * @param url URL
	 * @param title タイトル
	 * @param backBtnVisible 戻るボタンの表示
	 * @param tag バックスタックのタグ
	 */
	protected final void callModalFragment(String url, String title, boolean backBtnVisible, String tag) {
		((CallingModalActivity) getActivity()).callModalFragment(url, title, backBtnVisible, tag);
	}
}
