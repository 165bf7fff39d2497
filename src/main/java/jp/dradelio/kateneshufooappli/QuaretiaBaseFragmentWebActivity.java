/*
 * Provides an abstract Fragment base for screens that host a WebView with a header back button, a
 * progress overlay and a title bar. Subclasses install CustomWebViewClient and
 * CustomWebChromeClient on mWebView. These inner clients do the shared work (closing the overlay,
 * logging page loads, switching the back icon, shortening the page title) and then hand each event
 * to the abstract or overridable hook methods. ButtonClickListener sends header back clicks
 * through onWebBackButtonClick before falling back to WebView history. onPause and onResume share
 * timing state through ActivityResumeChecker, so a resume after the timeout dismisses every
 * DialogLogic dialog.
 */
package jp.dradelio.kateneshufooappli;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import quaretia.logic.DialogLogic;
import quaretia.util.ActivityResumeChecker;

public abstract class QuaretiaBaseFragmentWebActivity extends Fragment {

	/**
	 * Must be assigned by the subclass before stopLoading, the clients or the listeners run, since
	 * they use it without a null check.
	 */
	protected WebView mWebView;
	protected View mView;

	// 表示部品退避用
	protected TextView titleView_;
	protected Button backButton_;

	// プログレス表示用
	protected FrameLayout mProgressDialog;

	protected AlertDialog mAlert;

	/** ボタンクリックリスナ. */
	protected ButtonClickListener buttonClickListener = new ButtonClickListener();

	/**
	 * Header that holds the R.id.titleBarWeb text view; onPageFinished looks the title view up
	 * inside it.
	 */
	protected LinearLayout mHeaderLayout;
	/**
	 * Back icon whose image onPageFinished switches between the on and off drawables, and which
	 * ButtonClickListener compares clicks against.
	 */
	protected ImageView mHBackButton;



	/**
	 * Does nothing when no overlay has been assigned yet or it is already hidden, so repeated
	 * calls have no further effect.
	 */
	protected void closeProgressLayout() {
		if(mProgressDialog != null && mProgressDialog.getVisibility() == View.VISIBLE) {
			mProgressDialog.setVisibility(View.GONE);
		}
	}

	@Override
	public void onDestroy () {

		super.onDestroy();
		closeProgressLayout();
	}

	/**
	 * 処理中止
	 */
	public final void stopLoading() {
		
		mWebView.stopLoading();
	}

	// webviewclient拡張 ※画面ごとのwebclient拡張ここから
	public class CustomWebViewClient extends WebViewClient {

