package jp.dradelio.kateneshufooappli;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import jp.dradelio.kateneshufooappli.api.APIOshiraseList;
import jp.dradelio.kateneshufooappli.components.RuntimePermissionHandler;
import jp.dradelio.kateneshufooappli.components.StoragePermissionHandler;
import jp.dradelio.kateneshufooappli.entities.Oshirase;
import jp.dradelio.kateneshufooappli.util.WebviewUtil;

import quaretia.logic.DialogLogic;
import quaretia.util.ActivityResumeChecker;
import quaretia.util.AndroidUtil;
import quaretia.util.StringUtils;

public class KateneSiteWebViewActivity extends QuaretiaBaseActivity {
    
    /** 表示するURLのIntentキー */
    public static final String TARGET_URL = "targetUrl";
    
    /**
     * Matched as a substring of a link's host in shouldOverrideUrlLoading; a match opens the link
     * outside this WebView.
     */
    private static final String DOMAIN_LINE_ME = "line.me";
    /**
     * Milliseconds a header button stays locked after a tap; isButtonClicked clears its tag when
     * this delay ends.
     */
    private static final long CLICK_DELAY_TIME = 1000;
    private static final int REQUEST_PERMISSION = 1001;
   
    /**
     * Starts true and turns false when any page finishes loading; the thread started by
     * TimeOutThread reads it once after 30 seconds to decide whether to swap in the bundled page.
     */
    private boolean isTimeOut = true;
    
    private WebView mWebView;
    /**
     * Created with the activity on the main thread, so runnables posted to it run there, where the
     * WebView must be touched.
     */
    private Handler mHandler = new Handler();
    /**
     * Read from the "web_key" extra, 0 when absent; only the value 5 changes anything, making
     * sendAnalyticsScreenView use the page title.
     */
    private int mKey;
    private String mTargetUrl;
    private Button mOpenBrowserButton;
    /**
     * Set to null after each permission result is delivered; onDownloadStart builds a new one when
     * it finds null.
     */
    private StoragePermissionHandler<Activity> mPermissionHandler;

