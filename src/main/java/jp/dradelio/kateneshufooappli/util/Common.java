/*
 * Static helpers used across the app: mapping of search and push types, form POSTs to the server,
 * a server time offset, conversion of Content to Chirashi, datum conversion, progress and alert
 * dialogs, width-based text shortening and a point animation. Many methods simply forward to
 * ViewerUtil, AnalyticsWebInterface or MyAreaLogic. getCorrectedTime adds the offset saved by
 * setTimeGap to the device clock, so every corrected time depends on the last server date
 * recorded. The alert methods all end in the private show method, which builds a non-cancelable
 * dialog with a close button and an optional retry button.
 */
package jp.dradelio.kateneshufooappli.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import jp.dradelio.kateneshufooappli.AnalyticsWebInterface;
import jp.dradelio.kateneshufooappli.QuaretiaApp;
import jp.dradelio.kateneshufooappli.R;
import jp.dradelio.kateneshufooappli.dao.PushParamListForPost;
import jp.dradelio.kateneshufooappli.entities.Chirashi;
import jp.dradelio.kateneshufooappli.entities.Content;
import lib.asp.shufoo.net.kateneviewer.viewer.ViewerUtil;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import quaretia.constants.Constants;
import quaretia.entities.MyArea;
import quaretia.logic.DialogLogic;
import quaretia.logic.LoginStatus;
import quaretia.logic.MyAreaLogic;
import quaretia.util.ToastAppMeasurement;

/**
 * アプリ共通のユーティリティ（jp・quaretia両方のクラスから使う）
 */
public final class Common {

	/** サーバー時刻と端末時刻の差（ミリ秒）を保存するキー */
	private static final String KEY_TIME_GAP = "key_time_gap_";

	/**
	 * Private constructor, so the class cannot be instantiated.
	 */
	private Common() {}

	// SUID（端末IDのMD5）
	public static String getSUID(Context context) {
		return AnalyticsWebInterface.getSUID(context);
	}

	/**
	 * 履歴からの検索種別を元の検索種別に置き換える（ChirashiTable・HistoryTableに保存する値）。
	 * それ以外の種別はそのまま返す。
	 */
	public static int changeSearchType(int searchType) {
		// Each history variant maps to its base type, for example SEARCH_TYPE_GPS_HISTORY becomes
		// SEARCH_TYPE_GPS. Base types and unknown values pass through unchanged.
		switch (searchType) {
		case Constants.SEARCH_TYPE_GPS_HISTORY:
			return Constants.SEARCH_TYPE_GPS;
		case Constants.SEARCH_TYPE_AREA_HISTORY:
			return Constants.SEARCH_TYPE_AREA;
		case Constants.SEARCH_TYPE_ZIPCODE_HISTORY:
			return Constants.SEARCH_TYPE_ZIPCODE;
		case Constants.SEARCH_TYPE_SHOPNAME_HISTORY:
			return Constants.SEARCH_TYPE_SHOPNAME;
		case Constants.SEARCH_TYPE_MYAREA_HISTORY:
			return Constants.SEARCH_TYPE_MYAREA;
		case Constants.SEARCH_TYPE_ADDRESSINFO_VIEWER_HISTORY:
			return Constants.SEARCH_TYPE_ADDRESSINFO_VIEWER;
		default:
			return searchType;
		}
	}

	/**
	 * プッシュ種別から遷移先キーを返す（LaunchActivity・BaseFragmentActivityが分岐する値）
	 * 2:お気に入り 11:チラシ(DM・Myエリアの新着) 35:お店情報 10:マイページ 定義外:defaultKey
	 */
	public static int getTargetKeyForPush(String pushType, int defaultKey) {
		// The checks run in order and the first match wins. A null pushType matches nothing,
		// because each test calls equals on a constant, so it returns defaultKey.
		if (Constants.PUSH_TYPE_CHIRASHI.equals(pushType)) {
			// お気に入り店舗の新着チラシ
			return 2;
		} else if (Constants.PUSH_TYPE_EDM.equals(pushType) || Constants.PUSH_TYPE_FRESH.equals(pushType)
				|| Constants.PUSH_TYPE_TODAY.equals(pushType) || Constants.PUSH_TYPE_TOMORROW.equals(pushType)) {
			// Myエリアの今日・明日の新着チラシはチラシタブ(post_myarea)で見る
			return 11;
		} else if ("favsum".equals(pushType) || Constants.PUSH_TYPE_MINI_FAV.equals(pushType)
				|| Constants.PUSH_TYPE_MINI_MY.equals(pushType)) {
			return 35;
		} else if (Constants.PUSH_TYPE_INFO.equals(pushType)) {
			return 10;
		}
		return defaultKey;
	}

