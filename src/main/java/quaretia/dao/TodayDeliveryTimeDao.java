/*
 * Reads and writes the today delivery-time settings in the app's default SharedPreferences under
 * five keys, copying them to and from a TodayDeliveryTime. getTodayDeliveryTime fills in defaults
 * for missing keys. updateDeliveryTime removes a key when its value is null, so a later read gives
 * that key's default again. These keys differ from TomorrowDeliveryTimeDao's keys, which end in
 * Tm, so both sets can share the same preferences file.
 */
package quaretia.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import quaretia.entities.TodayDeliveryTime;

public class TodayDeliveryTimeDao {

	// Preferencesキー
	private static final String KEY_TD_DELIVERY_TIME = "DeliveryTime";
	private static final String KEY_TD_NOT_NOTICE_FLAG = "DeliveryTimeNotNoticeFlag";
	private static final String KEY_TD_LEAVE_FLAG = "DeliveryTimeLeaveFlag";
	private static final String KEY_TD_DELIVERY_MINUTE = "DeliveryTimeMinute";
	private static final String KEY_NOTICE_FLAG = "DeliveryNoticeFlag";

	/**
	 * 配信時間帯設定データを取得します。
	 * 
	 * @param context Contextオブジェクト
	 * @return 配信時間帯設定データ
	 */
	public TodayDeliveryTime getTodayDeliveryTime(Context context) {

		boolean exists = false;

		TodayDeliveryTime time = new TodayDeliveryTime();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		if (prefs != null) {
			exists = true;

			// Missing keys give a delivery time of 1, a minute of 0, and false for all three
			// flags.
			time.setDeliveryTime(prefs.getInt(KEY_TD_DELIVERY_TIME, 1));
			time.setNotNoticeFlag(prefs.getBoolean(KEY_TD_NOT_NOTICE_FLAG, false));
			time.setLeaveFlag(prefs.getBoolean(KEY_TD_LEAVE_FLAG, false));
			time.setDeliveryMinute(prefs.getInt(KEY_TD_DELIVERY_MINUTE, 0));
			time.setDeliveryNoticeFlag(prefs.getBoolean(KEY_NOTICE_FLAG, false));
		}

		return exists ? time : null;
	}

	/**
	 * 配信時間帯設定情報を更新します。
	 * 
	 * @param context Contextオブジェクト
	 * @param todayDeliveryTime 配信時間帯設定データ
	 */
	public void updateDeliveryTime(Context context, TodayDeliveryTime todayDeliveryTime) {

		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

		// A null value removes the key, so the next read returns its default (1 for the delivery
		// time).
		Integer deliveryTime = todayDeliveryTime.getDeliveryTime();
		if (deliveryTime == null) {
			editor.remove(KEY_TD_DELIVERY_TIME);
		} else {
			editor.putInt(KEY_TD_DELIVERY_TIME, deliveryTime);
		}

		Boolean notNoticeFlag = todayDeliveryTime.getNotNoticeFlag();
		if (notNoticeFlag == null) {
			editor.remove(KEY_TD_NOT_NOTICE_FLAG);
		} else {
			editor.putBoolean(KEY_TD_NOT_NOTICE_FLAG, notNoticeFlag);
		}

		Boolean leaveFlag = todayDeliveryTime.getLeaveFlag();
		if (leaveFlag == null) {
			editor.remove(KEY_TD_LEAVE_FLAG);
		} else {
			editor.putBoolean(KEY_TD_LEAVE_FLAG, leaveFlag);
		}

		Integer deliveryMinute = todayDeliveryTime.getDeliveryMinute();
		if (deliveryMinute == null) {
			editor.remove(KEY_TD_DELIVERY_MINUTE);
		} else {
			editor.putInt(KEY_TD_DELIVERY_MINUTE, deliveryMinute);
		}

		// Unlike the four fields above, the notice flag has no remove branch and is always
		// written.
		editor.putBoolean(KEY_NOTICE_FLAG, todayDeliveryTime.getDeliveryNoticeFlag());

		// commit writes all the puts and removes together, synchronously, before returning.
		editor.commit();
	}
}
