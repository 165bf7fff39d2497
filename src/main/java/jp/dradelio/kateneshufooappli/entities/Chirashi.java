/*
 * Models one row of ChirashiTable and owns its schema, column order and SQL. insert() adds one row
 * after normalising the display period. bulkInsert() adds a list in a single transaction through
 * one compiled statement. updateChirashi() rewrites a row found by _id, and createChirashi() turns
 * a cursor row back into an object. Each method that writes takes the connection from
 * QuaretiaDBAccessor.getWritableDatabase() and hands it back with release() in a finally block.
 * CREATE_TABLE, ALL, BULK_INSERT and createChirashi's indexes share one column order, so adding or
 * moving a column means changing all four.
 */
package jp.dradelio.kateneshufooappli.entities;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.io.Serializable;
import java.util.ArrayList;

import jp.dradelio.kateneshufooappli.dao.QuaretiaDBAccessor;
import jp.dradelio.kateneshufooappli.dao.util.DaoUtil;
import jp.dradelio.kateneshufooappli.util.Common;

import lib.asp.quaretia.net.kateneviewer.viewer.iviewer.IChirashiOfViewer;

public class Chirashi implements IChirashiOfViewer, Serializable{

	private static final long serialVersionUID = 1L;
	public static final String TABLE_NAME = "ChirashiTable";
	public static final String ANDROID_ID = "_id";
	public static final String SEARCH_TYPE = "searchType_"; /*緯度経度検索の場合は1 郵便番号で検索したときは2*/
	public static final String SHOP_ID = "shopId_"; /* 店舗コード */
	public static final String SHOPNAME = "shopName_"; /*店舗名*/
	public static final String SHOP_INDEX = "shopIndex_";//商品のエリア・順番
	public static final String GROUP_ID = "groupId_"; //グループコード
	public static final String GROUP_ID_FIRST_SHOP = "groupIdFirstShop_"; //商品が表示されているエリア内で、同一グループコード商品のおいて最小のエリア・順番と等しければこの値を1。そうでなければ0。
	public static final String CATEGORY_ID = "categoryId_"; /* カテゴリ */
	public static final String NEWSHOP = "newShop_"; /*新規店舗*/
	public static final String COUPON = "coupon_"; /*クーポン*/
	public static final String TPOINT = "tpoint_";
	public static final String AC_POINT = "acpoint_"; //AcPoint対応状況（0もしくは1、0は未対応）
	public static final String ID = "id_"; /*チラシID*/
	public static final String TITLE = "title_";//広告名
	public static final String THUMB = "thumb_";//サムネイル
	public static final String CONTENT_URI = "contentURI_";//download url
	public static final String CHIRAHSHI_INDEX = "chirashiIndex_"; //表示順
	public static final String CONTENT_ID = "contentId_";
	public static final String TIME_SHOW_PERMIT = "timeShowPermit_";//時間表示許可フラグ
	public static final String PUBLISH_START_TIME = "publishStartTime_";//配信期間（開始時間）
	public static final String PUBLISH_END_TIME = "publishEndTime_";//配信期間（終了時間）
	public static final String PUBLISH_DISPLAY_TIME = "publishDisplayTime_";//表示用期間
	public static final String TICKER = "ticker_"; //ティッカー獲得フラグ

	/**
	 * _id comes first and ticker_ last; ALL and createChirashi's positional reads depend on
	 * exactly this order.
	 */
	public static final String CREATE_TABLE = 
		"CREATE TABLE "+TABLE_NAME+" ("
		+ANDROID_ID +" INTEGER PRIMARY KEY AUTOINCREMENT,"
		+SEARCH_TYPE+" TEXT,"
		+SHOP_ID+" TEXT,"
		+SHOPNAME+" TEXT,"
		+SHOP_INDEX+" INTEGER,"
		+GROUP_ID+" TEXT,"
		+GROUP_ID_FIRST_SHOP+" INTEGER,"
		+CATEGORY_ID+" TEXT,"
		+NEWSHOP+" INTEGER,"
		+COUPON+" INTEGER,"
		+TPOINT+" INTEGER,"
		+ID+" TEXT,"
		+TITLE+" TEXT,"
		+THUMB+" TEXT,"
		+CONTENT_URI+" TEXT,"
		+CHIRAHSHI_INDEX+" INTEGER,"
		+CONTENT_ID+" TEXT,"
		+TIME_SHOW_PERMIT+" INTEGER,"
		+PUBLISH_START_TIME+" TEXT,"
		+PUBLISH_END_TIME+" TEXT,"
		+PUBLISH_DISPLAY_TIME+" TEXT,"
		+TICKER+" TEXT"
		+")"
		+";";

