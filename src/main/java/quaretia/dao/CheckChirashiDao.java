/*
 * Holds only the SQLite schema for the checked-chirashi table: its name, column names, the CREATE
 * statement and a drop statement. Every column name except `_id` ends in an underscore. `_id`
 * follows the Android convention that CursorAdapter requires. `DELETE_ALL` drops the whole table
 * rather than deleting rows, so `CREATE_TABLE` must run again before the table is used.
 * `CompatibleDao.CheckChirashiDao` declares the same table name.
 */
package quaretia.dao;

/**
 * No methods are declared, so whatever code runs these statements must supply the database.
 */
public class CheckChirashiDao {

	/** テーブル名 */
	public static final String TABLE_NAME = "CheckChirashiTable";
	/** Android ID */
	public static final String ANDROID_ID = "_id";
	/** 本日のチラシID */
	public static final String TODAY_CHIRASHI_ID = "todayChirashiId_";
	/** コンテントID */
	public static final String CONTENT_ID = "contentId_";
	/** タイトル */
	public static final String TITLE = "title_";
	/** 開始日時 */
	public static final String PUBLISH_START_TIME = "publishStartTime_";
	/** 終了日時 */
	public static final String PUBLISH_END_TIME = "publishEndTime_";
	/** 表示日時 */
	public static final String PUBLISH_DISPLAY_TIME = "publishDisplayTime_";
	/** 時刻表示許可 */
	public static final String TIME_SHOW_PERMIT = "timeShowPermit_";
	/** サムネイルURL */
	public static final String THUMB = "thumb_";
	/** コンテントURI */
	public static final String CONTENT_URI = "contentURI_";
	/** ティッカー */
	public static final String TICKER = "ticker_";
	/** 並び順 */
	public static final String DISPLAY_ORDER = "displayOrder_";
	/** チラシID */
	public static final String CHIRASHI_ID = "chirashiId_";
	/** チラシ画像URL */
	public static final String CHIRASHI_URL = "chirashiURL_";
	/** ショップID */
	public static final String SHOP_ID = "shopId_";
	/** ショップ名 */
	public static final String SHOP_NAME = "shopName_";
	/** カテゴリID */
	public static final String CATEGORY_ID = "categoryId_";
	/** 新規ショップ */
	public static final String NEW_SHOP = "newShop_";
	/** グループID */
	public static final String GROUP_ID = "groupId_";
	/** 企業ID */
	public static final String COMPANY_ID = "companyId_";
	/**
	 * Latitude and longitude are stored as TEXT columns in `CREATE_TABLE`, so readers get strings
	 * and must convert them to numbers themselves.
	 */
	public static final String LAT = "lat_";
	public static final String LNG = "lng_";
	/** クーポン */
	public static final String COUPON = "coupon_";
	/** 現在フラグ */
	public static final String CURRENT_FLAG = "currentFlag_";
	/** TPoint */
	public static final String TPOINT = "tpoint_";
	// データベースの作成
	public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + "("
			+ ANDROID_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + TODAY_CHIRASHI_ID
			+ " INTEGER," + CONTENT_ID + " TEXT," + TITLE + " TEXT,"
			+ PUBLISH_START_TIME + " TEXT," + PUBLISH_END_TIME + " TEXT,"
			+ PUBLISH_DISPLAY_TIME + " TEXT," + TIME_SHOW_PERMIT + " INTEGER,"
			+ THUMB + " TEXT," + CONTENT_URI + " TEXT," + TICKER + " TEXT,"
			+ DISPLAY_ORDER + " INTEGER," + CHIRASHI_ID + " TEXT," + CHIRASHI_URL
			+ " TEXT," + SHOP_ID + " TEXT," + SHOP_NAME + " TEXT," + CATEGORY_ID
			+ " TEXT," + NEW_SHOP + " INTEGER," + GROUP_ID + " TEXT," + COMPANY_ID
			+ " TEXT," + LAT + " TEXT," + LNG + " TEXT," + COUPON + " INTEGER,"
			+ CURRENT_FLAG + " INTEGER," + TPOINT + " INTEGER);";
	// テーブルの削除
	public static final String DELETE_ALL = "DROP TABLE " + TABLE_NAME;
}
