/*
 * Keeps tomorrow's delivery-time settings in the app's default SharedPreferences under four
 * Tm-suffixed keys, reading them into a TomorrowDeliveryTime and writing them back. Absent keys
 * read as delivery time 1, minute 0 and false flags. On write, a null field removes its key, so
 * the next read returns the default. Unlike the today settings, there is no delivery notice flag.
 */
package jp.dradelio.kateneshufooappli.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import quaretia.entities.TomorrowDeliveryTime;

public class TomorrowDeliveryTimeDao {
	
	/**
	 * The Tm suffix keeps these apart from the same-named today keys stored in the same
	 * preferences file.
	 */
	private static final String KEY_TM_DELIVERY_TIME = "DeliveryTimeTm";
	private static final String KEY_TM_NOT_NOTICE_FLAG = "DeliveryTimeNotNoticeFlagTm";
	private static final String KEY_TM_LEAVE_FLAG = "DeliveryTimeLeaveFlagTm";
	private static final String KEY_TM_DELIVERY_MINUTE = "DeliveryTimeMinuteTm";
	
	/** 翌日の配信表示時間の取得 */
	public TomorrowDeliveryTime getTomorrowDeliveryTime(Context context) {
		// Becomes true once the preferences have been read; only then is the object returned
		// instead of null.
		boolean isNull = false;
		TomorrowDeliveryTime tomorrowDeliveryTime = new TomorrowDeliveryTime();

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		if (sharedPref != null) {
			isNull = true;
			tomorrowDeliveryTime.setDeliveryTimeTm(sharedPref.getInt(KEY_TM_DELIVERY_TIME, 1));
			tomorrowDeliveryTime.setNotNoticeFlagTm(sharedPref.getBoolean(KEY_TM_NOT_NOTICE_FLAG, false));
			tomorrowDeliveryTime.setLeaveFlagTm(sharedPref.getBoolean(KEY_TM_LEAVE_FLAG, false));
			tomorrowDeliveryTime.setDeliveryMinuteTm(sharedPref.getInt(KEY_TM_DELIVERY_MINUTE, 0));
		}

		if (isNull) {
			return tomorrowDeliveryTime;
		} else {
			return null;
		}
	}

	/** 翌日の配信表示時間の更新 */
	public void updateDeliveryTime(Context context, TomorrowDeliveryTime tomorrowDeliveryTime) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPref.edit();
		Integer deliveryTime = tomorrowDeliveryTime.getDeliveryTimeTm();
		// A null deliveryTime removes the key, so a later read yields the default of 1 rather than
		// a stale value.
		if (deliveryTime == null) {
			editor.remove(KEY_TM_DELIVERY_TIME);
		} else {
			editor.putInt(KEY_TM_DELIVERY_TIME, deliveryTime);
		}
		Boolean notNoticeFlag = tomorrowDeliveryTime.getNotNoticeFlagTm();
		if (notNoticeFlag == null) {
			editor.remove(KEY_TM_NOT_NOTICE_FLAG);
		} else {
			editor.putBoolean(KEY_TM_NOT_NOTICE_FLAG, notNoticeFlag);
		}
		Boolean leaveFlag = tomorrowDeliveryTime.getLeaveFlagTm();
		if (leaveFlag == null) {
			editor.remove(KEY_TM_LEAVE_FLAG);
		} else {
			editor.putBoolean(KEY_TM_LEAVE_FLAG, leaveFlag);
		}
		Integer deliveryMinute = tomorrowDeliveryTime.getDeliveryMinuteTm();
		if (deliveryMinute == null) {
			editor.remove(KEY_TM_DELIVERY_MINUTE);
		} else {
			editor.putInt(KEY_TM_DELIVERY_MINUTE, deliveryMinute);
		}
		
		// apply commits the edits in memory at once and writes them to disk in the background.
		editor.apply();
	}
}
