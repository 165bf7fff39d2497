/*
 * Reads and writes the tomorrow delivery-time settings in the default SharedPreferences, copying
 * them to and from a TomorrowDeliveryTime. Its four keys end in Tm, which keeps them apart from
 * TodayDeliveryTimeDao's keys in the same preferences file; unlike that class, it has no
 * notice-flag key. A null field makes updateDeliveryTime remove that key, so the next
 * getTomorrowDeliveryTime returns the default for it.
 */
package quaretia.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import quaretia.entities.TomorrowDeliveryTime;

public class TomorrowDeliveryTimeDao {

	// Preferencesキー
	private static final String KEY_TM_DELIVERY_TIME = "DeliveryTimeTm";
	private static final String KEY_TM_NOT_NOTICE_FLAG = "DeliveryTimeNotNoticeFlagTm";
	private static final String KEY_TM_LEAVE_FLAG = "DeliveryTimeLeaveFlagTm";
	private static final String KEY_TM_DELIVERY_MINUTE = "DeliveryTimeMinuteTm";

	/**
	 * 配信時間帯設定データを取得します。
	 * 
	 * @param context Contextオブジェクト
	 * @return 配信時間帯設定データ
	 */
	public TomorrowDeliveryTime getTomorrowDeliveryTime(Context context) {

		boolean exists = false;

		TomorrowDeliveryTime time = new TomorrowDeliveryTime();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		if (prefs != null) {
			exists = true;

			// Missing keys give a time of 1, a minute of 0, and false for both flags.
			time.setDeliveryTimeTm(prefs.getInt(KEY_TM_DELIVERY_TIME, 1));
			time.setNotNoticeFlagTm(prefs.getBoolean(KEY_TM_NOT_NOTICE_FLAG, false));
			time.setLeaveFlagTm(prefs.getBoolean(KEY_TM_LEAVE_FLAG, false));
			time.setDeliveryMinuteTm(prefs.getInt(KEY_TM_DELIVERY_MINUTE, 0));
		}

		return exists ? time : null;
	}

	/**
	 * 配信時間帯設定情報を更新します。
	 * 
	 * @param context Contextオブジェクト
	 * @param tomorrowDeliveryTime 配信時間帯設定データ
	 */
	public void updateDeliveryTime(Context context, TomorrowDeliveryTime tomorrowDeliveryTime) {

		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

		// A null value removes the key rather than storing a placeholder, so a later read falls
		// back to its default.
		Integer deliveryTimeTm = tomorrowDeliveryTime.getDeliveryTimeTm();
		if (deliveryTimeTm == null) {
			editor.remove(KEY_TM_DELIVERY_TIME);
		} else {
			editor.putInt(KEY_TM_DELIVERY_TIME, deliveryTimeTm);
		}

		Boolean notNoticeFlagTm = tomorrowDeliveryTime.getNotNoticeFlagTm();
		if (notNoticeFlagTm == null) {
			editor.remove(KEY_TM_NOT_NOTICE_FLAG);
		} else {
			editor.putBoolean(KEY_TM_NOT_NOTICE_FLAG, notNoticeFlagTm);
		}

		Boolean leaveFlagTm = tomorrowDeliveryTime.getLeaveFlagTm();
		if (leaveFlagTm == null) {
			editor.remove(KEY_TM_LEAVE_FLAG);
		} else {
			editor.putBoolean(KEY_TM_LEAVE_FLAG, leaveFlagTm);
		}

		Integer deliveryMinuteTm = tomorrowDeliveryTime.getDeliveryMinuteTm();
		if (deliveryMinuteTm == null) {
			editor.remove(KEY_TM_DELIVERY_MINUTE);
		} else {
			editor.putInt(KEY_TM_DELIVERY_MINUTE, deliveryMinuteTm);
		}

		// Every put and remove above is applied by this one synchronous commit.
		editor.commit();
	}
}
