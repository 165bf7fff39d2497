/*
 * Shows one URL, passed in through the launching intent, in an in-app WebView with its own back,
 * forward, reload and open-in-browser controls. onCreate sets up the header and toolbar, installs
 * the WebView clients, loads the URL and starts a 30-second timeout thread; if there is no intent
 * or "web_url" is empty, the activity finishes at once. onPageFinished ties the pieces together:
 * it clears the shared isTimeOut flag, sets the title, redraws the back and forward images from
 * history and enables the open button. Load errors and timeouts both swap in a bundled asset page
 * and clear history so it cannot be navigated back into.
 */
package jp.dradelio.kateneshufooappli;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.reflect.Method;

import quaretia.logic.DialogLogic;
import quaretia.util.AndroidUtil;
import jp.dradelio.kateneshufooappli.util.ViewUtil;
import jp.dradelio.kateneshufooappli.util.WebviewUtil;

public class ExternalSiteWebViewActivity extends QuaretiaBaseActivity implements View.OnClickListener {
    private WebView mWebView;
    private TextView mTitle;
    /**
     * Holds the "web_key" extra (0 when absent) and is read only to choose the analytics screen
     * title.
     */
    private int mKey;

    /**
     * Starts true and is set false only in onPageFinished; the timeout thread checks it after its
     * sleep. Nothing sets it back to true, so the first finished page, even the asset error page,
     * cancels the timeout for this activity's lifetime.
     */
    private boolean isTimeOut = true;
    /**
     * Created while the activity is constructed on the main thread, so posted runnables touch the
     * WebView on the UI thread, both from the timeout thread and for the deferred error-page load.
     */
    private Handler mHandler = new Handler();

    /**
     * Set true by the title-bar click handler and cleared again in onResume.
     */
    private boolean mProhibitclick = false;

    private ImageView mBackBtn; // 戻るボタン
    private ImageView mForwardBtn; // 進むボタン
    private ImageView mReload; // 再読み込みボタン
    private ImageView mAction; // 開くボタン

    /**
     * Kept so goBrowserDialogListener can refuse to stack a second dialog while one is still
     * showing.
     */
    private AlertDialog mAlertDialog;

