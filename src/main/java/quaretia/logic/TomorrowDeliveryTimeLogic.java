/*
 * Mirrors the today logic for tomorrow's delivery time, with three evening hours as candidates and
 * setters suffixed Tm. createDeliveryTime picks an hour with RandomUtil.getNextInt(length) and a
 * minute with getNextInt(60), sets the leave flag on and the not-notice flag off, then saves the
 * record through TomorrowDeliveryTimeDao before returning it.
 */
package quaretia.logic;

import android.content.Context;

import jp.dradelio.kateneshufooappli.dao.TomorrowDeliveryTimeDao;
import quaretia.entities.TomorrowDeliveryTime;
import quaretia.util.RandomUtil;

public class TomorrowDeliveryTimeLogic {

	/**
	 * An index of 1 from getNextInt gives hour 21.
	 */
	private static int[] DELIVERY_TIME_CANDIDATES = {20, 21, 22};

	private TomorrowDeliveryTimeDao tomorrowDeliveryTimeDao;

	public TomorrowDeliveryTimeLogic() {
		tomorrowDeliveryTimeDao = new TomorrowDeliveryTimeDao();
	}

	public TomorrowDeliveryTime getDeliveryHour(Context context) {
		return tomorrowDeliveryTimeDao.getTomorrowDeliveryTime(context);
	}

	public void updateDeliveryHour(Context context, TomorrowDeliveryTime tomorrowDeliveryTime) {
		tomorrowDeliveryTimeDao.updateDeliveryTime(context, tomorrowDeliveryTime);
	}

	public Integer getDeliveryTimeAuto() {
		int index = RandomUtil.getNextInt(DELIVERY_TIME_CANDIDATES.length);
		return DELIVERY_TIME_CANDIDATES[index];
	}

	public Integer getDeliveryMinuteAuto() {
		return RandomUtil.getNextInt(60);
	}

	public TomorrowDeliveryTime createDeliveryTime(Context context) {
		TomorrowDeliveryTime tomorrowDeliveryTime = new TomorrowDeliveryTime();
		tomorrowDeliveryTime.setDeliveryTimeTm(getDeliveryTimeAuto());
		tomorrowDeliveryTime.setLeaveFlagTm(true);
		tomorrowDeliveryTime.setNotNoticeFlagTm(false);
		tomorrowDeliveryTime.setDeliveryMinuteTm(getDeliveryMinuteAuto());

		// Saving here replaces whatever tomorrow record the DAO held, so the returned object is
		// also what getDeliveryHour reads next.
		tomorrowDeliveryTimeDao.updateDeliveryTime(context, tomorrowDeliveryTime);
		return tomorrowDeliveryTime;
	}

}
