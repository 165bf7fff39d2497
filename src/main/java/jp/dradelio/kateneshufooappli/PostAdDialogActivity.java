/*
 * Full-screen dialog that shows the current posted notice in a web view, or a "no notice" message
 * when PostAdLogic returns none. Its views are built in show(), so each call inflates the layout
 * again and reloads the notice. Links on shufoo.net hosts are passed to the owner activity's
 * inner-browser modal, other links go to an external app with a screen-view log, and the back key
 * steps back through the web view's history first.
 */
package jp.dradelio.kateneshufooappli;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.dradelio.kateneshufooappli.entities.PostAd;
import quaretia.logic.PostAdLogic;

import quaretia.util.AndroidUtil;

public class PostAdDialogActivity extends Dialog {

	public static boolean SHOWING_FLAG = false;
	
	Context context;


	private PostAdLogic postAdLogic = new PostAdLogic();
	
	@Override
	public void show() {
		super.show();
		
		// The layout is set after super.show(), so the findViewById calls below only work from
		// here on.
		setContentView(R.layout.notice_dialog);

		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		((ImageView) findViewById(R.id.noticeCloseButton)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		final WebView noticeWebView = (WebView) findViewById(R.id.noticeView);
		// true also clears disk cache, so the notice page is fetched fresh each time the dialog is
		// shown.
		noticeWebView.clearCache(true);

		// The owner activity must implement CallingModalActivity, or this cast fails.
		final CallingModalActivity activity = (CallingModalActivity)this.getOwnerActivity();

		noticeWebView.setWebViewClient(new WebViewClient() {

			private final Pattern pattern = Pattern.compile("^(.+\\.)?shufoo\\.net$");

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				URL _url = AndroidUtil.getURL(url);

				// Unparseable URLs and URLs without a host are left to the web view to load
				// itself.
				if (_url == null) {
					return false;
				} else {
					String host = _url.getHost();
					if (host == null) {
						return false;
					} else {
						Matcher matcher = pattern.matcher(host);
						if(matcher.matches()) {
							//同一ドメイン下の場合内部ブラウザで開く
							activity.callModalFragment(url, "", true, "innerweb");
							return true;
						} else {
							Uri uri = Uri.parse(url);

							Intent intent = new Intent();
							intent.setData(uri);
							intent.setAction(Intent.ACTION_VIEW);

							try {
								// Uses the constructor's context, not the owner activity, to
								// launch the external viewer.
								context.startActivity(intent);

								String logAction = getContext().getString(R.string.log_announcement) + "," + url;
								AnalyticsWebInterface.sendScreenView(activity, logAction);

								return true;
							} catch (ActivityNotFoundException e) {
								// With no app to handle the link, false lets the web view try to
								// load it in place.
								return false;
							}
						}
					}
				}
			}
		});
		noticeWebView.getSettings().setJavaScriptEnabled(true);
		noticeWebView.getSettings().setLoadWithOverviewMode(true);
		noticeWebView.getSettings().setUseWideViewPort(true);
		noticeWebView.getSettings().setBuiltInZoomControls(false);
		noticeWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		// A null ad means there is no notice: the message is shown and the web view is hidden.
		PostAd ad = postAdLogic.getAd(context);
		if(ad == null) {
			// お知らせ無し
			findViewById(R.id.noticeMessage).setVisibility(View.VISIBLE);
			noticeWebView.setVisibility(View.GONE);
		} else {
			findViewById(R.id.noticeMessage).setVisibility(View.GONE);
			noticeWebView.setVisibility(View.VISIBLE);
			noticeWebView.loadUrl(ad.getUrl());
		}
	}

	public PostAdDialogActivity(Context context) {
		super(context, R.style.NoticeDialogTheme);
		this.context = context;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (isShowing()) {
        	final WebView noticeWebView = (WebView) findViewById(R.id.noticeView);
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK: {
						// Back with history goes back a page; without history it falls through to
						// the dialog's default handling below.
						if(noticeWebView.canGoBack()) {
							noticeWebView.goBack();
							return true;
						}
                	}
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

}