	/**
	 * パラメータをフォームでPOSTする（バックグラウンドスレッドから呼ぶこと）。
	 * 呼び出し側はステータスコードだけを読むので本文は閉じて返す。
	 */
	public static Response sendPostRequest(String url, ArrayList<Pair<String, String>> params) throws IOException {
		// A null value is sent as an empty string so the key is still present in the form.
		FormBody.Builder formBody = new FormBody.Builder();
		for (Pair<String, String> entry : params) {
			formBody.add(entry.first, entry.second == null ? "" : entry.second);
		}
		Request request = new Request.Builder().url(url).post(formBody.build()).build();
		// A new client is built for each call. execute blocks until the reply arrives and throws
		// IOException on network failure; a non-2xx status does not throw.
		Response response = new OkHttpClient().newCall(request).execute();
		// The body is closed before returning, so callers can read only the status line and
		// headers.
		response.close();
		return response;
	}

	/**
	 * アプリ初期化時のプッシュ登録：エリア未登録と同じ値（時刻-1、配信フラグ0、店舗なし）で登録し直す
	 */
	public static Response sendPostRequestForInitPush(String appVersion, String registrationId, String suid) throws IOException {
		PushParamListForPost post = new PushParamListForPost(QuaretiaApp.getInstance());
		post.appVersion = appVersion;
		post.registrationID = registrationId;
		post.suid = suid;
		// String.valueOf(0d) gives "0.0".
		post.lat = String.valueOf(0d);
		post.lng = String.valueOf(0d);
		post.hourTypeFresh = "-1";
		post.hourTypeToday = "-1";
		post.hourTypeTomorrow = "-1";
		post.miniMyAreaFlag = "0";
		post.miniFavoriteFlag = "0";
		post.infoFlag = "0";
		post.edmFlag = "0";
		return sendPostRequest(Constants.SERVER_PUSH, post.getList());
	}

	// サーバー時刻との差を保存する
	public static void setTimeGap(Context context, Date serverDate) {
		// The gap is positive when the server is ahead. For example, a server time of 10:00:05
		// against a device time of 10:00:00 gives 5000 ms.
		long gap = serverDate.getTime() - System.currentTimeMillis();
		PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(KEY_TIME_GAP, gap).apply();
	}

	// サーバー時刻で補正した現在時刻
	public static Date getCorrectedTime(Context context) {
		long gap = PreferenceManager.getDefaultSharedPreferences(context).getLong(KEY_TIME_GAP, 0);
		// With no saved gap, this is simply the device clock.
		return new Date(System.currentTimeMillis() + gap);
	}

	/**
	 * コンテンツ（選択中の店舗）をチラシに変換する
	 * @param index 一覧での位置（ビューアーの前後移動に使う）
	 */
	public static Chirashi convertContentToChirashi(Content content, int index) {
		// Shop fields come from the content's currently selected shop; title, times, thumbnail and
		// URIs come from the content itself.
		Content.ContentShop shop = content.getCurrentShop();
		Chirashi chirashi = new Chirashi();
		chirashi.chirashiIndex_ = index;
		chirashi.id_ = shop.getChirashiId();
		chirashi.contentId_ = content.getContentId();
		chirashi.title_ = content.getTitle();
		chirashi.publishStartTime_ = content.getPublishStartTime();
		chirashi.publishEndTime_ = content.getPublishEndTime();
		chirashi.publishDisplayTime_ = content.getPublishDisplayTime();
		// Booleans are stored as 1 or 0.
		chirashi.timeShowPermit_ = content.getTimeShowPermit() ? 1 : 0;
		chirashi.thumb_ = content.getThumbnailURI();
		chirashi.contentURI_ = content.getContentURI();
		chirashi.ticker_ = content.getTicker();
		chirashi.shopId_ = shop.getId();
		chirashi.shopName_ = shop.getName();
		chirashi.categoryId_ = shop.getCategoryId();
		chirashi.newShop_ = shop.getNewShopFlag() ? 1 : 0;
		chirashi.minichira_ = shop.hasMini() ? 1 : 0;
		chirashi.groupId_ = "";
		return chirashi;
	}