    /**
     * One instance serves all four toolbar images and tells them apart by comparing the clicked
     * view.
     */
    private ButtonClickListener sButtonClickListener = new ButtonClickListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.external_site_web_view);

        LinearLayout header = (LinearLayout) findViewById(R.id.titleBarForWeb);
        // ヘッダーの設定
        header.setBackground(getResources().getDrawable(R.drawable.window_title_back));
        header.setVisibility(View.VISIBLE);
        Button backBtn = (Button) findViewById(R.id.titleBarBackBtn);
        backBtn.setVisibility(View.VISIBLE);
        backBtn.setOnClickListener(this);

        ((RelativeLayout) findViewById(R.id.backBtnRoot)).setVisibility(View.GONE);

        mTitle = (TextView) findViewById(R.id.titleBarWeb);
        mTitle.setTextColor(Color.BLACK);
        mTitle.setVisibility(View.VISIBLE);
        mTitle.setEllipsize(TextUtils.TruncateAt.END);

        ((ImageView) header.findViewById(R.id.titleBarClose)).setVisibility(View.INVISIBLE); // ×ボタンは非表示
        findViewById(R.id.dummyView).setVisibility(View.GONE); // ダミーは消す

        // 戻る
        mBackBtn = (ImageView) findViewById(R.id.baseWebBack);
        mBackBtn.setOnTouchListener(new ViewUtil.ButtonFilterListener());
        mBackBtn.setOnClickListener(sButtonClickListener);

        // 進む
        mForwardBtn = (ImageView) findViewById(R.id.baseWebForward);
        mForwardBtn.setOnTouchListener(new ViewUtil.ButtonFilterListener());
        mForwardBtn.setOnClickListener(sButtonClickListener);

        // 再読み込み
        mReload = (ImageView) findViewById(R.id.baseWebReload);
        mReload.setOnTouchListener(new ViewUtil.ButtonFilterListener());
        mReload.setOnClickListener(sButtonClickListener);

        // ブラウザで開く
        mAction = (ImageView) findViewById(R.id.baseWebAction);
        // The open button starts with no listeners and not clickable, so it cannot be used until
        // onPageFinished enables it once the WebView has a URL.
        switchActionButton(false);

        Intent intent = getIntent();
        if (intent != null) {
            mKey = getIntent().getIntExtra("web_key", 0);
            String url = intent.getStringExtra("web_url");
            if (!TextUtils.isEmpty(url)) {
                mWebView = (WebView) findViewById(R.id.tsiteWebView);
                // Passing true also drops cached files on disk, so each visit fetches the page
                // from the network.
                mWebView.clearCache(true); 
                mWebView.setWebChromeClient(new CustomWebChromeClient());

                // WebViewの設定
                WebSettings ws = mWebView.getSettings();
                ws.setJavaScriptEnabled(true);
                ws.setGeolocationEnabled(true);

                ws.setBuiltInZoomControls(true);
                ws.setLoadWithOverviewMode(true);
                ws.setUseWideViewPort(true);

                AndroidUtil.hardwareAccelerationSwitch(this, true);

                // The scale is a percentage; together with overview mode and the wide viewport, 10
                // starts the page zoomed out to fit its width.
                mWebView.setInitialScale(10);

                mWebView.setWebViewClient(new WebViewClient() {

                    @Override
                    public void onReceivedHttpAuthRequest(WebView view,
                            HttpAuthHandler handler, String host, String realm) {
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        if (url.equals("reload://")) { // リロードがかかった場合は再度アクティビティを開く
                            startActivity(getIntent());
                            finish();
                            return true;
                        }
                        return false;
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description,
                            String failingUrl) {
                        super.onReceivedError(view, errorCode, description, failingUrl);
                        // エラーが出た場合でもhistoryにはURLが積まれているので、消す必要がある。
                        view.clearHistory();

                        // エラーページを表示した後にhistoryを消すため、postでクリアを行う。
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mWebView.loadUrl("file:///android_asset/default.html");
                                mWebView.clearHistory();
                            }
                        });
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // Clearing the flag here is what stops the timeout thread from replacing
                        // the page; it happens for the asset error page as well.
                        isTimeOut = false;
                        mTitle.setText(view.getTitle());
                        // エラーページを表示している場合はタイトルをなしにする。
                        if (url.indexOf("default.html") != -1) {
                            mTitle.setText("");
                        }

                        // 戻ると進むボタンの画像を変更
                        if (mWebView.canGoBack()) {
                            switchWebBackButton(mBackBtn, true);
                        } else {
                            switchWebBackButton(mBackBtn, false);
                        }
                        if (mWebView.canGoForward()) {
                            switchWebForwardButton(mForwardBtn, true);
                        } else {
                            switchWebForwardButton(mForwardBtn, false);
                        }

                        // Once enabled here, nothing in this class turns the open button off
                        // again.
                        switchActionButton(true);
                    }

                });

                mWebView.loadUrl(url);
                // The timer starts once, right after the first load; later navigations and reloads
                // get no timeout of their own.
                TimeOutThread();
                
                // Sent right after loadUrl, before the page finishes, so for key 5 the WebView
                // title may still be empty.
                sendAnalyticsScreenView(url);
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * ブラウザで開く系のON/OFF
     * @param isEnabled
     */
    private void switchActionButton(boolean isEnabled) {
        // Enabling clears any colour filter and attaches the shared listeners; disabling removes
        // both listeners so touches give neither the press effect nor a click.
        if (isEnabled) {
            mAction.clearColorFilter();
            mAction.setOnTouchListener(new ViewUtil.ButtonFilterListener());
            mAction.setOnClickListener(sButtonClickListener);
            mAction.setClickable(true);
        } else {
            mAction.setOnTouchListener(null);
            mAction.setOnClickListener(null);
            mAction.setClickable(false);
        }
    }

    /**
     * 戻るボタンのon/off
     * @param v
     * @param enable
     */
    private void switchWebBackButton(View v, boolean enable) {
        if (enable) {
            ((ImageView) v).setImageResource(R.drawable.back_enable);
        } else {
            ((ImageView) v).setImageResource(R.drawable.back_disable);
        }
    }

    /**
     * 進むボタンのon/off
     * @param v
     * @param enable
     */
    private void switchWebForwardButton(View v, boolean enable) {
        if (enable) {
            ((ImageView) v).setImageResource(R.drawable.forward_enable);
        } else {
            ((ImageView) v).setImageResource(R.drawable.forward_disable);
        }
    }

    /**
     * Sleeps 30000 ms on a plain background thread. If no page has finished by then, it posts
     * stopLoading and the asset page to the main thread. An interrupt only shortens the wait, and
     * the flag is still checked afterwards.
     */
    private void TimeOutThread() {
        // タイムアウトさせるスレッド
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(30000L);
                } catch (InterruptedException ex) {
                    // 何もしない。
                }
                if (!isTimeOut) {
                    return;
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // タイムアウトになった場合は読み込みを停止し、エラーページを表示。
                        mWebView.stopLoading();
                        mWebView.loadUrl("file:///android_asset/default.html");
                        mWebView.clearHistory();
                    }
                });
            }
        }).start();

}

    @Override
    protected void onResume() {
        super.onResume();
        
        // Re-allows the title-bar click once the user is back on this screen.
        mProhibitclick = false;
        
        try {
            // The WebView lifecycle call is looked up and invoked by reflection. Any exception is
            // swallowed, including the NullPointerException that invoke raises when mWebView is
            // still null.
            Method onResume = WebView.class.getMethod("onResume");
            onResume.invoke(mWebView);
        } catch (Exception e) { /* 何もしない */
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        try {
            Method onPause = WebView.class.getMethod("onPause");
            onPause.invoke(mWebView);
        } catch (Exception e) { /* 何もしない */
        }
    }

    /** GAにスクリーン送信 */
    private void sendAnalyticsScreenView(final String url) {
        String analyticsTitle;
        // For key 5 the title is the WebView's current title, or "" when it has none. Otherwise it
        // is the fixed label "ブラウザ". A URL u is therefore sent as "ブラウザ,u".
        if (mKey == 5) {
            analyticsTitle = mWebView.getTitle();
            if (TextUtils.isEmpty(mWebView.getTitle())) {
                analyticsTitle = "";
            }
        } else {
            analyticsTitle = "ブラウザ";
        }
        AnalyticsWebInterface.sendScreenView(this,
                String.format("%s,%s", analyticsTitle, url));
    }
    
    private class ButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // View does not override equals, so these checks compare identity against the stored
            // toolbar fields.
            if (view.equals(mBackBtn)) {
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                }
            } else if (view.equals(mForwardBtn)) {
                if (mWebView.canGoForward()) {
                    mWebView.goForward();
                }
            } else if (view.equals(mReload)) {
                // Reloading does not restart the timeout thread and does not reset isTimeOut.
                mWebView.reload();
            } else if (view.equals(mAction)) {
                goBrowserDialogListener();
            }
        }
    }
    
    private class CustomWebChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // Defers to the default alert handling, the same as not overriding it.
            return super.onJsAlert(view, url, message, result);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin,
                final GeolocationPermissions.Callback callback) {
            // Page geolocation requests go to a shared confirmation helper, which receives the
            // callback used to grant or refuse the origin.
            WebviewUtil.confirmGeolocation(ExternalSiteWebViewActivity.this, origin, callback);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the title-bar back button is registered with this listener, and it finishes the
        // activity. The mProhibitclick flag is set after the switch, so it never blocks that
        // finish call.
        switch (v.getId()) {
        case R.id.titleBarBackBtn:
            finish();
            break;
        }
        if (mProhibitclick) { // 連打防止
            return;
        }
        mProhibitclick = true;
    }

    @SuppressLint("InlinedApi")
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key is passed on to the default handling rather than stepping back
        // through WebView history. In-page back is only available from mBackBtn.
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * ブラウザで開くダイアログボタン<br>
     */
    @SuppressLint("InlinedApi")
    private void goBrowserDialogListener() {
        // Guards against a double tap opening two overlapping dialogs.
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            return;
        }

        mAlertDialog = new AlertDialog.Builder(this)
                .setMessage(R.string.go_browser_message)
                .setPositiveButton(R.string.dialog_positive_label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // ブラウザで開く
                        Uri uri = Uri.parse(mWebView.getUrl());
                        if ("file".equals(uri.getScheme())) {
                            // When the local error page is showing, open the originally requested URL.
                            uri = Uri.parse(getIntent().getStringExtra("web_url"));
                        }
                        // Implicit ACTION_VIEW intent; startActivity throws
                        // ActivityNotFoundException if no installed app can handle the URI.
                        Intent intent = new Intent();
                        intent.setData(uri);
                        intent.setAction(Intent.ACTION_VIEW);
                        startActivity(intent);                        
                    }
                }).setNegativeButton(R.string.dialog_label_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // ダイアログを閉じる
                    }
                }).create();

        // Clears any dismiss listener, so closing the dialog only closes it.
        mAlertDialog.setOnDismissListener(null);

        // Because the dialog is not cancelable, the back key and outside taps do not close it; the
        // user must pick a button.
        mAlertDialog.setCancelable(false);
        
        mAlertDialog.show();
        // Hands the shown dialog to DialogLogic.addReference after show().
        DialogLogic.addReference(ExternalSiteWebViewActivity.this.mAlertDialog);
    }
}
