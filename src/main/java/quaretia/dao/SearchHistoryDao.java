/*
 * Keeps a search history in the SQLite table SearchHistory, limited to the 20 newest rows by
 * date_. An instance holds the values of one row: insert writes it and removes the older rows. The
 * static methods read one row by _id, delete one row, or return a cursor over the newest rows.
 * Each method borrows the database from QuaretiaDBAccessor and releases it when done, except
 * select, which returns its open cursor without calling release.
 */
package quaretia.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import quaretia.dao.util.DaoUtil;

public class SearchHistoryDao
{

	public static final String TABLE_NAME = "SearchHistory";
	public static final String ANDROID_ID = "_id";
	public static final String TYPE = "type_";
	public static final String LAT = "lat_";
	public static final String LNG = "lng_";
	public static final String DIFF = "diff_";
	public static final String SHOPNAME = "shopName_";
	public static final String ZIPCODE = "zipcode_";
	public static final String SEARCH_ZIPCODE = "searchZipcode_";
	public static final String CATEGORY = "category_";
	public static final String PREFID = "prefId_";
	public static final String CITYCODE = "cityCode_";
	public static final String DATE = "date_";
	public static final String TEXT = "text_";

	/**
	 * lat_, lng_ and diff_ are TEXT columns even though the fields are doubles; the put and
	 * getDouble calls rely on SQLite converting between the two types.
	 */
	public static final String CREATE_TABLE =
			"CREATE TABLE " + TABLE_NAME
					+ " ("
					+ ANDROID_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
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
					+ TEXT + " TEXT"
					+ ");";
	/**
	 * The order matters: searchHistoryWithAndroidId reads the cursor by position, 0 to 12, in
	 * exactly this order.
	 */
	public static final String[] ALL = {
			ANDROID_ID,
			TYPE,
			LAT,
			LNG,
			DIFF,
			SHOPNAME,
			ZIPCODE,
			SEARCH_ZIPCODE,
			CATEGORY,
			PREFID,
			CITYCODE,
			DATE,
			TEXT
	};
	/**
	 * Columns returned by select; DIFF, SEARCH_ZIPCODE, CATEGORY, PREFID and CITYCODE are left
	 * out.
	 */
	private static final String[] FROM = {
			ANDROID_ID,
			TYPE,
			LAT,
			LNG,
			SHOPNAME,
			ZIPCODE,
			DATE,
			TEXT
	};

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

	/**
	 * Number of newest rows that insert keeps and that select returns.
	 */
	public static final int MAX_LIMIT_NUMBER = 20;

	public long insert()
	{
		SQLiteDatabase db = QuaretiaDBAccessor.getWritableDatabase();
		ContentValues values = new ContentValues();
		long androidId = 0;
		values.put(TYPE, Integer.valueOf(this.type_));
		values.put(LAT, Double.valueOf(this.lat_));
		values.put(LNG, Double.valueOf(this.lng_));
		values.put(DIFF, Double.valueOf(this.diff_));
		values.put(SHOPNAME, this.shopName_);
		values.put(ZIPCODE, this.zipcode_);
		values.put(SEARCH_ZIPCODE, this.searchZipcode_);
		values.put(CATEGORY, this.category_);
		values.put(TEXT, this.text_);
		values.put(DATE, this.date_);
		values.put(PREFID, this.prefId_);
		values.put(CITYCODE, this.cityCode_);
		// The insert and the trimming run in one transaction, so they are committed together or
		// not at all.
		db.beginTransaction();
		try {
			// insertOrThrow throws on failure. That skips setTransactionSuccessful, so
			// endTransaction rolls the insert back.
			androidId = db.insertOrThrow(TABLE_NAME, null, values);

			Cursor c =
					db.query(TABLE_NAME,
							new String[] { ANDROID_ID },
							null,
							null,
							null,
							null,
							DATE + " DESC");
			c.moveToFirst();
			// moveToPosition(20) succeeds only when a 21st row exists, that is, when the table
			// holds more than MAX_LIMIT_NUMBER rows after this insert.
			if (c.moveToPosition(MAX_LIMIT_NUMBER)) {
				// MAX_LIMIT_NUMBER件以上あるなら、それ以上の履歴を削除
				String exceed_delete =
						"delete from " + TABLE_NAME
								+ " where "
								+ ANDROID_ID
								+ " in (select "
								+ ANDROID_ID
								+ " from "
								+ TABLE_NAME
								+ " order by "
								+ DATE + " DESC"
								+ " LIMIT " + MAX_LIMIT_NUMBER + ", -1);";
				// LIMIT 20, -1 skips the 20 newest rows by date_ and selects all the others for
				// deletion. For example, with 21 rows, only the oldest one is deleted.
				db.execSQL(exceed_delete);
			}
			c.close();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			QuaretiaDBAccessor.release();
		}
		return androidId;
	}

