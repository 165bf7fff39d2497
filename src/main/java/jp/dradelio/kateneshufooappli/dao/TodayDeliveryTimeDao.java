/*
 * Keeps today's delivery-time settings in the app's default SharedPreferences under five keys,
 * reading them into a TodayDeliveryTime and writing them back. Absent keys read as defaults:
 * delivery time 1, minute 0 and false for each flag. On write, a null field removes its key so the
 * next read falls back to that default; the delivery notice flag is always written.
 */
package jp.dradelio.kateneshufooappli.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import quaretia.entities.TodayDeliveryTime;

public class TodayDeliveryTimeDao {
	
	/**
	 * These keys differ from the Tm-suffixed keys in TomorrowDeliveryTimeDao, so both share the
	 * default preferences file without clashing.
	 */
	private static final String KEY_TD_DELIVERY_TIME = "DeliveryTime";
	private static final String KEY_TD_NOT_NOTICE_FLAG = "DeliveryTimeNotNoticeFlag";
	private static final String KEY_TD_LEAVE_FLAG = "DeliveryTimeLeaveFlag";
	private static final String KEY_TD_DELIVERY_MINUTE = "DeliveryTimeMinute";
    private static final String KEY_NOTICE_FLAG = "DeliveryNoticeFlag";

	/** 当日の配信表示時間の取得 */
	public TodayDeliveryTime getTodayDeliveryTime(Context context) {
		// Set to true once the preferences have been read; only then is the filled object
		// returned, and otherwise null.
		boolean isNull = false;
		TodayDeliveryTime todayDeliveryTime = new TodayDeliveryTime();

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		if (sharedPref != null) {
			isNull = true;
			todayDeliveryTime.setDeliveryTime(sharedPref.getInt(KEY_TD_DELIVERY_TIME, 1));
			todayDeliveryTime.setNotNoticeFlag(sharedPref.getBoolean(KEY_TD_NOT_NOTICE_FLAG, false));
			todayDeliveryTime.setLeaveFlag(sharedPref.getBoolean(KEY_TD_LEAVE_FLAG, false));
			todayDeliveryTime.setDeliveryMinute(sharedPref.getInt(KEY_TD_DELIVERY_MINUTE, 0));
            todayDeliveryTime.setDeliveryNoticeFlag(sharedPref.getBoolean(KEY_NOTICE_FLAG, false));
		}

		if (isNull) {
			return todayDeliveryTime;
		} else {
			return null;
		}
	}
	
	/** 当日の配信表示時間の更新 */
	public void updateDeliveryTime(Context context, TodayDeliveryTime todayDeliveryTime) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPref.edit();
		Integer deliveryTime = todayDeliveryTime.getDeliveryTime();
		// Removing the key rather than writing a value makes the next getTodayDeliveryTime return
		// the default of 1.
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
        // Written with no null branch, so this key is never removed by this method.
        editor.putBoolean(KEY_NOTICE_FLAG, todayDeliveryTime.getDeliveryNoticeFlag());
		// apply updates the in-memory preferences at once and writes to disk in the background.
		editor.apply();
	}
}
