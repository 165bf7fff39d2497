/*
 * Opens the SQLite database Quaretia.db at schema version 3 and builds its tables. On a fresh
 * install onCreate creates every table, taking the Chirashi and Category schemas from their
 * CREATE_TABLE constants and spelling out the others inline. When an older file is opened,
 * onUpgrade drops tables that are no longer used, adds the advertisement and clip tables, and uses
 * the stored Context to set the favorite-shop push status.
 */
package quaretia.dao.impl;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import quaretia.entities.Category;
import quaretia.entities.Chirashi;
import quaretia.logic.FavoriteShopPushLogic;

public class QuaretiaDB extends SQLiteOpenHelper {

    /**
     * Only DATABASE_VERSION_3 is passed to the constructor and tested in onUpgrade; versions 1 and
     * 2 are not read by the code here.
     */
    public static final int DATABASE_VERSION_1 = 1;
    public static final int DATABASE_VERSION_2 = 2;
    public static final int DATABASE_VERSION_3 = 3;
    public static final String DATABASE_NAME = "Quaretia.db";
    /**
     * Kept so onUpgrade, which receives no Context, can pass one to FavoriteShopPushLogic.
     */
    Context context;

    public QuaretiaDB(Context context) {
        // SQLiteOpenHelper compares 3 with the version stored in the file when the database is
        // first opened, then calls onCreate for a new file or onUpgrade for an older one.
        super(context, DATABASE_NAME, null, DATABASE_VERSION_3);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // onCreate runs only for a new file, so changing Chirashi or Category CREATE_TABLE does
        // not alter existing databases.
        db.execSQL(Chirashi.CREATE_TABLE);

        db.execSQL(Category.CREATE_TABLE);

        // HistoryTable repeats most ChirashiTable columns and adds date_, dateString_ and
        // dateTimeString_, but it has no tpoint_ column.
        db.execSQL("CREATE TABLE HistoryTable (_id INTEGER PRIMARY KEY AUTOINCREMENT,searchType_ TEXT,shopId_ TEXT,shopName_ TEXT,shopIndex_ INTEGER,groupId_ TEXT,groupIdFirstShop_ INTEGER,date_ INTEGER,dateString_ TEXT,dateTimeString_ TEXT,categoryId_ TEXT,newShop_ INTEGER,coupon_ INTEGER,id_ TEXT,title_ TEXT,thumb_ TEXT,contentURI_ TEXT,chirashiIndex_ INTEGER,contentId_ TEXT,timeShowPermit_ INTEGER,publishStartTime_ TEXT,publishEndTime_ TEXT,publishDisplayTime_ TEXT,ticker_ TEXT);");

        db.execSQL("CREATE TABLE SearchHistory (_id INTEGER PRIMARY KEY AUTOINCREMENT,type_ INTEGER,lat_ TEXT,lng_ TEXT,diff_ TEXT,shopName_ TEXT,zipcode_ TEXT,searchZipcode_ TEXT,category_ TEXT,prefId_ TEXT,cityCode_ TEXT,date_ TEXT,text_ TEXT);");

        db.execSQL("CREATE TABLE FavoriteTable (_id INTEGER PRIMARY KEY AUTOINCREMENT,shopId_ TEXT,shopName_ TEXT,categoryId_ TEXT,index_ INTEGER,address_ TEXT);");

        db.execSQL("CREATE TABLE CrossAdTable (_id INTEGER PRIMARY KEY AUTOINCREMENT,shopId_ TEXT,advId_ TEXT,imageUrl_ TEXT,linkUrl_ TEXT,publishStartTime_ TEXT,publishEndTime_ TEXT);");
        db.execSQL("CREATE TABLE ClipTable (_id INTEGER PRIMARY KEY AUTOINCREMENT,chirashiId TEXT,createDate TEXT);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // A stored version of 1 or 2 takes this single branch. DROP TABLE IF EXISTS lets each drop
        // run whether or not that table is present.
        if (oldVersion < DATABASE_VERSION_3) {
            db.execSQL("DROP TABLE IF EXISTS CityTable");
            db.execSQL("DROP TABLE IF EXISTS TodayChirashiTable");
            db.execSQL("DROP TABLE IF EXISTS TodayChirashiShopTable");
            db.execSQL("DROP TABLE IF EXISTS CheckChirashiTable");
            db.execSQL("DROP TABLE IF EXISTS AllCategory");

            db.execSQL("CREATE TABLE CrossAdTable (_id INTEGER PRIMARY KEY AUTOINCREMENT,shopId_ TEXT,advId_ TEXT,imageUrl_ TEXT,linkUrl_ TEXT,publishStartTime_ TEXT,publishEndTime_ TEXT);");
            db.execSQL("CREATE TABLE ClipTable (_id INTEGER PRIMARY KEY AUTOINCREMENT,chirashiId TEXT,createDate TEXT);");

            // Runs once per upgrade from a version below 3, after the new tables are created.
            FavoriteShopPushLogic.setFavoriteShopPushStatus(context, 1);

        }
    }

}
