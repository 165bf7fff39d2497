/*
 * Owns the app's SQLite file. SQLiteOpenHelper compares the stored version with 3 and calls
 * onCreate for a new file or onUpgrade for an older one, each inside the helper's own transaction.
 * onCreate builds six tables. Two come from the entity classes' CREATE_TABLE strings and four from
 * inline SQL, so schema changes in Chirashi or Category take effect here. The Context kept by the
 * constructor is used only during an upgrade, to set a push-notification preference.
 */
package jp.dradelio.kateneshufooappli.dao.impl;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jp.dradelio.kateneshufooappli.entities.Category;
import jp.dradelio.kateneshufooappli.entities.Chirashi;
import jp.dradelio.kateneshufooappli.logic.FavoriteShopPushLogic;

/**
 * Opens Quaretia.db at schema version 3; onCreate builds a fresh file and onUpgrade migrates files
 * from older versions.
 */
public class QuaretiaDB extends SQLiteOpenHelper{

	// DB VERSION
	public static final int DATABASE_VERSION_1 = 1;
	public static final int DATABASE_VERSION_2 = 2;
	public static final int DATABASE_VERSION_3 = 3;
	
	// DB NAME
	public static final String DATABASE_NAME = "Quaretia.db";
	
	/**
	 * Kept only for onUpgrade, which passes it to FavoriteShopPushLogic.
	 */
	Context context;
	
	public QuaretiaDB(Context context) {
		// Version 3 is what the helper compares the stored version against; a file stored at 1 or
		// 2 triggers onUpgrade on first open.
		super(context, DATABASE_NAME, null, DATABASE_VERSION_3);
		this.context = context;
	}

	/**
	 * Runs only when the database file has no schema yet; existing installs receive schema changes
	 * solely through onUpgrade.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// チラシテーブル
		db.execSQL(Chirashi.CREATE_TABLE);

		// カテゴリ情報テーブル
		db.execSQL(Category.CREATE_TABLE);

		// チラシ閲覧履歴テーブル
		db.execSQL("CREATE TABLE HistoryTable (_id INTEGER PRIMARY KEY AUTOINCREMENT,searchType_ TEXT,shopId_ TEXT,shopName_ TEXT,shopIndex_ INTEGER,groupId_ TEXT,groupIdFirstShop_ INTEGER,date_ INTEGER,dateString_ TEXT,dateTimeString_ TEXT,categoryId_ TEXT,newShop_ INTEGER,coupon_ INTEGER,id_ TEXT,title_ TEXT,thumb_ TEXT,contentURI_ TEXT,chirashiIndex_ INTEGER,contentId_ TEXT,timeShowPermit_ INTEGER,publishStartTime_ TEXT,publishEndTime_ TEXT,publishDisplayTime_ TEXT,ticker_ TEXT);");
		
		// 検索履歴テーブル
		db.execSQL("CREATE TABLE SearchHistory (_id INTEGER PRIMARY KEY AUTOINCREMENT,type_ INTEGER,lat_ TEXT,lng_ TEXT,diff_ TEXT,shopName_ TEXT,zipcode_ TEXT,searchZipcode_ TEXT,category_ TEXT,prefId_ TEXT,cityCode_ TEXT,date_ TEXT,text_ TEXT);");
		
		// お気に入りテーブル
		db.execSQL("CREATE TABLE FavoriteTable (_id INTEGER PRIMARY KEY AUTOINCREMENT,shopId_ TEXT,shopName_ TEXT,categoryId_ TEXT,index_ INTEGER,address_ TEXT);");
		
		// クロス広告テーブル
		db.execSQL("CREATE TABLE CrossAdTable (_id INTEGER PRIMARY KEY AUTOINCREMENT,shopId_ TEXT,advId_ TEXT,imageUrl_ TEXT,linkUrl_ TEXT,publishStartTime_ TEXT,publishEndTime_ TEXT);");
	}

	/**
	 * Only the oldVersion < 3 branch exists, so files at version 1 and 2 take the same path, and a
	 * call with oldVersion 3 or above changes nothing.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		//  バージョン3より古い場合のみ実行
		//  バージョン2のテーブル削除
		//  CityTable
		if(oldVersion < 3){
			// IF EXISTS lets each drop succeed on a file where that table was never created, so
			// either older version can be upgraded by the same steps.
			db.execSQL( "DROP TABLE IF EXISTS CityTable" );
			//  今日のチラシ
			db.execSQL( "DROP TABLE IF EXISTS TodayChirashiTable" );
			//  今日のチラシの店舗リスト
			db.execSQL( "DROP TABLE IF EXISTS TodayChirashiShopTable" );
			//  お目当て店チラシ
			db.execSQL( "DROP TABLE IF EXISTS CheckChirashiTable" );
			//  カテゴリ
			db.execSQL( "DROP TABLE IF EXISTS AllCategory" );

			//  バージョン3のテーブル追加
			//  クロス広告のテーブルを追加する
			db.execSQL( "CREATE TABLE CrossAdTable (_id INTEGER PRIMARY KEY AUTOINCREMENT,shopId_ TEXT,advId_ TEXT,imageUrl_ TEXT,linkUrl_ TEXT,publishStartTime_ TEXT,publishEndTime_ TEXT);" );

			//  お気に入り店舗プッシュステータスのデフォルト値を規定値でセットする
			FavoriteShopPushLogic.setFavoriteShopPushStatus( context, 1 );
			
		}
	}
}
