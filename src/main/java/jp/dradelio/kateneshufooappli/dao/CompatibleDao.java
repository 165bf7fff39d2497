/*
 * Collects, in nested static classes, the names of tables, a JSON file and preference keys kept
 * for reference. Only two nested classes act. TodayChirashiFileDao.delete removes the JSON file
 * from the app's internal files directory. TodayChirashiStatusDao.removeTodayChirashiStatus
 * removes the delivery date and notify flag keys from the default SharedPreferences. The rest hold
 * only name constants.
 */
package jp.dradelio.kateneshufooappli.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * フラグ用SharedPreferences、SQLiteの歴史的変遷参照用クラス。
 * SharedPreferencesのキーやSQLiteのテーブル名はそれぞれ他のクラス内で定義する。
 */
@SuppressWarnings({"SpellCheckingInspection", "unused"})
public class CompatibleDao {

    public static class TodayChirashiDao {
        public static final String TABLE_NAME = "TodayChirashiTable";
    }

    public static class CheckChirashiDao {
        /**
         * Same name as CheckChirashiDao.TABLE_NAME, so both classes refer to one table.
         */
        public static final String TABLE_NAME = "CheckChirashiTable";
    }

    public static class AllCategoryDao {
        public static final String TABLE_NAME = "AllCategory";
    }

    public static class City {
        public static final String TABLE_NAME = "CityTable";
    }

    public static class TodayChirashiShopDao {
        public static final String TABLE_NAME = "TodayChirashiShopTable";
    }

    public static class TodayChirashiFileDao {
        private static final String FILE_NAME_JSON = "TodayChirashi.json";

        public static void delete(Context context) {
            // deleteFile returns false when the file is absent. The value is ignored, so deleting
            // a missing file is silent.
            context.deleteFile(FILE_NAME_JSON);
        }
    }

    public static class TodayChirashiStatusDao {
        private static final String KEY_DELIVERY_DATE = "TodayChirashiStatus_DeliveryDate";
        private static final String KEY_NOTIFY_FLAG = "TodayChirashiStatus_NotifyFlag";
        private static final String KEY_NUMBER_OF_CHIRASHI = "TodayChirashiStatus_NumberOfChirashi";

        public static void removeTodayChirashiStatus(Context context) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = settings.edit();

            // Only these two keys are removed; the change is saved with apply, in the background.
            editor.remove(KEY_DELIVERY_DATE);
            editor.remove(KEY_NOTIFY_FLAG);

            editor.apply();
        }
    }

    public static class ScreenOrientationDao {
        public static final String KEY_ORIENTATION = "ScreenOrientation_Orientation";
    }
}
