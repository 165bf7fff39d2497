/*
 * Shows a login site in the inherited WebView and turns the base header and footer into a login
 * title bar with close, back, forward and reload controls. onCreate reads a caller code from the
 * "Activity" extra into sourceActivity, swaps the user agent and loads the bridge page, and
 * onDestroy restores the saved agent. Every navigation passes through
 * shouldWebViewOverrideUrlLoading, which captures a cookie piece and, on the katene-tcid-login
 * success scheme, stores the login, updates delivery status, routes onward by sourceActivity and
 * finishes. Load errors keep the failing URL in mFailedUrl and show a bundled page, and a reload
 * retries that URL once. Closing without a login logs out and hands control back according to
 * sourceActivity.
 */
package jp.dradelio.kateneshufooappli;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.dradelio.kateneshufooappli.helper.CookieHelper;
import jp.dradelio.kateneshufooappli.logic.DMDeliveryLogic;
import quaretia.util.Logger;
import jp.dradelio.kateneshufooappli.util.LoginManager;
import jp.dradelio.kateneshufooappli.util.ViewUtil;
import jp.dradelio.kateneshufooappli.util.WebviewUtil;

import quaretia.logic.LoginStatus;
import quaretia.util.StringUtils;

/**
 * ログイン用のサイトをWebViewで表示する
 */
public class LoginWebActivity extends QuaretiaBaseWebActivity implements View.OnClickListener {

	/** Handler */
	private Handler mHandler = new Handler();

	/**
	 * One listener serves close, back, forward and reload, telling them apart by comparing the
	 * clicked view.
	 */
	private ButtonClickListener mButtonClickListener = new ButtonClickListener();

	/** 戻るボタン */
	private ImageButton mBackBtn;

	/** 進むボタン */
	private ImageButton mForwardBtn;

	/** リロードボタン */
	private ImageButton mReload;

	/** 通信エラー時に再度アクセスするために使用 */
	private String mFailedUrl;

	/** 遷移元画面の識別値 */
	private int sourceActivity;

	/**
	 * Overlay found by id baseWebviewProgress; its touch listener keeps taps off the page while
	 * login completes.
	 */
	private View mLoginSuccessProgress;

	/**
	 * Holds the first cookie piece containing "BIGipServer" from the latest navigation that had
	 * one; it stays empty if none was seen and is passed to LoginManager with the login data.
	 */
	private String mBigIpServerCookie = "";

