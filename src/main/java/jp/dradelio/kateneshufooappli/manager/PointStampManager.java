/*
 * Records whether the once-a-day point stamp has been pressed, as a 0/1 flag plus the day it
 * applies to, in the default SharedPreferences. The day is the Tokyo date of the server-corrected
 * clock from Common.getCorrectedTime. checkAndReset clears the flag when the stored day differs
 * from today. getStamp does not compare days, so an old 1 remains until checkAndReset runs.
 */
package jp.dradelio.kateneshufooappli.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import jp.dradelio.kateneshufooappli.QuaretiaApp;
import jp.dradelio.kateneshufooappli.util.Common;

/**
 * ポイントスタンプは1日（日本時間、サーバー時刻で補正）に1回。押したかどうかをPreferencesに持つ。
 */
public class PointStampManager {

	private static final String KEY_STAMP = "key_point_stamp_";
	private static final String KEY_STAMP_DAY = "key_point_stamp_day_";

	private static PointStampManager sInstance;

	private Context mContext;

	/**
	 * Lazily created singleton; synchronized so two threads cannot create separate instances.
	 */
	public static synchronized PointStampManager getInstance() {
		if (sInstance == null) {
			sInstance = new PointStampManager();
		}
		return sInstance;
	}

	// 日付が変わっていればスタンプを戻す
	public void checkAndReset(Context context) {
		// The application context is kept instead of the one passed in, so the singleton does not
		// hold on to an activity.
		mContext = context.getApplicationContext();
		// A missing day reads as "", which never equals a date string, so the first run stores 0
		// together with today.
		if (!today().equals(getPref().getString(KEY_STAMP_DAY, ""))) {
			getPref().edit().putInt(KEY_STAMP, 0).putString(KEY_STAMP_DAY, today()).apply();
		}
	}

	// 1:今日は押した
	public int getStamp() {
		return getPref().getInt(KEY_STAMP, 0);
	}

	public void addStamp() {
		// The day is written along with the flag, so a later checkAndReset on the same day keeps
		// the stamp.
		getPref().edit().putInt(KEY_STAMP, 1).putString(KEY_STAMP_DAY, today()).apply();
	}

	// ログアウト時
	public void removeStampKey() {
		getPref().edit().remove(KEY_STAMP).remove(KEY_STAMP_DAY).apply();
	}

	private Context getContext() {
		// Before checkAndReset has run, the Application instance is used as the context.
		return mContext != null ? mContext : QuaretiaApp.getInstance();
	}

	private SharedPreferences getPref() {
		return PreferenceManager.getDefaultSharedPreferences(getContext());
	}

	private String today() {
		// The result is an eight-digit year-month-day string. The zone is fixed, so the device's
		// time zone does not move the day boundary.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.JAPAN);
		format.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
		return format.format(Common.getCorrectedTime(getContext()));
	}
}