    private FileObject mFileObject = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.r_site_web_view);
        mPermissionHandler = new StoragePermissionHandler<>(this);
        Intent intent = getIntent();
        if (intent != null) {
            mKey = intent.getIntExtra("web_key", 0);
            mTargetUrl = intent.getStringExtra(TARGET_URL);
            if(mTargetUrl == null){
                // Used when the Intent carries no TARGET_URL; the same address selects the my-menu
                // screen name in sendAnalyticsScreenView.
                mTargetUrl = "https://katene.dradelio.jp/clubkatene/list/top.do";
            }
            mWebView = (WebView) findViewById(R.id.tsiteWebView);
            // Passing true also drops cached files on disk, so each visit fetches pages anew.
            mWebView.clearCache(true);
            
            mWebView.setWebChromeClient(new CustomWebChromeClient());
            
            //JavaScriptのEnable
            WebSettings settings = mWebView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setGeolocationEnabled(true);
            
            //ズーム機能Enable
            settings.setBuiltInZoomControls(true);
            
            // Viewにあわせるよう表示
            settings.setLoadWithOverviewMode(true);
            settings.setUseWideViewPort(true);

            //ハードウェアアクセルを有効化
            AndroidUtil.hardwareAccelerationSwitch(this, true);

            //初期ズーム率
            mWebView.setInitialScale(10);

            mWebView.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {

                    // Restarting with the same Intent rebuilds the screen with the same extras, so
                    // the target URL and web_key survive; returning true keeps the WebView from
                    // trying to load the scheme itself.
                    if (url.equals("reload://")) {
                        startActivity(getIntent());
                        finish();
                        return true;
                    }

                    // ログインページのURLの場合はログイン画面を開き直す
                    if (url.indexOf("katene.dradelio.jp/index.html") != -1) {
                        // Activityの遷移 
                        Intent intent = new Intent(KateneSiteWebViewActivity.this,
                                LoginWebActivity.class);
                        // The value 16 is passed to LoginWebActivity under "Activity", and this
                        // screen finishes right after starting it; the check matches the login
                        // path anywhere in the URL.
                        intent.putExtra("Activity", 16);
                        KateneSiteWebViewActivity.this.startActivityForResult(intent, 0);
                        finish();
                        return true;
                    }
                    // ローカルファイルチェック
                    if (WebviewUtil.openMimeFileIfPossible(KateneSiteWebViewActivity.this, url)) {
                        // When the helper reports it handled the URL, returning true stops the
                        // WebView from loading it.
                        return true;
                    }

                    // リンク先がラインである場合は無条件でブラウザを別起動。
                    try {
                        // A URL that java.net.URL cannot parse only logs a stack trace and falls
                        // through to false, so the WebView still loads it. The host test is a
                        // substring match, so any host containing DOMAIN_LINE_ME counts.
                        URL url_ = new URL(url);
                        String host = url_.getHost();
                        if(host.contains(DOMAIN_LINE_ME)){
                           openBrowser(url);
                           return true;
                        }
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }

                    // false lets the WebView load the URL itself.
                    return false;
                }

                @Override
                public void onReceivedError(android.webkit.WebView view, int errorCode,
                        java.lang.String description, java.lang.String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    // History is cleared here and again after the bundled page is queued, so Back
                    // cannot return to the failed page; the load is posted through mHandler and
                    // runs after this callback returns.
                    view.clearHistory();
                    // Webページの読み込みに失敗した場合の処理を行う
                    mHandler.post(new Runnable() {
                        public void run() {
                            String url = "file:///android_asset/default.html";
                            mWebView.loadUrl(url);
                            mWebView.clearHistory();
                        }
                    });
                }

                public void onPageStarted(WebView view, String url,
                        android.graphics.Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Any finished page counts, including the bundled error page, so the timeout
                    // fires only when no load completes within 30 seconds of onCreate.
                    isTimeOut = false;
                }
                //ログイン処理の実装
                public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler,
                        String host, String realm) {
                    String userName = "AUTH_USER_PLACEHOLDER";
                    String password = "AUTH_PASSWORD_PLACEHOLDER";
                    // Only the target page's host gets the fixed credentials; any other host's
                    // challenge is cancelled.
                    if (host != null && host.equalsIgnoreCase(Uri.parse(mTargetUrl).getHost())) {
                        handler.proceed(userName, password);
                    } else {
                        handler.cancel();
                    }

                }

            });

            mWebView.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                    // Because mPermissionHandler is nulled after each result, a handler is rebuilt
                    // here for every later download.
                    if (mPermissionHandler == null) {
                        mPermissionHandler = new StoragePermissionHandler<>(KateneSiteWebViewActivity.this);
                    }
                    mPermissionHandler.requestPermission(new RuntimePermissionHandler.OnPermissionResult() {
                        @Override
                        public void onPermissionOk() {
                            // Details are captured only once permission is granted; a denial shows
                            // a toast and nothing is queued.
                            FileObject fileObject = new FileObject(url, userAgent, contentDisposition, mimetype);
                            downloadFileObject(fileObject);
                        }

                        @Override
                        public void onPermissionNg() {
                            permissionRequestNGMessage();
                        }
                    });
                }
            });

            mWebView.loadUrl(mTargetUrl);
            
            TimeOutThread();

            sendAnalyticsScreenView(mTargetUrl);
        } else {
            finish();
        }
    }

    private void downloadFileObject(FileObject fileObject) {
        // The WebView's cookies for this URL and its user agent are forwarded so the server sees
        // the same session as the page. The file name is guessed from the URL, Content-Disposition
        // and MIME type, and used both as the notification title and as the file name in the
        // public Downloads directory.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(fileObject.url));
        request.setMimeType(fileObject.mimeType);
        String cookies = CookieManager.getInstance().getCookie(fileObject.url);
        request.addRequestHeader("cookie", cookies);
        request.addRequestHeader("User-Agent", fileObject.userAgent);
        request.setTitle(URLUtil.guessFileName(fileObject.url, fileObject.contentDisposition, fileObject.mimeType));
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(fileObject.url, fileObject.contentDisposition, fileObject.mimeType));
        
        DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        manager.enqueue(request);
        // The toast appears as soon as the request is queued, before the download completes.
        Toast.makeText(getApplicationContext(), R.string.download_pdf, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first; only when no earlier page exists does the
        // activity's own back handling run.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }
    
    private void TimeOutThread() {
        
        // A separate thread does the waiting so the main thread is not blocked; an interrupt ends
        // the sleep early and the check still runs.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    //タイムアウトまでの期間(ms)
                    Thread.sleep(30000);
                } catch (InterruptedException e) {
                }
                // If a page already finished nothing happens; otherwise the stalled load is
                // stopped and replaced on the main thread, with history cleared so Back cannot
                // return to it.
                if(!isTimeOut)
                    return;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.stopLoading();
                        String url = "file:///android_asset/default.html";
                        mWebView.loadUrl(url);
                        mWebView.clearHistory();
                    }
                });
            }
        }).start();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        ActivityResumeChecker.clearLastPauseDate();
        try {
            // WebView.onResume is called through reflection; any failure, including a null
            // mWebView after an early finish, is swallowed.
            Class.forName("android.webkit.WebView")
                    .getMethod("onResume", (Class[]) null)
                    .invoke(mWebView, (Object[]) null);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Mirrors onResume, calling WebView.onPause the same way and ignoring failures.
            Class.forName("android.webkit.WebView")
                    .getMethod("onPause", (Class[]) null)
                    .invoke(mWebView, (Object[]) null);
        } catch (Exception e) {
        }
    }

    private void sendAnalyticsScreenView(String url) {
        // Checks run in order and the first match wins, so the narrower points-park point path is
        // tested before its bare host; for example a URL containing "points-park.example/point/x"
        // gets the point name, not the index name. A URL matching none keeps the generic browser
        // name.
        String screenName = getString(R.string.log_browser_web);
        if (url.contains("https://katene.dradelio.jp/clubkatene/list/top.do")) {
            // マイメニュー
            screenName = getString(R.string.log_browser_katene_mymenu);
        } else if (url.contains("outdoor-site.example")) {
            screenName = getString(R.string.log_browser_sotoene);
        } else if (url.contains("points-park.example/point")) {
            screenName = getString(R.string.log_browser_tokutoku_point);
        } else if (url.contains("points-park.example")) {
            screenName = getString(R.string.log_browser_tokutoku_index);
        } else if (url.contains("katene.dradelio.jp/clubkatene") && url.contains("/yutai/")) {
            screenName = getString(R.string.log_browser_yutai);
        }

        // screenNameの取得
       if(mKey == 5){

           // 他ウェブの場合、動的に取得
           screenName = mWebView.getTitle();
           if(TextUtils.isEmpty(mWebView.getTitle())) {
               screenName = "";
           }
       }

        // The name and URL are joined with a comma, so name "abc" and URL u give "abc,u".
        AnalyticsWebInterface.sendScreenView(this, String.format("%s,%s", screenName, url));
    }

    /**
     * ヘッダーのロゴをタップした場合
     * 呼び元: layout
     */
    public void onHeaderLogoClicked(View view) {

        // A second tap within CLICK_DELAY_TIME is ignored, as is a tap while the activity is
        // already finishing.
        if(isButtonClicked(view))
            return;

        if (isFinishing())
            return;

        AnalyticsWebInterface.sendActionClickLogEvent(this, AnalyticsWebInterface.TapEvent.HEADER_LOGO);

        finish();
    }


    /**
     * ヘッダーのお知らせをタップした場合
     * 呼び元: layout
     */

    public void onHeaderNotificationClicked(View view) {
        //クリック制限に重複がなければ処理開始
        if(isButtonClicked(view))
            return;

        // The dialog opens when the list has at least one notice, or when the list is empty or
        // null but the error text contains an HTML doctype; any other result shows nothing. The
        // isFinishing check covers a reply that arrives after the screen closed.
        APIOshiraseList api = new APIOshiraseList(new APIOshiraseList.APIOshiraseListHolder() {
            @Override
            public void endAPIOshiraseList(APIOshiraseList api, ArrayList<Oshirase> oshiraseList, String errorMessage, Exception exception) {

                // Activity終了している場合
                if(isFinishing())
                    return;

                if ((oshiraseList != null) && (0 != oshiraseList.size())) {
                    FreeWebDialogActivity dialogActivity = new FreeWebDialogActivity(KateneSiteWebViewActivity.this, KateneSiteWebViewActivity.this);
                    dialogActivity.show();
                    DialogLogic.addReference(dialogActivity);
                    
                } else {
                    // indexOf is case-sensitive, so only the exact lowercase doctype text matches.
                    if (StringUtils.isNotEmpty(errorMessage) &&
                            errorMessage.indexOf("<!doctype html>") != -1) {
                        FreeWebDialogActivity dialogActivity = new FreeWebDialogActivity(KateneSiteWebViewActivity.this, KateneSiteWebViewActivity.this);

                        dialogActivity.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                            }
                        });
                        dialogActivity.show();
                        DialogLogic.addReference(dialogActivity);
                    }
                }
            }});
        api.start();
    }

    /**
     * ボタンクリック判定
     */
    private boolean isButtonClicked(View view) {
        //クリック制限に重複がなければ処理開始
        boolean isTagVisited = false;
        // The lock state lives in the view tag under tag_key_clickable and is read via toString.
        // Trace: the first tap finds no tag, sets it true, schedules a reset after 1000 ms and
        // returns false. A tap at 500 ms reads true and returns true without scheduling another
        // reset. After the reset the next tap runs again.
        Object tag = view.getTag(R.string.tag_key_clickable);
        if (tag != null) {
            isTagVisited = Boolean.valueOf(tag.toString());
        }
        if (!isTagVisited) {
            view.setTag(R.string.tag_key_clickable, Boolean.valueOf(true));
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setTag(R.string.tag_key_clickable, false);
                }
            }, CLICK_DELAY_TIME);
        }
        return isTagVisited;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The handler gets only one result and is then dropped; results arriving with no handler
        // go to the superclass.
        if(mPermissionHandler != null) {
            mPermissionHandler.permissionResult(requestCode, permissions, grantResults);
            mPermissionHandler = null;

        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void permissionRequestNGMessage() {
        // The rationale flag is true after an earlier denial that may still be asked again, which
        // gives the explanatory message; otherwise the message pointing to settings is shown.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Toast.makeText(KateneSiteWebViewActivity.this, getString(R.string.permission_request_external_storage_info), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(KateneSiteWebViewActivity.this, getString(R.string.permission_request_external_storage_setting), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Carries the download details from onDownloadStart until permission is granted and
     * downloadFileObject runs.
     */
    private class FileObject {
        public String url;
        public String userAgent;
        public String contentDisposition;
        public String mimeType;

        public FileObject(String url, String userAgent, String contentDisposition, String mimeType) {
            this.url = url;
            this.userAgent = userAgent;
            this.contentDisposition = contentDisposition;
            this.mimeType = mimeType;
        }
    }

    private class CustomWebChromeClient extends WebChromeClient {

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // Keeps the default alert handling.
            return super.onJsAlert(view, url, message, result);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Each geolocation prompt is passed to WebviewUtil along with the callback that grants
            // or denies the origin.
            WebviewUtil.confirmGeolocation(KateneSiteWebViewActivity.this, origin, callback);
        }

    }

}
