/*
 * Keeps a SQLite history table of Chirashi records. A caller fills the public instance fields and
 * calls insert(); static methods read rows back newest DATE first, either as Chirashi objects or
 * as "id,dateString" strings, or count them with a raw query. The column constants, CREATE_TABLE
 * and the ALL projection share one column order, and setCursor2Chirashi and getChirashiIDs read
 * cursor columns by position in that order. Each method that opens the database through
 * QuaretiaDBAccessor ends by calling release(), except count(), which calls close() in a finally
 * block.
 */
package quaretia.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;
import java.util.ArrayList;

import quaretia.entities.Chirashi;
import quaretia.util.Common;

public class HistoryDao implements Serializable {

    /**
     * Fixes the serialized form of the public fields, since the class implements Serializable.
     */
    private static final long serialVersionUID = 1L;

    // テーブル名
    public static final String TABLE_NAME = "HistoryTable";

    // カラムの定義 (AUTO_INCREMENT の _id)
    public static final String ANDROID_ID = "_id";

    public static final String SEARCH_TYPE = "searchType_";
    public static final String SHOP_ID = "shopId_";
    public static final String SHOPNAME = "shopName_"; // Shop用
    public static final String SHOP_INDEX = "shopIndex_";
    public static final String GROUP_ID = "groupId_";
    public static final String GROUP_ID_FIRST_SHOP = "groupIdFirstShop_";
    public static final String DATE = "date_";
    public static final String DATE_STRING = "dateString_";
    public static final String DATETIME_STRING = "dateTimeString_";
    public static final String CATEGORY_ID = "categoryId_";
    public static final String NEWSHOP = "newShop_";
    public static final String COUPON = "coupon_";

    public static final String ID = "id_"; // チラシ用
    public static final String TITLE = "title_";
    public static final String THUMB = "thumb_"; // チラシ用
    public static final String CONTENT_URI = "contentURI_";
    public static final String CHIRAHSHI_INDEX = "chirashiIndex_";
    public static final String CONTENT_ID = "contentId_";
    public static final String TIME_SHOW_PERMIT = "timeShowPermit_";
    public static final String PUBLISH_START_TIME = "publishStartTime_";
    public static final String PUBLISH_END_TIME = "publishEndTime_";
    public static final String PUBLISH_DISPLAY_TIME = "publishDisplayTime_";

    public static final String TICKER = "ticker_";

    /**
     * insert() never writes this field; the _id column is assigned by SQLite AUTOINCREMENT.
     */
    public int androidId_; // _id
    public int searchType_; // searchType
    public String shopId_;
    public String shopName_; // Shop用
    public int shopIndex_;
    public String groupId_;
    public int groupIdFirstShop_;
    public long date_;
    public String dateString_;
    public String dateTimeString_;
    public String categoryId_;
    public int newShop_;
    public int coupon_;
    public String id_;
    public String title_;
    public String thumb_;
    public String contentURI_;
    public int chirashiIndex_;
    public String contentId_;
    public int timeShowPermit_;
    public String publishStartTime_;
    public String publishEndTime_;
    public String publishDisplayTime_;
    public int ticker_;


    // CreateTableSQL
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" + ANDROID_ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT," + SEARCH_TYPE + " TEXT," + SHOP_ID + " TEXT," + SHOPNAME + " TEXT,"
            + SHOP_INDEX + " INTEGER," + GROUP_ID + " TEXT," + GROUP_ID_FIRST_SHOP + " INTEGER," + DATE + " INTEGER,"
            + DATE_STRING + " TEXT," + DATETIME_STRING + " TEXT," + CATEGORY_ID + " TEXT," + NEWSHOP + " INTEGER,"
            + COUPON + " INTEGER," + ID + " TEXT," + TITLE + " TEXT," + THUMB + " TEXT," + CONTENT_URI + " TEXT,"
            + CHIRAHSHI_INDEX + " INTEGER," + CONTENT_ID + " TEXT," + TIME_SHOW_PERMIT + " INTEGER,"
            + PUBLISH_START_TIME + " TEXT," + PUBLISH_END_TIME + " TEXT," + PUBLISH_DISPLAY_TIME + " TEXT," + TICKER
            + " TEXT);";

