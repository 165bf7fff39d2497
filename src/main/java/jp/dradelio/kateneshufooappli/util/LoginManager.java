/*
 * Runs the login check and keeps the stored login data. checkLoginStatusWithUrl asks the server
 * for the user status and accepts a logged-in answer. Otherwise it tries autoLogin with the saved
 * data, or falls back to launchLoginView. autoLogin uses the token flow when isTcid finds the
 * legacy pair empty and the id/password flow otherwise; each reports to the listener unless the
 * activity is gone, and failures may show a dialog whose close button opens the login screen. A
 * Timer can repeat the check after a fixed run time. init must run before getInstance, because the
 * one shared instance reads its preferences through the context set there.
 */
package jp.dradelio.kateneshufooappli.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.dradelio.kateneshufooappli.LoginWebActivity;
import jp.dradelio.kateneshufooappli.R;
import jp.dradelio.kateneshufooappli.QuaretiaApp;
import jp.dradelio.kateneshufooappli.api.APICheckStatus;
import jp.dradelio.kateneshufooappli.api.APILogin;
import jp.dradelio.kateneshufooappli.helper.CookieHelper;
import jp.dradelio.kateneshufooappli.manager.PointStampManager;

import org.json.JSONException;

import quaretia.logic.LoginStatus;
import quaretia.util.Logger;
import quaretia.util.StringUtils;

/**
 * Holds both login modes in the default shared preferences: the legacy id/password pair, stored
 * through EncryptionManagerV2, and the TCID token set, stored as plain strings. A legacy pair with
 * both values empty counts as TCID mode.
 */
public class LoginManager {
	private static final String KEY_ACCESS_TOKEN = "key_access_Token";
	private static final String KEY_REFRESH_TOKEN = "key_refresh_token";
	private static final String KEY_KATENE_LINKID = "key_katene_linkid";
	private static final String KEY_TCID_JSESSIONID = "key_tcid_jsessionid";
	private static final String KEY_TCID_AUTO_LOGIN = "key_tcid_auto_login";
	/**
	 * Also written directly by logout and by the status check, where it holds userStatus or
	 * detailStatus from the server.
	 */
	private static final String KEY_USER_STATUS = "user_status";

	public static final String KEY_LOGIN_ID_V2 = "loginIDV2";
	public static final String KEY_LOGIN_PASSWORD_V2 = "passwdV2";

	/**
	 * Each key gets its own encryptor, obtained under the same name as the preference key it
	 * serves.
	 */
	private final EncryptionManagerV2 mEncManagerForLoginId;
	private final EncryptionManagerV2 mEncManagerForPassword;

	/**
	 * Compared with the legacy login's statusCode; a match shows the server message and opens the
	 * login screen when the dialog is closed.
	 */
	private static final String TCID_MIGRATION_HAS_DONE = "023";

	private static LoginManager mInstance;
	public static Context mContext;

	private SharedPreferences mPref;

	public static final int ENABLE_AUTO_LOGIN = 0;

	/**
	 * Must run before the first getInstance call, because the constructor reads mContext; a later
	 * call changes mContext but not the preferences already held by the instance.
	 */
	public static void init(final Context context) {
		mContext = context;
	}

	private LoginManager() {
		mPref = PreferenceManager.getDefaultSharedPreferences(mContext);
		mEncManagerForLoginId = EncryptionManagerV2.getInstance(mContext, KEY_LOGIN_ID_V2);
		mEncManagerForPassword = EncryptionManagerV2.getInstance(mContext, KEY_LOGIN_PASSWORD_V2);
	}

	/**
	 * Builds the one instance on the first call and returns that same instance afterwards.
	 */
	public static LoginManager getInstance() {
		if (mInstance == null) {
			mInstance = new LoginManager();
		}
		return mInstance;
	}

	/**
	 * Only the encrypted form reaches the preferences; getLoginId reverses it with the same
	 * encryptor.
	 */
	public void setLoginId(String loginId) {
		Logger.debug("暗号化前 loginId: " + loginId);
		loginId = mEncManagerForLoginId.encrypt(loginId);
		Logger.debug("暗号化後 loginId: " + loginId);
		mPref.edit().putString(KEY_LOGIN_ID_V2, loginId).apply();
	}

