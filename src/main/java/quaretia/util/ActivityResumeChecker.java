/*
 * Decides from a static last-pause time whether a paused screen can resume as it is or should be
 * refreshed. A pause stays valid for one hour, and it also expires once 06:00 has passed if the
 * pause came before 06:00 today. updateLastPauseDate records a pause and clearLastPauseDate resets
 * it.
 */
package quaretia.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ActivityResumeChecker {

	public static Date lastPauseDate;
	
	public static void clearLastPauseDate() {
		lastPauseDate = null;
	}
	
	public static void updateLastPauseDate() {
		lastPauseDate = new Date();
	}

	/**
	 * 	更新要チェック
	 * @return　true　更新しない。　false 更新する
	 */
	public static boolean isAliveActivity() {
		// No recorded pause, whether never paused or cleared, means no refresh is needed.
		if ( lastPauseDate == null)
			return true;
		
		SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss", Locale.JAPANESE);

		Calendar cNow = Calendar.getInstance();	// 現在の時間
		Calendar cLimit = Calendar.getInstance();	// 有効期限付きの時間
		Calendar cLastPause = Calendar.getInstance(); // 最終pause時間
		
		cLastPause.setTime(lastPauseDate);
		
		try {
			// Parsing "01:00:00" yields 1 hour, 0 minutes and 0 seconds, which are added to the
			// pause time to give the expiry.
			cLimit.setTime(sdf.parse("01:00:00"));
			cLastPause.add(Calendar.HOUR_OF_DAY, cLimit.get(Calendar.HOUR_OF_DAY));
			cLastPause.add(Calendar.MINUTE, cLimit.get(Calendar.MINUTE));
			cLastPause.add(Calendar.SECOND, cLimit.get(Calendar.SECOND));
		} catch (ParseException e) {
			// 初期値3時間
			cLastPause.add(Calendar.HOUR_OF_DAY, 3);
		}
		
		if (cNow.after(cLastPause)) // 有効時間切れ
			return false;
		
		cLimit = Calendar.getInstance();
		cLastPause = Calendar.getInstance(); // 本日の基準時刻
		
		try {
			cLimit.setTime(sdf.parse("06:00:00"));
			cLastPause.set(Calendar.HOUR_OF_DAY, cLimit.get(Calendar.HOUR_OF_DAY));
			cLastPause.set(Calendar.MINUTE, cLimit.get(Calendar.MINUTE));
			cLastPause.set(Calendar.SECOND, cLimit.get(Calendar.SECOND));
		} catch (ParseException e) {
			// 初期値6時
			cLastPause.set(Calendar.HOUR_OF_DAY, 6);
			cLastPause.set(Calendar.MINUTE, 0);
			cLastPause.set(Calendar.SECOND, 0);
		}

		if (!cNow.after(cLastPause))// 現在が06時より前
			return true;
		
		// For example, a pause at 05:30 checked at 06:10 is within the hour and after 06:00, but
		// the pause precedes 06:00, so false. A pause at 23:30 checked at 00:10 is before 06:00,
		// so true.
		if(lastPauseDate.before(cLastPause.getTime())) // 06時以前にPause
			return false;
		
		return true;
	}	

	
}