		/**
		 * A true result from the subclass hook tells WebView the URL was handled; otherwise the
		 * default decision applies.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView webview, String url) {
			// 呼出元固有処理
			if (QuaretiaBaseFragmentWebActivity.this.shouldWebViewOverrideUrlLoading(webview, url)) {
				return true;
			} else {
				return super.shouldOverrideUrlLoading(webview, url);
			}
		}

		@Override
		public void onPageStarted (WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);

			// 呼出元固有処理
			QuaretiaBaseFragmentWebActivity.this.onWebViewPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished (WebView view, String url) {
			super.onPageFinished(view, url);
			// Reports each finished URL through AnalyticsWebInterface, with the hosting activity
			// as context.
			AnalyticsWebInterface.sendWebViewLoadedLogEvent(getActivity(), url);

			// プログレス用レイヤー消去
			closeProgressLayout();

			// 戻るボタン状態更新

			if (mWebView.canGoBack() == true) {
				// The on icon is shown only when WebView history has an earlier page, which is the
				// same condition ButtonClickListener checks before going back.
				mHBackButton.setImageResource(R.drawable.s03_browser_back_on);
			} else {

				mHBackButton.setImageResource(R.drawable.s03_browser_back_off);
			}

			// 呼出元固有処理
			if (! QuaretiaBaseFragmentWebActivity.this.onWebViewPageFinished(view, url)) {
				// タイトル条件適用
				String conditionTitle = view.getTitle();
				// When onWebViewPageFinished returns false, a non-empty page title is shortened by
				// getShortTitle and written into titleBarWeb; an empty title leaves the previous
				// text.
				if(!TextUtils.isEmpty(conditionTitle))
					((TextView) mHeaderLayout.findViewById(R.id.titleBarWeb)).setText(getShortTitle(conditionTitle));
			}

		}

		/**
		 * Hides the progress overlay on error as well as on finish, then passes the error details
		 * unchanged to onWebViewReceivedError.
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);

			// プログレス用レイヤー消去
			closeProgressLayout();

			// 呼出元固有処理
			QuaretiaBaseFragmentWebActivity.this.onWebViewReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onReceivedHttpAuthRequest(WebView view,
				HttpAuthHandler handler, String host, String realm) {
			// Forwards HTTP auth challenges to onWebViewReceivedHttpAuthRequest; the empty default
			// in this class neither proceeds nor cancels the handler.
			QuaretiaBaseFragmentWebActivity.this.onWebViewReceivedHttpAuthRequest(view, handler, host, realm);
		}
	}

	protected void onWebViewReceivedHttpAuthRequest(WebView view,
			HttpAuthHandler handler, String host, String realm) {
		
	}

	// 呼出元固有処理アクセス用抽象メソッド
	protected abstract boolean shouldWebViewOverrideUrlLoading(WebView webview, String url);

	protected abstract void onWebViewPageStarted(WebView view, String url, Bitmap favicon);

	/**
	 * Return true when the subclass has set the header title itself; this suppresses the
	 * page-title fallback in onPageFinished.
	 */
	protected abstract boolean onWebViewPageFinished(WebView view, String url);

	protected abstract void onWebViewReceivedError(WebView view, int errorCode, String description, String failingUrl);

	// webviewclient拡張 ※画面ごとのwebclient拡張ここまで

	
	// ▼▼▼▼▼Webviewclientで使用するクラス ----------------------------------------
	public class CustomWebChromeClient extends WebChromeClient {
		@Override
		public void onReceivedTitle(WebView view, String title) {
			 // Runs the subclass title hook before WebChromeClient's default handling.
			 QuaretiaBaseFragmentWebActivity.this.webChromeOnReceivedTitle(view, title);
			 super.onReceivedTitle(view, title);
		}

	    @Override
	    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
	    	
