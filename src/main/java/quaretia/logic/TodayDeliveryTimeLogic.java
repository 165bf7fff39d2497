/*
 * Picks, reads and stores today's delivery time through TodayDeliveryTimeDao. The hour comes from
 * a fixed list of morning hours, indexed with RandomUtil.getNextInt(length), and the minute is
 * getNextInt(60). createDeliveryTime builds a new record with those values, saves it at once and
 * returns it.
 */
package quaretia.logic;

import android.content.Context;

import jp.dradelio.kateneshufooappli.dao.TodayDeliveryTimeDao;
import quaretia.entities.TodayDeliveryTime;
import quaretia.util.RandomUtil;

public class TodayDeliveryTimeLogic {

	/**
	 * If getNextInt returns 3, the chosen hour is 9.
	 */
	private static int[] DELIVERY_TIME_CANDIDATES = {6, 7, 8, 9, 10, 11, 12};

	private TodayDeliveryTimeDao todayDeliveryTimeDao;

	public TodayDeliveryTimeLogic() {
		todayDeliveryTimeDao = new TodayDeliveryTimeDao();
	}

	public TodayDeliveryTime getDeliveryHour(Context context) {
		return todayDeliveryTimeDao.getTodayDeliveryTime(context);
	}

	public void updateDeliveryHour(Context context, TodayDeliveryTime todayDeliveryTime) {
		todayDeliveryTimeDao.updateDeliveryTime(context, todayDeliveryTime);
	}

	public Integer getDeliveryTimeAuto() {
		int index = RandomUtil.getNextInt(DELIVERY_TIME_CANDIDATES.length);
		return DELIVERY_TIME_CANDIDATES[index];
	}

	public Integer getDeliveryMinuteAuto() {
		return RandomUtil.getNextInt(60);
	}

	public TodayDeliveryTime createDeliveryTime(Context context) {
		TodayDeliveryTime todayDeliveryTime = new TodayDeliveryTime();
		todayDeliveryTime.setDeliveryTime(getDeliveryTimeAuto());
		// New records start with the leave flag on and the not-notice flag off.
		todayDeliveryTime.setLeaveFlag(true);
		todayDeliveryTime.setNotNoticeFlag(false);
		todayDeliveryTime.setDeliveryMinute(getDeliveryMinuteAuto());

		// The record is saved before it is returned, so a later getDeliveryHour reads these
		// values.
		todayDeliveryTimeDao.updateDeliveryTime(context, todayDeliveryTime);
		return todayDeliveryTime;
	}

}
