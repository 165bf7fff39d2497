/*
 * Dialog with two modes chosen by which constructor was used, or by setUrl before show. With a
 * URL, it shows that page full screen in a WebView, hands every link to an external app when one
 * can open it, and sends a screen view picked from the URL. Without a URL, it starts
 * APIOshiraseList and, in endAPIOshiraseList, builds one row per announcement. Entries meant for
 * "ios" are skipped, as are those outside their start and end times against the corrected current
 * time. A "new" badge shows for newPeriod days after the start. A failed fetch shows a maintenance
 * page when the response body is HTML and otherwise closes the dialog.
 */
package jp.dradelio.kateneshufooappli;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.regex.Matcher;

import jp.dradelio.kateneshufooappli.api.APIOshiraseList;
import quaretia.constants.Constants;
import jp.dradelio.kateneshufooappli.entities.Oshirase;
import jp.dradelio.kateneshufooappli.util.Common;

import quaretia.logic.DialogLogic;
import quaretia.util.Logger;
import quaretia.util.StringUtils;

public class FreeWebDialogActivity extends Dialog implements APIOshiraseList.APIOshiraseListHolder {
	
	/**
	 * Null selects announcement list mode in show(); any value selects web page mode.
	 */
	String urlStr;
	Context context;
	/**
	 * Set only by the list constructor and used to inflate rows and read the corrected time; null
	 * in URL mode, which onKeyDown uses to detect that mode.
	 */
	Activity activity;
	public static boolean SHOWING_FLAG = false;
	