	//全カラム（_idを含む）
	public static String[] ALL = {
		ANDROID_ID,
		SEARCH_TYPE,
		SHOP_ID,
		SHOPNAME,
		SHOP_INDEX,
		GROUP_ID,
		GROUP_ID_FIRST_SHOP,
		CATEGORY_ID,
		NEWSHOP,
		COUPON,
		TPOINT,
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
	
	/**
	 * Shared monitor held by insert() around its database write, so insert() calls from different
	 * threads reach the database one at a time.
	 */
	public static Object locker_ = new Object(); 

	/**
	 * The row's _id: set by createChirashi and used as the key by updateChirashi, while insert()
	 * leaves it out so the table assigns a new one.
	 */
	public int androidId_;
	public int searchType_; /*緯度経度検索の場合は1 郵便番号で検索したときは2*/
	public String shopId_; /* 店舗コード */
	public String shopName_; /*店舗名*/
	public int shopIndex_;//商品のエリア・順番
	public String groupId_; //グループコード
	public int groupIdFirstShop_; //商品が表示されているエリア内で、同一グループコード商品のおいて最小のエリア・順番と等しければこの値を1。そうでなければ0。
	public String categoryId_; /* カテゴリ */
	public int newShop_; /*新規店舗*/
	public int coupon_; /*クーポン*/
	public int tpoint_; 
	public int minichira_;
	public int ticker_; /* ティッカー1:お気に入り紹介 */
	public int acPoint_; //AcPoint対応状況

	public String id_; /*チラシID*/
	public String title_;//広告名
	public String thumb_;//サムネイル
	public String contentURI_;//download url
	public int chirashiIndex_; //表示順
	public String contentId_;
	public int timeShowPermit_;//時間表示許可フラグ
	public String publishStartTime_;//配信期間（開始時間）
	public String publishEndTime_;//配信期間（終了時間）
	public String publishDisplayTime_;//表示用期間

	/**
	 * Writes this object as a new row without _id, so AUTOINCREMENT picks the key. It first
	 * normalises publishDisplayTime_, then fills ContentValues directly instead of through
	 * getContentValues.
	 */
	public void insert(){
		int timeShowPermit = 1;
		// Only a flag equal to 1 permits time display; any other value, such as 0 or 2, blanks the
		// displayed period.
		if ( timeShowPermit != timeShowPermit_) {
			publishDisplayTime_ = "";
		} else {
			// With the flag at 1, publishDisplayTime_ must be non-null, and if it is empty both
			// publish times need at least 10 characters or substring throws. Example: start
			// "ABCDEFGHIJxyz" and end "KLMNOPQRSTuv" give "ABCDEFGHIJ", a space, Common.kara(), a
			// space, "KLMNOPQRST".
			if (publishDisplayTime_.length() <= 0) {
				publishDisplayTime_ = publishStartTime_.substring(0, 10) + " " + Common.kara() 
				+ " " + publishEndTime_.substring(0, 10);
			}
		}
		ContentValues contentValues = new ContentValues();
		
		contentValues.put(TITLE, title_);
		contentValues.put(SHOPNAME, shopName_);
		contentValues.put(NEWSHOP, newShop_);
		contentValues.put(CATEGORY_ID, categoryId_);
		contentValues.put(TICKER, ticker_);
		contentValues.put(THUMB, thumb_);
		contentValues.put(CHIRAHSHI_INDEX, chirashiIndex_);
		contentValues.put(SHOP_INDEX, shopIndex_);
		contentValues.put(PUBLISH_START_TIME, publishStartTime_);
		contentValues.put(GROUP_ID_FIRST_SHOP, groupIdFirstShop_);
		contentValues.put(TIME_SHOW_PERMIT, timeShowPermit_);
		contentValues.put(CONTENT_ID, contentId_);
		contentValues.put(PUBLISH_DISPLAY_TIME, publishDisplayTime_);
		contentValues.put(SHOP_ID, shopId_);
		contentValues.put(ID, id_);
		contentValues.put(PUBLISH_END_TIME, publishEndTime_);
		contentValues.put(GROUP_ID, groupId_);
		// The only value converted before storage: searchType_ goes through
		// Common.changeSearchType here, while bulkInsert and updateChirashi store the raw int.
		contentValues.put(SEARCH_TYPE, Common.changeSearchType(searchType_));
		contentValues.put(CONTENT_URI, contentURI_);
		contentValues.put(COUPON, coupon_);
		contentValues.put(TPOINT, tpoint_);
		
		synchronized (locker_) {
			SQLiteDatabase sqldb = QuaretiaDBAccessor.getWritableDatabase();
			try {
				sqldb.beginTransaction();
				// insertOrThrow raises on failure, so setTransactionSuccessful is skipped,
				// endTransaction rolls the row back, and the exception leaves insert() after
				// release().
				sqldb.insertOrThrow(TABLE_NAME, null, contentValues);
				sqldb.setTransactionSuccessful();
			} finally {
				sqldb.endTransaction();
				// Called after endTransaction so the connection is handed back only once the
				// transaction is closed, on success or failure.
				QuaretiaDBAccessor.release();
			}
		}
	}
	
	
	//bulkinsertSQL
		private static final String BULK_INSERT = 
			"INSERT INTO '" + TABLE_NAME + "' ( '" 
			+ SEARCH_TYPE + "', '" 
			+ SHOP_ID + "', '" 
			+ SHOPNAME + "', '" 
			+ SHOP_INDEX + "', '" 
			+ GROUP_ID + "', '" 
			+ GROUP_ID_FIRST_SHOP + "', '" 
			+ CATEGORY_ID + "', '" 
			+ NEWSHOP + "', '" 
			+ COUPON + "', '" 
			+ TPOINT + "', '" 
			+ ID + "', '" 
			+ TITLE + "', '" 
			+ THUMB + "', '" 
			+ CONTENT_URI + "', '" 
			+ CHIRAHSHI_INDEX + "', '" 
			+ CONTENT_ID + "', '" 
			+ TIME_SHOW_PERMIT + "', '" 
			+ PUBLISH_START_TIME + "', '" 
			+ PUBLISH_END_TIME + "', '" 
			+ PUBLISH_DISPLAY_TIME + "', '" 
			+ TICKER 
			+ "' )"
			+"VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)" + ";";

	/**
	 * Synchronized on the Chirashi class, not on locker_, so it does not block insert() itself.
	 * All rows go in one transaction. Any failure is printed, the transaction is not marked
	 * successful, every row is rolled back, and the failure is thrown on to the caller.
	 */
	public synchronized static void bulkInsert(ArrayList<Chirashi> chirashis){
		SQLiteDatabase db = QuaretiaDBAccessor.getWritableDatabase();
		// All rows are converted up front through getContentValues, so the int fields are boxed
		// Integers; their _id values are present but never bound, and the table assigns new keys.
		ContentValues[] contentValuesList = new ContentValues[chirashis.size()];
		for(int i=0; i<contentValuesList.length; i++){
			ContentValues contentValue = getContentValues(chirashis.get(i));
			contentValuesList[i] = contentValue;
		}
		int length = contentValuesList.length;
		
		db.beginTransaction();
		try{
			// Compiled once and reused for every row; all 21 placeholders are rebound on each
			// pass.
			SQLiteStatement stmt = db.compileStatement(BULK_INSERT);
			for(int i=0; i<length; i++){
				// Placeholders 1 to 21 follow the column order in BULK_INSERT. Ints are bound as
				// text, and the columns' INTEGER affinity converts them back. A null String field
				// is bound as NULL.
				DatabaseUtils.bindObjectToProgram( stmt, 1, contentValuesList[i].getAsString( SEARCH_TYPE) );
				DatabaseUtils.bindObjectToProgram( stmt, 2, contentValuesList[i].getAsString( SHOP_ID) );
				DatabaseUtils.bindObjectToProgram( stmt, 3, contentValuesList[i].getAsString( SHOPNAME) );
				DatabaseUtils.bindObjectToProgram( stmt, 4, contentValuesList[i].getAsString( SHOP_INDEX ) );
				DatabaseUtils.bindObjectToProgram( stmt, 5, contentValuesList[i].getAsString( GROUP_ID ) );
				DatabaseUtils.bindObjectToProgram( stmt, 6, contentValuesList[i].getAsString( GROUP_ID_FIRST_SHOP  ) );
				DatabaseUtils.bindObjectToProgram( stmt, 7, contentValuesList[i].getAsString( CATEGORY_ID ));
				DatabaseUtils.bindObjectToProgram( stmt, 8, contentValuesList[i].getAsString( NEWSHOP ) );
				DatabaseUtils.bindObjectToProgram( stmt, 9, contentValuesList[i].getAsString( COUPON ) );
				DatabaseUtils.bindObjectToProgram( stmt, 10, contentValuesList[i].getAsString( TPOINT ) );
				DatabaseUtils.bindObjectToProgram( stmt, 11, contentValuesList[i].getAsString( ID ) );
				DatabaseUtils.bindObjectToProgram( stmt, 12, contentValuesList[i].getAsString( TITLE) );
				DatabaseUtils.bindObjectToProgram( stmt, 13, contentValuesList[i].getAsString( THUMB) );
				DatabaseUtils.bindObjectToProgram( stmt, 14, contentValuesList[i].getAsString( CONTENT_URI) );
				DatabaseUtils.bindObjectToProgram( stmt, 15, contentValuesList[i].getAsString( CHIRAHSHI_INDEX) );
				DatabaseUtils.bindObjectToProgram( stmt, 16, contentValuesList[i].getAsString( CONTENT_ID) );
				DatabaseUtils.bindObjectToProgram( stmt, 17, contentValuesList[i].getAsString( TIME_SHOW_PERMIT) );
				DatabaseUtils.bindObjectToProgram( stmt, 18, contentValuesList[i].getAsString( PUBLISH_START_TIME) );
				DatabaseUtils.bindObjectToProgram( stmt, 19, contentValuesList[i].getAsString( PUBLISH_END_TIME) );
				DatabaseUtils.bindObjectToProgram( stmt, 20, contentValuesList[i].getAsString( PUBLISH_DISPLAY_TIME) );
				DatabaseUtils.bindObjectToProgram( stmt, 21, contentValuesList[i].getAsString( TICKER) );
				
				stmt.executeInsert();
				// Resets all 21 placeholders before the next row is bound.
				stmt.clearBindings();
			}
			// Reached only when every row has been inserted; an empty list commits an empty
			// transaction.
			db.setTransactionSuccessful();
		} catch(RuntimeException e) {
			e.printStackTrace();
			throw e;
		} finally{
			db.endTransaction();
			QuaretiaDBAccessor.release();
		}
	}

	/**
	 * Rewrites every column of the row whose _id equals androidId_, including _id itself with the
	 * same value. If no row matches, nothing changes and no error is raised. Unlike insert(), it
	 * neither takes locker_ nor recomputes publishDisplayTime_.
	 */
	public static void updateChirashi(Chirashi chirashi){
		SQLiteDatabase sqldb = QuaretiaDBAccessor.getWritableDatabase();
		// Concatenation turns the int into the String that the _id=? whereClause argument needs.
		String androidId = "" + chirashi.androidId_;
		String[] args = { androidId };
		ContentValues contentValues = getContentValues(chirashi);
		sqldb.beginTransaction();
		try{
			// The affected-row count that update returns is not checked, so a missing row and a
			// successful update look the same to the caller.
			sqldb.update(Chirashi.TABLE_NAME, contentValues, "_id=?", args);
			sqldb.setTransactionSuccessful();
		}finally{
			sqldb.endTransaction();
			QuaretiaDBAccessor.release();
		}
	}

	/**
	 * Builds the values shared by bulkInsert and updateChirashi. The int fields resolve to
	 * DaoUtil.put's Integer overload through autoboxing, so getAsString later yields their decimal
	 * text, e.g. 7 becomes "7".
	 */
	private static ContentValues getContentValues(Chirashi chirashi) {
		ContentValues contentValue = new ContentValues();
		DaoUtil.put(contentValue, Chirashi.TITLE, chirashi.title_); // String
		DaoUtil.put(contentValue, Chirashi.SHOPNAME, chirashi.shopName_); // String
		DaoUtil.put(contentValue, Chirashi.NEWSHOP, chirashi.newShop_); // int
		// _id is included: updateChirashi writes it back unchanged, and bulkInsert never reads it.
		DaoUtil.put(contentValue, Chirashi.ANDROID_ID, chirashi.androidId_); // int
		DaoUtil.put(contentValue, Chirashi.CATEGORY_ID, chirashi.categoryId_); // String
		DaoUtil.put(contentValue, Chirashi.CHIRAHSHI_INDEX, chirashi.chirashiIndex_); // int
		DaoUtil.put(contentValue, Chirashi.CONTENT_ID, chirashi.contentId_); // String
		DaoUtil.put(contentValue, Chirashi.CONTENT_URI, chirashi.contentURI_); // String
		DaoUtil.put(contentValue, Chirashi.COUPON, chirashi.coupon_); // int
		DaoUtil.put(contentValue, Chirashi.TPOINT, chirashi.tpoint_); // int
		DaoUtil.put(contentValue, Chirashi.GROUP_ID, chirashi.groupId_); // String
		DaoUtil.put(contentValue, Chirashi.GROUP_ID_FIRST_SHOP, chirashi.groupIdFirstShop_); // int
		DaoUtil.put(contentValue, Chirashi.ID, chirashi.id_); /*チラシID*/
		DaoUtil.put(contentValue, Chirashi.PUBLISH_DISPLAY_TIME, chirashi.publishDisplayTime_); /*表示用期間*/
		DaoUtil.put(contentValue, Chirashi.PUBLISH_END_TIME, chirashi.publishEndTime_); /*配信期間終了*/
		DaoUtil.put(contentValue, Chirashi.PUBLISH_START_TIME, chirashi.publishStartTime_); /*配信期間開始*/
		DaoUtil.put(contentValue, Chirashi.SEARCH_TYPE, chirashi.searchType_); // int
		DaoUtil.put(contentValue, Chirashi.SHOP_ID, chirashi.shopId_); /*店舗ID*/
		DaoUtil.put(contentValue, Chirashi.SHOP_INDEX, chirashi.shopIndex_); // int
		DaoUtil.put(contentValue, Chirashi.THUMB, chirashi.thumb_); /*サムネイル*/
		DaoUtil.put(contentValue, Chirashi.TICKER, chirashi.ticker_); // int
		DaoUtil.put(contentValue, Chirashi.TIME_SHOW_PERMIT, chirashi.timeShowPermit_); // int
		
		return contentValue;
		
	}

	
	/**
	 * Reads by position, not name, so the cursor must return columns in ALL order, as with ALL as
	 * the projection; index 0 is _id and 21 is ticker_. minichira_ and acPoint_ have no column and
	 * stay 0.
	 */
	public static Chirashi createChirashi(Cursor c){
		Chirashi chirashi = new Chirashi();
		chirashi.androidId_ = c.getInt(0);
		chirashi.searchType_ = c.getInt(1);
		chirashi.shopId_ = c.getString(2);
		chirashi.shopName_ = c.getString(3);
		chirashi.shopIndex_ = c.getInt(4);
		chirashi.groupId_ = c.getString(5);
		chirashi.groupIdFirstShop_ = c.getInt(6);
		chirashi.categoryId_ = c.getString(7);
		chirashi.newShop_ = c.getInt(8);
		chirashi.coupon_ = c.getInt(9);
		chirashi.tpoint_ = c.getInt(10);

		chirashi.id_ = c.getString(11); /*チラシID*/
		chirashi.title_ = c.getString(12);//広告名
		chirashi.thumb_ = c.getString(13);//サムネイル
		chirashi.contentURI_ = c.getString(14);//download url
		chirashi.chirashiIndex_ = c.getInt(15); //表示順
		chirashi.contentId_ = c.getString(16);
		chirashi.timeShowPermit_ = c.getInt(17);//時間表示許可フラグ
		chirashi.publishStartTime_ = c.getString(18);//配信期間（開始時間）
		chirashi.publishEndTime_ = c.getString(19);//配信期間（終了時間）
		chirashi.publishDisplayTime_ = c.getString(20);//表示用期間
		chirashi.ticker_ = c.getInt(21);

		return chirashi;
	}

	/**
	 * The three IChirashiOfViewer accessors return the raw fields, which are null wherever the
	 * row's column was NULL.
	 */
	@Override
	public String getShopId() {
		return shopId_;
	}

	@Override
	public String getContentURI() {
		return contentURI_;
	}

	@Override
	public String getId() {
		return id_;
	}

}
