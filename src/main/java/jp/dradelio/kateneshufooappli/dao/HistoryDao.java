/*
 * Stores a history of viewed flyers (Chirashi) in the SQLite table HistoryTable, reached through
 * QuaretiaDBAccessor. An instance holds one row's values in public fields, and insert() writes
 * them as a new row. The static methods read rows back newest date_ first, delete rows by id_, or
 * run a count query such as COUNT_ALL or COUNT_KEY_CHIRASHIID. The order of columns in ALL is what
 * the fixed cursor indexes in setCursor2Chirashi and getChirashiIDs depend on, so ALL,
 * CREATE_TABLE and those indexes must change together.
 */
package jp.dradelio.kateneshufooappli.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;
import java.util.ArrayList;

import jp.dradelio.kateneshufooappli.entities.Chirashi;
import jp.dradelio.kateneshufooappli.util.Common;

/**
 * 履歴用テーブル操作用Dao
 */
public class HistoryDao implements Serializable {

	/** serialVersionUID. */
	private static final long serialVersionUID = 1L;

	/** テーブル名 */
	public static final String TABLE_NAME = "HistoryTable";

	/** 仕様書設計情報. */
	public static final String COUNT_ALL = "SELECT count(_id) FROM " + TABLE_NAME + ";";
	/** 仕様書設計情報 -> 件数確認. */
	public static final String COUNT_KEY_CHIRASHIID = "SELECT count(_id) FROM " + TABLE_NAME + " WHERE id_ = ?;";

	/** 仕様書設計情報. */
	public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" +
			"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
			"searchType_ TEXT," +
			"shopId_ TEXT," +
			"shopName_ TEXT," +
			"shopIndex_ INTEGER," +
			"groupId_ TEXT," +
			"groupIdFirstShop_ INTEGER," +
			"date_ INTEGER," +
			"dateString_ TEXT," +
			"dateTimeString_ TEXT," +
			"categoryId_ TEXT," +
			"newShop_ INTEGER," +
			"coupon_ INTEGER," +
			"id_ TEXT," +
			"title_ TEXT," +
			"thumb_ TEXT," +
			"contentURI_ TEXT," +
			"chirashiIndex_ INTEGER," +
			"contentId_ TEXT," +
			"timeShowPermit_ INTEGER," +
			"publishStartTime_ TEXT," +
			"publishEndTime_ TEXT," +
			"publishDisplayTime_ TEXT," +
			"ticker_ TEXT" +
			");";

	/** 仕様書設計情報. */
	public static final String CHIRAHSHI_INDEX = "chirashiIndex_";
	/** 仕様書設計情報. */
	public static final String CONTENT_ID = "contentId_";
	
    /** android内部用ID. */
    public static final String ANDROID_ID =  "_id";
    /** 仕様書設計情報. */
    public static final String SEARCH_TYPE = "searchType_";
    /** 仕様書設計情報. */
    public static final String SHOP_ID = "shopId_";
    /** 仕様書設計情報. */
    public static final String SHOPNAME = "shopName_";
    /** 仕様書設計情報. */
    public static final String SHOP_INDEX = "shopIndex_";
    /** 仕様書設計情報. */
    public static final String GROUP_ID = "groupId_";
    /** 仕様書設計情報. */
    public static final String GROUP_ID_FIRST_SHOP = "groupIdFirstShop_";
    /** 仕様書設計情報. */
    public static final String DATE = "date_";
    /** 仕様書設計情報.  */
    public static final String DATE_STRING = "dateString_";
    /** 仕様書設計情報. */
    public static final String DATETIME_STRING = "dateTimeString_";
    /** 仕様書設計情報. */
    public static final String CATEGORY_ID = "categoryId_";
    /** 仕様書設計情報. */
    public static final String NEWSHOP = "newShop_";
    /** 仕様書設計情報. */
    public static final String COUPON = "coupon_";
    /** 仕様書設計情報. オリジナルID */
    public static final String ID = "id_";
    /** 仕様書設計情報. チラシタイトル */
    public static final String TITLE = "title_";
    /** 仕様書設計情報. サムネイル画像 */
    public static final String THUMB = "thumb_";
    /** 仕様書設計情報. コンテントURI */
    public static final String CONTENT_URI = "contentURI_";
    /** 仕様書設計情報. 時間制御フラグ */
    public static final String TIME_SHOW_PERMIT = "timeShowPermit_";
    /** 仕様書設計情報. 公開開始時刻 */
    public static final String PUBLISH_START_TIME = "publishStartTime_";
    /** 仕様書設計情報. 公開終了時刻 */
    public static final String PUBLISH_END_TIME = "publishEndTime_";
    /** 仕様書設計情報. 表示開始時刻 */
    public static final String PUBLISH_DISPLAY_TIME = "publishDisplayTime_";
    /** 仕様書設計情報. ticker表示の有無 */
    public static final String TICKER = "ticker_";
    