	/**
	 * The WebView's user agent before onCreate replaced it, so onDestroy can put it back.
	 */
	private String mDefaultUA;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Codes 7, 16, 17, 18 and 19 pick the routing on close or success; missing extras or
            // key leave 0, which matches no branch.
            sourceActivity = bundle.getInt("Activity", 0);
        }

        // 処理中は画面タッチを無効にする
        mLoginSuccessProgress = findViewById(R.id.baseWebviewProgress);
        mLoginSuccessProgress.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every touch, so views beneath the overlay receive none.
                return true;
            }
        });

        // タイトル部分変更
        mHeader.setVisibility(View.GONE);
        // mHeader is reassigned from the inherited header to the login title bar after hiding the
        // old one, so later header work acts on the login bar.
        mHeader = (LinearLayout) findViewById(R.id.titleBarLoginForWeb);

        View v = mHeader.findViewById(R.id.dummyView);
        v.setVisibility(View.GONE);

        mHeader.setVisibility(View.VISIBLE);
        mHeader.findViewById(R.id.titleBarLoginLogo).setVisibility(
                View.VISIBLE);

        mTitleView= ((TextView) findViewById(R.id.titleBarWeb));
        v = findViewById(R.id.dummyView);
        v.setVisibility(View.GONE);
        mTitleView.setVisibility(View.VISIBLE);

        // ログイン画面の戻るボタンは使用しない → 非表示にする

        // backBtnLoginRootが見えないようにする
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.backBtnLoginRoot);

        rl.setVisibility(View.GONE);

        Button backBtn = (Button) findViewById(R.id.titleBarLoginBackBtn);
        backBtn.setVisibility(View.INVISIBLE);


        // 閉じるボタンを表示して、クリックリスナーをセットする。

        ImageView closeBtn = (ImageView) findViewById(R.id.titleBarLoginClose);
        closeBtn.setVisibility(View.VISIBLE);
        closeBtn.setOnClickListener(mButtonClickListener);

        v = findViewById(R.id.dummyView);
        v.setVisibility(View.GONE);

        // 文字色を黒にする
        mTitleView.setTextColor(Color.BLACK);

        {
            // フッター部分変更
            LinearLayout footer = (LinearLayout) findViewById(R.id.baseWebViewFooter);
            v = footer.findViewById(R.id.parentBaseWebAction);
            v.setVisibility(View.GONE);
            footer.setVisibility(View.VISIBLE);

        }

        {
            // 戻る
            mBackBtn = (ImageButton) findViewById(R.id.baseWebBack);
            mBackBtn.setOnTouchListener(new ViewUtil.ButtonFilterListener());
            mBackBtn.setOnClickListener(mButtonClickListener);

            // 進む
            mForwardBtn = (ImageButton) findViewById(R.id.baseWebForward);
            mForwardBtn.setOnTouchListener(new ViewUtil.ButtonFilterListener());
            mForwardBtn.setOnClickListener(mButtonClickListener);

            // リロード
            mReload = (ImageButton) findViewById(R.id.baseWebReload);
            mReload.setOnTouchListener(new ViewUtil.ButtonFilterListener());
            mReload.setOnClickListener(mButtonClickListener);

        }

        mDefaultUA = mWebView.getSettings().getUserAgentString();
        mWebView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 6.0; Nexus 5 Build/MRA58N) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.114 Mobile Safari/537.36");
        // Login starts at the bridge page, and the WebView navigates until the success scheme is
        // intercepted.
        mWebView.loadUrl("https://members.example/club/tcid/bridge/quaretia.do");
    }

	/**
	 * Logs out, then for caller 7 opens BaseFragmentActivity with code 99, and for caller 17
	 * returns the starting intent's "key_url_" extra as an OK result; other callers get no result.
	 * Clears the WebView cache including disk files, then finishes.
	 */
	private void closeLoginView() {

        LoginManager.getInstance().logout();

		if (sourceActivity == 7) {
			Intent intent = new Intent(this, BaseFragmentActivity.class);
			intent.putExtra("Activity", 99);
			startActivity(intent);

		} else if (sourceActivity == 17) {
			// 戻し先URLをリザルトに乗せて返す
            String key = "key_url_";

            Intent intent = getIntent();
            String url = intent.getStringExtra(key);

            intent = new Intent();
            Bundle bundle = new Bundle();

            bundle.putString(key, url);
            intent.putExtras(bundle);

            setResult(Activity.RESULT_OK, intent);

		}
        if (mWebView != null) {
            mWebView.clearCache(true);
        }
		finish();
	}

	@Override
	protected boolean onBackButtonClick(View v) {
		// Back closes the screen only when the WebView has no history; returning false leaves
		// in-page back to the base class.
		if (!mWebView.canGoBack()) {
			closeLoginView();
			return true;
		}
		return false;
	}

	@Override
	protected boolean shouldWebViewOverrideUrlLoading(WebView view, String url) {
		Logger.debug("LoginWebActivity" + ":" + url);

        if (url != null) {
		    // A URL containing "/authorize/resume?" shows the loading message while the
		    // authorization resumes.
		    if (url.contains("/authorize/resume?")) {
			    showProgress(getString(R.string.message_loading));
		    }
        }

        CookieManager cookieManager = CookieManager.getInstance();
        String cookies = cookieManager.getCookie(url);
        if (cookies != null) {
            if (cookies.contains("BIGipServer")) {
                // Example: "a=1; BIGipServerX=abc; b=2" splits on ";" into three pieces; "
                // BIGipServerX=abc" is kept with its leading space, and the loop stops at the
                // first match.
                String[] cookiesAry = cookies.split(";");

                for (int i = 0; i < cookiesAry.length; i++) {
                    if (cookiesAry[i].contains("BIGipServer")) {
                        mBigIpServerCookie = cookiesAry[i];
                        break;
                    }
                }
            }
        }

		LoginManager l = LoginManager.getInstance();

        // While no tcid login exists, legacy login data is deleted on each navigation.
        if (!l.isTcid()) {
            l.deleteLegacyLoginData();
        }

        // URLs the helper opens as files are consumed here, before any scheme check.
        if (WebviewUtil.openMimeFileIfPossible(LoginWebActivity.this, url)) {
            return true;
        }

        // URLスキームの内容を追加
		if (url.contains("katene-tcid-login://success/")) {
            Uri uri = Uri.parse(url);

            // A kateneLinkId different from the stored one means another account, so the saved
            // "key_tpoint_lots_" value is cleared.
            if (!uri.getQueryParameter("kateneLinkId").equals(l.getTcidKateneLinkId())) {
                // 前回と違うアカウントでログインした場合、lotsもリセットする
                PreferenceManager.getDefaultSharedPreferences(LoginWebActivity.this).edit().remove("key_tpoint_lots_").apply();
            }

            // The anonymous subclass records the delivery update outcome: push_ini becomes false
            // on success and true on any error.
            new DMDeliveryLogic() {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(LoginWebActivity.this);

                @Override
                protected void endAPI(Exception error) {
                    if (error == null) {
                        sp.edit().putBoolean("push_ini", false).apply();
                    } else {
                        sp.edit().putBoolean("push_ini", true).apply();
                    }
                }
            }.updateServerDMDeliveryStatus(LoginWebActivity.this, 1);

            // init must run before succeeded so the status object is set up for this context.
            LoginStatus loginStatus = LoginStatus.getInstance();
            loginStatus.init(this);

            String kateneLinkId = uri.getQueryParameter("kateneLinkId");

            loginStatus.succeeded(kateneLinkId, LoginWebActivity.this);
            // Stores login data from the success URI together with the captured cookie piece,
            // which may still be empty.
            l.setTcidLoginData(uri, mBigIpServerCookie);
            CookieHelper.setAppTcidLoginCookie();

			// 遷移元に応じたスタート処理に移行する
			switch (sourceActivity) {
				// Caller 19 opens the site view, passing targetUrl only when non-empty, then falls
				// through to case 17 so the back URL is also returned as the result.
				case 19:
                    String targetUrl = getIntent().getStringExtra("key_url_");
                    Intent siteIntent = new Intent(this, KateneSiteWebViewActivity.class);
                    if (!StringUtils.isEmpty(targetUrl)) {
                        siteIntent.putExtra("targetUrl", targetUrl);
                    }
                    startActivity(siteIntent);
                    // 戻し先URLのリザルト設定も行う

				case 17:
                    // 戻し先URLをリザルトに乗せて返す
                    String key = "key_url_";
                    Intent intent = getIntent();
                    String backUrl = intent.getStringExtra(key);

                    intent = new Intent();
                    Bundle bundle = new Bundle();

                    bundle.putString(key, backUrl);
                    intent.putExtras(bundle);

                    setResult(Activity.RESULT_OK, intent);
                    break;

				// Caller 7 starts BaseFragmentActivity for a result just before this screen
				// finishes.
				case 7:
					Intent intent2 = new Intent(this, BaseFragmentActivity.class);
					startActivityForResult(intent2, 0);

					startService(intent2);
					break;

                case 16:
                    Intent intent3 = new Intent(this, KateneSiteWebViewActivity.class);
                    startActivity(intent3);
                    break;

                // Caller 18 opens the receipt reward page through an external view intent.
                case 18:
                    openReceiptReward(this);
                    break;

			}

			// Every success path finishes this screen and returns true, so the WebView never loads
			// the scheme URL itself; unlisted callers just finish.
			finish();
			return true;

        } else if (url.equals("reload://")) {
			mWebView.loadUrl(mFailedUrl);
            mFailedUrl = "";
			return true;
        } else {
            return false;
        }
	}

    /**
     * Appends the session id from CookieHelper as the id parameter and fires an ACTION_VIEW
     * intent, so a handler outside this WebView, such as a browser, shows the page. Static so
     * other activities can call it.
     */
    public static void openReceiptReward(Activity activity) {
        String receiptRewardUrl = "https://members.example/club/receiptreward/index.html?by=quaretia&id=" + CookieHelper.getCookieKateneSessionId();
        Uri receiptRewardUri = Uri.parse(receiptRewardUrl);

        Intent intent = new Intent(Intent.ACTION_VIEW, receiptRewardUri);
        activity.startActivity(intent);
    }

	@Override
	protected boolean onWebViewPageFinished(WebView webView, String url) {
		// 「戻る」のリンクの有無に応じた画像の設定をする
		switchWebBackButton(mWebView.canGoBack());

		// 「進む」のリンクの有無に応じた画像の設定をする
		switchWebForwardButton(mWebView.canGoForward());
		return false;
	}

    /**
     * 「戻る」のリンクの有無に応じた画像の設定をする
     *
     * @param enabled 戻るリンクの有無
     */
	private void switchWebBackButton(boolean enabled) {
		if (enabled) {
			mBackBtn.setImageResource(R.drawable.back_enable);
		} else {
			mBackBtn.setImageResource(R.drawable.back_disable);
		}
	}

    /**
     * 「進む」のリンクの有無に応じた画像の設定をする
     *
     * @param enabled 進むリンクの有無
     */
	private void switchWebForwardButton(boolean enabled) {
		if (enabled) {
			mForwardBtn.setImageResource(R.drawable.forward_enable);
		} else {
			mForwardBtn.setImageResource(R.drawable.forward_disable);
		}
	}

	@Override
	protected void onWebViewPageStarted(WebView view, String url, Bitmap favicon) {
	}

	@Override
	protected void onWebViewReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		// Keeps the failing URL for reload and clears history; posting defers loading the bundled
		// default.html until this callback returns, and history is cleared again once that load is
		// queued.
		mFailedUrl = failingUrl;
		view.clearHistory();
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mWebView.loadUrl("file:///android_asset/default.html");
				mWebView.clearHistory();
			}
		});
	}

	@Override
	protected void onWebFormResubmission(WebView view, Message dontResend,
			Message resend) {
		// Form resubmission is always resent without asking the user.
		resend.sendToTarget();
	}

	@Override
	protected void onWebViewReceivedHttpAuthRequest(WebView view,
			HttpAuthHandler handler, String host, String realm) {

	}

	@Override
	protected boolean onWebForwardButtonClick(View v) {
		return false;
	}

	@Override
	protected boolean onWebBackButtonClick(View v) {
		return false;
	}

	@Override
	protected boolean onWebActionButtonClick(View v) {
		return false;
	}

	@Override
	protected boolean onWebReloadButtonClick(View v) {
		return false;
	}

	@Override
	protected boolean onWebSettingButtonClick(View v) {
		return false;
	}

    private class ButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (v.equals(mBackBtn)) {
                // Back and forward only move when the history allows, so extra taps do nothing.
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                }
            }else if(v.equals(mForwardBtn)){
                if (mWebView.canGoForward()) {
                    mWebView.goForward();
                }
            }else if(v.equals(mReload)){
                // Reload retries the failed URL once if one is stored, otherwise reloads the
                // current page.
                if (StringUtils.isNotEmpty(mFailedUrl)) {
                    mWebView.loadUrl(mFailedUrl);
                    mFailedUrl = "";
                } else {
                    mWebView.reload();
                }
            }else if(v.getId() == R.id.titleBarLoginClose){
                closeLoginView();

            }
        }
    }


    @Override
    public void onBackPressed() {
        // Same rule as onBackButtonClick: with no WebView history, back closes the login screen.
        if (!mWebView.canGoBack()) {
            closeLoginView();
            return;
        }

        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Restores the user agent saved in onCreate before the base teardown.
        mWebView.getSettings().setUserAgentString(mDefaultUA);
        super.onDestroy();
    }
}
