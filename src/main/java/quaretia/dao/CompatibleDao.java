/*
 * Groups legacy storage names as nested classes: table names, a screen-orientation preference key,
 * a JSON file name and today-chirashi status keys. Most nested classes hold a single constant.
 * `TodayChirashiFileDao.delete` removes the stored JSON file through the Context.
 * `removeTodayChirashiStatus` removes the delivery-date and notify-flag keys from default
 * SharedPreferences in one commit.
 */
package quaretia.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class CompatibleDao {

	/** AllCategoryテーブル：TABLE_NAME */
	public static class AllCategoryDao {

		public static final String TABLE_NAME = "AllCategory";
	}

	/** CheckChirashi:TABLE_NAME */
	public static class CheckChirashiDao {

		/**
		 * This has the same name as quaretia.dao.CheckChirashiDao.TABLE_NAME.
		 */
		public static final String TABLE_NAME = "CheckChirashiTable";
	}

	/** CityTable:TABLE_NAME */
	public static class City {

		public static final String TABLE_NAME = "CityTable";
	}

	/** ScreenOrientation：保持 */
	public static class ScreenOrientationDao {

		public static final String KEY_ORIENTATION = "ScreenOrientation_Orientation";
	}

	/** TodayChirashiテーブル：TABLE_NAME */
	public static class TodayChirashiDao {
		public static final String TABLE_NAME = "TodayChirashiTable";
	}

	/** 本日のチラシファイル：削除にしか使われていない */
	public static class TodayChirashiFileDao {
		private static final String FILE_NAME_JSON = "TodayChirashi.json";

		/**
		 * `deleteFile` reports a missing file by returning false rather than throwing, and that
		 * result is ignored.
		 */
		public static void delete(Context context) {
			// ファイルを削除する。もちろん存在しなくてもOK
			context.deleteFile(FILE_NAME_JSON);
		}
	}

	/** TodayChirashiShopテーブル：TABLE_NAME */
	public static class TodayChirashiShopDao {
		public static final String TABLE_NAME = "TodayChirashiShopTable";
	}

	/** TodayChirashiStatus：チラシ状況 */
	public static class TodayChirashiStatusDao {
		private static final String KEY_NUMBER_OF_CHIRASHI = "TodayChirashiStatus_NumberOfChirashi";

		private static final String KEY_DELIVERY_DATE = "TodayChirashiStatus_DeliveryDate";

		private static final String KEY_NOTIFY_FLAG = "TodayChirashiStatus_NotifyFlag";

		/**
		 * 本日のチラシ状態を削除
		 */
		public static void removeTodayChirashiStatus(Context context) {
			SharedPreferences.Editor sEditor = PreferenceManager
					.getDefaultSharedPreferences(context).edit();
			// Both removals go through one editor, so a single `commit` applies them together.
			sEditor.remove(KEY_DELIVERY_DATE);
			sEditor.remove(KEY_NOTIFY_FLAG);
			sEditor.commit();
		}
	}

}
