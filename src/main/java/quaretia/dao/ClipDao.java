/*
 * Stores clipped chirashi IDs with their creation time in ClipTable through QuaretiaDBAccessor.
 * Instance methods initialise the accessor with a Context, then run inserts and deletes inside a
 * transaction. Each write ends by reporting to the optional ClipHolder. The static readers turn
 * cursor rows into ClipData, newest row first, and `getClipedIDs` reduces that list to its IDs.
 * `insert` does not check for an existing row, so one ID can be stored more than once.
 */
package quaretia.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import jp.dradelio.kateneshufooappli.dao.QuaretiaDBAccessor;
import quaretia.entities.ClipData;

public class ClipDao {

	/** テーブル名 */
	public static final String TABLE_NAME = "ClipTable";
	/** Android ID */
	public static final String ANDROID_ID = "_id";
	/** チラシID */
	public static final String CHIRASHI_ID = "chirashiId";
	/** 作成日 */
	public static final String CREATE_DATE = "createDate";

	/** データベースを作成 */
	public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
			+ ANDROID_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + CHIRASHI_ID
			+ " TEXT," + CREATE_DATE + " TEXT);";
	// テーブルの削除
	public static final String DROP_TABLE = "DROP TABLE " + TABLE_NAME;

	/** 挿入SQL文 */
	private static final String INSERT = "INSERT INTO '" + TABLE_NAME
			+ "' ( '" + CHIRASHI_ID + "', '" + CREATE_DATE
			+ "' ) VALUES (?, ?);";
	/** 全削除SQL文 */
	private static final String DELETE_ALL = "DELETE " + " FROM " + TABLE_NAME;
	/** ChirashiID削除SQL文 */
	private static final String DELETE_CHIRASHI_ID = "DELETE " + " FROM "
			+ TABLE_NAME + " WHERE " + CHIRASHI_ID + " =?";

	/** ChirashiID取得SQL文 */
	private static final String SELECT_CHIRASHI_ID = "SELECT " + CHIRASHI_ID
			+ ", " + CREATE_DATE + " FROM " + TABLE_NAME + " WHERE "
			+ CHIRASHI_ID + " =?";
	/** 全取得SQL文 */
	private static final String SELECT_ALL = "SELECT " + CHIRASHI_ID + ", "
			+ CREATE_DATE + " FROM " + TABLE_NAME + " ORDER BY " + ANDROID_ID
			+ " DESC";

	/**
	 * Called from the `finally` block after every insert and delete, whether or not the statement
	 * failed. `exception` is null when no error was caught, `isInsert` is true only from `insert`,
	 * and `deleteAll` passes an empty ID.
	 */
	public interface ClipHolder {

		public void endClip(Exception exception, boolean isInsert,
				String chirashiId);

	}

	/**
	 * May be null, in which case writes complete without any notification.
	 */
	private ClipHolder mClipHolder;

	public ClipDao(ClipHolder clipHolder) {
		mClipHolder = clipHolder;
	}