	public static ArrayList<Chirashi> convertContentToChirashiList(ArrayList<Content> contents) {
		ArrayList<Chirashi> chirashis = new ArrayList<Chirashi>(contents.size());
		for (int i = 0; i < contents.size(); i++) {
			// Each chirashi gets its position in the list as its index.
			chirashis.add(convertContentToChirashi(contents.get(i), i));
		}
		return chirashis;
	}

	// 世界測地系→日本測地系
	public static double convertToTokyoLatitude(double lat, double lng) {
		// Each call converts the whole point, so getting both the latitude and the longitude
		// converts it twice.
		return MyAreaLogic.getTkyLocation(createMyArea(lat, lng)).getLatitude();
	}

	public static double convertToTokyoLongitude(double lat, double lng) {
		return MyAreaLogic.getTkyLocation(createMyArea(lat, lng)).getLongitude();
	}

	private static MyArea createMyArea(double lat, double lng) {
		MyArea area = new MyArea();
		area.setLat(lat);
		area.setLng(lng);
		return area;
	}

	// ▼ダイアログ -----------------------------------------------

	public static ProgressDialog showProgressDialog(Context context) {
		// Cancelable, with no title and the default loading message.
		return showProgressDialog(context, null, context.getString(R.string.message_loading), null);
	}

	public static ProgressDialog showProgressDialog(Context context, String title, String message,
			DialogInterface.OnCancelListener cancelListener) {
		// The dialog is indeterminate and can be canceled with the back key.
		return ProgressDialog.show(context, title, message, true, true, cancelListener);
	}

	public static ProgressDialog showUnCancelableProgressDialog(Context context, String title, String message,
			DialogInterface.OnCancelListener cancelListener) {
		// Same as above, but it cannot be canceled by the user.
		return ProgressDialog.show(context, title, message, true, false, cancelListener);
	}

	public static void dismissProgressDialog(ProgressDialog dialog) {
		// A null dialog or one that is not showing is ignored.
		if (dialog != null && dialog.isShowing()) {
			try {
				dialog.dismiss();
			} catch (IllegalArgumentException e) {
				// 画面が既に閉じている
			}
		}
	}

	/**
	 * @return 常にnull（呼び出し側のフィールドに戻す）
	 */
	public static ProgressDialog endProgressDialog(ProgressDialog dialog) {
		dismissProgressDialog(dialog);
		return null;
	}

	// エラーを表示し、指定があれば閉じる時にActivityを終了する
	public static void showError(Context context, String message, boolean shouldFinish) {
		ViewerUtil.showError(context, message, shouldFinish);
	}

	public static void showErrorNoTitle(Context context, String message, boolean shouldFinish) {
		// With a null retry label, only the close button is shown.
		show(context, message, null, shouldFinish, null, null);
	}

	// 設定エラー（再試行できる）
	public static void showSettingError(Context context, String message, boolean shouldFinish,
			DialogInterface.OnClickListener retryListener) {
		showRetry(context, message, shouldFinish, retryListener, null);
	}

	public static void showRetry(Context context, boolean shouldFinish, DialogInterface.OnClickListener retryListener) {
		// Uses the standard network error message and no dismiss listener.
		showRetry(context, context.getString(R.string.error_msg_network), shouldFinish, retryListener, null);
	}

	public static AlertDialog showRetry(Context context, String message, boolean shouldFinish,
			DialogInterface.OnClickListener retryListener, DialogInterface.OnDismissListener dismissListener) {
		return show(context, message, "再試行", shouldFinish, retryListener, dismissListener);
	}

	public static void showRetry(Context context, String message, String retryLabel, boolean shouldFinish,
			DialogInterface.OnClickListener retryListener) {
		show(context, message, retryLabel, shouldFinish, retryListener, null);
	}

