/*
 * Stores login state in the default shared preferences through one lazily made singleton.
 * succeeded sets the flag to "1" and saves the link id, logout sets it back to "0" and removes the
 * id, and addLotsPoint counts up only while the flag is "1". init must run before succeeded, which
 * writes through the context init keeps.
 */
package quaretia.logic;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * ログイン状態（デフォルトのSharedPreferencesに保存。CookieHelper・LoginManagerと同じキー）
 */
public class LoginStatus {

	private static final String KEY_LOGIN_STATUS = "login_status";
	/** 連携ID（tlsc、ログイン時のkateneLinkId） */
	private static final String KEY_TLSC = "key_tpoint_tlsc_";
	/** くじポイント（アカウントが変わるとLoginWebActivityが消す） */
	private static final String KEY_LOTS = "key_tpoint_lots_";

	private static LoginStatus sInstance;

	private Context mContext;

	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized LoginStatus getInstance() {
		if (sInstance == null) {
			sInstance = new LoginStatus();
		}
		return sInstance;
	}

	public boolean hasDone(Context context) {
		// Any value but "1", including a missing key, reads as logged out.
		return "1".equals(getPref(context).getString(KEY_LOGIN_STATUS, "0"));
	}

	// 未ログインなら""
	public String getTlsc(Context context) {
		return getPref(context).getString(KEY_TLSC, "");
	}

	// succeededの前に呼ぶ
	public void init(Context context) {
		// The application context is kept, so the singleton does not hold on to an activity.
		mContext = context.getApplicationContext();
	}

	public void succeeded(String kateneLinkId, Activity activity) {
		getPref(mContext).edit()
				.putString(KEY_LOGIN_STATUS, "1")
				.putString(KEY_TLSC, kateneLinkId)
				.apply();
	}

	/**
	 * The lots count is left as it is; only the flag and the link id change.
	 */
	public void logout(Context context) {
		getPref(context).edit()
				.putString(KEY_LOGIN_STATUS, "0")
				.remove(KEY_TLSC)
				.apply();
	}

	// チラシを見るごとにログイン中ならくじポイントを1加算する
	public void addLotsPoint(Activity activity) {
		if (!hasDone(activity)) return;
		SharedPreferences pref = getPref(activity);
		// Reads the count and writes it plus one: a stored 4 becomes 5, and with no key it starts
		// from 0 and becomes 1.
		pref.edit().putInt(KEY_LOTS, pref.getInt(KEY_LOTS, 0) + 1).apply();
	}

	private static SharedPreferences getPref(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
}