	@Override
	public void show() {
		
		// The layout is chosen after super.show() on each call, so the urlStr at show time decides
		// the mode.
		super.show();
		
		DialogLogic.addReference(this);
		
		if (urlStr == null) { // お知らせの場合	
			setContentView(R.layout.oshirase_dialog);
			// お知らせのオブジェクト一覧を読み込む
			startAPIOshirase();
		} else {
			// お知らせ以外のURL指定
			setContentView(R.layout.notice_dialog);
			// Only URL mode is stretched to full screen; the list layout keeps its themed size.
			getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
			final WebView forumWebView = (WebView)findViewById(R.id.noticeView);
			
			// Passing true also removes cached files on disk, not just in memory.
			forumWebView.clearCache(true);
			forumWebView.setWebViewClient(new WebViewClient() {
				// クライアント側で処理させる
				@Override
				public boolean shouldOverrideUrlLoading(WebView webView, String url) {
					Uri uri = Uri.parse(url);
					Intent intent = new Intent();
					intent.setData(uri);
					intent.setAction(Intent.ACTION_VIEW);
					try {
						context.startActivity(intent);
						// URLジャンプさせない
						return true;
					} catch (ActivityNotFoundException e) {
						// 何もしない
					}
					// 通常通りジャンプ
					return false;
				}
			});
			final WebSettings settings = forumWebView.getSettings();
			settings.setJavaScriptEnabled(true); // javascriptを有効にする
			settings.setLoadWithOverviewMode(true);	// コンテンツを画面にフィットさせる
			forumWebView.setWebChromeClient(new WebChromeClient());
			settings.setUseWideViewPort(true);	// コンテンツを画面にフィットさせる
			forumWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			findViewById(R.id.noticeMessage).setVisibility(View.GONE);
			forumWebView.setVisibility(View.VISIBLE);
			forumWebView.loadUrl(urlStr);
			sendAnalyticsScreenView();
		}
		
		// Both layouts must contain noticeCloseButton, since it is looked up after either branch.
		ImageView closeButton = (ImageView) findViewById(R.id.noticeCloseButton);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
	
	// アナリティクスにお知らせを送る
	private void sendAnalyticsScreenView() {
		QuaretiaApp.getInstance().getApplicationContext();
		AnalyticsWebInterface.ScreenViewEvent screenViewEvent = null;
		
		// URLがポイントチャンスだったら
		if(urlStr.contains("https://portal.example/quaretia/app/2017/point_chance_Android_v2.html")){
			screenViewEvent = AnalyticsWebInterface.ScreenViewEvent.POINT_CHANCE;
		// URLがポイントワザだったら
		}else if(urlStr.contains("https://portal.example/quaretia/app/2017/point_knack_v2.html")){
			screenViewEvent = AnalyticsWebInterface.ScreenViewEvent.POINT_KNACK;
		// それ以外URLだったら
		}else{
			screenViewEvent = AnalyticsWebInterface.ScreenViewEvent.ANNOUNCEMENT;
		}
		if(screenViewEvent != null){
			AnalyticsWebInterface.sendScreenView(activity, screenViewEvent);
		}
	}
	
	private void startAPIOshirase() {
		// The runner reports back through endAPIOshiraseList on this dialog.
		APIOshiraseList runner = new APIOshiraseList(FreeWebDialogActivity.this);
		// お知らせのオブジェクト一覧を取得
		runner.start();
	}
	
	/**
	 * お知らせを読み込んだ後の処理
	 */
	@Override
	public void endAPIOshiraseList(APIOshiraseList runner, ArrayList<Oshirase> list, String body, Exception e) {
		
		// A result that arrives after the dialog was closed is ignored.
		if (!isShowing()) {
			return;
		}

		if (e == null) {

			setupOshirase(list);

		} else {

			// 「メンテナンスWebページ」表示
			if (StringUtils.isNotEmpty(body) && body.indexOf("<!doctype html>") != -1) {
				WebView forumWebView = (WebView)findViewById(R.id.errorWebView);
				forumWebView.setVisibility(View.VISIBLE);
				forumWebView.clearCache(true);
				WebSettings settings = forumWebView.getSettings();
				settings.setDefaultTextEncodingName("utf-8");
				settings.setJavaScriptEnabled(true);	// javascriptを有効にする
				forumWebView.loadUrl("http://info.portal.example/");
			} else {
				// おしらせダイアログ閉じる
				dismiss();
			}
		}
	}
	
	private void setupOshirase(ArrayList<Oshirase> list) {
		
		LinearLayout parentLL = (LinearLayout) findViewById(R.id.myPageOshiraseRoot);
		
		// An empty or null list closes the dialog instead of showing an empty frame.
		if (list == null || list.size() == 0) {
			dismiss();
			return;
		}
		
		if (parentLL.getVisibility() == View.GONE) {
			parentLL.setVisibility(View.VISIBLE);
		}

		int count = 0;
		for (int i=0;  i<list.size(); i++) {

			Oshirase oshirase = list.get(i);	// お知らせ情報を取得
			String device = oshirase.getDevice();
			// Only the exact value "ios" is skipped; an empty device or any other value is shown.
			if (!(TextUtils.isEmpty(device))) {
				if ("ios".equals(device)) {
					continue;
				}
			}
	
			// With a null parent, layout attributes on the row's root element are ignored.
			View view = activity.getLayoutInflater().inflate(R.layout.oshirase_list_entry, null);
			boolean flg = false;
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.JAPANESE);
			Date startDate = oshirase.getStartTime();
			// The start date gives the row its date label and sets flg only when its formatted
			// form passes checkDate. Such a row is skipped unless the start lies before the
			// corrected current time. A null start has no start filter, no label, and flg stays
			// false.
			if (startDate != null && checkDate(sdf.format(startDate))) {
				if (!checkStartDate(startDate)) continue;
				flg = true;
				sdf = new SimpleDateFormat("yyyy.MM.dd", Locale.JAPANESE);
				TextView tv = (TextView) view.findViewById(R.id.myPageOshiraseDate);
				tv.setText(sdf.format(startDate));
			}
			
			Date endDate = oshirase.getEndTime();
			if (endDate != null) {
				sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.JAPANESE);
				// An end date whose formatted form fails checkDate blanks the label, but
				// checkEndDate still runs, and the row is skipped unless the end lies after the
				// corrected current time.
				if (!checkDate(sdf.format(endDate))) {
					TextView tv = (TextView) view.findViewById(R.id.myPageOshiraseDate);
					tv.setText("");
				}

				if (!checkEndDate(endDate)) {
					continue;
				}
			}
			
			String newPeriod = oshirase.getNewPeriod();
			if (!TextUtils.isEmpty(newPeriod)) {
				Matcher matcher = Constants.PATTERN_NEW.matcher(newPeriod);
				boolean matched = matcher.find();

				ImageView imv_new = (ImageView) view.findViewById(R.id.myPageOshiraseNew);
				if (matched) {
					// The badge is touched only when start is non-null; it is made visible only
					// for rows with a valid start, and hidden once the new period has passed.
					if (startDate != null && !TextUtils.isEmpty(newPeriod)) {
						if (differenceDays(startDate, newPeriod)) {
							if (flg) imv_new.setVisibility(View.VISIBLE);
						} else {
							imv_new.setVisibility(View.GONE);
						}
					}
					
				} else {
					imv_new.setVisibility(View.GONE);
				}
			}

			String title = oshirase.getTitle();
			if (!TextUtils.isEmpty(title)) {
				TextView tv_title = (TextView) view.findViewById(R.id.myPageOshiraseTitle);
				tv_title.setText(title);
			}
			
			LinearLayout childLL = (LinearLayout) parentLL.findViewById(R.id.myPageOshiraseLayout);
			// Rows are appended to the inner container in list order, after the filters above.
			childLL.addView(view);
			
			count++;
		}
		