	/**
	 * An absent key reaches decrypt as null, and EncryptionManagerV2 decides what comes back.
	 */
	public String getLoginId() {
		String loginId = mPref.getString(KEY_LOGIN_ID_V2, null);
		loginId = mEncManagerForLoginId.decrypt(loginId);
		Logger.debug("復号後 loginId: " + loginId);
		return loginId;
	}

	public void setLoginPassword(String loginPassword) {
		loginPassword = mEncManagerForPassword.encrypt(loginPassword);
		Logger.debug("暗号化後 loginPassword: " + loginPassword);
		mPref.edit().putString(KEY_LOGIN_PASSWORD_V2, loginPassword).apply();
	}

	public String getLoginPassword() {
		String loginPassword = mPref.getString(KEY_LOGIN_PASSWORD_V2, null);
		loginPassword = mEncManagerForPassword.decrypt(loginPassword);
		return loginPassword;
	}

	/**
	 * TCID認証ログインか判定
	 * @return true:TCID認証ログイン, false:旧ログイン
	 */
	public boolean isTcid() {
		String id = getLoginId();
		String password = getLoginPassword();
		// Both must be empty: a stored id without a password, or the reverse, still counts as the
		// legacy mode.
		if (StringUtils.isEmpty(id) && StringUtils.isEmpty(password)) {
			return true;
		}
		return false;
	}

	/**
	 * TCID認証ログイン時のログインデータを登録
	 * @param uri リダイレクトUrl
	 * @param jshessionid jsesseionidcookieに登録するjshessionidの値
	 */
	public void setTcidLoginData(Uri uri, String jshessionid) {
		// getQueryParameter gives null for a missing parameter, and putString with null removes
		// the key, so that getter then returns "" and isTcidLogin gives false.
		setTcidLoginData(uri.getQueryParameter("accessToken"), uri.getQueryParameter("refreshToken"),
				uri.getQueryParameter("kateneLinkId"), uri.getQueryParameter("jsessionid"),
				uri.getQueryParameter("userStatus"));

		// The cookie list holds the caller's value first, then one built from the URI's jsessionid
		// parameter.
		List<String> jshessionids = new ArrayList<String>();
		jshessionids.add(jshessionid);
		jshessionids.add("JSESSIONID="+ uri.getQueryParameter("jsessionid"));
		CookieHelper.bakeKateneCookie(jshessionids);
	}

	/**
	 * TCID認証ログイン時のログインデータを登録
	 * @param accessToken アクセストークン
	 * @param refreshToken 更新時に使用するトークン
	 * @param kateneLinkId カテネリンクID
	 * @param jsessionid jsesseionidcookieに登録するjshessionidの値
	 * @param userStatus ユーザーステータス
	 */
	public void setTcidLoginData(String accessToken, String refreshToken, String kateneLinkId, String jsessionid, String userStatus) {
		setTcidAccessToken(accessToken);
		setTcidRefreshToken(refreshToken);
		setTcidKateneLinkId(kateneLinkId);
		setTcidJSessionId(jsessionid);
		setTcidUserStatus(userStatus);
	}

	/**
	 * TCID認証ログアウト時のログイン情報初期化
	 */
	public void logoutTcid() {
		// Writes empty strings rather than removing keys; isTcidLogin treats both the same way, as
		// logged out.
		setTcidAccessToken("");
		setTcidRefreshToken("");
		setTcidKateneLinkId("");
		setTcidJSessionId("");
		setTcidUserStatus("");
	}

	public void setTcidAccessToken(String accessToken) {
		mPref.edit().putString(KEY_ACCESS_TOKEN, accessToken).apply();
	}

	public String getTcidAccessToken() {
		return mPref.getString(KEY_ACCESS_TOKEN, "");
	}

	public void setTcidRefreshToken(String refreshToken) {
		mPref.edit().putString(KEY_REFRESH_TOKEN, refreshToken).apply();
	}

	public String getRefreshToken() {
		return mPref.getString(KEY_REFRESH_TOKEN, "");
	}

	public void setTcidKateneLinkId(String kateneLinkId) {
		mPref.edit().putString(KEY_KATENE_LINKID, kateneLinkId).apply();
	}

	public String getTcidKateneLinkId() {
		return mPref.getString(KEY_KATENE_LINKID, "");
	}

	public void setTcidJSessionId(String jsessionid) {
		mPref.edit().putString(KEY_TCID_JSESSIONID, jsessionid).apply();
	}