	/**
	 * 挿入処理
	 * 
	 * @param chirashiId
	 */
	public void insert(Context context, String chirashiId) {

		// 初期化
		QuaretiaDBAccessor.init(context);

		final SQLiteDatabase database = QuaretiaDBAccessor.getWritableDatabase();

		Exception exception = null;

		// Errors from binding or executing are caught inside, so the transaction is still marked
		// successful. Only a failure in `compileStatement` escapes, which skips
		// `setTransactionSuccessful` and rolls back.
		database.beginTransaction();
		try {
			final SQLiteStatement statement = database.compileStatement(INSERT);
			try {
				// A null `chirashiId` makes `bindString` throw IllegalArgumentException. That
				// exception is caught and handed to the callback.
				statement.bindString(1, chirashiId);
				// 現在時刻の取得
				final Calendar calendar = Calendar.getInstance();
				// The zero-padded `yyyy-MM-dd HH:mm:ss` text sorts as a string in time order.
				final SimpleDateFormat sdFormat = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss", Locale.JAPANESE);
				statement.bindString(2, sdFormat.format(calendar.getTime()));

				statement.executeUpdateDelete();
			} catch (Exception e) {
				exception = e;
			} finally {
				statement.close();
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
			if (mClipHolder != null) {
				mClipHolder.endClip(exception, true, chirashiId);
			}
		}
	}

	/**
	 * 全取得
	 * 
	 * @return
	 */

	public final static ArrayList<ClipData> selectAll() {

		// No init call is made here. QuaretiaDBAccessor must already have been initialised by
		// another method.
		final SQLiteDatabase database = QuaretiaDBAccessor.getReadableDatabase();

		// Ordering by `_id` descending returns the most recently inserted clip first.
		Cursor cursor = database.rawQuery(SELECT_ALL, null);
		ArrayList<ClipData> result = new ArrayList<ClipData>();

		// An empty table leaves `moveToFirst` false, so an empty list is returned.
		boolean next = cursor.moveToFirst();
		ClipData clipData;
		while (next) {
			clipData = new ClipData();
			clipData.setChirashiId(cursor.getString(0));
			clipData.setCreateDate(cursor.getString(1));
			result.add(clipData);

			next = cursor.moveToNext();
		}
		cursor.close();

		return result;
	}

	/**
	 * ChirashiID取得
	 * 
	 * @param chirashiId
	 * @return
	 */
	public ClipData selectWithChirashiID(Context context, String chirashiId) {
		// 初期化
		QuaretiaDBAccessor.init(context);

		final SQLiteDatabase database = QuaretiaDBAccessor.getReadableDatabase();

		Cursor cursor = database.rawQuery(SELECT_CHIRASHI_ID, new String[] { chirashiId });
		ClipData result = null;

		boolean next = cursor.moveToFirst();

		// Each row replaces `result`, so with duplicate rows for the ID the last row in cursor
		// order wins. With no row the method returns null.
		while (next) {
			result = new ClipData();
			result.setChirashiId(cursor.getString(0));
			result.setCreateDate(cursor.getString(1));

			next = cursor.moveToNext();
		}

		cursor.close();
		return result;
	}

	/** 全削除 */

	public void deleteAll(Context context) {

		// 初期化
		QuaretiaDBAccessor.init(context);

		final SQLiteDatabase database = QuaretiaDBAccessor.getWritableDatabase();
		Exception exception = null;

		database.beginTransaction();
		try {
			final SQLiteStatement statement = database
					.compileStatement(DELETE_ALL);
			try {
				statement.executeUpdateDelete();
			} catch (Exception e) {
				exception = e;
			} finally {
				statement.close();
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();

			if (mClipHolder != null) {
				// No single ID applies to a full delete, so an empty string is reported.
				mClipHolder.endClip(exception, false, "");
			}
		}

	}

	/**
	 * ChirashiID削除
	 * 
	 * @param context
	 * @param chirashiId
	 */

	public void deleteWithChirashiID(Context context, String chirashiId) {
		// 初期化
		QuaretiaDBAccessor.init(context);

		final SQLiteDatabase database = QuaretiaDBAccessor.getWritableDatabase();

		Exception exception = null;
		database.beginTransaction();
		try {
			final SQLiteStatement statement = database
					.compileStatement(DELETE_CHIRASHI_ID);
			try {
				statement.bindString(1, chirashiId);
				statement.executeUpdateDelete();
			} catch (Exception e) {
				exception = e;
			} finally {
				statement.close();
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();

			if (mClipHolder != null) {
				mClipHolder.endClip(exception, false, chirashiId);
			}
		}
	}

	/** 指定のチラシを削除する */

	public final void deleteWithChirashiIDs(Context context,
			ArrayList<String> chirashiIds) {

		// Each ID runs in its own transaction with its own callback, so three IDs produce three
		// `endClip` calls.
		for (String id : chirashiIds) {
			deleteWithChirashiID(context, id);
		}

	}

	/**
	 * clipされているチラシIDをすべて取得し、listで返す
	 * 
	 * @return
	 */
	public final static ArrayList<String> getClipedIDs() {

		ArrayList<ClipData> clipedList = selectAll();
		// Keeps `selectAll`'s newest-first order, and the list is sized up front to the clip
		// count.
		ArrayList<String> result = new ArrayList<String>(clipedList.size());

		int size = clipedList.size();
		for (int i = 0; i < size; i++) {
			result.add(clipedList.get(i).getChirashiId());
		}

		return result;
	}

}