		// When every entry was filtered out, the list area is hidden but the dialog stays open.
		if (count == 0) {
			parentLL.setVisibility(View.GONE);
			
		}
	}
	
	/**
	 * Accepts exactly ten characters, turns '-' into '/', and parses strictly with the
	 * default-locale medium date format, so whether a given string passes depends on the device
	 * locale.
	 */
	private boolean checkDate(String str){
		
		if (str == null || str.length() != 10) {
			Logger.debug("引数の文字列["+ str +"]は不正です。");
			return false;
		}
		
		str = str.replace('-', '/');
		
		boolean checked = false;
		DateFormat dateformat = DateFormat.getDateInstance();
		dateformat.setLenient(false);
		try {
			dateformat.parse(str);
			checked = true;
		} catch (Exception e) {
			checked = false;
		}
		return checked;
	}
	
	/**
	 * Strictly earlier: a start equal to the corrected time is not shown, and with no activity
	 * nothing passes.
	 */
	private boolean checkStartDate(Date startDate) {
		if (activity != null) {
			
			Date currentTime = Common.getCorrectedTime(activity);
			
			// 開始時間が現在より過去だったら表示
			if (startDate.getTime() < currentTime.getTime()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Strictly later: an end equal to the corrected time is not shown.
	 */
	private boolean checkEndDate(Date endDate) {
		if (activity != null) {
			Date currentTime = Common.getCorrectedTime(activity);
			
			// 終了時間が現在より未来だったら表示
			if (endDate.getTime() > currentTime.getTime()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns true while start plus newPeriod days is still after the device's current time, both
	 * cut to whole seconds. Unlike the start and end checks, this one uses the device clock rather
	 * than the corrected time.
	 */
	public static boolean differenceDays(Date startDate, String newPeriod) {
		try {
			String pattern = "yyyy/MM/dd HH:mm:ss";
			SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.JAPANESE);
			
			// Date型に変換
			Calendar cl = new GregorianCalendar();
			cl.setTime(startDate);
			// The calendar rolls an overflowing day into the next month. For example, day 29 of a
			// 30-day month plus 3 gives day 32, which becomes day 2 of the next month.
			cl.set(Calendar.DATE, cl.get(Calendar.DATE) + Integer.parseInt(newPeriod));
			cl.set(Calendar.MINUTE, cl.get(Calendar.MINUTE));
			String tempDateStr = sdf.format(cl.getTime());
			
			// Formatting and then parsing drops milliseconds, so both sides compare at second
			// precision.
			Date tempDate = sdf.parse(tempDateStr);
			Date nowDate = sdf.parse(sdf.format(new GregorianCalendar().getTime()));
			
			//--- begin デバッグログ ---
			if (Constants.isDebug) {
				Calendar c1 = new GregorianCalendar();
				c1.setTime(tempDate);
				String tempDateStr2 = sdf.format(c1.getTime());
				Calendar c2 = new GregorianCalendar();
				c2.setTime(nowDate);
				String nowDateStr2 = sdf.format(c2.getTime());
				Logger.debug("[お知らせ日付チェック] 現在日時 = " + nowDateStr2 + ",  新着終了日時 = " + tempDateStr2);
			}
			//---  end  デバッグログ ---
			
			if (tempDate.after(nowDate)) {
				return true;
			}
		} catch (ParseException e) {

			e.printStackTrace();

		}
		return false;
	}
	
	/**
	 * URL mode; activity stays null.
	 */
	public FreeWebDialogActivity(Context context, String urlStr) {
		
		super(context, R.style.NoticeDialogTheme);
		
		this.context = context;
		this.urlStr = urlStr;
	}

	/**
	 * Announcement list mode; urlStr stays null unless setUrl is called before show.
	 */
	public FreeWebDialogActivity(Context context, Activity activity) {
		
		super(context, R.style.NoticeDialogTheme);
		
		this.context = context;
		this.activity = activity;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// お知らせ詳細が開いている場合に戻るをした時
		if (isShowing() && activity == null) {
			WebView forumWebView = (WebView)findViewById(R.id.noticeView);
			if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
				if (forumWebView.canGoBack()) {
					forumWebView.goBack();
					return true;
				} 
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Takes effect only if called before show(), where the mode and layout are chosen.
	 */
	public void setUrl(String urlStr) {
		this.urlStr = urlStr;
	}

	
}
