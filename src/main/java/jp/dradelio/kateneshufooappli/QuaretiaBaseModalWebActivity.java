/*
 * Provides an abstract base, built on QuaretiaBaseActivity, for modal WebView screens. The screens
 * have a header with back, forward, reload and close buttons, a footer back button, and a progress
 * overlay that swallows touches while a page loads. CustomWebViewClient shows the overlay on page
 * start, closes it on finish or error, updates the back icon and header title, and hands each
 * event to abstract hooks; CustomWebChromeClient forwards JS alerts and geolocation prompts.
 * ButtonClickListener maps each button to its hook and falls back to WebView navigation or
 * finishing, and the close button returns RESULT_OK with DISPLAY_CLOSE_FLAG set.
 */
package jp.dradelio.kateneshufooappli;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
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

public abstract class QuaretiaBaseModalWebActivity extends QuaretiaBaseActivity{

	/*
	 * WebViewアクセス用
	 */
	protected WebView mWebView;

	// 表示部品退避用
	protected TextView titleView_;
	protected Button backButton_;
	/**
	 * Root view searched for R.id.progress; while it is null, showProgress shows nothing.
	 */
	protected View mView;

	// プログレス表示用
	protected FrameLayout mProgressDialog;

	protected AlertDialog mAlert;

	/** ボタンクリックリスナ. */
	protected ButtonClickListener buttonClickListener = new ButtonClickListener();

	protected LinearLayout mHeaderLayout;
	protected ImageView mHBackButton;
	/**
	 * Header and footer buttons that ButtonClickListener compares clicks against; a click on any
	 * other view does nothing.
	 */
	protected ImageView mHNextButton;
	protected ImageView mFBackButoon;
	protected ImageView mHCloseButton;
	protected ImageView mHReloadButton;



	
	/**
	 * Closes any visible overlay first, then looks the overlay up again in mView and shows message
	 * in ProgressBarTitleForWeb. It installs a touch listener that returns true for every event,
	 * so views underneath get no touches until closeProgressLayout hides it.
	 */
	protected void showProgress(String message) {
		closeProgressLayout();
		if(mView != null){
			mProgressDialog = (FrameLayout)mView.findViewById(R.id.progress);
			mProgressDialog.setVisibility(View.VISIBLE);
			
			((TextView)mProgressDialog.findViewById(R.id.ProgressBarTitleForWeb)).setText(message);
			
			// アプリの他画面遷移をブロックするためタッチイベントを拾う
			mProgressDialog.setOnTouchListener( new View.OnTouchListener( ) {
				
				@Override
			    public boolean onTouch(View v, MotionEvent event) {
			        return true;
			    }
			});
		}

	}

	protected void closeProgressLayout() {
		// Does nothing when no overlay has been looked up yet or it is already hidden.
		if(mProgressDialog != null && mProgressDialog.getVisibility() == View.VISIBLE) {
			mProgressDialog.setVisibility(View.GONE);
		}
	}

	@Override
	public void onDestroy () {

		super.onDestroy();
		closeProgressLayout();
	}

	@Override
	public boolean isOrientationPortrait() {

		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	// webviewclient拡張 ※画面ごとのwebclient拡張ここから
	public class CustomWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			// 呼出元固有処理
			if (QuaretiaBaseModalWebActivity.this.shouldWebViewOverrideUrlLoading(view, url)) {
				return true;
			} else {
				return super.shouldOverrideUrlLoading(view, url);
			}
		}
		
		@Override
		public void onPageStarted (WebView view, String url, Bitmap favicon) {
			// The subclass hook runs before the loading overlay appears, and the overlay then
			// stays up until onPageFinished or onReceivedError closes it.
			super.onPageStarted(view, url, favicon);

			// 呼出元固有処理
			QuaretiaBaseModalWebActivity.this.onWebViewPageStarted(view, url, favicon);
			
			// ロード中用レイヤー生成
			showProgress(getString(R.string.message_loading));
		}

		@Override
		public void onPageFinished (WebView view, String url) {
			// Closes the overlay opened in onPageStarted, then sets the back icon from WebView
			// history before calling the subclass hook.
			super.onPageFinished(view, url);

			// プログレス用レイヤー消去
			closeProgressLayout();

			// 戻るボタン状態更新

			if (mWebView.canGoBack() == true) {
				// The on icon means history has an earlier page, which is what both back buttons
				// navigate to.
				mHBackButton.setImageResource(R.drawable.s03_browser_back_on);
			} else {

				mHBackButton.setImageResource(R.drawable.s03_browser_back_off);
			}
			
			// 呼出元固有処理
			if (! QuaretiaBaseModalWebActivity.this.onWebViewPageFinished(view, url)) {
				// タイトル条件適用
				String conditionTitle = view.getTitle();
				// A false return from onWebViewPageFinished lets a non-empty page title, shortened
				// by getShortTitle, replace titleBarWeb's text; an empty title keeps the old text.
				if(!TextUtils.isEmpty(conditionTitle))
					((TextView) mHeaderLayout.findViewById(R.id.titleBarWeb)).setText(getShortTitle(conditionTitle));
			}

		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Closing here keeps the touch-blocking overlay from staying over a failed page; the
			// details then go to onWebViewReceivedError.
			super.onReceivedError(view, errorCode, description, failingUrl);

			// プログレス用レイヤー消去
			closeProgressLayout();

			// 呼出元固有処理
			QuaretiaBaseModalWebActivity.this.onWebViewReceivedError(view, errorCode, description, failingUrl);
		}
		