    /** 検索項目用カラム一覧. */
    public static String[] ALL = {ANDROID_ID,
	    SEARCH_TYPE,
        SHOP_ID,
        SHOPNAME,
        SHOP_INDEX,
        GROUP_ID,
        GROUP_ID_FIRST_SHOP,
        DATE,
        DATE_STRING,
        DATETIME_STRING,
        CATEGORY_ID,
        NEWSHOP,
        COUPON,
        ID,
        TITLE,
        THUMB,
        CONTENT_URI,
        CHIRAHSHI_INDEX,
        CONTENT_ID,
        TIME_SHOW_PERMIT,
        PUBLISH_START_TIME,
        PUBLISH_END_TIME,
        PUBLISH_DISPLAY_TIME,
        TICKER
    };
    
    /** 仕様書設計情報. */
	public static final String[] SQL_SELECT_COLUMN_ALL = new String[]{ANDROID_ID,SHOP_ID,DATE_STRING,
        CATEGORY_ID,
        NEWSHOP};

	/** android内部用ID. */
	public int androidId_;
	/** 仕様書設計情報. */
	public int searchType_;
	/** 仕様書設計情報. */
	public String shopId_;
	/** 仕様書設計情報. */
	public String shopName_;
	/** 仕様書設計情報. */
	public int shopIndex_;
	/** 仕様書設計情報. */
	public String groupId_;
	/** 仕様書設計情報. */
	public int groupIdFirstShop_;
	/** 仕様書設計情報. */
	public long date_;
	/** 仕様書設計情報. */
	public String dateString_;
	/** 仕様書設計情報. */
	public String dateTimeString_;
	/** 仕様書設計情報. */
	public String categoryId_;
	/** 仕様書設計情報. */
	public int newShop_;
	/** 仕様書設計情報. */
	public int coupon_;
	/** 仕様書設計情報. オリジナルID */
	public String id_;
	/** 仕様書設計情報. チラシタイトル */
	public String title_;
	/** 仕様書設計情報. サムネイル画像 */
	public String thumb_;
	/** 仕様書設計情報. コンテントURI */
	public String contentURI_;
	/** 仕様書設計情報. チラシインデックス */
	public int chirashiIndex_;
	/** 仕様書設計情報. コンテントID */
	public String contentId_;
	/** 仕様書設計情報. 時間制御フラグ */
	public int timeShowPermit_;
	/** 仕様書設計情報. 公開開始時刻 */
	public String publishStartTime_;
	/** 仕様書設計情報. 公開終了時刻 */
	public String publishEndTime_;
	/** 仕様書設計情報. 表示開始時刻 */
	public String publishDisplayTime_;
	/** 仕様書設計情報. ticker表示の有無 */
	public int ticker_;

