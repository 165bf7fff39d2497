/*
 * Base activity for screens that show one WebView between a header and a footer toolbar. onCreate
 * inflates the layout, wires the five buttons to this activity's onClick, enables JavaScript and
 * DOM storage, and installs CustomWebViewClient. That client forwards each WebView callback to an
 * abstract hook, where subclasses add their own handling. Button clicks follow the same pattern:
 * the subclass hook runs first, and the default navigation runs only when it returns false. The
 * progress layer is shown through showProgress and hidden whenever a page finishes or fails.
 */
package jp.dradelio.kateneshufooappli;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.HttpAuthHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * WebViewを表示するActivityの基底クラス.
 * ヘッダー(戻る・タイトル)、WebView、フッター(戻る・進む・再読込・ブラウザで開く)を持ち、
 * WebViewとボタンのイベントを呼出元固有処理(抽象メソッド)に渡す.
 */
public abstract class QuaretiaBaseWebActivity extends QuaretiaBaseActivity implements View.OnClickListener {

	/*
	 * WebViewアクセス用
	 */
	protected WebView mWebView;

	// 表示部品退避用
	protected LinearLayout mHeader;
	protected TextView mTitleView;

	// プログレス表示用
	protected View mProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView; calling it after content is added
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.base_web_view);

		mHeader = (LinearLayout) findViewById(R.id.titleBarLoginForWeb);
		mTitleView = (TextView) findViewById(R.id.titleBarWeb);
		mProgress = findViewById(R.id.baseWebviewProgress);

		findViewById(R.id.titleBarLoginBackBtn).setOnClickListener(this);
		findViewById(R.id.baseWebBack).setOnClickListener(this);
		findViewById(R.id.baseWebForward).setOnClickListener(this);
		findViewById(R.id.baseWebReload).setOnClickListener(this);
		findViewById(R.id.baseWebAction).setOnClickListener(this);

		mWebView = (WebView) findViewById(R.id.baseWebView);
		WebSettings settings = mWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		// Without this client the forwarding hooks below would never be called.
		mWebView.setWebViewClient(new CustomWebViewClient());
	}

	/**
	 * ロード中レイヤーをメッセージ付きで表示する
	 */
	protected void showProgress(String message) {
		((TextView) mProgress.findViewById(R.id.ProgressBarTitleForWeb)).setText(message);
		// The message text is set before the layer becomes visible.
		mProgress.setVisibility(View.VISIBLE);
	}

	protected void closeProgressLayout() {
		mProgress.setVisibility(View.GONE);
	}

	@Override
	public void onBackPressed() {
		// 履歴があればWebViewを戻す
		if (mWebView.canGoBack()) {
			// The back key walks the WebView history first and closes the activity only when there
			// is no page to go back to.
			mWebView.goBack();
			return;
		}
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// The WebView is stopped and destroyed before super.onDestroy and must not be used after
		// this point.
		mWebView.stopLoading();
		mWebView.destroy();
		super.onDestroy();
	}

	// webviewclient拡張 ※画面ごとのwebclient拡張ここから
	public class CustomWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// 呼出元固有処理
			if (QuaretiaBaseWebActivity.this.shouldWebViewOverrideUrlLoading(view, url)) {
				return true;
			}
			// When the subclass does not handle the URL, the default WebViewClient result lets the
			// WebView load it itself.
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// 呼出元固有処理
			QuaretiaBaseWebActivity.this.onWebViewPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// The progress layer is closed before the subclass hook runs, so a hook that shows it
			// again keeps it visible.
			super.onPageFinished(view, url);
			// プログレス用レイヤー消去
			closeProgressLayout();

			// 呼出元固有処理
			if (!QuaretiaBaseWebActivity.this.onWebViewPageFinished(view, url)) {
				// タイトル条件適用
				String title = view.getTitle();
				// An empty or null title leaves the header text unchanged.
				if (!TextUtils.isEmpty(title)) {
					mTitleView.setText(QuaretiaBaseFragmentWebActivity.getShortTitle(title));
				}
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Errors also close the progress layer, so a failed load never leaves it on screen.
			super.onReceivedError(view, errorCode, description, failingUrl);
			// プログレス用レイヤー消去
			closeProgressLayout();
			// 呼出元固有処理
			QuaretiaBaseWebActivity.this.onWebViewReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onFormResubmission(WebView view, Message dontResend, Message resend) {
			// super is not called, so the default choice of not resending is skipped; the subclass
			// decides by sending either dontResend or resend.
			QuaretiaBaseWebActivity.this.onWebFormResubmission(view, dontResend, resend);
		}

		@Override
		public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
			// super is not called here either, so the default cancel of the auth request is
			// skipped and the handler is left entirely to the subclass.
			QuaretiaBaseWebActivity.this.onWebViewReceivedHttpAuthRequest(view, handler, host, realm);
		}
	}

	// 呼出元固有処理アクセス用抽象メソッド
	protected abstract boolean shouldWebViewOverrideUrlLoading(WebView view, String url);

	protected abstract void onWebViewPageStarted(WebView view, String url, Bitmap favicon);

	/**
	 * Returning true means the subclass has handled the header title, so the page title is not
	 * applied.
	 */
	protected abstract boolean onWebViewPageFinished(WebView view, String url);

	protected abstract void onWebViewReceivedError(WebView view, int errorCode, String description, String failingUrl);

	protected abstract void onWebFormResubmission(WebView view, Message dontResend, Message resend);

	protected abstract void onWebViewReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm);

	// webviewclient拡張 ※画面ごとのwebclient拡張ここまで

	/**
	 * ヘッダー・フッターのボタン. 呼出元固有処理がfalseを返した時は既定の動作をする
	 */
	@Override
	public void onClick(View v) {
		// Each button gives its subclass hook the first chance; the default action runs only when
		// that hook returns false.
		int id = v.getId();
		if (id == R.id.titleBarLoginBackBtn) {
			// 前ページへ戻る
			if (!onBackButtonClick(v) && mWebView.canGoBack()) {
				mWebView.goBack();
			}
		} else if (id == R.id.baseWebBack) {
			if (!onWebBackButtonClick(v) && mWebView.canGoBack()) {
				mWebView.goBack();
			}
		} else if (id == R.id.baseWebForward) {
			if (!onWebForwardButtonClick(v) && mWebView.canGoForward()) {
				mWebView.goForward();
			}
		} else if (id == R.id.baseWebReload) {
			// Reload has no guard and runs even when no page has loaded yet.
			if (!onWebReloadButtonClick(v)) {
				mWebView.reload();
			}
		} else if (id == R.id.baseWebAction) {
			// 表示中のページをブラウザで開く
			if (!onWebActionButtonClick(v) && mWebView.getUrl() != null) {
				openBrowser(mWebView.getUrl());
			}
		}
	}

	// 呼出元固有処理アクセス用抽象メソッド
	protected abstract boolean onBackButtonClick(View v);

	protected abstract boolean onWebBackButtonClick(View v);

	protected abstract boolean onWebForwardButtonClick(View v);

	protected abstract boolean onWebReloadButtonClick(View v);

	protected abstract boolean onWebActionButtonClick(View v);

	protected abstract boolean onWebSettingButtonClick(View v);
}
