/*
 * Keeps cross-promotion ads in a local SQLite table: the constants name the table and its columns
 * and give its CREATE statement, and the public fields hold one row. insert adds the fields as a
 * new row, isSameCrossAd checks whether a row with the same advId_ exists, and deleteExpirationAd
 * removes rows whose end time sorts before a given string. Each method gets its database from
 * QuaretiaDBAccessor and hands it back before returning.
 */
package jp.dradelio.kateneshufooappli.entities;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import jp.dradelio.kateneshufooappli.dao.QuaretiaDBAccessor;

/**
 * 外部クロス広告
 * 
 */
public class CrossAd {

    /** テーブルの名前 */
    public static final String TABLE_NAME = "CrossAdTable";

    /** アプリ内アドレスを表すカラム */
    public static final String ANDROID_ID = "_id";

    /** ショップIDを表すカラム */
    public static final String SHOP_ID = "shopId_";

    /** 広告IDを表すカラム */
    public static final String ADV_ID = "advId_";

    /** イメージURLを表すカラム */
    public static final String IMAGE_URL = "imageUrl_";

    /** リンクURLを表すカラム */
    public static final String LINK_URL = "linkUrl_";

    /** 広告開始時間を表すカラム */
    public static final String PUBLISH_START_TIME = "publishStartTime_";

    /** 広告終了時間を表すカラム */
    public static final String PUBLISH_END_TIME = "publishEndTime_";

    /** 外部クロス広告テーブルのCREATE SQL */
    public static final String CREATE_TABLE = "CREATE TABLE " +
    // テーブル名の指定
            "CrossAdTable" + " (" +
            // Android
            "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            // ショップID
            "shopId_" + " TEXT," +
            // 広告ID
            "advId_" + " TEXT," +
            // イメージURL
            "imageUrl_" + " TEXT," +
            // リンクURL
            "linkUrl_" + " TEXT," +
            // 広告開始時間
            "publishStartTime_" + " TEXT," +
            // 広告終了時間
            "publishEndTime_" + " TEXT" +
            // カッコで閉じる
            ");";

    /**
     * insert does not write this field; the _id column is filled by AUTOINCREMENT.
     */
    public int androidId_;

    public String shopId_;

    public String advId_;

    public String imageUrl_;

    public String linkUrl_;

    public String publishStartTime_;

    public String publishEndTime_;

    /**
     * データベースに広告を格納する。
     */
    public void insert() {
        SQLiteDatabase db = QuaretiaDBAccessor.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(SHOP_ID, shopId_);
        values.put(ADV_ID, advId_);
        values.put(IMAGE_URL, imageUrl_);
        values.put(LINK_URL, linkUrl_);
        values.put(PUBLISH_START_TIME, publishStartTime_);
        values.put(PUBLISH_END_TIME, publishEndTime_);
        // If insertOrThrow throws, setTransactionSuccessful is skipped, so endTransaction in the
        // finally block rolls the row back and the exception still propagates after release.
        db.beginTransaction();
        try {
            db.insertOrThrow(TABLE_NAME, null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            QuaretiaDBAccessor.release();
        }
    }

    /**
     * データベース内に広告IDが同じ。
     * 
     * @return 真偽値
     */
    public boolean isSameCrossAd() {
        boolean isSameCrossAd = false;
        SQLiteDatabase db = QuaretiaDBAccessor.getReadableDatabase();
        String sql = "select count(_id) from CrossAdTable "
                + "where advId_ = ?;";
        String sqlParams[] = { advId_, };
        Cursor mCursor = db.rawQuery(sql, sqlParams);
        // count() with no GROUP BY always yields exactly one row, even when nothing matches, so
        // moveToLast lands on it; e.g. no row with this advId_ gives 0 and false, two such rows
        // give 2 and true.
        mCursor.moveToLast();
        int adCount = mCursor.getInt(0);
        if (adCount != 0) {
            isSameCrossAd = true;
        }
        mCursor.close();
        // This method hands the database back with close, where the other two methods use release.
        QuaretiaDBAccessor.close();
        return isSameCrossAd;
    }

    /**
     * 配信終了しているものを取得し消す。
     * 
     * @param now 現在日時
     */
    public void deleteExpirationAd(String now) {
        SQLiteDatabase db = QuaretiaDBAccessor.getWritableDatabase();
        // The end-time column is TEXT, so < compares strings; now must use the same format as the
        // stored times for this order to follow time order.
        String sql = "DELETE FROM " + TABLE_NAME + " WHERE "
                + PUBLISH_END_TIME + " < ?;";
        String sqlParams[] = { now, };
        db.execSQL(sql, sqlParams);
        QuaretiaDBAccessor.release();
    }
}
