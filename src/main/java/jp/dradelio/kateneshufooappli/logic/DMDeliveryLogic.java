/*
 * DM push setting built on PushDeliveryLogic. It fills the edmFlag field of the push registration
 * and, once the server accepts, writes the value to the default SharedPreferences. Subclasses
 * still provide endAPI to receive the result.
 */
package jp.dradelio.kateneshufooappli.logic;

import android.content.Context;
import android.preference.PreferenceManager;

import jp.dradelio.kateneshufooappli.dao.PushParamListForPost;

/**
 * DM（edm）のプッシュ配信設定です。設定値はデフォルトのSharedPreferencesに保持し、
 * サーバーへの更新結果はendAPIで受け取ります。
 */
public abstract class DMDeliveryLogic extends PushDeliveryLogic {

	/** 1:配信する 0:配信しない。ログインするまでは0 */
	private static final String KEY_EDM = "key_edm_";

	/** edm_flagとして送る値（"1"/"0"） */
	public static String getStringEDM(Context context) {
		// A missing key reads as 0 and is sent as "0"; a stored 1 is sent as "1".
		return "" + PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_EDM, 0);
	}

	/**
	 * サーバーのDM配信設定を更新します。サーバーが受け付けた場合だけ端末の設定を変えます。
	 */
	public void updateServerDMDeliveryStatus(Context context, int status) {
		update(context, status);
	}

	@Override
	void setParam(PushParamListForPost plp, String value) {
		plp.edmFlag = value;
	}

	@Override
	void save(Context context, int status) {
		// commit writes synchronously. Here it runs from onPostExecute on the UI thread.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(KEY_EDM, status).commit();
	}
}