	public String getTcidJSessionId() {
		return mPref.getString(KEY_TCID_JSESSIONID, "");
	}

	/**
	 * tcid認証でログイン済みか判定
	 * @return true:ログイン済み false:未ログイン
	 */
	public boolean isTcidLogin() {
		String accessToken = getTcidAccessToken();
		String refreshToken = getRefreshToken();
		String kateneLinkId = getTcidKateneLinkId();
		String jsesseionid = getTcidJSessionId();
		String userStatus = getTcidUserStatus();
		// Logged in only when all five values are non-empty; one empty value, such as the user
		// status cleared by logout, gives false.
		if (accessToken.isEmpty() ||
				refreshToken.isEmpty() ||
				kateneLinkId.isEmpty() ||
				jsesseionid.isEmpty() ||
				userStatus.isEmpty()) {
			return false;
		}
		return true;
	}

	/**
	 * ユーザーステータスを保存
	 * @param userStatus
	 */
	public void setTcidUserStatus(String userStatus) {
		mPref.edit().putString(KEY_USER_STATUS, userStatus).apply();
	}

	public String getTcidUserStatus() {
		return mPref.getString(KEY_USER_STATUS, "");
	}

	/**
	 * 自動ログイン設定を保存
	 * @param autoLogin ENABLE_AUTO_LOGIN:設定
	 */
	public void setTcidAutoLogin(int autoLogin) {
		mPref.edit().putInt(KEY_TCID_AUTO_LOGIN, autoLogin).apply();
	}

	/**
	 * 自動ログインするかのステータスを取得
	 * @return ENABLE_AUTO_LOGIN:設定
	 */
	public int getTcidAutoLogin() {
		// The default 0 equals ENABLE_AUTO_LOGIN, so auto login counts as on until some other
		// value has been saved.
		return mPref.getInt(KEY_TCID_AUTO_LOGIN, 0);
	}

	/**
	 * 自動ログイン設定状態を取得
	 * @return true:設定 false:未設定
	 */
	public boolean isTcidAutoLogin() {
		if (getTcidAutoLogin() == ENABLE_AUTO_LOGIN) {
			return true;
		}
		return false;
	}

	/**
	 * 旧バージョンのログインデータを削除
	 */
	public void deleteLegacyLoginData() {
		// Stores encrypted empty values through the normal setters instead of removing the keys.
		this.setLoginId("");
		this.setLoginPassword("");
	}

	/**
	 * ログアウト時のログイン情報の初期化
	 */
	public void logout() {
		Logger.debug("Login Manager Logout()");
		// isTcid must run before deleteLegacyLoginData below, because it reads the pair that step
		// empties. With a legacy pair present the tokens stay, but the user status is still
		// cleared at the end.
		if (isTcid()) {
			logoutTcid();
		}
		deleteLegacyLoginData();
		LoginStatus.getInstance().logout(QuaretiaApp.getInstance());
		CookieHelper.deleteKateneCookiesForLogout();
		PointStampManager.getInstance().removeStampKey();
		// login_status is stored as the string "0", not as an int.
		mPref.edit().putString("login_status", "0").apply();
		mPref.edit().putString(KEY_USER_STATUS, "").apply();
	}
	/**
	 * セッションタイムアウトチェック用のTimer
	 */
	private Timer mTimer;

	/**
	 * セッションタイムアウト
	 */
	private static final int FINISH_TIME = 1200000 / 1000;

	/**
	 * セッションタイムアウトチェック用処理時間のカウンター
	 */
	private float mLaptime = 0.0f;

	/**
	 * Gets true when the check or the auto login ends logged in; on failure it gets false or the
	 * current LoginStatus.hasDone result.
	 */
	public interface OnLoginStatusCheckListener {
		public void onCheckLoginStatusCompleted(boolean isLogin);
	}

