/*
 * Notice push setting built on PushDeliveryLogic. It is stored in the default SharedPreferences
 * under Constants.KEY_INFO_PUSH_STATUS and sent in the infoFlag field. shouldPushInfo and
 * getStringInfo both read the same stored value, which is 1 when nothing has been stored.
 */
package jp.dradelio.kateneshufooappli.logic;

import android.content.Context;
import android.preference.PreferenceManager;

import jp.dradelio.kateneshufooappli.dao.PushParamListForPost;

import quaretia.constants.Constants;

/**
 * 全体のお知らせのプッシュ配信設定です。設定値はデフォルトのSharedPreferencesに保持し、
 * サーバーへの更新結果はendAPIで受け取ります。
 */
public abstract class InfoDeliveryLogic extends PushDeliveryLogic {

	/** 1:通知する 0:通知しない。未設定は1 */
	private static int getInfoDeliveryStatus(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(Constants.KEY_INFO_PUSH_STATUS, 1);
	}

	public static boolean shouldPushInfo(Context context) {
		// Any stored value other than 1 counts as off.
		return getInfoDeliveryStatus(context) == 1;
	}

	/** info_flagとして送る値（"1"/"0"） */
	public static String getStringInfo(Context context) {
		// The stored int is sent as text, for example 0 becomes "0".
		return "" + getInfoDeliveryStatus(context);
	}

	/**
	 * サーバーのお知らせ配信設定を更新します。サーバーが受け付けた場合だけ端末の設定を変えます。
	 * @param position 1:通知する 0:通知しない
	 */
	public void updateServerInfoDeliveryStatus(Context context, int position) {
		update(context, position);
	}

	@Override
	void setParam(PushParamListForPost plp, String value) {
		plp.infoFlag = value;
	}

	@Override
	void save(Context context, int status) {
		// Written with commit under the same key that getInfoDeliveryStatus reads, so the next
		// check sees the new value.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(Constants.KEY_INFO_PUSH_STATUS, status).commit();
	}
}
