/*
 * Shows one web page in a WebView under a title bar and reports to the caller through activity
 * results. The display code and access key from the launching intent choose the header, the title,
 * the zoom and pop-up settings and, for display code "100", a fixed URL. The nested
 * ChirashiSearchWebClient catches custom URLs (reload, shop or area selection, app-store links),
 * runs the progress dialog, and on each finished page updates the back button and title, saves
 * search history and sends the screen name. On each page start a TimeOutThread polls startTime and
 * currentTime until the shared loaded flag is set; after 60 seconds it posts to WebViewHandler,
 * which stops loading and shows the bundled default page.
 */
package jp.dradelio.kateneshufooappli;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.dradelio.kateneshufooappli.dao.FreeWordSearchHistoryDao;
import jp.dradelio.kateneshufooappli.dao.SearchHistoryDao;
import jp.dradelio.kateneshufooappli.dao.QuaretiaDBAccessor;
import jp.dradelio.kateneshufooappli.entities.FreeWordSearchHistory;

import quaretia.util.AndroidUtil;

public class WebControllerActivity extends QuaretiaBaseActivity implements 
	View.OnClickListener
{
	/**
	 * Header back button; onPageFinished shows it only while the WebView has history to go back
	 * to.
	 */
	private ImageView mHBackButton = null;
	private ImageView mFBackButton = null;
	
	/**
	 * Intent extra naming the search condition text that setupSearchHistory stores.
	 */
	public static final String INTENT_SEARCH_CONDITION = "SEARCH_CONDITION";

	/* アプリについて */
	public static final int ACCESS_KEY_ABOUT = 1;
	/* 利用規約 */
	public static final int ACCESS_KEY_AGREE = 2;
	/* このアプリの使い方 */
	public static final int ACCESS_KEY_HOWTO = 3;
	/* お問い合わせ */
	public static final int ACCESS_KEY_CONTACT = 4;
	/* お知らせ */
	public static final int ACCESS_KEY_OSHIRASE = 5;
	/* ライセンス */
	public static final int ACCESS_KEY_LICENSE = 6;

	/**
	 * Starting URL; also the reload fallback, the host allowed for HTTP auth, and the suffix of
	 * the notice page name.
	 */
	private String mUrl;
	private String mDispCode;
	private int mKey;
	private String mChannel;
	private String mPageName;
	private String mTitleName;
	private WebView mWebView;

	/**
	 * -1 means no load error so far; onReceivedError overwrites it and nothing here resets it, so
	 * one error stops history saving for the rest of this activity.
	 */
	private int mErrorCode = -1;

	/**
	 * Built on the first onPageStarted and reused, so later page starts do not show it again.
	 */
	private ProgressDialog mProgressDialog;

	private SQLiteDatabase mSqliteDatabase;

	/**
	 * Context the chrome client uses to build the WebView for a pop-up window.
	 */
	Context mContext = this;

	private String mSearchCondition;

	/**
	 * Loop condition of TimeOutThread; set by onPageFinished, by the timeout itself and by
	 * onDestroy, and read from both the UI thread and the timeout thread.
	 */
	private Boolean loaded = false;
	/**
	 * Both times are reset at page start; the timeout thread refreshes currentTime on each pass
	 * and compares the two.
	 */
	private Time startTime = new Time();
	private Time currentTime = new Time();
	private WebViewHandler mHandler = null;
	private TimeOutThread timeOutThread = null;

	/**
	 * Title bar chosen by createHeaderLayout; onCreate and onPageFinished look up the title views
	 * in it, so it must be set before either runs.
	 */
	private LinearLayout mHeaderLayout;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The layout must be set before findViewById and createHeaderLayout can find any views.
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.tab_web_view);

		final Intent intent = this.getIntent();
		this.mUrl = intent.getStringExtra("web_url");
		this.mDispCode = intent.getStringExtra("web_disp_code");
		// A missing key gives 0, which matches no access-key constant.
		this.mKey = intent.getIntExtra("web_key", 0);
		this.mTitleName = intent.getStringExtra("web_title");
		this.mSearchCondition = intent.getStringExtra(INTENT_SEARCH_CONDITION);

		// WebView設定
		this.mWebView = (WebView) this.findViewById(R.id.tabWebView);
		// Display code "100" is the settings screen: the key picks the title, the analytics page
		// name and a fixed URL, replacing web_url. Any other key keeps the intent's URL and title.
		if ("100".equals(this.mDispCode))
		{
			this.createHeaderLayout(this.mDispCode);
			
			int accessKey = this.mKey;
			switch (accessKey) {
			// このアプリの使い方
			case ACCESS_KEY_HOWTO:
				// Title, channel and page name all get the same log string here.
				this.mTitleName = this.mChannel = this.mPageName = getString(R.string.log_usage);
				this.mUrl = "https://portal.example/quaretia/app/use.html";
				break;

			// アプリについて
			case ACCESS_KEY_ABOUT:
				this.mTitleName = this.mChannel = this.mPageName = getString(R.string.log_about);
				this.mUrl = "https://portal.example/quaretia/app/2017/about_app_v2.html";
				break;
				
			// 利用規約
			case ACCESS_KEY_AGREE:
				this.mTitleName = this.mChannel = getString(R.string.log_agreement);
				// The agreement page name is a format string filled with a second string resource.
				this.mPageName = String.format(getString(R.string.log_agreement_format), getString(R.string.log_agreement_set));
				this.mUrl = "https://portal.example/quaretia/app/terms_Android_v2.html";
				break;

			// ライセンス
			case ACCESS_KEY_LICENSE:
				this.mTitleName = this.mChannel = this.mPageName = getString(R.string.log_license);
				this.mUrl = "https://portal.example/quaretia/app/2017/license_Android_v2.html";
				break;
					
			}
			// Set after the switch, so the bar shows the key's title, or the intent title for keys
			// not listed.
			TextView warpTitleTextView = (TextView)mHeaderLayout.findViewById(R.id.titleBarSettings);
			warpTitleTextView.setText(this.mTitleName);
			
			// 画面タイトル送信
			AnalyticsWebInterface.sendScreenView(this, mPageName );
			
		}
		else if ("102".equals(this.mDispCode) || "106".equals(this.mDispCode) )
		{
			// Codes "102" and "106" use the web header; for the contact key the title text
			// replaces the dummy spacer view.
			this.createHeaderLayout(this.mDispCode);

			// お問い合わせ
			if (ACCESS_KEY_CONTACT == this.mKey) {
				this.mTitleName = this.mChannel = this.mPageName = getString(R.string.log_information);
				
				TextView warpTitleTextView = (TextView)mHeaderLayout.findViewById(R.id.titleBarWeb);
				warpTitleTextView.setText(this.mTitleName);		
				warpTitleTextView.setVisibility(View.VISIBLE);
				View mView =  mHeaderLayout.findViewById( R.id.dummyView );
				mView.setVisibility(View.GONE);
			}
		}
		else
		{
			// Every other code, null included, also takes the web-header branch of
			// createHeaderLayout.
			this.createHeaderLayout(this.mDispCode);
		}

		// WebViewクライアント設定
		this.mWebView.setWebViewClient(new ChirashiSearchWebClient());
		// Clears memory and disk cache before the first load, so the page is fetched anew.
		this.mWebView.clearCache(true);

		// ScrollBars.
		this.mWebView.setVerticalScrollbarOverlay(true);

		// JavaScript設定
		this.mWebView.getSettings().setJavaScriptEnabled(true);

		// On the settings screen, scripts cannot open windows and multiple windows are off, so
		// onCreateWindow is not reached; other codes allow pop-ups and add zoom controls.
		WebSettings webSettings = mWebView.getSettings();
		// 設定を閉じるの時は外部ブラウザーを起動しない
		if ("100".equals(this.mDispCode))
		{
			webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
			webSettings.setSupportMultipleWindows(false);
		}
		else
		{
			webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
			webSettings.setSupportMultipleWindows(true);
			
			webSettings.setBuiltInZoomControls(true);
		}

		// Keys 1 and 2 (the values of ACCESS_KEY_ABOUT and ACCESS_KEY_AGREE) turn on zoom under
		// any display code.
		if (mKey == 1 || mKey == 2)
		{
			// ズーム・パン
			webSettings.setBuiltInZoomControls(true);
			webSettings.setSupportZoom(true);
		}

		// Handles pop-up requests by creating a fresh WebView, placing it in the WebViewTransport
		// carried by resultMsg and sending the message back; returning true tells the calling
		// WebView that a window was supplied.
		class WebChromeClient
				extends
				android.webkit.WebChromeClient
		{
			@Override
			public boolean onCreateWindow(WebView view,
					boolean dialog, boolean userGesture, Message resultMsg)
			{
				WebView webView = new WebView(mContext);

				webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
				webView.getSettings().setSupportMultipleWindows(true);

				WebView.WebViewTransport wvt = (WebView.WebViewTransport) resultMsg.obj;
				wvt.setWebView(webView);
				resultMsg.sendToTarget();
				return true;
			}
		}

		this.mWebView.setWebChromeClient(new WebChromeClient());

		// Wide viewport.
		webSettings.setUseWideViewPort(true);
		// With a wide viewport, overview mode zooms out so the page's full width fits the screen.
		webSettings.setLoadWithOverviewMode(true);

		
		AndroidUtil.hardwareAccelerationSwitch(this, true);
		
		// Loaded only after the clients are set, so the first load goes through onPageStarted and
		// the timeout watch.
		this.mWebView.loadUrl(this.mUrl);
	}

	/**
	 * ヘッダーの生成
	 * @param accessMode
	 */
	private void createHeaderLayout(String accessMode)
	{
		// Display code "100" uses the settings title bar with its own close and back buttons; any
		// other code uses the web title bar. In both, the back button starts invisible until a
		// finished page has history.
		if ("100".equals(accessMode))
		{
			mHeaderLayout = (LinearLayout) this.findViewById(
					R.id.titleBarForSettings);

			mHeaderLayout.setVisibility(View.VISIBLE);

			ImageView close = (ImageView) mHeaderLayout.findViewById(
					R.id.titleBarSettingsClose);
			close.setVisibility(View.VISIBLE);
			close.setOnClickListener(this);

			this.mHBackButton = (ImageView) mHeaderLayout.findViewById(
					R.id.titleBarBackSettings);
			this.mHBackButton.setVisibility(View.INVISIBLE);
			this.mHBackButton.setOnClickListener(this);
		}
		else
		{
			mHeaderLayout = (LinearLayout) this.findViewById(
					R.id.titleBarForWeb);

			mHeaderLayout.setVisibility(View.VISIBLE);

			this.mHBackButton = (ImageView) mHeaderLayout.findViewById(
					R.id.titleBarBack);
			this.mHBackButton.setVisibility(View.INVISIBLE);
			this.mHBackButton.setOnClickListener(this);

			// The close button is looked up in the whole activity, not only in the header layout.
			ImageView close = (ImageView) this.findViewById(R.id.titleBarClose);
			close.setVisibility(View.VISIBLE);

			this.findViewById(R.id.titleBarClose).setOnClickListener(this);

			if (! "106".equals(accessMode) )
			{
				this.mFBackButton = (ImageView) this
						.findViewById(R.id.tabWebViewBack);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		/* resume timers */
		try
		{
			Method method;

			// WebView's onResume is looked up and invoked by reflection; any exception from the
			// lookup or the call is ignored, so the activity still resumes.
			method = WebView.class.getMethod("onResume",
					(Class[]) null);

			method.invoke(this.mWebView, (Object[]) null);
		}
		catch (Exception e)
		{

		}

	}

	@Override
	protected void onPause()
	{
		super.onPause();
		/* stop timers */
		try
		{
			Method method;
			// Same reflective call for onPause, to pause the page's work while the activity is in
			// the background; failures are ignored.
			method = WebView.class.getMethod("onPause",
					(Class[]) null);

			method.invoke(this.mWebView, (Object[]) null);
		}
		catch (Exception e)
		{

		}

	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A child screen asked to return to the root: this screen also finishes with RESULT_OK,
		// but its result carries only DISPLAY_BACK_FLAG.
		if (null != data && data.getBooleanExtra("poptoroot", false))
		{
			final Intent i = new Intent();
			i.putExtra("DISPLAY_BACK_FLAG", true);
			setResult(RESULT_OK, i);
			finish();
		}
	}

	/*
	 * 戻る・閉じるの処理
	 */
	@Override
	public void onClick(View v)
	{
		final Intent i = new Intent();
		// Header back buttons step back in page history or finish; close buttons finish with
		// poptoroot, so callers that check for it in onActivityResult (as this class does) finish
		// in turn.
		switch (v.getId())
		{
			/*
			 * 戻るボタン and 設定画面の戻るボタン
			 */
			case R.id.titleBarBack:
			case R.id.titleBarBackSettings:
				if (mWebView.canGoBack())
				{
					mWebView.goBack();
				}
				else
				{
					// Finishing without setResult leaves the result as RESULT_CANCELED.
					finish();
				}
				break;
			case R.id.titleBarSettingsClose:
			case R.id.titleBarClose:
				// タブホーム画面へ戻す
				i.putExtra("poptoroot", true);
				i.putExtra("DISPLAY_BACK_FLAG",true);
				this.setResult(RESULT_OK, i);
				this.finish();
				break;
			case R.id.tabWebViewBack:
				procWhichReturns();
				break;
		}
	}

	/**
	 * 戻る処理をする
	 */
	private void procWhichReturns()
	{
		// Shared by the bottom back button and the device back key; unlike the header back button,
		// it finishes with RESULT_OK and DISPLAY_BACK_FLAG.
		if (mWebView.canGoBack())
		{
			mWebView.goBack();
		}
		else
		{
			// 戻るをタップすると自画面を閉じるようにする
			final Intent i = new Intent();
			i.putExtra("DISPLAY_BACK_FLAG",true);
			this.setResult(RESULT_OK, i);
			this.finish();
		}
	}

	/**
	 * エンコード後のURL取得
	 * @param url 指定url
	 * @param data 文字エンコードしたいデータ
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	private static String createUrl(String url, String data)
			throws UnsupportedEncodingException
	{
		// Form-encodes data as UTF-8 and puts it into url's first %s; for example url "s?q=%s"
		// with data "a b&c" gives "s?q=a+b%26c".
		String searchData = URLEncoder.encode(data, "UTF-8");

		return String.format(url, searchData);

	}

	/**
	 * エラー発生時の表示
	 * @param failedUrl
	 */
	private void showErrorMessage(String failedUrl)
	{
		// Replaces the failed page with the bundled default page and clears history, so the back
		// button does not lead to the failed URL.
		this.mWebView.loadUrl("file:///android_asset/default.html");
		this.mWebView.clearHistory();

	}

	/**
	 * タイムアウトエラーが発生した場合
	 */
	private void showTimeOut()
	{
		// Same bundled page for a timeout; called by WebViewHandler on the UI thread.
		this.mWebView.loadUrl("file:///android_asset/default.html");
		this.mWebView.clearHistory();
	}

	/**
	 * 検索履歴の保存
	 */
	private void setupSearchHistory()
	{
		// Runs only for keys 6, 11, 25 and 26. Rows are matched by type and text; if any exist,
		// the first is updated with the current time and all others are deleted, so one row
		// remains. Otherwise a new row is inserted.
		SearchHistoryDao searchHistoryEntity = new SearchHistoryDao();

		if (6 == this.mKey
				|| 11 == this.mKey
				|| 25 == this.mKey
				|| 26 == this.mKey )
		{
			String conditionString = mSearchCondition;

			// For example, a condition of abc gives the text "abc"で検索 (abc in double quotes). A
			// null condition becomes the text null.
			String historyText = String.format("\"%s\"で検索", conditionString);

			// The database is released at the end of this branch, after the update or the insert.
			mSqliteDatabase = QuaretiaDBAccessor.getReadableDatabase();
			Cursor cursor = this.selectHistoryData(historyText);

			// No matching row means this search has not been saved yet, so the else branch inserts
			// it.
			if (0 != cursor.getCount())
			{
				if (cursor.moveToFirst())
				{
					// Column 0 is taken as the row id for the update and delete calls.
					String id = cursor.getString(0);

					// 最新の情報で更新する
					ContentValues values = new ContentValues();
					values.put("text_", historyText);
					// The time is taken from the default Calendar and formatted in the device's
					// time zone.
					values.put("date_", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
							Locale.JAPAN).format(
									Calendar.getInstance().getTime()));
					mSqliteDatabase.update("SearchHistory", values,
							"_id = ?", new String[] { id });

					// 最新以外の履歴を削除する
					while (cursor.moveToNext())
					{
						id = cursor.getString(0);
						mSqliteDatabase.delete("SearchHistory",
								"_id = ?", new String[] { id });
					}
				}
			}
			else // 無ければ追加する
			{
				searchHistoryEntity.type_ = this.mKey;
				searchHistoryEntity.category_ = "000";// カテゴリ選択無し
				searchHistoryEntity.date_ = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss",
						Locale.JAPAN).format(
								Calendar.getInstance().getTime());// 日付
				if (4 == this.mKey )
				{
					searchHistoryEntity.zipcode_ = conditionString;
					searchHistoryEntity.text_ = String.format("\"%s\"で検索",
							conditionString);
				}
				else if (6 == this.mKey )
				{
					// Key 6 also stores the condition as a shop name.
					searchHistoryEntity.shopName_ = conditionString;
					searchHistoryEntity.text_ = String.format("\"%s\"で検索",
							conditionString);
				}
				else
				{
					searchHistoryEntity.text_ = String.format("\"%s\"で検索",
							conditionString);
				}

				QuaretiaDBAccessor.clearChirashis(this.mKey);

				// 検索履歴の追加
				long insertId = searchHistoryEntity.insert();
				// The id of the inserted row, read back as text, links the free-word address
				// record to this history entry.
				String androidId = String.valueOf(
						searchHistoryEntity.selectAndroidId(insertId));

				// Key 25 also stores the condition, when there is one, as a quoted address against
				// the new row's id.
				if (25 == this.mKey && conditionString != null)
				{
					// フリーワード検索履歴に住所情報の更新
					String address = ConditionSubstitution(conditionString);
					// The address stored is the condition after ConditionSubstitution's quoting.
					FreeWordSearchHistory entity = new FreeWordSearchHistory();
					entity.setAndroidId(androidId);
					entity.setAddress(address);

					FreeWordSearchHistoryDao freeWordEntity = new FreeWordSearchHistoryDao();
					freeWordEntity.updateAddressHistory(this, entity);
				}
			}

			QuaretiaDBAccessor.release();
		}
	}

	/**
	 * Wraps the text in double quotes and doubles each inner quote, so a"b becomes "a""b"; a null
	 * argument throws, which is why the caller checks for null first.
	 */
	public String ConditionSubstitution(String searchTitle)
	{
		// 検索ワードの編集
		String serachTextNew = "\""
				+ searchTitle.replaceAll("\"", "\"\"")
				+ "\"";

		return serachTextNew;
	}

	/**
	 * 検索履歴データ取得
	 * @return	日付順のカーソル
	 */
	private Cursor selectHistoryData(String hisText)
	{
		// Builds a literal SQL selection rather than bound arguments, so single quotes are doubled
		// first; O'Neil becomes 'O''Neil'. Null text gives a null selection.
		String selection = null;
		if (hisText != null)
		{
			// 「'」が検索文字列に含まれる場合は「'」を「''」に置換する
			if (-1 != hisText.indexOf("'"))
			{
				hisText = hisText.replaceAll("'", "''");
			}

			// The key is an int, so it is added to the selection without quoting.
			selection = "type_ = "
					+ this.mKey + " AND "
					+ "text_ = '"
					+ hisText + "'";
		}

		return SearchHistoryDao.select(selection);
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		// Hidden before teardown. The WebView is detached from its parent before destroy, and its
		// clients are cleared so callbacks stop reaching this activity.
		this.setVisible(false);
		super.onDestroy();

		if (this.mWebView != null)
		{
			final ViewGroup parent = (ViewGroup) this.mWebView
					.getParent();
			if (parent != null)
			{
				parent.removeView(this.mWebView);
			}

			this.mWebView.stopLoading();
			this.mWebView.clearCache(true);

			this.mWebView.clearFormData();

			this.mWebView.clearHistory();

			this.mWebView.setWebViewClient(null);
			this.mWebView.setWebChromeClient(null);

			this.unregisterForContextMenu(this.mWebView);
			this.mWebView.destroy();
			this.mWebView = null;
			// Setting loaded ends the loop of any running TimeOutThread.
			this.loaded = true;
			this.timeOutThread = null;
		}
	}

	/*
	 * 端末のバックキィを押された時の処理
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{

		// The back key steps back in page history or closes this screen through procWhichReturns;
		// every other key goes to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			procWhichReturns();
			return false;
		}

		return super.onKeyDown(keyCode, event);
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

	}

	/**
	 * WebViewClient.
	 */
	private class ChirashiSearchWebClient
			extends
			WebViewClient
	{
		private String failedUrl;

		@Override
		public void onPageStarted(WebView view, String url,
				Bitmap favicon)
		{
			// Cancelable, so the user can dismiss the spinner with the back key while a page
			// loads.
			if (WebControllerActivity.this.mProgressDialog == null)
			{
				// ProgressDialog表示
				WebControllerActivity.this.mProgressDialog = new ProgressDialog(
						WebControllerActivity.this );
				WebControllerActivity.this.mProgressDialog.setProgressStyle(
						ProgressDialog.STYLE_SPINNER);

				WebControllerActivity.this.mProgressDialog.setMessage(
						WebControllerActivity.this.getString( R.string.message_loading) );

				WebControllerActivity.this.mProgressDialog.setCancelable(true);
				WebControllerActivity.this.mProgressDialog.show();
			}

			// Both times start equal, so the elapsed time counts from zero at each page start.
			WebControllerActivity.this.startTime.setToNow();
			WebControllerActivity.this.currentTime.setToNow();

			/*
			 * タイムアウト監視の開始
			 */
			WebControllerActivity.this.mHandler = new WebViewHandler(
					WebControllerActivity.this, WebControllerActivity.this.mWebView);

			// A new watcher per page start; the old reference is replaced without stopping its
			// thread.
			WebControllerActivity.this.timeOutThread = new TimeOutThread();
			WebControllerActivity.this.timeOutThread.start();

		}

		@Override
		public void onLoadResource(WebView view, String url)
		{
			super.onLoadResource(view, url);

		}

		@Override
		public boolean shouldOverrideUrlLoading(
				final WebView view, final String url)
		{
			if (url.equals("reload://"))
			{
				if (TextUtils.isEmpty(this.failedUrl))
				{
					WebControllerActivity.this.mWebView.loadUrl(WebControllerActivity.this.mUrl);
				}
				else
				{
					WebControllerActivity.this.mWebView.loadUrl(failedUrl);
				}
				return true;
			}

			// The superclass result is ignored; the code below decides whether to override.
			super.shouldOverrideUrlLoading(view, url);
			Pattern pattern;

			// Keys 6 and 11 expect a shop link with a numeric id; other keys expect an area link
			// with two decimal numbers joined by underscores. matches() needs the whole URL to
			// fit.
			if (6 == WebControllerActivity.this.mKey || 11 == WebControllerActivity.this.mKey)
			{
				pattern = Pattern.compile(
						"shufooshopsearch://([0-9]+)",
						Pattern.CASE_INSENSITIVE);
			}
			else
			{
				pattern = Pattern.compile(
						"shufooareasearch://([0-9.]+[0-9]+[_]+[0-9.]+[0-9]+)",
						Pattern.CASE_INSENSITIVE);
			}

			final Matcher matcher = pattern.matcher(url);
			if (matcher.matches())
			{
				// With the no-service flag set, a dialog offers close (does nothing) or retry,
				// which runs this method again with the same view and URL; its return value is
				// discarded.
				if (AndroidUtil.getNoServiceFlag(
						WebControllerActivity.this))
				{
                    AlertDialog dialog = new AlertDialog.Builder (
                        WebControllerActivity.this )
                    .setMessage( WebControllerActivity.this.getString( R.string.message_data_error ) )
                    .setPositiveButton
                    (
                    		WebControllerActivity.this.getString( R.string.button_name_close ),
                             new DialogInterface.OnClickListener()
                             {
                                 public void onClick (DialogInterface dialog, int which)
                                 {
                                 }
                           }
                    )
                   .setNegativeButton (
                    		"再取得",
                             new DialogInterface.OnClickListener()
                             {
                                 public void onClick (DialogInterface dialog, int which)
                                 {
									shouldOverrideUrlLoading(view, url);
                                 }
                           }
                    )
                   .create();

                   dialog.setOnShowListener (
                         new DialogInterface.OnShowListener()
                         {
                              public void onShow (DialogInterface dialog)
                              {
                              }
                         }
                     );
                    dialog.show();
					
					return true;
				}

				if (6 == WebControllerActivity.this.mKey || 11 == WebControllerActivity.this.mKey)
				{
					// The numeric shop id opens the viewer; a NullPointerException from it is
					// silently ignored and other exceptions are only printed.
					String shopId = matcher.group(1);
					ShopInfoOrViewer shopInfoOrViewer = new ShopInfoOrViewer();
					try
					{
						shopInfoOrViewer.callViewer(
								WebControllerActivity.this, shopId, null, false, false);
					}
					catch (NullPointerException e)
					{
						/* Nothing to do */
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				else
				{
					// For example, an area link ending in 12.5_34.25 gives lat 12.5 and lng 34.25;
					// diff is always 0.1.
					String[] locations = matcher.group(1)
							.split("_");
					Intent intent = new Intent();
					intent.putExtra( "lat",
							Double.valueOf(locations[0]) );
					intent.putExtra( "lng",
							Double.valueOf(locations[1]) );
					intent.putExtra("diff", 0.1);

					// The chosen location goes back to the caller as RESULT_OK and this screen
					// closes.
					WebControllerActivity.this.setResult(
							WebControllerActivity.RESULT_OK, intent);
					WebControllerActivity.this.finish();
				}
				return true;
			}

			// Links to the app store, by market: scheme or its web address, open in an external
			// app through ACTION_VIEW instead of in this WebView.
			Pattern pattern1 = Pattern.compile("^market://",
					Pattern.CASE_INSENSITIVE);
			Matcher matcher1 = pattern1.matcher(url);
			Pattern pattern2 = Pattern.compile(
					"^https://play.google.com/",
					Pattern.CASE_INSENSITIVE);
			Matcher matcher2 = pattern2.matcher(url);
			if (matcher1.find() || matcher2.find())
			{
				Intent intent1 = new Intent(
						Intent.ACTION_VIEW,
						Uri.parse(url));
				WebControllerActivity.this.startActivity(intent1);
				return true;
			}

			// False lets the WebView load every other URL itself.
			return false;
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			// Setting loaded stops the timeout loop before it reaches 60 seconds.
			WebControllerActivity.this.loaded = true;
			WebControllerActivity.this.timeOutThread = null;

			if ( WebControllerActivity.this.mProgressDialog != null)
			{
				if ( WebControllerActivity.this.mProgressDialog.isShowing() )
				{
					WebControllerActivity.this.mProgressDialog.dismiss();
				}
			}

			if ( WebControllerActivity.this.mWebView.canGoBack() )
			{
				// The header back button is always set by createHeaderLayout, so it can be shown
				// or hidden here without a null check.
				WebControllerActivity.this.mHBackButton.setVisibility(View.VISIBLE);

				WebControllerActivity.this.mHBackButton.setImageResource( R.drawable.s03_browser_back_on );
			}
			else
			{
				WebControllerActivity.this.mHBackButton.setVisibility(View.INVISIBLE);

				WebControllerActivity.this.mHBackButton.setImageResource( R.drawable.s03_browser_back_off );
			}

			// The settings screen stops here: no title change, no history and no screen view,
			// since onCreate already sent one.
			if ( "100".equals(WebControllerActivity.this.mDispCode) )
			{
				return;
			}

			// お問い合わせ以外
			if ( ACCESS_KEY_CONTACT != WebControllerActivity.this.mKey )
			{
				// For keys other than contact, the web title replaces the dummy spacer. Notices
				// show the page title, cut at the end if too long; others prefer the intent title,
				// then the page title.
				TextView warpTitleTextView = ( TextView)WebControllerActivity.this.mHeaderLayout.findViewById(
						R.id.titleBarWeb);

				View mView =  WebControllerActivity.this.mHeaderLayout.findViewById( R.id.dummyView  );
				mView.setVisibility(View.GONE);
				warpTitleTextView.setVisibility(View.VISIBLE);
				
				if ( ACCESS_KEY_OSHIRASE == WebControllerActivity.this.mKey)
				{
					warpTitleTextView.setEllipsize( TextUtils.TruncateAt.END);

					warpTitleTextView.setText( view.getTitle() );
				}
				else
				{
					if ( !TextUtils.isEmpty(WebControllerActivity.this.mTitleName) )
					{
						warpTitleTextView.setText( WebControllerActivity.this.mTitleName );
					}
					else
					{
						warpTitleTextView.setText( WebControllerActivity.this.mWebView.getTitle() );
					}
				}
			}

			// お知らせの場合はログ用のページ名とチャンネルを設定
			if ( ACCESS_KEY_OSHIRASE == WebControllerActivity.this.mKey )
			{
				// Notice page names take the form title,URL, or ,URL when the page has no title;
				// for a title News the name becomes News followed by a comma and mUrl.
				String webViewTitle = WebControllerActivity.this.mWebView.getTitle();

				if( !TextUtils.isEmpty(WebControllerActivity.this.mWebView.getTitle()) )
				{
					//['title'],URL の形式に
					WebControllerActivity.this.mPageName = webViewTitle.concat( ","+WebControllerActivity.this.mUrl );
				}
				else
				{
					//,URL の形式に
					WebControllerActivity.this.mPageName = "".concat( "," + WebControllerActivity.this.mUrl );
				}

				WebControllerActivity.this.mChannel = getString(R.string.log_announcement);
			}

			// Code "102" returns here, so it saves no history and sends no screen view.
			if ( WebControllerActivity.this.mDispCode != null )
			{
				// 表示モード102の場合はsendScreenView()は呼ばない
				if ( "102".equals(WebControllerActivity.this.mDispCode) )
				{
					return;
				}
			}

			// エラーが発生していない場合のみ履歴保存する
			if (-1 == WebControllerActivity.this.mErrorCode)
			{
				WebControllerActivity.this.setupSearchHistory();
			}

			// 画面タイトル送信
			AnalyticsWebInterface.sendScreenView(
					WebControllerActivity.this,
					WebControllerActivity.this.mPageName );
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl)
		{
			super.onReceivedError(view, errorCode, description,
					failingUrl);
			
			WebControllerActivity.this.mErrorCode = errorCode;
			WebControllerActivity.this.showErrorMessage( failingUrl );

			this.failedUrl = failingUrl;

			if ( WebControllerActivity.this.mProgressDialog != null)
			{
				if ( WebControllerActivity.this.mProgressDialog.isShowing() )
				{
					WebControllerActivity.this.mProgressDialog.dismiss();
				}

			}
		}

		@Override
		public void onReceivedHttpAuthRequest(WebView view,
				HttpAuthHandler handler, String host, String realm)
		{
			String pageUrl = WebControllerActivity.this.mUrl;
			// Fixed credentials are sent only when the challenge host equals, ignoring case, the
			// host of mUrl; other hosts get the default handling.
			String pageHost = TextUtils.isEmpty(pageUrl) ? null : Uri.parse(pageUrl).getHost();
			if (host != null && pageHost != null && host.equalsIgnoreCase(pageHost))
			{
				handler.proceed("AUTH_USER_PLACEHOLDER", "AUTH_PASSWORD_PLACEHOLDER");
			}
			else
			{
				super.onReceivedHttpAuthRequest(view, handler, host, realm);
			}
		}
	}

	/**
	 * Holds the activity and WebView through weak references, so a queued timeout message does not
	 * keep a destroyed screen alive; if either has been collected, the message is ignored.
	 */
	private static class WebViewHandler
			extends
			Handler
	{
		private final WeakReference<WebControllerActivity>	mActivity;
		private final WeakReference<WebView>				mWebView;

		WebViewHandler(WebControllerActivity activity, WebView wv)
		{
			this.mActivity = new WeakReference<WebControllerActivity>(
					activity);
			this.mWebView = new WeakReference<WebView>(wv);
		}

		@Override
		public void handleMessage(Message msg)
		{
			WebControllerActivity activity = this.mActivity.get();
			WebView webview = this.mWebView.get();
			if (activity != null && webview != null)
			{
				// Any message stops loading and shows the bundled timeout page; the message's what
				// value is not checked.
				webview.stopLoading();
				// タイムアウトメッセージの表示
				activity.showTimeOut();
			}
		}
	}

	/**
	 * Polls without sleeping, refreshing currentTime on each pass. Once the elapsed time exceeds
	 * 60000 ms (60001 fires, 60000 does not) it posts one message and sets loaded, which ends the
	 * loop.
	 */
	public class TimeOutThread
			extends
			Thread
	{
		@Override
		public void run()
		{
			while ( !WebControllerActivity.this.loaded )
			{
				/*
				 * 現在時間と指定時間をチェック
				 */
				if ( ( WebControllerActivity.this.currentTime.toMillis(true) - WebControllerActivity.this.startTime.toMillis(true) ) > 60000 )
				{
					WebControllerActivity.this.mHandler.sendMessage(Message.obtain( WebControllerActivity.this.mHandler, 1));
					WebControllerActivity.this.loaded = true;
				}

				// Once loaded is set, here or elsewhere, the activity's reference to this thread
				// is cleared.
				if ( WebControllerActivity.this.loaded )
				{
					WebControllerActivity.this.timeOutThread = null;
				}

				WebControllerActivity.this.currentTime.setToNow();
			}
		}
	}
}