	/**
	 * retryLabelがnullなら閉じるボタンだけ。閉じるボタンでshouldFinishならActivityを終了する。
	 */
	private static AlertDialog show(final Context context, String message, String retryLabel, final boolean shouldFinish,
			DialogInterface.OnClickListener retryListener, DialogInterface.OnDismissListener dismissListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message);
		// The retry button appears only when a label is given. A null listener still lets the
		// button close the dialog.
		if (retryLabel != null) {
			builder.setPositiveButton(retryLabel, retryListener);
		}
		builder.setNegativeButton(R.string.button_name_close, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// When shouldFinish is true, the context must be an Activity or the cast throws
				// ClassCastException.
				if (shouldFinish) {
					((Activity) context).finish();
				}
			}
		});
		// The back key and outside touches cannot close the dialog, so one of its buttons must be
		// used.
		builder.setCancelable(false);
		AlertDialog dialog = builder.create();
		dialog.setOnDismissListener(dismissListener);
		try {
			// If the window is already gone, BadTokenException is caught. The dialog is then
			// returned without being shown or registered with DialogLogic.
			dialog.show();
			DialogLogic.addReference(dialog);
		} catch (WindowManager.BadTokenException e) {
			e.printStackTrace();
		}
		return dialog;
	}

	// ▼表示・View -----------------------------------------------

	/**
	 * 半角を1、全角を2として数え、maxLength以上なら先頭cutLength分で切って".."を付ける
	 */
	public static String getShortText(String text, int maxLength) {
		return getShortText(text, maxLength, maxLength);
	}

	public static String getShortText(String text, int maxLength, int cutLength) {
		int width = 0;
		int cutPoint = -1;
		for (int i = 0; i < text.length(); i++) {
			// Characters up to U+007F count as width 1 and all others as 2.
			width += (text.charAt(i) <= '\u007f') ? 1 : 2;
			// cutPoint is the first index at which the running width goes past cutLength. For
			// example, "abあい" with both limits 4 has widths 1, 2, 4, 6, so cutPoint is 3.
			if (cutPoint < 0 && width > cutLength) {
				cutPoint = i;
			}
		}
		// The text is returned unchanged when its total width fits maxLength or never goes past
		// cutLength. In the example the total of 6 is over 4, so the result is "abあ..".
		if (width <= maxLength || cutPoint < 0) {
			return text;
		}
		return text.substring(0, cutPoint) + "..";
	}

	// 「〜」
	public static String kara() {
		return ViewerUtil.kara();
	}

	public static boolean isTablet(Context context) {
		return ViewerUtil.isTablet(context);
	}

	public static void trySleep(int milliSeconds) {
		ViewerUtil.trySleep(milliSeconds);
	}

	// Bitmapもrecycleする
	public static void cleanupViewWithThumb(View view) {
		ViewerUtil.cleanupViewWithThumb(view);
	}

	/**
	 * ポイント獲得の画像を中央に出してアニメーションさせ、終わったら取り除く
	 */
	public static void startAlliancePointGetAnimation(Activity activity, final RelativeLayout parent, int drawableId, int animId) {
		final ImageView image = new ImageView(activity);
		image.setImageResource(drawableId);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The image is placed in the center of the parent at its own size.
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		parent.addView(image, lp);

		Animation animation = AnimationUtils.loadAnimation(activity, animId);
		animation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				// 描画中に外さないよう次のループで取り除く
				parent.post(new Runnable() {
					public void run() {
						parent.removeView(image);
					}
				});
			}
		});
		image.startAnimation(animation);
	}

	// ▼SiteCatalyst -----------------------------------------------

	// prop55：ログイン状態
	public static String getSiteCatalystLoginSt(Activity activity) {
		// Chooses the login or not-logged-in label from the current login state.
		return activity.getString(LoginStatus.getInstance().hasDone(activity) ? R.string.log_login : R.string.log_not_login);
	}

	/**
	 * SiteCatalystのページ計測。AppMeasurementはスタンドイン（stubs/）で、何も記録しない。
	 */
	public static void trackOverridesCustom(String pageName, String channel, Hashtable<String, Object> vars) {
		new ToastAppMeasurement(QuaretiaApp.getInstance()).track();
	}
}