	/**
	 * 履歴用チラシ情報を登録します.
	 */
	public void insert() {
		// DB宣言
	    SQLiteDatabase db = null;
		// Insert用パラメータ
		ContentValues values = new ContentValues();

		// Insert Parameter設定
        values.put(SEARCH_TYPE, Common.changeSearchType(searchType_));
        // Every field except searchType_ is stored exactly as it is set; only searchType_ passes
        // through Common.changeSearchType first.
        values.put(SHOP_ID, shopId_);
        values.put(SHOPNAME, shopName_);
        values.put(SHOP_INDEX, shopIndex_);
        values.put(GROUP_ID, groupId_);
        values.put(GROUP_ID_FIRST_SHOP, groupIdFirstShop_);
        values.put(DATE, date_);
        values.put(DATE_STRING, dateString_);
        values.put(DATETIME_STRING, dateTimeString_);
        values.put(CATEGORY_ID, categoryId_);
        values.put(NEWSHOP, newShop_);
        values.put(COUPON, coupon_);
        values.put(ID, id_);
        values.put(TITLE, title_);
        values.put(THUMB, thumb_);
        values.put(CONTENT_URI, contentURI_);
        values.put(CHIRAHSHI_INDEX, chirashiIndex_);
        values.put(CONTENT_ID, contentId_);
        values.put(TIME_SHOW_PERMIT, timeShowPermit_);
        values.put(PUBLISH_START_TIME, publishStartTime_);
        values.put(PUBLISH_END_TIME, publishEndTime_);
        values.put(PUBLISH_DISPLAY_TIME, publishDisplayTime_);
        values.put(TICKER, ticker_);

		// The delete runs before the insert, so each insert leaves one row per id_. The new row
		// gets a fresh _id and the current date_ value, which moves it to its new place in the
		// date_-descending lists.
		db = QuaretiaDBAccessor.getWritableDatabase();
        // When id_ is null, the SQL comparison "= NULL" matches no row, so nothing is deleted and
        // duplicates of null-id rows can build up.
        db.execSQL("DELETE FROM " + TABLE_NAME + " WHERE " + ID + " = ?;", new Object[]{id_});
		db.insertOrThrow(TABLE_NAME, null, values);
		QuaretiaDBAccessor.release();

		return;
	}

	/**
	 * 指定したIDをキーとして、履歴情報を削除するメソッドです.
	 * 
	 * @param id 削除ID.
	 */
	public static void deleteHistory(final String id) {
		SQLiteDatabase db = null;

		db = QuaretiaDBAccessor.getWritableDatabase();
			
		// Removes every row whose id_ equals id. An id with no matching row changes nothing.
		db.execSQL("DELETE FROM " + TABLE_NAME + " WHERE " + ID + " = ?;", new Object[]{id});
		QuaretiaDBAccessor.release();

		return;
	}

	/**
	 * DBから履歴チラシ一覧を取得し、履歴チラシ一覧を生成するメソッドです.
	 * 
	 * @return 履歴チラシ一覧. 履歴がない場合はnull
	 */
	public static ArrayList<Chirashi> createChirashiList() {

		SQLiteDatabase db = null;
		Cursor cursor = null;
		ArrayList<Chirashi> retList = null;

		db = QuaretiaDBAccessor.getReadableDatabase();

		// Columns come back in ALL order (0 is _id, 13 is id_, 23 is ticker_), sorted with the
		// largest date_ first and with no row limit.
		cursor = db.query(TABLE_NAME, ALL, null, null, null, null, DATE + " DESC");
            
		// On an empty table this returns null, not an empty list, after closing the cursor and
		// calling release().
		if (cursor.getCount() < 1) {
			// Callers must check for null here, because the empty case does not return an empty
			// list.
			cursor.close();
			QuaretiaDBAccessor.release();
			return null;
		}

		retList = new ArrayList<Chirashi>(cursor.getCount());

		// Moving to the first row before the do-while is enough, because the check above
		// guarantees at least one row. The loop body then reads each row before advancing.
		cursor.moveToFirst();
		do {
			retList.add(setCursor2Chirashi(cursor));
		} while (cursor.moveToNext()) ;

		cursor.close();
		QuaretiaDBAccessor.release();

		return retList;
	}