	/**
	 * 20分毎にログインしているか確認して、ログインしていなかったらログインViewを起動しているTimerを開始する
	 */
	public void startCheckLoginStatusTimer(final Activity activity, final OnLoginStatusCheckListener listener) {
		// Each call makes a new Timer and stores it in mTimer; stopCheckLoginStatusTimer cancels
		// only the one stored last.
		mTimer = new Timer();
		long delay = 100;
		long interval = 100;
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Runs every 100 ms on the Timer thread and adds 0.1 seconds, so FINISH_TIME of
				// 1200 is reached after about 12000 runs, which is 20 minutes.
				mLaptime += 0.1;
				BigDecimal bd = new BigDecimal(mLaptime);
				// Rounding to one decimal place makes a float sum such as 1199.99 compare as
				// 1200.0.
				bd = bd.setScale(1, BigDecimal.ROUND_HALF_UP);
				float time = bd.floatValue();
				//取得した時間がセッションタイムアウト以上の場合、ログイン状態か確認してログインViewを起動する
				if (FINISH_TIME <= time) {
					Logger.debug("20分毎のセッションタイムアウトチェック");
					// Passes 9 as keyActivity, which ends up in the "Activity" extra if the login
					// screen is opened.
					checkLoginStatus(activity, 9, listener);
					// Only this reset clears the counter; stopping the timer keeps mLaptime, so a
					// later start continues the old count.
					mLaptime = 0;
				}
			}
		}, delay, interval);
	}

	/**
	 * Does nothing when no timer is stored; the field is nulled after cancel, so a second call
	 * returns at once.
	 */
	public void stopCheckLoginStatusTimer() {
		if (mTimer == null) {
			return;
		}
		mTimer.cancel();
		mTimer = null;
	}


	/**
	 * With no URL, the login screen gets no "key_url_" extra.
	 */
	public void checkLoginStatus(final Activity activity, final int keyActivity, final OnLoginStatusCheckListener listener) {
		checkLoginStatusWithUrl(activity, keyActivity, null, listener);
	}

	public void checkLoginStatusWithUrl(final Activity activity, final int keyActivity, final String keyUrl, final OnLoginStatusCheckListener listener) {
		new APICheckStatus(new APICheckStatus.APICheckStatusHolder() {
			@Override
			public void endAPICheckStatus(String userStatus, String detailStatus, Exception e) {
				// If the activity is gone, the result is dropped and the listener is not called.
				if (activity == null || activity.isFinishing()) {
					return;
				}
				LoginManager manager = LoginManager.getInstance();
				// The raw userStatus is saved first, on every path, even when it is empty or "0".
				setTcidUserStatus(userStatus);
				// Logged in only when the status is non-empty, not "0", and LoginStatus reports a
				// finished login. The listener is called directly on this branch, so it must not
				// be null here.
				if (!StringUtils.isEmpty(userStatus) && !userStatus.equals("0")
						&& LoginStatus.getInstance().hasDone(activity)) {
					setTcidUserStatus(detailStatus);
					listener.onCheckLoginStatusCompleted(true);
				} else {
					final String loginID = getLoginId();
					final String password = getLoginPassword();
					// && binds tighter than ||, so auto login runs when the setting is on or both
					// legacy values are non-empty. The else below needs a saved value other than
					// ENABLE_AUTO_LOGIN and at least one empty legacy value.
					if (manager.isTcidAutoLogin() || StringUtils.isNotEmpty(loginID) && StringUtils.isNotEmpty(password)) {
						autoLogin(activity, keyActivity, keyUrl, listener);
					} else {
						// The listener is not called on this branch.
						launchLoginView(activity, keyActivity, keyUrl);
					}
				}
			}
		}).start();
	}

	/**
	 * 保存済みのログイン情報で自動ログインする
	 */
	private void autoLogin(final Activity activity, final int keyActivity, final String keyUrl, final OnLoginStatusCheckListener listener) {
		final String loginID = getLoginId();
		final String password = getLoginPassword();
		// The credentials are read above, before the cookies are cleared; the mode check below
		// uses the same legacy pair.
		CookieHelper.deleteKateneCookiesForLogout();
		if (getInstance().isTcid()) {
			new APILogin(new APILogin.APITcidLoginSessionHolder() {
				@Override
				public void endAPITcidLoginSession(String kateneLinkId, String userStatus,
												   String jsessionid, String accessToken,
												   String refreshToken, String responseCode,
												   String responseMessage, Exception e) {
					if (activity == null || activity.isFinishing()) {
						return;
					}
					//サーバーが不明なエラーを返した場合はエラーメッセージを表示
					if (e instanceof JSONException) {
						// On a parse failure, a dialog appears only if the server sent a message,
						// and it does not open the login screen; the listener gets the
						// LoginStatus.hasDone result.
						if (StringUtils.isNotEmpty(responseMessage)) {
							showFailedLoginDialog(activity, keyActivity, keyUrl, responseMessage, false);
						}
						onCheckStatusCompleted(LoginStatus.getInstance().hasDone(QuaretiaApp.getInstance()), listener);
						return;
					}
					//正常に自動ログインに成功した場合、ログインデータを保存する
					else if (StringUtils.isEmpty(responseCode) &&
							StringUtils.isEmpty(responseMessage)) {
						// Empty responseCode and responseMessage mean success: the cookie is set,
						// the five token values are saved, and LoginStatus is initialised and
						// marked as succeeded with the link id.
						CookieHelper.setAppTcidLoginCookie();
						LoginManager.getInstance().setTcidLoginData(accessToken, refreshToken,
								kateneLinkId, jsessionid, userStatus);
						LoginStatus manager = LoginStatus.getInstance();
						manager.init(activity);
						manager.succeeded(kateneLinkId, activity);
						onCheckStatusCompleted(true, listener);
					}
					else {
						// Any other response shows the message, and closing the dialog opens the
						// login screen, which also runs logout.
						showFailedLoginDialog(activity, keyActivity, keyUrl, responseMessage, true);
						onCheckStatusCompleted(false, listener);
					}
				}

			}).startTcidAutoLogin();
		}
		//旧ログイン
		else {
			new APILogin(new APILogin.APILoginHolder() {
				@Override
				public void endAPILogin(String kateneLinkId, String jsessionid, String statusCode, String errorMessage, Exception e) {
					if (activity == null || activity.isFinishing()) {
						return;
					}
					// Handles a parse failure the same way as the token path above.
					if (e instanceof JSONException) {
						if (StringUtils.isNotEmpty(errorMessage)) {
							showFailedLoginDialog(activity, keyActivity, keyUrl, errorMessage, false);
						}
						onCheckStatusCompleted(LoginStatus.getInstance().hasDone(QuaretiaApp.getInstance()), listener);
						return;
					}
					if (StringUtils.isNotEmpty(statusCode) && statusCode.equals(TCID_MIGRATION_HAS_DONE)) {
						showFailedLoginDialog(activity, keyActivity, keyUrl, errorMessage, true);
						onCheckStatusCompleted(false, listener);
					} else {
						// A non-empty link id counts as success and goes to
						// CookieHelper.setAppLogin with the credentials read at the start.
						if (StringUtils.isNotEmpty(kateneLinkId)) {
							CookieHelper.setAppLogin(kateneLinkId, jsessionid, loginID, password, activity);
							onCheckStatusCompleted(true, listener);
						} else {
							// Without a link id, the login screen opens at once and no dialog is
							// shown.
							launchLoginView(activity, keyActivity, keyUrl);
							onCheckStatusCompleted(false, listener);
						}
					}
				}
			}).start(loginID, password);
		}
	}

	/**
	 * A null listener is allowed here, unlike the direct call in checkLoginStatusWithUrl.
	 */
	private void onCheckStatusCompleted(boolean isLaunchLoginView, OnLoginStatusCheckListener listener) {
		if (listener != null) {
			listener.onCheckLoginStatusCompleted(isLaunchLoginView);
		}
	}

	/**
	 * ログインに失敗した際にダイアログを表示して、ログインを求める
	 * @param message
	 *            表示させるメッセージ
	 */
	private void showFailedLoginDialog(final Activity activity, final int keyActivity, final String keyUrl, final String message, final boolean isLaunchLoginView) {
		// Only the close button reacts; isLaunchLoginView decides whether it opens the login
		// screen.
		new AlertDialog.Builder(activity)
				.setMessage(message)
				.setNegativeButton(R.string.button_name_close, new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (isLaunchLoginView) {
							launchLoginView(activity, keyActivity, keyUrl);
						}
					}
				})
				.create()
				.show();
	}

	/**
	 * LoginViewを起動する
	 * @param keyActivity onActivityResultで判別するための値
	 */
	private void launchLoginView(Activity activity, int keyActivity, String keyUrl) {
		// logout runs first, so the stored login data is reset before the login screen starts.
		logout();
		Intent intent = new Intent(activity, LoginWebActivity.class);
		intent.putExtra("Activity", keyActivity);
		if (!StringUtils.isEmpty(keyUrl)) {
			intent.putExtra("key_url_", keyUrl);
		}
		// The request code is always 0; the "Activity" extra is what tells requests apart.
		activity.startActivityForResult(intent, 0);
	}
}
