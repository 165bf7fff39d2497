/*
 * Maps one row of the SearchHistory table to public fields and back, and holds its column names
 * and CREATE TABLE statement. insert writes the fields as a new row and trims the table to the 20
 * newest rows by date_, all in one transaction. Lookups by _id or rowid read values back, and
 * select returns a cursor over the newest 20 rows. Each method borrows the shared database from
 * QuaretiaDBAccessor and releases it, except select, which leaves the count raised and hands an
 * open cursor to the caller.
 */
package jp.dradelio.kateneshufooappli.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import jp.dradelio.kateneshufooappli.dao.util.DaoUtil;

public class SearchHistoryDao  {
	public static final String TABLE_NAME = "SearchHistory";

    /** 履歴数 */
    public static final int MAX_LIMIT_NUMBER = 20;

	/** カラム：ID */
	public static final String ANDROID_ID = "_id";
	public static final String TYPE = "type_";
	public static final String LAT = "lat_";
	/** カラム：現在位置経度 */
	public static final String LNG = "lng_";
	public static final String DIFF = "diff_";
	public static final String SHOPNAME = "shopName_";
	public static final String ZIPCODE = "zipcode_";
	public static final String SEARCH_ZIPCODE = "searchZipcode_";
	public static final String CATEGORY = "category_";
	public static final String PREFID = "prefId_";
	public static final String CITYCODE = "cityCode_";
	public static final String DATE = "date_";
	/** カラム：TEXT */
	public static final String TEXT = "text_";

	/**
	 * The order must match the indexes 0–12 read in searchHistoryWithAndroidId; reordering this
	 * array shifts every field.
	 */
	public static final String[] ALL = { ANDROID_ID, TYPE, LAT, LNG, DIFF, SHOPNAME, ZIPCODE, SEARCH_ZIPCODE, CATEGORY, PREFID, CITYCODE, DATE, TEXT };

	/**
	 * The subset returned by select; it omits diff_, searchZipcode_, category_, prefId_ and
	 * cityCode_.
	 */
	private static final String[] FROM = { ANDROID_ID, TYPE, LAT, LNG, SHOPNAME, ZIPCODE, DATE, TEXT };

    /**
	 * テーブル作成SQL
	 */
	public static final String CREATE_TABLE = "CREATE TABLE "
			+ TABLE_NAME
			+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ TYPE + " INTEGER,"
			+ LAT + " TEXT,"
			+ LNG + " TEXT,"
			+ DIFF + " TEXT,"
			+ SHOPNAME + " TEXT,"
			+ ZIPCODE + " TEXT,"
			+ SEARCH_ZIPCODE + " TEXT,"
			+ CATEGORY + " TEXT,"
			+ PREFID + " TEXT,"
			+ CITYCODE + " TEXT,"
			+ DATE + " TEXT,"
			+ TEXT + " TEXT);";

	public int androidId_;
	public int type_;
	public double lat_;
	public double lng_;
	public double diff_;
	public String shopName_;
	public String zipcode_;
	public String searchZipcode_;
	public String category_;
	public String prefId_;
	public String cityCode_;
	public String date_;
	public String text_;

	public SearchHistoryDao() {
	}