    /**
     * DBから新しい順に履歴を取得し、「ID,日付文字列」形式の一覧を生成するメソッドです.
     *
     * @return 「ID,日付文字列」の一覧.
     */
    public static ArrayList<String> getChirashiIDs() {

        SQLiteDatabase db = null;
        Cursor cursor = null;
        ArrayList<String> retList = null;

        db = QuaretiaDBAccessor.getReadableDatabase();

        String limit = "30"; // 30件に制限
        // The limit of "30" keeps at most the 30 newest rows by date_.
        cursor = db.query(TABLE_NAME, ALL, null, null, null, null, DATE + " DESC", limit);

        if (cursor.getCount() < 1) {
            // Unlike createChirashiList, an empty table gives an empty list here, after closing
            // the cursor and calling release().
            cursor.close();
            QuaretiaDBAccessor.release();
            // Callers can iterate the result without a null check.
            return new ArrayList<String>();
        }

        retList = new ArrayList<String>(cursor.getCount());

        cursor.moveToFirst();
        do {
            // Index 13 is id_ and index 8 is dateString_ in ALL order. For example, a row with id_
            // "abc" and dateString_ "xyz" yields "abc,xyz", and a null value is formatted as
            // "null".
            retList.add(String.format("%s,%s", cursor.getString(13), cursor.getString(8)));
        } while (cursor.moveToNext()) ;

        cursor.close();
        QuaretiaDBAccessor.release();

        return retList;
    }
	/**
	 * CursorからChirasahiを生成して返却します.
	 * 
	 * @param cursor Cursor
	 * @return Chirashi
	 */
	public static Chirashi setCursor2Chirashi(Cursor cursor) {

		// The cursor must already be on a row whose columns follow ALL order. Columns 7 to 9
		// (date_, dateString_, dateTimeString_) and the stored column 17 are not copied into the
		// Chirashi.
		Chirashi c = new Chirashi();


		c.androidId_ = cursor.getInt(0);
		c.searchType_ = cursor.getInt(1);
		c.shopId_ = cursor.getString(2);
		c.shopName_ = cursor.getString(3);
		c.shopIndex_ = cursor.getInt(4);
		c.groupId_ = cursor.getString(5);
		c.groupIdFirstShop_ = cursor.getInt(6);
		c.categoryId_ = cursor.getString(10);
		c.newShop_ = cursor.getInt(11);
		c.coupon_ = cursor.getInt(12);
		c.id_ = cursor.getString(13);
		c.title_ = cursor.getString(14);
		c.thumb_ = cursor.getString(15);
		c.contentURI_ = cursor.getString(16);
		// chirashiIndex_ takes the row's position in the result, not the stored chirashiIndex_
		// column. For example, the third row of createChirashiList gets 2, its rank by date_.
		c.chirashiIndex_ = cursor.getPosition();
		c.contentId_ = cursor.getString(18);
		c.timeShowPermit_ = cursor.getInt(19);
		c.publishStartTime_ = cursor.getString(20);
		c.publishEndTime_ = cursor.getString(21);
		c.publishDisplayTime_ = cursor.getString(22);
		c.ticker_ = cursor.getInt(23);
		return c;
	}


	/**
     * 指定したSQLで取得した件数を返却するメソッドです.
     *
     * @param sql 件数取得用SQL
     * @param selectionArgs SQLに渡す引数
     * @return データ数
     */
    public static int count(final String sql, final String[] selectionArgs) {
        int retVal = 0;
        SQLiteDatabase db = QuaretiaDBAccessor.getReadableDatabase();
        Cursor cursor = null;
        try {
            // selectionArgs must supply one value per "?". COUNT_KEY_CHIRASHIID needs one id_
            // value, and COUNT_ALL takes none (null or empty).
            cursor = db.rawQuery(sql, selectionArgs);
            // A count query returns a single row, so the last row is also the only row. getInt(0)
            // then reads the count from its first column.
            cursor.moveToLast();
            retVal = cursor.getInt(0);
        } finally {
            // The finally block closes the cursor and the accessor even when the query or the read
            // throws, and the exception then propagates to the caller.
            if (null != cursor) {
                cursor.close();
            }

            QuaretiaDBAccessor.close();
        }
        return retVal;
    }
}
