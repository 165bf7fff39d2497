/*
 * Shares one SQLiteDatabase across the app through static methods and counts its current holders,
 * so the database is closed only when the last holder releases it. init must run first to create
 * the QuaretiaDB helper. Each getWritableDatabase or getReadableDatabase call adds one to
 * readingCount_ and must be paired with a release or close call, which subtracts one and closes
 * the database when the count reaches zero. The counter and the handle are changed under
 * variableLocker_. Both getters return the same db_ handle, so readers and writers share whichever
 * one was opened first.
 */
package quaretia.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Process;
import android.util.Log;

import quaretia.dao.impl.QuaretiaDB;
import quaretia.util.Common;

/**
 * shufooデータベース用アクセッサ
 */

public class QuaretiaDBAccessor
{

	private static final String TAG = "QuaretiaDBAccessor";
	private static QuaretiaDB quaretiaDB_;
	private static SQLiteDatabase db_;
	private static Object variableLocker_ = new Object();
	private static int readingCount_ = 0;
	private static boolean writing_ = false;
	private static Context context_ = null;

	private QuaretiaDBAccessor()
	{

	}

	public static void init(Context context)
	{

		synchronized (variableLocker_) {
			// Only the first call, or a call after quaretiaDB_ was lost, creates the helper; later
			// contexts are ignored.
			if (context_ == null || quaretiaDB_ == null) {
				// Stores the application context rather than the one passed in, so the helper does
				// not hold on to a caller's Activity.
				context_ = context.getApplicationContext();
				quaretiaDB_ = new QuaretiaDB(context_);
			}

		}
	}

	/**
	 * Keeps the count from going negative: an extra release leaves it at 0 instead of -1.
	 */
	synchronized private static void removeReader()
	{
		synchronized (variableLocker_) {
			readingCount_--;
			readingCount_ = Math.max(readingCount_, 0);
		}

	}

	/**
	 * 読み取り・書き込みが必要なDB関連の処理は、このメソッドを呼ぶ
	 * 
	 * @return sqLiteDatabase DB
	 */
	public static SQLiteDatabase getWritableDatabase()
	{

		synchronized (variableLocker_) {
			// The count goes up even when db_ is already open, so every call needs its own
			// release.
			readingCount_++;

			if (db_ == null || db_.isOpen() == false) {
				try {
					db_ = quaretiaDB_.getWritableDatabase();
				} catch (NullPointerException e) {
					Log.i(TAG, "クラッシュからの復帰");
					if (quaretiaDB_ != null) {
						quaretiaDB_.close();
					}
					Process.killProcess(Process.myPid());
				}
			}
		}

		return db_;
	}

	public static SQLiteDatabase getReadableDatabase()
	{

		synchronized (variableLocker_) {
			readingCount_++;

			if (db_ == null || db_.isOpen() == false) {
				try {
					db_ = quaretiaDB_.getReadableDatabase();
				} catch (NullPointerException e) {
					Log.i(TAG, "クラッシュからの復帰");
					if (quaretiaDB_ != null) {
						quaretiaDB_.close();
					}
					Process.killProcess(Process.myPid());
				}
			}
		}

		return db_;
	}

	/**
	 * 現在の参照数の分だけ解放を行う
	 * 
	 */
	public static void reInitialize()
	{
		// Takes a snapshot of the count, then calls release that many times; each call takes the
		// lock again, and the last one closes the database.
		int temp_reading;
		synchronized (variableLocker_) {
			temp_reading = readingCount_;
		}
		for (int i = 0; i < temp_reading; i++) {
			release();
		}
	}

	public static void release()
	{
		synchronized (variableLocker_) {
			if (writing_) {
				writing_ = false;
			} else {
				removeReader();
			}

			// Closes only when no holder remains. db_ is set to null so the next getter reopens
			// it.
			if (readingCount_ == 0 && db_ != null && db_.isOpen()) {
				db_.close();
				db_ = null;
			}
		}
	}

	public static void close()
	{
		release();
	}

	public static void clearChirashis(int searchType)
	{
		SQLiteDatabase db = QuaretiaDBAccessor.getWritableDatabase();
		db.beginTransaction();
		try {
			// searchType is mapped by Common.changeSearchType before %d puts it into the DELETE
			// statement.
			searchType = Common.changeSearchType(searchType);
			String query = String.format("DELETE FROM ChirashiTable WHERE searchType_ = %d", searchType);
			db.execSQL(query);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		QuaretiaDBAccessor.release();
	}

	/**
	 * カテゴリテーブルを全て削除します。
	 */
	public static void clearCategory()
	{
		SQLiteDatabase db = QuaretiaDBAccessor.getWritableDatabase();
		db.beginTransaction();
		try {
			String query = "DELETE FROM Category";
			db.execSQL(query);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		QuaretiaDBAccessor.release();
	}

	/**
	 * 検索履歴を全て削除します。
	 */
	public static void clearSearchHistory()
	{
		SQLiteDatabase db = QuaretiaDBAccessor.getWritableDatabase();
		db.beginTransaction();
		try {
			String query = "DELETE FROM SearchHistory";
			db.execSQL(query);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		QuaretiaDBAccessor.release();
	}
}