	/**
	 * androidId_ is not written, so AUTOINCREMENT assigns the id; the returned value is the new
	 * rowid, and insertOrThrow throws on failure instead of returning -1.
	 */
	public long insert() {
		SQLiteDatabase db = QuaretiaDBAccessor.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(TYPE, type_);
		values.put(LAT, lat_);
		values.put(LNG, lng_);
        values.put(DIFF, diff_);
		values.put(SHOPNAME, shopName_);
        values.put(ZIPCODE, zipcode_);
        values.put(SEARCH_ZIPCODE, searchZipcode_);
		values.put(CATEGORY, category_);
		values.put(TEXT, text_);
		values.put(DATE, date_);
		values.put(PREFID, prefId_);
		values.put(CITYCODE, cityCode_);

		long rowId = 0;
		db.beginTransaction();
		try {
			// 現在の表示レコード数を取得
			rowId = db.insertOrThrow(TABLE_NAME, null, values);
			// date_ is a TEXT column, so "newest" means the greatest string in string order.
			Cursor cursor = db.query(TABLE_NAME, new String[] {ANDROID_ID}, null, null, null, null, DATE + " DESC");
			cursor.moveToFirst();
			// 履歴の最大数を超えるデータは削除する
			if (cursor.moveToPosition(MAX_LIMIT_NUMBER)) {
				// LIMIT 20, -1 skips the 20 newest and takes all the rest (-1 means no limit in
				// SQLite), so with 23 rows the 3 oldest are deleted.
				db.execSQL("delete from " + TABLE_NAME + " where " + ANDROID_ID + " in (select " + ANDROID_ID + " from " + TABLE_NAME
						+ " order by " + DATE + " DESC"
						+ " LIMIT " + MAX_LIMIT_NUMBER + ", -1);");
			}
			cursor.close();
			db.setTransactionSuccessful();
		} finally {
			// Runs even when insertOrThrow throws: the transaction rolls back without
			// setTransactionSuccessful, and the reference count is still released.
			db.endTransaction();
			QuaretiaDBAccessor.release();
		}
		return rowId;
	}

	/**
	 * Loads one row by _id. If no row matches, null is returned.
	 */
	public static SearchHistoryDao searchHistoryWithAndroidId(String androidId) {
		SQLiteDatabase db = QuaretiaDBAccessor.getReadableDatabase();
		SearchHistoryDao shd = new SearchHistoryDao();

		try {
			// androidId is bound as a parameter rather than joined into the SQL.
			Cursor cursor = db.query(TABLE_NAME, ALL, ANDROID_ID + " = ?", new String[] {androidId}, null, null, null);
			// With no match the cursor is closed and null is returned; the finally block still
			// releases the database.
			if (!cursor.moveToFirst()) {
				cursor.close();
				return null;
			}
			shd.androidId_ = cursor.getInt(0);
			shd.type_ = cursor.getInt(1);
			shd.lat_ = cursor.getDouble(2);
			shd.lng_ = cursor.getDouble(3);
            shd.diff_ = cursor.getDouble(4);
			shd.shopName_ = cursor.getString(5);
            shd.zipcode_ = cursor.getString(6);
            shd.searchZipcode_ = cursor.getString(7);
			shd.category_ = cursor.getString(8);
			shd.prefId_ = cursor.getString(9);
			shd.cityCode_ = cursor.getString(10);
			shd.date_ = cursor.getString(11);
			shd.text_ = cursor.getString(12);
			cursor.close();
		} finally {
			QuaretiaDBAccessor.close();
		}
		return shd;
	}

    /** 指定したIDのデータを削除 */
	public static void delete(String androidId) {
		SQLiteDatabase db = QuaretiaDBAccessor.getWritableDatabase();
		// Deleting an id that does not exist changes no rows and raises no error.
		db.execSQL("delete from " + TABLE_NAME + " where " + ANDROID_ID + " = ?;", new Object[] {androidId});
		QuaretiaDBAccessor.close();
	}

	/**
	 * Looks up by SQLite rowid, such as the value insert returns; with an INTEGER PRIMARY KEY, _id
	 * is that rowid. Returns 0 when no row matches.
	 */
	public Integer selectAndroidId(long rowId) {
		SQLiteDatabase db = QuaretiaDBAccessor.getReadableDatabase();
		Integer androidId = 0;
		try {
			Cursor cursor = db.query(TABLE_NAME, new String[] {ANDROID_ID}, "rowid = " + rowId, null, null, null, null);
			cursor.moveToFirst();
			if (cursor.getCount() != 0) {
				androidId = DaoUtil.getInteger(cursor, ANDROID_ID);
			}
			cursor.close();
		} finally {
			QuaretiaDBAccessor.close();
		}
		return androidId;
	}

	/**
	 * where is raw SQL put into the WHERE clause, and null selects every row. The cursor is
	 * returned open and the accessor count stays raised, so the caller owns both the cursor and
	 * the matching release.
	 */
	public static Cursor select(String where) {
		SQLiteDatabase db = QuaretiaDBAccessor.getReadableDatabase();
		return db.query(TABLE_NAME, FROM, where == null ? null : where, null, null, null, DATE + " DESC", String.valueOf(MAX_LIMIT_NUMBER));
	}
}
