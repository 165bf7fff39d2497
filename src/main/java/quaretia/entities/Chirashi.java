/*
 * Maps one row of ChirashiTable and holds the table's column names, its CREATE statement and the
 * ALL projection. Rows are written by insert for one record, bulkInsert for a list and
 * updateChirashi by _id. All three build their values from the fields, write through
 * QuaretiaDBAccessor.getWritableDatabase inside a transaction, and call QuaretiaDBAccessor.release
 * in a finally block. createChirashi reads a row back by column position, so cursors need the ALL
 * column order.
 */
package quaretia.entities;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.io.Serializable;
import java.util.ArrayList;

import quaretia.dao.QuaretiaDBAccessor;
import quaretia.dao.util.DaoUtil;
import quaretia.util.Common;

public class Chirashi implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * insert() synchronizes on this object. bulkInsert is a static synchronized method, so it
     * locks the Chirashi class, a different monitor. updateChirashi takes neither lock.
     */
    public static Object locker_ = new Object();

    public static final String TABLE_NAME = "ChirashiTable";

    public static final String ANDROID_ID = "_id";
    public static final String SEARCH_TYPE = "searchType_";
    public static final String SHOP_ID = "shopId_";
    public static final String SHOPNAME = "shopName_";
    public static final String SHOP_INDEX = "shopIndex_";
    public static final String GROUP_ID = "groupId_";
    public static final String GROUP_ID_FIRST_SHOP = "groupIdFirstShop_";
    public static final String CATEGORY_ID = "categoryId_";
    public static final String NEWSHOP = "newShop_";
    public static final String COUPON = "coupon_";
    public static final String TPOINT = "tpoint_";
    public static final String ID = "id_";
    public static final String TITLE = "title_";
    public static final String THUMB = "thumb_";
    public static final String CONTENT_URI = "contentURI_";
    public static final String CHIRAHSHI_INDEX = "chirashiIndex_";
    public static final String CONTENT_ID = "contentId_";
    public static final String TIME_SHOW_PERMIT = "timeShowPermit_";
    public static final String PUBLISH_START_TIME = "publishStartTime_";
    public static final String PUBLISH_END_TIME = "publishEndTime_";
    public static final String PUBLISH_DISPLAY_TIME = "publishDisplayTime_";
    public static final String TICKER = "ticker_";
    /**
     * AC_POINT is not a column in CREATE_TABLE or ALL.
     */
    public static final String AC_POINT = "acpoint_";

    public static final String CREATE_TABLE =
        "CREATE TABLE " + TABLE_NAME + " "
        + "("
            + ANDROID_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + SEARCH_TYPE + " TEXT,"
            + SHOP_ID + " TEXT,"
            + SHOPNAME + " TEXT,"
            + SHOP_INDEX + " INTEGER,"
            + GROUP_ID + " TEXT,"
            + GROUP_ID_FIRST_SHOP + " INTEGER,"
            + CATEGORY_ID + " TEXT,"
            + NEWSHOP + " INTEGER,"
            + COUPON + " INTEGER,"
            + TPOINT + " INTEGER,"
            + ID + " TEXT,"
            + TITLE + " TEXT,"
            + THUMB + " TEXT,"
            + CONTENT_URI + " TEXT,"
            + CHIRAHSHI_INDEX + " INTEGER,"
            + CONTENT_ID + " TEXT,"
            + TIME_SHOW_PERMIT + " INTEGER,"
            + PUBLISH_START_TIME + " TEXT,"
            + PUBLISH_END_TIME + " TEXT,"
            + PUBLISH_DISPLAY_TIME + " TEXT,"
            + TICKER + " TEXT"
            + ");";

    /**
     * Lists the 22 columns in table order, indexes 0 to 21. createChirashi reads by these
     * positions, so reordering this array or the table breaks that mapping.
     */
    public static String[] ALL = {
        ANDROID_ID,
        SEARCH_TYPE, SHOP_ID, SHOPNAME, SHOP_INDEX, GROUP_ID, GROUP_ID_FIRST_SHOP, CATEGORY_ID,
        NEWSHOP, COUPON , TPOINT , ID, TITLE,
        THUMB, CONTENT_URI, CHIRAHSHI_INDEX, CONTENT_ID, TIME_SHOW_PERMIT,
        PUBLISH_START_TIME, PUBLISH_END_TIME, PUBLISH_DISPLAY_TIME, TICKER
    };

    public int androidId_;
    /**
     * The column is TEXT. insert stores Common.changeSearchType of this value, while
     * updateChirashi and bulkInsert store the int itself as text.
     */
    public int searchType_;
    public String shopId_;
    public String shopName_;
    public int shopIndex_;
    public String groupId_;
    public int groupIdFirstShop_;
    public String categoryId_;
    public int newShop_;
    public int coupon_;
    public int tpoint_;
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
    /**
     * Held as an int although the ticker_ column is declared TEXT.
     */
    public int ticker_;

    /**
     * Neither field is written to or read from the database by any method here.
     */
    public int acPoint_;
    public int minichira_;

    /**
     * Inserts this object as one new row; _id is left out, so SQLite assigns it. When
     * timeShowPermit_ is 1, publishDisplayTime_ must not be null. If it is empty, both publish
     * times must be at least ten characters long, or substring throws.
     */
    public void insert() {

        // Any value other than 1 clears the display text on this object, not only in the stored
        // row.
        if (1 != this.timeShowPermit_) {
        	this.publishDisplayTime_ = "";
        } else if (this.publishDisplayTime_.length() <= 0) {
            // Builds the text from the first ten characters of the start time, a space,
            // Common.kara(), a space, and the first ten characters of the end time.
            String tmp = "";
            tmp = this.publishStartTime_.substring(0, 10) + " " +
            		Common.kara() + " " +
            		this.publishEndTime_.substring(0, 10);
            this.publishDisplayTime_ = tmp;
        }

        ContentValues values = new ContentValues();

        values.put(Chirashi.TITLE, this.title_);
        values.put(Chirashi.SHOPNAME, this.shopName_);
        values.put(Chirashi.NEWSHOP, this.newShop_);
        values.put(Chirashi.CATEGORY_ID, this.categoryId_);
        values.put(Chirashi.TICKER, this.ticker_);

        values.put(Chirashi.THUMB, this.thumb_);
        values.put(Chirashi.CHIRAHSHI_INDEX, this.chirashiIndex_);
        values.put(Chirashi.SHOP_INDEX, this.shopIndex_);
        values.put(Chirashi.PUBLISH_START_TIME, this.publishStartTime_);
        values.put(Chirashi.GROUP_ID_FIRST_SHOP, this.groupIdFirstShop_);

        values.put(Chirashi.TIME_SHOW_PERMIT, this.timeShowPermit_);
        values.put(Chirashi.CONTENT_ID, this.contentId_);
        values.put(Chirashi.PUBLISH_DISPLAY_TIME, this.publishDisplayTime_);
        values.put(Chirashi.SHOP_ID, this.shopId_);
        values.put(Chirashi.ID, this.id_);

        values.put(Chirashi.PUBLISH_END_TIME, this.publishEndTime_);
        values.put(Chirashi.GROUP_ID, this.groupId_);
        // This is the only write path that converts the search type. The other paths go through
        // getContentValues and store the raw int.
        values.put(Chirashi.SEARCH_TYPE, Common.changeSearchType(this.searchType_));
        values.put(Chirashi.CONTENT_URI, this.contentURI_);

		values.put(Chirashi.COUPON, this.coupon_);
		values.put(Chirashi.TPOINT, this.tpoint_);

        // Holding locker_ makes concurrent insert calls run one at a time. If insertOrThrow
        // throws, setTransactionSuccessful is skipped, so endTransaction rolls back, and the
        // finally block still releases the accessor.
        synchronized (locker_) {
            SQLiteDatabase db = QuaretiaDBAccessor.getWritableDatabase();
            try {
                db.beginTransaction();
                db.insertOrThrow(Chirashi.TABLE_NAME, null, values);

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
                QuaretiaDBAccessor.release();
            }
        }
    }

    /**
     * Names 21 columns, every column except _id, with 21 placeholders. Placeholder n is bound to
     * the n-th column named, so the column list and the bind calls must stay in the same order.
     */
    private static final String BULK_INSERT = "INSERT INTO '" + Chirashi.TABLE_NAME + "' " +
    		"( " +
            "'" + SEARCH_TYPE + "', " +
            "'" + SHOP_ID + "', " +
            "'" + SHOPNAME + "', " +
            "'" + SHOP_INDEX + "', " +
            "'" + GROUP_ID + "', " +
            "'" + GROUP_ID_FIRST_SHOP + "', " +
            "'" + CATEGORY_ID + "', " +
            "'" + NEWSHOP + "', " +
            "'" + COUPON + "', " +
            "'" + TPOINT + "', " +
            "'" + ID + "', " +
            "'" + TITLE + "', " +
            "'" + THUMB + "', " +
            "'" + CONTENT_URI + "', " +
            "'" + CHIRAHSHI_INDEX + "', " +
            "'" + CONTENT_ID + "', " +
            "'" + TIME_SHOW_PERMIT + "', " +
            "'" + PUBLISH_START_TIME + "', " +
            "'" + PUBLISH_END_TIME + "', " +
            "'" + PUBLISH_DISPLAY_TIME + "', " +
            "'" + TICKER + "'" +
            ")" +
            "VALUES" +
            " " +
            "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?" +
            ");";

    /**
     * Inserts the whole list in one transaction. Any exception ends the transaction without
     * success, so every row in the batch rolls back, and is passed on to the caller.
     */
    public synchronized static void bulkInsert(ArrayList<Chirashi> list) {

    	 // Each item is converted to ContentValues before the transaction starts. The _id value
    	 // that getContentValues includes is never bound, so every row gets a new autoincrement
    	 // id.
    	 SQLiteDatabase db = QuaretiaDBAccessor.getWritableDatabase();

	     ContentValues[] cvArray = new ContentValues[list.size()];
	     int i = 0;
	     for (Chirashi chirashi : list) {
	    	 cvArray[i++] = Chirashi.getContentValues(chirashi);
	     }

    	 SQLiteStatement stmt;

         db.beginTransaction();
         try {
        	 // The statement is compiled once and reused for every row, and clearBindings empties
        	 // it before the next row.
        	 stmt = db.compileStatement(BULK_INSERT);
        	 for (i = 0; i < cvArray.length; i++) {
		        // Every value, including the ints, is bound as text through getAsString, and the
		        // INTEGER column affinity turns numeric text back into an integer. bindString
		        // rejects null, so any null String field throws and rolls back the whole batch.
		        // SEARCH_TYPE receives the raw int, without changeSearchType.
		        stmt.bindString(1, cvArray[i].getAsString(SEARCH_TYPE));
		        stmt.bindString(2, cvArray[i].getAsString(SHOP_ID));
		        stmt.bindString(3, cvArray[i].getAsString(SHOPNAME));
		        stmt.bindString(4, cvArray[i].getAsString(SHOP_INDEX));
		        stmt.bindString(5, cvArray[i].getAsString(GROUP_ID));
		        stmt.bindString(6, cvArray[i].getAsString(GROUP_ID_FIRST_SHOP));
		        stmt.bindString(7, cvArray[i].getAsString(CATEGORY_ID));
		        stmt.bindString(8, cvArray[i].getAsString(NEWSHOP));
		        stmt.bindString(9, cvArray[i].getAsString(COUPON));
		        stmt.bindString(10, cvArray[i].getAsString(TPOINT));
		        stmt.bindString(11, cvArray[i].getAsString(ID));
		        stmt.bindString(12, cvArray[i].getAsString(TITLE));
		        stmt.bindString(13, cvArray[i].getAsString(THUMB));
		        stmt.bindString(14, cvArray[i].getAsString(CONTENT_URI));
		        stmt.bindString(15, cvArray[i].getAsString(CHIRAHSHI_INDEX));
		        stmt.bindString(16, cvArray[i].getAsString(CONTENT_ID));
		        stmt.bindString(17, cvArray[i].getAsString(TIME_SHOW_PERMIT));
		        stmt.bindString(18, cvArray[i].getAsString(PUBLISH_START_TIME));
		        stmt.bindString(19, cvArray[i].getAsString(PUBLISH_END_TIME));
		        stmt.bindString(20, cvArray[i].getAsString(PUBLISH_DISPLAY_TIME));
		        stmt.bindString(21, cvArray[i].getAsString(TICKER));

		        stmt.executeInsert();
		        stmt.clearBindings();
        	 }
        	 db.setTransactionSuccessful();
         } catch (Exception e) {
        	 e.printStackTrace();
        	 throw new RuntimeException(e);
         } finally {
        	 db.endTransaction();
        	 QuaretiaDBAccessor.release();
         }
     }

    /**
     * Replaces every mapped column of the row whose _id equals androidId_, passed as a string
     * argument. It also writes _id with the same value. If no row matches, update changes nothing
     * and no error is raised.
     */
    public static void updateChirashi(Chirashi chirashi) {
        SQLiteDatabase db = QuaretiaDBAccessor.getWritableDatabase();
        String columns[] = new String[1];
        columns[0] = chirashi.androidId_ + "";

        ContentValues values = getContentValues(chirashi);
        db.beginTransaction();
        try {
            db.update(TABLE_NAME, values, "_id=?", columns);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            QuaretiaDBAccessor.release();
        }
    }

    /**
     * Collects all fields except acPoint_ and minichira_, including _id. The int fields use the
     * Integer overload, and a null String becomes SQL NULL.
     */
    private static ContentValues getContentValues(Chirashi chirashi) {
    	 ContentValues value = new ContentValues();

         DaoUtil.put(value, TITLE, chirashi.title_);
         DaoUtil.put(value, TICKER, chirashi.ticker_);

         DaoUtil.put(value, CHIRAHSHI_INDEX, chirashi.chirashiIndex_);
         DaoUtil.put(value, CONTENT_URI, chirashi.contentURI_);
         DaoUtil.put(value, COUPON, chirashi.coupon_);
         DaoUtil.put(value, ANDROID_ID, chirashi.androidId_);
 		 DaoUtil.put(value, TPOINT, chirashi.tpoint_);

         DaoUtil.put(value, NEWSHOP, chirashi.newShop_);
         DaoUtil.put(value, CATEGORY_ID, chirashi.categoryId_);
         DaoUtil.put(value, CONTENT_ID, chirashi.contentId_);
         DaoUtil.put(value, ID, chirashi.id_);
         DaoUtil.put(value, PUBLISH_DISPLAY_TIME, chirashi.publishDisplayTime_);
         DaoUtil.put(value, PUBLISH_END_TIME, chirashi.publishEndTime_);
         DaoUtil.put(value, PUBLISH_START_TIME, chirashi.publishStartTime_);
         DaoUtil.put(value, SEARCH_TYPE, chirashi.searchType_);
         DaoUtil.put(value, SHOPNAME, chirashi.shopName_);
         DaoUtil.put(value, SHOP_INDEX, chirashi.shopIndex_);
         DaoUtil.put(value, SHOP_ID, chirashi.shopId_);

         DaoUtil.put(value, THUMB, chirashi.thumb_);

         DaoUtil.put(value, GROUP_ID, chirashi.groupId_);
         DaoUtil.put(value, GROUP_ID_FIRST_SHOP, chirashi.groupIdFirstShop_);
         DaoUtil.put(value, TIME_SHOW_PERMIT, chirashi.timeShowPermit_);

         return value;
    }

    /**
     * Reads the cursor's current row by position and does not move the cursor. searchType_ and
     * ticker_ are read with getInt from TEXT columns, so SQLite converts the stored text. acPoint_
     * and minichira_ stay 0.
     */
    public static Chirashi createChirashi(Cursor cursor) {

        Chirashi chirashi = new Chirashi();

        chirashi.androidId_ = cursor.getInt(0);
        chirashi.searchType_ = cursor.getInt(1);
        chirashi.shopId_ = cursor.getString(2);
        chirashi.shopName_ = cursor.getString(3);
        chirashi.shopIndex_ = cursor.getInt(4);
        chirashi.groupId_ = cursor.getString(5);
        chirashi.groupIdFirstShop_ = cursor.getInt(6);
        chirashi.categoryId_ = cursor.getString(7);
        chirashi.newShop_ = cursor.getInt(8);
        chirashi.coupon_ = cursor.getInt(9);
        chirashi.tpoint_ = cursor.getInt(10);
        chirashi.id_ = cursor.getString(11);
        chirashi.title_ = cursor.getString(12);
        chirashi.thumb_ = cursor.getString(13);
        chirashi.contentURI_ = cursor.getString(14);
        chirashi.chirashiIndex_ = cursor.getInt(15);
        chirashi.contentId_ = cursor.getString(16);
        chirashi.timeShowPermit_ = cursor.getInt(17);
        chirashi.publishStartTime_ = cursor.getString(18);
        chirashi.publishEndTime_ = cursor.getString(19);
        chirashi.publishDisplayTime_ = cursor.getString(20);
        chirashi.ticker_ = cursor.getInt(21);
        return chirashi;
    }

    /**
     * Returns id_, not the row key androidId_.
     */
    public String getId(){
        return this.id_;
    }

}
