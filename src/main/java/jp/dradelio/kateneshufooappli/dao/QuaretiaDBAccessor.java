/*
 * Shares one SQLiteDatabase among static callers and counts the references so it closes only when
 * the last holder lets go. Each getWritableDatabase or getReadableDatabase call raises
 * readingCount_ and opens db_ lazily through QuaretiaDB, initializing from the application
 * instance if init was not called. Each release lowers the count and closes db_ at zero. All
 * shared fields are guarded by variableLocker_, so callers must pair every get with exactly one
 * release. The clear methods follow that pattern around a single DELETE in a transaction.
 */
package jp.dradelio.kateneshufooappli.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Locale;

import jp.dradelio.kateneshufooappli.QuaretiaApp;
import jp.dradelio.kateneshufooappli.dao.impl.QuaretiaDB;
import jp.dradelio.kateneshufooappli.util.Common;

public class QuaretiaDBAccessor {
	private static final String TAG = "QuaretiaDBAccessor";
	private static SQLiteDatabase db_;
	private static QuaretiaDB quaretiaDB_;
	private static Object variableLocker_ = new Object();
	/**
	 * Number of gets not yet matched by a release; removeReader keeps it from going below zero.
	 */
	private static int readingCount_ = 0;
	private static boolean writing_ = false;
	private static Context context_ = null;

	private QuaretiaDBAccessor() {

	}

	/** 初期化 */
	public static void init(Context context) {
		synchronized (variableLocker_) {
			if (context_ == null || quaretiaDB_ == null) {
				// The application context is kept rather than the caller's, so this static field
				// does not hold a short-lived context.
				context_ = context.getApplicationContext();
				quaretiaDB_ = new QuaretiaDB(context_);
			}
		}
	}

	/** 読み取り、書き込みのオブジェクト数を減らす */
	private static synchronized void removeReader() {
		synchronized (variableLocker_) {
			readingCount_--;
			// An extra release when the count is already 0 gives 0 → -1 → 0, so later gets still
			// count from zero.
			readingCount_ = Math.max(readingCount_, 0);
		}
	}

	/**
	 * 呼び出し回数を1つ加算して、書き込み可能なDBを取得 ※　Daoの中はこのメソッドを使う
	 */
	public static SQLiteDatabase getWritableDatabase() {
		synchronized (variableLocker_) {
			// The count rises before opening is attempted, so the caller's later release balances
			// it even when opening fails.
			readingCount_++;
			if (db_ == null || !db_.isOpen()) {
				try {
					if (quaretiaDB_ == null) {
						init(QuaretiaApp.getInstance());
					}
					db_ = quaretiaDB_.getWritableDatabase();
				}
				catch (NullPointerException npe) {
					Log.i(TAG, "クラッシュからの復帰");
					if (quaretiaDB_ != null) {
						quaretiaDB_.close();
					}
				}
			}
		}
		return db_;
	}

	/**
	 * 読み取り呼び出し回数を1つ加算して、読み込み可能なDBを取得 ※　Daoの中はこのメソッドを使う
	 */
	public static SQLiteDatabase getReadableDatabase() {
		synchronized (variableLocker_) {
			readingCount_++;
			if (db_ == null || !db_.isOpen()) {
				try {
					if (quaretiaDB_ == null) {
						init(QuaretiaApp.getInstance());
					}
					db_ = quaretiaDB_.getReadableDatabase();
				}
				catch (NullPointerException npe) {
					Log.i(TAG, "クラッシュからの復帰");
					if (quaretiaDB_ != null) {
						quaretiaDB_.close();
					}
				}
			}
		}
		return db_;
	}

	/**
	 * Takes a snapshot of the count under the lock, then calls release that many times; with a
	 * count of 3, three releases bring it to 0 and close db_.
	 */
	public static void reInitialize() {
		int readingCount = 0;
		synchronized (variableLocker_) {
			readingCount = readingCount_;
		}
		for (int i = 0; i < readingCount; i++) {
			release();
		}
	}

	/**
	 * データベースの参照を解放する。
	 */
	public static void release() {
		synchronized (variableLocker_) {
			if (writing_) {
				writing_ = false;
			} else {
				removeReader();
			}

			// The database is closed only when no holders remain, and db_ is nulled so the next
			// get reopens it.
			if (readingCount_ == 0 && db_ != null && db_.isOpen()) {
				db_.close();
				db_ = null;
			}
		}
	}

	/**
	 * Same as release: it lowers the count by one and does not force a close while other holders
	 * remain.
	 */
	public static void close() {
		release();
	}

	public static void clearChirashis(int searchType) {
		final SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			// Locale.JAPAN fixes the %d formatting, so the digits do not depend on the device
			// locale; the stored value is whatever Common.changeSearchType returns.
			String sql = String.format(Locale.JAPAN, "DELETE FROM ChirashiTable WHERE searchType_ = %d", Common.changeSearchType(searchType));
			db.execSQL(sql);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		release();
	}

	public static void clearCategory() {
		final SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			String sql = "DELETE FROM Category";
			db.execSQL(sql);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		release();
	}

	public static void clearSearchHistory() {
		final SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			String sql = "DELETE FROM SearchHistory";
			db.execSQL(sql);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		release();
	}
}
