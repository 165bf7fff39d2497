/*
 * Shows the terms of use in a WebView and holds back entry to the app until the user agrees. How
 * the page load ends decides whether the OK button gets a click handler: a loaded terms page wires
 * it up, while a load error swaps in a bundled fallback page, and when that page finishes the
 * handler is removed. The checkbox and its surrounding row both toggle mCheck, which only changes
 * whether OK or NG is visible. Tapping a wired OK button saves the agreement flag in default
 * shared preferences, then opens either FirstTourActivity or BaseFragmentActivity, depending on
 * whether a my-area value is stored.
 */
package jp.dradelio.kateneshufooappli;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;

import quaretia.util.Logger;

import quaretia.logic.DialogLogic;
import quaretia.logic.MyAreaLogic;
import quaretia.util.ActivityResumeChecker;
import quaretia.util.AndroidUtil;

public class AgreementActivity extends QuaretiaBaseActivity {

    /**
     * Besides being the first page loaded, this URL's host decides which HTTP auth challenges
     * receive credentials.
     */
    private static final String TERMS_URL = "https://agreement.example/app/terms_Android_v2.html";

    /**
     * Mirrors the checkbox state, so the row click listener can flip it and write the result back
     * into the checkbox.
     */
    private boolean mCheck;
    private WebView mWebView;
    private Button mBtnOK;
    private Button mBtnNG;
    private CheckBox mCheckBox;
    private AlertDialog mAlertDialog;
    /**
     * Lets the anonymous listeners below refer to the activity, where this would mean the
     * listener.
     */
    private final AgreementActivity self = this;
    /**
     * Bound to the thread that constructs the activity, so posted runnables run there; used to
     * defer the fallback load out of the error callback.
     */
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.agreement);

        // WebView setting.
        mWebView = (WebView) findViewById(R.id.agreementWebView);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.equals("reload://")) {
                    startActivity(getIntent());
                    finish();
                    return true;
                } else {
                    // Returning false lets the WebView load any other URL itself.
                    return false;
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // History is cleared before and after the fallback load, so the back key cannot
                // return to the failed URL.
                view.clearHistory();
                // Posting runs the fallback load after this callback returns, not inside it.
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
                super.onPageFinished(view, url);
                // For example, when a load fails, default.html is shown, indexOf returns a
                // non-negative index, and setupOkButton(false) leaves OK inert even if the box is
                // ticked.
                int cnt = url.indexOf("default.html");
                if (cnt != -1) {
                    setupOkButton(false);
                } else {
                    setupOkButton(true);
                }
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // Only HTTP auth challenges from the terms host are answered with the fixed
                // credentials. Any other host's challenge is cancelled.
                if (host != null && host.equalsIgnoreCase(Uri.parse(TERMS_URL).getHost())) {
                    handler.proceed("USERNAME", "PASSWORD");
                } else {
                    handler.cancel();
                }
            }
        });
        // Passing true also clears disk files, so the terms are fetched fresh each time this
        // screen is created.
        mWebView.clearCache(true);
        mWebView.setVerticalScrollbarOverlay(true);
        WebSettings webViewSettings = mWebView.getSettings();
        webViewSettings.setJavaScriptEnabled(true);
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // Popup requests get a new WebView passed back through the transport in resultMsg;
                // returning true tells the WebView a window was supplied.
                WebView w = new WebView(self);
                WebSettings s = w.getSettings();
                s.setJavaScriptCanOpenWindowsAutomatically(true);
                s.setSupportMultipleWindows(true);
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(w);
                resultMsg.sendToTarget();
                return true;
            }
        });
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setBuiltInZoomControls(true);

        // Overview mode plus a wide viewport fits the page's width to the screen, working with the
        // small initial scale set below.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        //Webviewのハードウエア有効化
        AndroidUtil.hardwareAccelerationSwitch(this, true);
        // 常に縮小率を1/10にする
        mWebView.setInitialScale(10);
        mWebView.loadUrl(TERMS_URL);
        // Setting for Buttons and CheckBox.
        mBtnOK = (Button) findViewById(R.id.agreementOKButton);
        mBtnNG = (Button) findViewById(R.id.agreementNGButton);
        // OK has no click handler until a non-fallback page finishes loading.
        setupOkButton(false);

        mCheckBox = (CheckBox) findViewById(R.id.checkBox);
        // Button visibility is not set here, so until the first toggle it comes from the layout.
        mCheckBox.setChecked(false);

        mCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox checkBox = (CheckBox)v;
                // Reads the state the checkbox has already switched to, instead of flipping
                // mCheck, so the two stay in step.
                mCheck = checkBox.isChecked();
                check(mCheck);
            }
        });
        // チェックボタン以外もクリックで反応させる
        findViewById(R.id.agreementOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row holds no state of its own, so mCheck is flipped and pushed into the
                // checkbox before the buttons update.
                mCheck = !mCheck;
                mCheckBox.setChecked(mCheck);
                check(mCheck);
            }
        });

    }

    /**
     * Visibility and click wiring are separate, so a visible OK still does nothing after a failed
     * load.
     */
    private void check(boolean checked) {
        if (checked) {
            mBtnOK.setVisibility(View.VISIBLE);
            mBtnNG.setVisibility(View.GONE);
        } else {
            mBtnOK.setVisibility(View.GONE);
            mBtnNG.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on every page finish, so the listener is replaced each time, and false removes it.
     */
    private void setupOkButton(boolean enable) {
        if (enable) {
            mBtnOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.debug("Agreement completed");
                    // 利用規約同意ボタンのchackフラグをtrueに変更
                    PreferenceManager.getDefaultSharedPreferences(self).edit()
                            .putBoolean("key_agreement_completed_", true).apply();
                    MyAreaLogic myareaLogic = new MyAreaLogic();
                    // With no stored my-area, the user goes to FirstTourActivity with extra
                    // Activity 7; otherwise to BaseFragmentActivity with 99 and its firstboot flag
                    // set.
                    if (myareaLogic.getMyArea(self) == null) {
                        Intent intent = new Intent(self, FirstTourActivity.class);
                        intent.putExtra("Activity", 7);
                        // CLEAR_TOP together with finish() takes this screen off the stack, so
                        // back cannot return to the terms.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    } else {
                        Intent intent = new Intent(self, BaseFragmentActivity.class);
                        intent.putExtra("Activity", 99);
                        /* 初回起動時フラグをセット */
                        BaseFragmentActivity.firstboot = true;

                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    }
                }
            });
        } else {
            mBtnOK.setOnClickListener(null);
        }
    }


    // activityライフサイクル関係
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        // Until agreement is stored, each resume clears ActivityResumeChecker's last pause date;
        // after agreement this step is skipped.
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("key_agreement_completed_", false))
            ActivityResumeChecker.clearLastPauseDate();
        super.onResume();
        // GoogleAnalytics通知
        AnalyticsWebInterface.sendScreenView(this, AnalyticsWebInterface.ScreenViewEvent.AGREEMENT);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * 「戻る」ボタン押下
     */

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through WebView history and asks about exiting only once it runs out.
        // Returning false skips the superclass, so back never closes the activity directly.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                // 「終了しますか」ダイアログを表示
                showFinishCheckDialog();
            }
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void showFinishCheckDialog() {
        // A new dialog is built only when none is showing, so repeated back presses don't stack
        // dialogs.
        if ((mAlertDialog == null) || (!mAlertDialog.isShowing())) {
            mAlertDialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.dialog_message_app_finish)
                    .setPositiveButton(R.string.dialog_label_finish, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).setNegativeButton(R.string.dialog_label_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).create();
            mAlertDialog.setOnDismissListener(null);
            // Not cancelable, so the user must pick one of the two buttons.
            mAlertDialog.setCancelable(false);
            mAlertDialog.show();
            DialogLogic.addReference(mAlertDialog);
        }
    }

}