	/**
	 * 指定された検索履歴IDから、詳細を取得します。
	 *   
	 * @param androidId 検索履歴ID
	 * @return 検索履歴情報を格納したEntityオブジェクト
	 */
	public static SearchHistoryDao searchHistoryWithAndroidId(String androidId)
	{
		SQLiteDatabase db = QuaretiaDBAccessor.getReadableDatabase();
		Cursor s = null;
		SearchHistoryDao entity = new SearchHistoryDao();
		try {
			s =
					db.query(TABLE_NAME,
							ALL,
							ANDROID_ID + " = ?",
							new String[] { androidId },
							null,
							null,
							null);

			// An unknown ID gives an empty cursor, and null is returned.
			if (!s.moveToFirst()) {
				s.close();
				return null;
			}
			{
				entity.androidId_ = s.getInt(0);
				entity.type_ = s.getInt(1);
				entity.lat_ = s.getDouble(2);
				entity.lng_ = s.getDouble(3);
				entity.diff_ = s.getDouble(4);
				entity.shopName_ = s.getString(5);
				entity.zipcode_ = s.getString(6);
				entity.searchZipcode_ = s.getString(7);
				entity.category_ = s.getString(8);
				entity.prefId_ = s.getString(9);
				entity.cityCode_ = s.getString(10);
				entity.date_ = s.getString(11);
				entity.text_ = s.getString(12);
			}

			s.close();
		} finally {
			// close just calls release, so the count taken above is given back even if the query
			// throws.
			QuaretiaDBAccessor.close();
		}
		return entity;
	}

	/**
	 * 指定の検索履歴を削除します。
	 * 
	 * @param androidId 検索履歴ID
	 */
	public static void delete(String androidId)
	{
		SQLiteDatabase db = QuaretiaDBAccessor.getWritableDatabase();
		String query = "delete from " + TABLE_NAME
				+ " where "
				+ ANDROID_ID + " = ?;";
		// androidId is bound as a parameter rather than built into the SQL text.
		db.execSQL(query, new Object[] { androidId });
		QuaretiaDBAccessor.close();
	}

	/**
	 * 挿入されたrowIDに対応するAndroidIdを取得しなおす
	 * 
	 * @param rowId
	 */
	public Integer selectAndroidId(long rowId)
	{
		// Returns 0 when no row has the given rowid. Because _id is an INTEGER PRIMARY KEY, it is
		// SQLite's rowid, so a found result equals rowId.
		Integer id = 0;
		SQLiteDatabase db = QuaretiaDBAccessor.getReadableDatabase();
		try {
			Cursor c =
					db.query(TABLE_NAME,
							new String[] { ANDROID_ID },
							"rowid = " + rowId,
							null,
							null,
							null,
							null);
			c.moveToFirst();
			if (c.getCount() != 0) {
				id = DaoUtil.getInteger(c, ANDROID_ID);
			}
			c.close();
		} finally {
			QuaretiaDBAccessor.close();
		}
		return id;
	}

	/**
	 * 最新20件を1度で取得。
	 * 
	 * @param str
	 */
	public static Cursor select(String str)
	{
		SQLiteDatabase db = QuaretiaDBAccessor.getReadableDatabase();
		String where = "";
		// A null str means no WHERE clause; any other string is used as the raw SQL condition.
		if (str == null) {
			where = null;
		} else {
			where = str;
		}
		// Returns at most 20 rows, newest first. The cursor stays open, and the caller has to
		// close it.
		Cursor c = db.query(TABLE_NAME, FROM, where, null, null, null, DATE + " DESC", String.valueOf(MAX_LIMIT_NUMBER));
		return c;
	}

}