    /**
     * The projection used by both queries below. Positions 0 to 23 here are what
     * setCursor2Chirashi and getChirashiIDs read (for example 8 is DATE_STRING and 13 is ID), so
     * reordering or adding a column shifts every positional read.
     */
    public static String[] ALL = new String[] { ANDROID_ID, SEARCH_TYPE, SHOP_ID, SHOPNAME, SHOP_INDEX, GROUP_ID,
            GROUP_ID_FIRST_SHOP, DATE, DATE_STRING, DATETIME_STRING, CATEGORY_ID, NEWSHOP, COUPON, ID, TITLE, THUMB,
            CONTENT_URI, CHIRAHSHI_INDEX, CONTENT_ID, TIME_SHOW_PERMIT, PUBLISH_START_TIME, PUBLISH_END_TIME,
            PUBLISH_DISPLAY_TIME, TICKER };

    /**
     * A five-column projection whose positions differ from ALL (index 2 is DATE_STRING here), so a
     * cursor built from it cannot be passed to setCursor2Chirashi.
     */
    public static final String[] SQL_SELECT_COLUMN_ALL = { ANDROID_ID, SHOP_ID, DATE_STRING, CATEGORY_ID, NEWSHOP };

    /**
     * Writes the current field values as one row and replaces any earlier row with the same id_,
     * so that record appears once with its latest values and DATE.
     */
    public void insert() {
        // データベース取得
        SQLiteDatabase dataBase = QuaretiaDBAccessor.getWritableDatabase();
        ContentValues values = new ContentValues();
        // Stored after conversion by Common.changeSearchType rather than as the raw int.
        values.put(SEARCH_TYPE, Common.changeSearchType(searchType_));
        values.put(SHOP_ID, shopId_);
        values.put(SHOPNAME, shopName_); // Shop用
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

        // Deleting first keeps at most one row per ID from this method. If id_ is null, the SQL
        // comparison with NULL matches nothing, so nothing is removed and every call adds another
        // row.
        dataBase.execSQL("DELETE FROM " + TABLE_NAME + " WHERE " + ID + " = ?;", new Object[] { id_ });
        // insertOrThrow throws SQLException on failure instead of returning -1 as insert() does.
        dataBase.insertOrThrow(TABLE_NAME, null, values);

        QuaretiaDBAccessor.release();

    }

    /**
     * Removes every row whose ID equals chirashiId; a null argument matches no row.
     */
    public static void deleteHistory(String chirashiId) {
        SQLiteDatabase dataBase = QuaretiaDBAccessor.getWritableDatabase();

        dataBase.execSQL("DELETE FROM " + TABLE_NAME + " WHERE " + ID + " = ?;", new Object[] { chirashiId });
        QuaretiaDBAccessor.release();
    }

    /**
     * Returns all history rows as Chirashi objects, newest DATE first. It returns null, not an
     * empty list, when the table has no rows, after closing the cursor and calling release().
     */
    public static ArrayList<Chirashi> createChirashiList() {
        SQLiteDatabase dataBase = QuaretiaDBAccessor.getReadableDatabase();
        // Newest first by the DATE column, with no row limit, unlike getChirashiIDs.
        Cursor cursor = dataBase.query(TABLE_NAME, HistoryDao.ALL, null, null, null, null, DATE + " DESC");
        if (cursor.getCount() < 1) {
            cursor.close();
            QuaretiaDBAccessor.release();
            return null;
        }

        ArrayList<Chirashi> chirashiList = new ArrayList<Chirashi>(cursor.getCount());
        // moveToFirst followed by do/while is valid here because the count check above guarantees
        // at least one row.
        cursor.moveToFirst();
        do {
            chirashiList.add(setCursor2Chirashi(cursor));
        } while (cursor.moveToNext());

        cursor.close();
        QuaretiaDBAccessor.release();

        return chirashiList;
    }

