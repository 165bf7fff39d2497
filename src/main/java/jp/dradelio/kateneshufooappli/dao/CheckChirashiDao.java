/*
 * Defines the layout of the SQLite table CheckChirashiTable: its name, its column names, a CREATE
 * TABLE statement and a DROP TABLE statement. It holds no database logic; the constants are for
 * SQL built elsewhere. Every column name except _id ends with an underscore. CREATE_TABLE lists
 * the columns in the same order as the constants, with _id as an autoincrementing integer primary
 * key.
 */
package jp.dradelio.kateneshufooappli.dao;

/**
 * DELETE_ALL drops the table itself, not just its rows. CREATE_TABLE must run again before any
 * insert. DROP TABLE without IF EXISTS fails when the table is absent.
 */
public class CheckChirashiDao {
    // テーブル名
    public static final String TABLE_NAME = "CheckChirashiTable";
    // テーブルのカラム
    public static final String ANDROID_ID = "_id";                       //Android id

    /**
     * Stored as INTEGER, unlike CONTENT_ID and CHIRASHI_ID, which are TEXT.
     */
    public static final String TODAY_CHIRASHI_ID = "todayChirashiId_";   // 今日のチラシID
    public static final String CONTENT_ID = "contentId_";                // コンテンツID
    public static final String TITLE = "title_";                         // タイトル
    /**
     * The start, end and display times are TEXT columns, so SQL comparison or ORDER BY on them
     * compares strings, not dates.
     */
    public static final String PUBLISH_START_TIME = "publishStartTime_";        // コンテンツ発行開始日時
    public static final String PUBLISH_END_TIME = "publishEndTime_";           // コンテンツ発行終了日時
    public static final String PUBLISH_DISPLAY_TIME = "publishDisplayTime_";     // 公開タイミング表示用文字列
    /**
     * SQLite has no boolean type. This column, NEW_SHOP, COUPON and CURRENT_FLAG are declared
     * INTEGER.
     */
    public static final String TIME_SHOW_PERMIT = "timeShowPermit_";  // 公開タイミング利用可否
    public static final String THUMB = "thumb_";                         // サムネイル
    public static final String CONTENT_URI = "contentURI_";              // コンテンツ
    public static final String TICKER = "ticker_";                       // テロッパーの文字列
    /**
     * INTEGER, so ORDER BY on this column sorts numerically.
     */
    public static final String DISPLAY_ORDER = "displayOrder_";          // チラシの表示順
    public static final String CHIRASHI_ID = "chirashiId_";              // チラシID
    public static final String CHIRASHI_URL = "chirashiURL_";            // チラシURL
    public static final String SHOP_ID = "shopId_";                      // ショップID
    public static final String SHOP_NAME = "shopName_";                   // ショップ名
    public static final String CATEGORY_ID = "categoryId_";               // カテゴリ１
    public static final String NEW_SHOP = "newShop_";                     // 新店か否か
    public static final String GROUP_ID = "groupId_";                    // カテゴリ２
    public static final String COMPANY_ID = "companyId_";                  // 会社ID
    /**
     * Latitude and longitude are TEXT columns and must be parsed before any numeric use.
     */
    public static final String LAT = "lat_";                             // 緯度
    public static final String LNG = "lng_";                             // 経度
    public static final String COUPON = "coupon_";             // クーポンフラグ
    public static final String CURRENT_FLAG = "currentFlag_";            //現在使われているかフラグ
    /**
     * The last column; CREATE_TABLE closes right after it. A new column needs its own constant and
     * an entry appended to that SQL string.
     */
    public static final String TPOINT = "tpoint_";                    // Tポイント


    // DB作成用のSQL
    public static final String CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME + "(" +
                    ANDROID_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    TODAY_CHIRASHI_ID + " INTEGER," +
                    CONTENT_ID + " TEXT," +
                    TITLE + " TEXT," +
                    PUBLISH_START_TIME + " TEXT," +
                    PUBLISH_END_TIME + " TEXT," +
                    PUBLISH_DISPLAY_TIME + " TEXT," +
                    TIME_SHOW_PERMIT + " INTEGER," +
                    THUMB + " TEXT," +
                    CONTENT_URI + " TEXT," +
                    TICKER + " TEXT," +
                    DISPLAY_ORDER + " INTEGER," +
                    CHIRASHI_ID + " TEXT," +
                    CHIRASHI_URL + " TEXT," +
                    SHOP_ID + " TEXT," +
                    SHOP_NAME + " TEXT," +
                    CATEGORY_ID + " TEXT," +
                    NEW_SHOP + " INTEGER," +
                    GROUP_ID + " TEXT," +
                    COMPANY_ID + " TEXT," +
                    LAT + " TEXT," +
                    LNG + " TEXT," +
                    COUPON + " INTEGER," +
                    CURRENT_FLAG + " INTEGER," +
                    TPOINT + " INTEGER" + ");";   //チェックしたチラシ

    // 全部削除
    public static final String DELETE_ALL =
            "DROP TABLE " + TABLE_NAME;
}
