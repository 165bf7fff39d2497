/*
 * Maps a cross advertisement to one row of a SQLite table, with column names, the CREATE TABLE
 * statement and public fields that line up column for column. insert writes the current fields as
 * a new row, isSameCrossAd counts stored rows sharing advId_, and deleteExpirationAd drops rows
 * whose end time sorts before a given value. Each method opens the database through
 * QuaretiaDBAccessor and hands it back before returning.
 */
package quaretia.entities;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import quaretia.dao.QuaretiaDBAccessor;

public class CrossAd {
	public static final String TABLE_NAME = "CrossAdTable";
	public static final String ANDROID_ID = BaseColumns._ID;
	public static final String SHOP_ID = "shopId_";
	public static final String ADV_ID = "advId_";
	public static final String IMAGE_URL = "imageUrl_";
	public static final String LINK_URL = "linkUrl_";
	public static final String PUBLISH_START_TIME = "publishStartTime_";
	public static final String PUBLISH_END_TIME = "publishEndTime_";

	/**
	 * The row id autoincrements, so insert never sets it and this class never writes androidId_.
	 */
	public static final String CREATE_TABLE =
			"CREATE TABLE " + TABLE_NAME + " ("
			+ ANDROID_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ SHOP_ID + " TEXT,"
			+ ADV_ID + " TEXT,"
			+ IMAGE_URL + " TEXT,"
			+ LINK_URL + " TEXT,"
			+ PUBLISH_START_TIME + " TEXT,"
			+ PUBLISH_END_TIME + " TEXT"
			+ ");";

	/**
	 * AndroidID.
	 */
	public int androidId_;

	/**
	 * 店舗ID
	 */
	public String shopId_;

	/**
	 * クロス広告ID
	 */
	public String advId_;

	/**
	 * 画像を表示するURL
	 */
	public String imageUrl_;

	/**
	 * リンク先のURL
	 */
	public String linkUrl_;

	/**
	 * 公開開始時刻
	 */
	public String publishStartTime_;

	/**
	 * 公開終了時刻
	 */
	public String publishEndTime_;

	public CrossAd() {}

	/**
	 * insert.
	 */
	public void insert() {
		// DBオープン
		SQLiteDatabase db = QuaretiaDBAccessor.getWritableDatabase();

		// 構文の生成
		ContentValues values = new ContentValues();
		values.put(CrossAd.SHOP_ID, this.shopId_);
		values.put(CrossAd.ADV_ID, this.advId_);
		values.put(CrossAd.IMAGE_URL, this.imageUrl_);
		values.put(CrossAd.LINK_URL, this.linkUrl_);
		values.put(CrossAd.PUBLISH_START_TIME, this.publishStartTime_);
		values.put(CrossAd.PUBLISH_END_TIME, this.publishEndTime_);
		// insert
		db.beginTransaction();
		try {
			// insertOrThrow throws on failure; the transaction is then never marked successful, so
			// endTransaction rolls it back, and the finally block still releases the database.
			db.insertOrThrow(CrossAd.TABLE_NAME, null, values);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			QuaretiaDBAccessor.release();
		}
	}

	public boolean isSameCrossAd(){
		// DBに同じ広告IDが格納されてるかチェック
		SQLiteDatabase db = QuaretiaDBAccessor.getReadableDatabase();
		Cursor counter = db.rawQuery("select count(" + ANDROID_ID +
				") from " + TABLE_NAME + " where " + ADV_ID + " = ?;", new String[]{this.advId_});
		// The count query yields exactly one row, so moving to the last row puts the cursor on it;
		// a count above 0 means an ad with this advId_ is already stored.
		counter.moveToLast();
		boolean isSame = counter.getInt(0) != 0;
		counter.close();
		QuaretiaDBAccessor.close();
		return isSame;
	}


	/**
	 * PUBLISH_END_TIME is a TEXT column, so < compares strings and searchDate must use the same
	 * format as the stored times. Rows with a null end time are kept, because NULL < ? is never
	 * true.
	 */
	public void deleteExpirationAd(String searchDate){
		// DBから消す
		SQLiteDatabase db = QuaretiaDBAccessor.getWritableDatabase();
		// where文を作成（期限切れのデータをDBから削除する）
		String selectStr =
				"DELETE FROM " + TABLE_NAME +
				" WHERE " + PUBLISH_END_TIME + " < ?;";
		// delete
		db.execSQL(selectStr, new String[]{ searchDate });
		QuaretiaDBAccessor.release();
	}

}