	    	// True means the subclass handled the alert and its JsResult; false falls back to
	    	// WebChromeClient's default.
	    	if(QuaretiaBaseFragmentWebActivity.this.webChromeOnJsAlert(view, url, message, result)){
	    		return true;
	    	}
	    	return super.onJsAlert(view, url, message, result);
	    }
	    
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			
			// Forwards geolocation prompts to the hook; the empty default never invokes callback.
			QuaretiaBaseFragmentWebActivity.this.webChromeOnGeolocationPermissionsShowPrompt(origin,callback);
		}
		
    }
	
	protected boolean webChromeOnJsAlert(WebView view, String url, String message, JsResult result) {
		
		return false;
	}

	protected void webChromeOnReceivedTitle(WebView view, String title) {
	};
	
	protected void webChromeOnGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
		
	};
	
	// ▲▲▲▲▲Webviewclientで使用するクラス ----------------------------------------

	// 内部更新後ボタン
	private class ButtonClickListener implements View.OnClickListener {
		/**
		 * Only the header back button is handled here. The subclass hook runs first, and a false
		 * return lets the listener go back in WebView history when an earlier page exists.
		 */
		public void onClick(View v) {

			// 前ページへ戻る
			if (v.equals(mHBackButton)) {
				if (onWebBackButtonClick(v) == false) {
					if (mWebView.canGoBack() == true) {
						mWebView.goBack();
					}
				}
			}

		}
	}

	// 呼出元固有処理アクセス用抽象メソッド
	protected abstract boolean onBackButtonClick(View v);

	/**
	 * Each hook returns true when the subclass fully handled the click, which skips the default
	 * action.
	 */
	protected abstract boolean onWebBackButtonClick(View v);

	protected abstract boolean onWebForwardButtonClick(View v);

	protected abstract boolean onWebReloadButtonClick(View v);

	protected abstract boolean onErrorReAcquisitionButtonClick(View v);







	/** 外部ブラウザ起動ダイアログ. */
	public class GoBrowserDialogListener implements android.content.DialogInterface.OnClickListener {
		/**
		 * Opens the WebView's current URL in another app with an ACTION_VIEW intent, whichever
		 * dialog button was pressed.
		 */
		public void onClick(DialogInterface dialog, int which) {

			// 本来のURLをuriにパースする
			Uri locationUri = Uri.parse(mWebView.getUrl());

			// intentを生成し、外部ブラウザでURLを開く
			Intent intent = new Intent();
			intent.setData(locationUri);
			intent.setAction(Intent.ACTION_VIEW);
			startActivity(intent);
		}
	}

	// ▼▼▼▼▼よく使用するユーティリティ系メソッド ----------------------------------------
	// ----------------------------------------

	@Override
	public void onResume() {
		// When ActivityResumeChecker reports the timeout has passed, every DialogLogic dialog is
		// dismissed. A collection is then requested if free heap is below one eighth of the
		// current heap, for example under 8 MB free of 64 MB. Otherwise the stored pause time is
		// cleared.
		super.onResume();
		// 最後の画面表示から遅延時間を過ぎている場合はダイアログ等を破棄
		if (!ActivityResumeChecker.isAliveActivity()) {

			// アクティビティが動作するのに必要なダイアログ等を消す
			DialogLogic.dismissAll();

			// ガーベージコレクション
			if (Runtime.getRuntime().freeMemory() < Runtime.getRuntime().totalMemory() / 8) {

				Log.i("Quaretia", "low memory @ BaseFragmentActivity#onResume ");
				System.gc();
			}
		} else {
			ActivityResumeChecker.clearLastPauseDate();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// A detached or finishing activity records no pause time, leaving it to the hosting
		// activity; otherwise the time is stored for the next onResume check.
		if (getActivity() == null || getActivity().isFinishing()) {
			// Activityが閉じる場合とFragmentが閉じる場合を判断できないので基底となるActivityに拠る
		} else {
			// タイムリミットチェックのためポーズした時間を保存
			ActivityResumeChecker.updateLastPauseDate();
		}
	}

	
	// 効果的省略のための処理---------------------
	public static final String getShortTitle(String ttl) {
		// ASCII characters count as one unit and all others as two. The first time the running
		// width reaches 24, ptrPoint records the cut index, stepping back one character when a
		// two-unit character crosses from 23 to 25. Example: 23 ASCII letters followed by a kanji
		// reach width 25 at the 24th character, so ptrPoint is 24 - 1 = 23 and the result is those
		// 23 letters plus "..". A null title throws at toCharArray.
		int ptrPoint = 0;
		int charCount = 0;
		int fwdCAlc = 0;
		String targetTtl = ttl;
		// 規定長で区切るための文字数カウント処理
		for (char c : targetTtl.toCharArray()) {
			if (c <= '\u007f') {
				fwdCAlc += 1;
			} else {
				fwdCAlc += 2;
			}

			charCount++;
			// 切断地点記録
			if (ptrPoint == 0 && fwdCAlc >= 24) {
				ptrPoint = charCount - (fwdCAlc - 24);
			}
		}

		// Titles under 24 units, the empty string included, come back unchanged; anything of 24
		// units or more is cut at ptrPoint.
		if (fwdCAlc < 24) {
			// 規定以下の場合そのまま文字列返す
			return ttl;
		} else {
			// 規定以上の場合省略
			return ttl.subSequence(0, ptrPoint) + "..";
		}
	}

	public boolean isOrientationPortrait() {

		// True only for portrait; landscape and undefined orientations give false.
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}
}