    /**
     * Returns at most the 30 newest entries as "ID,DATE_STRING" strings. Unlike
     * createChirashiList, it returns an empty list, not null, when the table is empty.
     */
    public static ArrayList<String> getChirashiIDs() {
        SQLiteDatabase dataBase = QuaretiaDBAccessor.getReadableDatabase();
        // The last argument is the LIMIT clause, given as a string.
        Cursor cursor = dataBase.query(TABLE_NAME, HistoryDao.ALL, null, null, null, null, DATE + " DESC", "30");
        if (cursor.getCount() < 1) {
            cursor.close();
            QuaretiaDBAccessor.release();
            return new ArrayList<String>();
        }

        ArrayList<String> chirashiList = new ArrayList<String>(cursor.getCount());
        cursor.moveToFirst();
        do {
            // Columns 13 and 8 of ALL are ID and DATE_STRING. A row with id "A" and date string
            // "B" yields "A,B", and a null column prints as "null".
            chirashiList.add( String.format("%s,%s", cursor.getString(13), cursor.getString(8)) );
        } while (cursor.moveToNext());

        cursor.close();
        QuaretiaDBAccessor.release();

        return chirashiList;
    }

    /**
     * Maps the current cursor row, with positions as in ALL, onto a new Chirashi without moving
     * the cursor. Columns 7 to 9 (DATE, DATE_STRING, DATETIME_STRING) are not copied, and column
     * 17 is ignored in favour of the cursor position.
     */
    public static Chirashi setCursor2Chirashi(Cursor cursor) {
        Chirashi chirashi = new Chirashi();
        chirashi.androidId_ = cursor.getInt(0);
        chirashi.searchType_ = cursor.getInt(1);
        chirashi.shopId_ = cursor.getString(2);
        chirashi.shopName_ = cursor.getString(3);
        chirashi.shopIndex_ = cursor.getInt(4);
        chirashi.groupId_ = cursor.getString(5);
        chirashi.groupIdFirstShop_ = cursor.getInt(6);

        chirashi.categoryId_ = cursor.getString(10);
        chirashi.newShop_ = cursor.getInt(11);
        chirashi.coupon_ = cursor.getInt(12);
        chirashi.id_ = cursor.getString(13);
        chirashi.title_ = cursor.getString(14);
        chirashi.thumb_ = cursor.getString(15);
        chirashi.contentURI_ = cursor.getString(16);
        // This is the row's rank in the cursor, not the stored CHIRAHSHI_INDEX. In
        // createChirashiList the newest row gets 0 and the third newest gets 2.
        chirashi.chirashiIndex_ = cursor.getPosition();
        chirashi.contentId_ = cursor.getString(18);
        chirashi.timeShowPermit_ = cursor.getInt(19);
        chirashi.publishStartTime_ = cursor.getString(20);
        chirashi.publishEndTime_ = cursor.getString(21);
        chirashi.publishDisplayTime_ = cursor.getString(22);
        chirashi.ticker_ = cursor.getInt(23);

        return chirashi;
    }

    /**
     * Runs a single-value query such as COUNT_ALL or COUNT_KEY_CHIRASHIID and returns column 0 of
     * its last row. A count(...) query yields exactly one row even when nothing matches, so
     * moveToLast lands on it and a table with no matches gives 0.
     */
    public static int count(String query, String[] parameters) {
        SQLiteDatabase dataBase = QuaretiaDBAccessor.getReadableDatabase();
        Cursor cursor = null;
        int count = 0;
        try {
            cursor = dataBase.rawQuery(query, parameters);
            cursor.moveToLast();
            count = cursor.getInt(0);

        } finally {
            // Runs even when the query or getInt throws; the exception still reaches the caller
            // after cleanup.
            if (cursor != null)
                cursor.close();
            QuaretiaDBAccessor.close();
        }

        return count;
    }

    public static final String COUNT_ALL = "SELECT count(" + ANDROID_ID + ") FROM " + TABLE_NAME + ";";

    /**
     * Takes one bound parameter, the ID value. For a non-null id, when rows come only from
     * insert(), count(COUNT_KEY_CHIRASHIID, new String[] { id }) gives 0 or 1.
     */
    public static final String COUNT_KEY_CHIRASHIID = "SELECT count(" + ANDROID_ID + ") FROM " + TABLE_NAME + " WHERE "
            + ID + " = ?;";

}