		@Override
		public void onReceivedHttpAuthRequest(WebView view,
				HttpAuthHandler handler, String host, String realm) {
			// Auth challenges go to the hook, whose empty default neither proceeds nor cancels.
			QuaretiaBaseModalWebActivity.this.onWebViewReceivedHttpAuthRequest(view, handler, host, realm);
		}
		

	}
	
	protected void onWebViewReceivedHttpAuthRequest(WebView view,
			HttpAuthHandler handler, String host, String realm) {
		
	}

	// 呼出元固有処理アクセス用抽象メソッド
	protected abstract boolean shouldWebViewOverrideUrlLoading(WebView webview, String url);

	protected abstract void onWebViewPageStarted(WebView view, String url, Bitmap favicon);

	protected abstract boolean onWebViewPageFinished(WebView view, String url);

	protected abstract void onWebViewReceivedError(WebView view, int errorCode, String description, String failingUrl);

	// webviewclient拡張 ※画面ごとのwebclient拡張ここまで

	
	// ▼▼▼▼▼Webviewclientで使用するクラス ----------------------------------------
	public class CustomWebChromeClient extends WebChromeClient {

	    @Override
	    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
	    	
	    	// True from webChromeOnJsAlert means the subclass handled the alert and its JsResult.
	    	if(QuaretiaBaseModalWebActivity.this.webChromeOnJsAlert(view, url, message, result)){
	    		return true;
	    	}
	        return super.onJsAlert(view, url, message, result);
	    }
	    
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			
			// Forwards geolocation prompts; the empty default never invokes callback.
			QuaretiaBaseModalWebActivity.this.webChromeOnGeolocationPermissionsShowPrompt(origin,callback);
		}
		
    }
	
	protected boolean webChromeOnJsAlert(WebView view, String url, String message, JsResult result) {
		
		return false;
	}
	
	protected void webChromeOnGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
		
	};
	
	// ▲▲▲▲▲Webviewclientで使用するクラス ----------------------------------------

	// 内部更新後ボタン
	private class ButtonClickListener implements View.OnClickListener {
		/**
		 * The branches are exclusive and checked in this order: header back, forward, reload,
		 * footer back, close. Each of the first four asks its subclass hook first and runs the
		 * WebView default only on a false return.
		 */
		public void onClick(View v) {

			// 前ページへ戻る
			if (v.equals(mHBackButton)) {
				if (onWebBackButtonClick(v) == false) {
					if (mWebView.canGoBack() == true) {
						mWebView.goBack();
					}
				}
			} else 	// 次ページへ進むボタン 
				if (v.equals(mHNextButton)) { 
			   	// ページ進む 
			 	if (onWebForwardButtonClick(v) == false) { 
			    	  if (mWebView.canGoForward() == true) { 
			    			mWebView.goForward(); 
			    	  } 
			 	} 
			} else 
				if (v.equals(mHReloadButton)) {
			// リロードボタン 
			if (onWebReloadButtonClick(v) == false) { 
				       mWebView.reload(); 
			        }
			} else 
				if (v.equals(mFBackButoon)) {
					
			// 前画面に戻るボタン 
			if (onWebFBackButtonClick(v) == false) { 
				// Footer back steps through WebView history while it can and finishes the activity
				// once nothing earlier is left.
				if (mWebView.canGoBack() == true) { 
		    		mWebView.goBack(); 
		      	} else { 
		      	      finish(); 
		      	} 
			}
			} else
				if (v.equals(mHCloseButton)) {
			// 閉じるボタン
					Intent i = new Intent(); 
				    // Close ends the modal with RESULT_OK and a DISPLAY_CLOSE_FLAG extra of true
				    // for the caller to read; no subclass hook is consulted.
				    Bundle extras = new Bundle();
				    extras.putBoolean("DISPLAY_CLOSE_FLAG",true);
					i.putExtras(extras);
					setResult(Activity.RESULT_OK, i);
					finish();
			}
		}
	}

	// 呼出元固有処理アクセス用抽象メソッド
	protected abstract boolean onBackButtonClick(View v);

	/**
	 * Hooks return true when they fully handled a click, which suppresses the listener's default
	 * navigation.
	 */
	protected abstract boolean onWebBackButtonClick(View v);

	protected abstract boolean onWebForwardButtonClick(View v);
	protected abstract boolean onWebReloadButtonClick(View v);
	protected abstract boolean onWebFBackButtonClick(View v);







	/** 外部ブラウザ起動ダイアログ. */
	public class GoBrowserDialogListener implements android.content.DialogInterface.OnClickListener {
		/**
		 * Opens the page currently in the WebView in another app through ACTION_VIEW, whichever
		 * dialog button fired.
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

	// 効果的省略のための処理---------------------
	protected String getShortTitle(String ttl) {
		// ASCII counts as one unit and other characters as two, and the cut index is recorded the
		// first time the running width reaches 24; a two-unit character jumping from 23 to 25 is
		// left out by subtracting 1. Example: 10 kanji then 5 ASCII letters reach 24 units at the
		// 14th character, so ptrPoint is 14, the full width is 25, and the result is those 14
		// characters plus "..".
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

		// A title under 24 units, the empty string included, is returned as is.
		if (fwdCAlc < 24) {
			// 規定以下の場合そのまま文字列返す
			return ttl;
		} else {
			// 規定以上の場合省略
			return ttl.subSequence(0, ptrPoint) + "..";
		}
	}

}
