/*
 * Keeps the user's favorite shops in a local SQLite table and reads them back as shop-ID lists or
 * joined strings, ordered by insertion or by the INDEX display position. insert and delete first
 * report the change to the server through an anonymous PushDeliveryTimeDao and change the local
 * table only when its endRead callback gets a null exception. In either case they then pass the
 * result to whichever callback the constructor stored, checking FavoriteHolder first. Before
 * insert, callers fill the public row fields. Most static helpers open the database through
 * QuaretiaDBAccessor and close it again after their query.
 */
package jp.dradelio.kateneshufooappli.dao;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Locale;

import jp.dradelio.kateneshufooappli.AnalyticsWebInterface;
import jp.dradelio.kateneshufooappli.R;
import jp.dradelio.kateneshufooappli.dao.util.DaoUtil;
import jp.dradelio.kateneshufooappli.util.Common;

public class FavoriteDao {
	public static final String TABLE_NAME = "FavoriteTable";
	public static final String ANDROID_ID = "_id";
	public static final String SHOP_NAME = "shopName_";
	public static final String SHOP_ID = "shopId_";
	public static final String CATEGORY_ID = "categoryId_";
	public static final String INDEX = "index_";
	public static final String ADDRESS = "address_";
	public static final String[] ALL = { ANDROID_ID, SHOP_ID, SHOP_NAME,
		CATEGORY_ID, INDEX, ADDRESS };

	public static final String SORT_OPTION_DESC = " DESC";

	private static final String DELETE_ALL = "DELETE  FROM " + TABLE_NAME;

	/**
	 * INDEX holds the display position. Insert appends at row count + 1, and delete renumbers
	 * from 1, so the positions always start at 1.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME
			+ " ("
			+ ANDROID_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ SHOP_ID
			+ " TEXT,"
			+ SHOP_NAME
			+ " TEXT,"
			+ CATEGORY_ID
			+ " TEXT,"
			+ INDEX
			+ " INTEGER," + ADDRESS + " TEXT);";

	public interface FavoriteListener {
		/**
		 * Gets the server or data error (null on success), the mAdd flag and the shop ID given to
		 * the four-argument constructor.
		 */
		void endFavorite(final Exception e, boolean add, String removeShopId);
	}
	
	public interface FavoriteHolder {
		void endFavorite(final Exception e, boolean add);
	}

	private FavoriteListener mFavoriteListener;

	private FavoriteHolder mFavoriteHolder;

	/**
	 * Public row values; insert reads shopId_, shopName_, categoryId_ and address_, and overwrites
	 * index_ with the new position.
	 */
	public int androidId_;
	public String shopId_;
	public String shopName_;
	public String categoryId_;
	public int index_;
	public String address_;
	private String mPageName;
	/**
	 * Set only by the four-argument constructor and false otherwise; it is passed back to the
	 * callbacks unchanged and does not choose between insert and delete.
	 */
	private boolean mAdd;
	private String mShopId;

	/**
	 * コンストラクタ
	 */
	public FavoriteDao() {
	}
	
	public FavoriteDao(FavoriteHolder favoriteHolder, String pageName) {
		mFavoriteHolder = favoriteHolder;
		mPageName = pageName;
	}
	
	public FavoriteDao(FavoriteListener favoriteListener, String pageName, boolean add, String shopId) {
		mFavoriteListener = favoriteListener;
		mPageName = pageName;
		mAdd = add;
		mShopId = shopId;
		// Also copies the ID into shopId_, so insert can be called without setting the field
		// again.
		shopId_ = shopId;
	}

	public FavoriteDao(String pageName) {
		mPageName = pageName;
	}

	public void insert(final Context context) {

		// The dialog cannot be cancelled and is dismissed first in endRead, whatever the outcome.
		final ProgressDialog pdLoad= Common.showUnCancelableProgressDialog(context, null, "設定中です", null);
		// endRead runs when the server update for shopId_ finishes; the local row is written only
		// after the server accepts it.
		new PushDeliveryTimeDao() {

			@Override
			protected void endRead(final Exception e) {
				Common.dismissProgressDialog(pdLoad);
				if (e != null) {
					// Hitting the favorite limit shows a message only, with no retry.
					if (e instanceof PushDeliveryTimeDao.FavoriteMaxExceedException) {
						try {
							new AlertDialog.Builder(context).setMessage(context.getString(R.string.message_fav_exceeded)).setPositiveButton(R.string.button_name_close, null).create().show();
						} catch (NullPointerException npe) {
							
						}
					} else {
						// Other errors offer a retry that runs the whole insert again, including
						// the server call.
						Common.showSettingError(context, context.getString(R.string.message_data_error), false, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								FavoriteDao.this.insert(context);
							}
						});
					}
				} else {
					AnalyticsWebInterface.sendRegistFavoriteLogEvent(context);
					SQLiteDatabase db = QuaretiaDBAccessor.getWritableDatabase();

					// ---- 登録件数+1をINDEXとする ---- //
					Cursor c = db.rawQuery("select _id from " + TABLE_NAME + ";",
							null);
					// The new position is the row count plus one; with 3 rows stored, index_
					// becomes 4.
					index_ = c.getCount();
					index_++;
					c.close();

					ContentValues val = new ContentValues();
					val.put(SHOP_ID, shopId_);
					val.put(SHOP_NAME, shopName_);
					val.put(CATEGORY_ID, categoryId_);
					val.put(INDEX, index_);
					val.put(ADDRESS, address_);

					db.insertOrThrow(TABLE_NAME, null, val);

					QuaretiaDBAccessor.close();
				}

				// Callbacks run on success and on error alike; if a holder is set, the listener is
				// not called.
				if (mFavoriteHolder != null) {
					mFavoriteHolder.endFavorite(e, mAdd);
				} else if (mFavoriteListener != null) {
					mFavoriteListener.endFavorite(e, mAdd, mShopId);
				}
			}
		}.updateServerDeliveryTimeWithShopId(context, shopId_);
	}

	/**
	 * アプリ内お気に入り：お気に入りデータの削除
	 **/
	public void delete(final Context context, final String shopId) {

		final ProgressDialog pdLoad= Common.showUnCancelableProgressDialog(context, null, "設定中です", null);
		// The server is told to drop shopId; the local rows are deleted only if that succeeds.
		new PushDeliveryTimeDao() {

			@Override
			protected void endRead(final Exception e) {
				Common.dismissProgressDialog(pdLoad);
				if (e != null) {
					// Retry repeats the server call and the local delete.
					Common.showSettingError(context, context.getString(R.string.message_data_error), false, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							FavoriteDao.this.delete(context, shopId);
						}
					});
				} else {
					AnalyticsWebInterface.sendDelFavoriteLogEvent(context);
					SQLiteDatabase db = QuaretiaDBAccessor.getWritableDatabase();

					// Removes every row with that shop ID.
					db.execSQL("delete from " + TABLE_NAME + " where " + SHOP_ID
							+ " = ?;", new Object[] { shopId });

					// ---- INDEX値の欠番を詰める作業 ---- //
					Cursor c = db.rawQuery("select " + SHOP_ID + " from "
							+ TABLE_NAME + " order by " + INDEX + ";", null);
					// Renumbers the remaining rows in their current INDEX order, so positions 1,
					// 2, 4 become 1, 2, 3.
					int i = 1;
					while (c.moveToNext()) {
						db.execSQL("update " + TABLE_NAME
								+ " set " + INDEX + " = ? where " + SHOP_ID
								+ " = ?;", new Object[] { i, c.getString(0) });
						i++;
					}
					c.close();
					QuaretiaDBAccessor.close();
				}

				if (mFavoriteHolder != null) {
					mFavoriteHolder.endFavorite(e, mAdd);
				} else if (mFavoriteListener != null) {
					mFavoriteListener.endFavorite(e, mAdd, mShopId);
				}
			}
		}.updateServerDeliveryTimeWithoutShopId(context, shopId);
	}

	/**
	 * アプリ内お気に入り:お気に入りデータの全削除
	 **/
	public static final boolean deleteAll(final Context context) {
		// A failing DELETE gives false, but the transaction is still marked successful. The
		// accessor is not closed here.
		SQLiteDatabase db = QuaretiaDBAccessor.getWritableDatabase();
		boolean result;
		try {
			db.beginTransaction();

			SQLiteStatement statement = db.compileStatement(DELETE_ALL);
			try {
				statement.executeUpdateDelete();
				result = true;
			} catch (Exception e) {
				result = false;
			} finally {
				statement.close();
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		return result;
	}

	public static Cursor createCursor(final int firstIndex, final int lastIndex,
			final SQLiteDatabase database) {
		// Both bounds are inclusive; arguments 1 and 10 return the first ten positions. The caller
		// owns the returned cursor and the database.
		return database.rawQuery(String.format(Locale.JAPAN, "select " + SHOP_ID
				+ ", " + SHOP_NAME + " from " + FavoriteDao.TABLE_NAME + " where %d <= "
				+ FavoriteDao.INDEX + " and " + FavoriteDao.INDEX + " <= %d order by "
				+ FavoriteDao.INDEX + ";", firstIndex, lastIndex), null);

	}

	public static int count() {
		SQLiteDatabase db = QuaretiaDBAccessor.getReadableDatabase();
		Cursor c = db.rawQuery("select " + ANDROID_ID + " from " + TABLE_NAME, null);
		// The count is the number of cursor rows, without a COUNT query.
		int cnt = c.getCount();
		c.close();
		QuaretiaDBAccessor.close();
		return cnt;
	}

	public static int count(final String shopId) {
		// NULLとの比較は一致しないため0件
		if (shopId == null) {
			return 0;
		}
		SQLiteDatabase db = QuaretiaDBAccessor.getReadableDatabase();
		Cursor c = db.rawQuery("select " + ANDROID_ID + " from " + TABLE_NAME
				+ " where " + SHOP_ID + " = ?", new String[] { shopId });
		int cnt = c.getCount();
		c.close();
		QuaretiaDBAccessor.close();
		return cnt;
	}

	public static int update(final Context context, final ContentValues values,
			final String whereClause, final String[] whereArgs) {
		// init is needed because the accessor may not be set up yet. Returns the number of rows
		// changed; a null whereClause applies the values to every row.
		QuaretiaDBAccessor.init(context);
		SQLiteDatabase db = QuaretiaDBAccessor.getReadableDatabase();
		try {
			return db.update(TABLE_NAME, values, whereClause, whereArgs);
		} finally {
			QuaretiaDBAccessor.close();
		}
	}

	public static boolean canInsert(final String shopId) {
		// NULLとの比較は一致しないため登録済みなし
		if (shopId == null) {
			return true;
		}
		SQLiteDatabase db = QuaretiaDBAccessor.getReadableDatabase();
		Cursor c = db.rawQuery("select " + ANDROID_ID + " from " + TABLE_NAME
				+ " where " + SHOP_ID + " = ?;", new String[] { shopId });
		boolean de = false;
		if (c.getCount() == 0)
			de = true;
		c.close();
		QuaretiaDBAccessor.close();
		return de;
	}

	public static void updateIndex(final String shopId, final int index) {
		SQLiteDatabase db = QuaretiaDBAccessor.getWritableDatabase();
		// The index is written into the SQL as a number, and the shop ID is bound as a parameter.
		db.execSQL("update " + TABLE_NAME + " set " + INDEX + " = " + index
				+ " where " + SHOP_ID + " = ?;", new Object[] { shopId });
		QuaretiaDBAccessor.close();
	}

	public static ArrayList<String> getFavoriteShopIDs() {
		ArrayList<String> favoriteShopIDs = new ArrayList<String>();

		SQLiteDatabase sqliteDB = QuaretiaDBAccessor.getReadableDatabase();
		Cursor cursor = null;

		try {
			// Ordered by _id, which is insertion order, not the INDEX display position.
			cursor = sqliteDB.query(TABLE_NAME, ALL, null, null, null, null, ANDROID_ID);

			// On an empty table moveToFirst returns false and the list stays empty.
			if (cursor.moveToFirst()) {
				for (; !cursor.isAfterLast(); cursor.moveToNext()) {
					String shopID = DaoUtil.getString(cursor, SHOP_ID);
					favoriteShopIDs.add(shopID);
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			QuaretiaDBAccessor.close();
		}

		return favoriteShopIDs;
	}
	
	public static String getFavoriteShopIdParams(final String SEPARATOR) {
		ArrayList<String> favoriteShopIDs = getFavoriteShopIDs();
		StringBuilder favoriteShopIdParams = new StringBuilder();
		// Puts the separator only between entries, so ["a","b"] with "," gives "a,b"; no favorites
		// give "".
		for (int i = 0; i < favoriteShopIDs.size(); i++) {
			if (i == 0) {
				favoriteShopIdParams.append(favoriteShopIDs.get(i));
			} else {
				favoriteShopIdParams.append(SEPARATOR).append(favoriteShopIDs.get(i));
			}
		}
		return favoriteShopIdParams.toString();
	}

	public static ArrayList<String> getFavoriteShopIDsOrderByIndexDesc() {
		ArrayList<String> favoriteShopIDs = new ArrayList<String>();

		SQLiteDatabase sqliteDB = QuaretiaDBAccessor.getReadableDatabase();
		Cursor cursor = null;

		try {
			// Highest display position first, so the last-positioned shop leads.
			cursor = sqliteDB.query(TABLE_NAME, ALL, null, null, null, null, INDEX + SORT_OPTION_DESC);

			if (cursor.moveToFirst()) {
				for (; !cursor.isAfterLast(); cursor.moveToNext()) {
					String shopID = DaoUtil.getString(cursor, SHOP_ID);
					favoriteShopIDs.add(shopID);
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			QuaretiaDBAccessor.close();
		}

		return favoriteShopIDs;
	}

	public static ArrayList<String> getFavoriteShopIDsWith(String shopId) {
		ArrayList<String> favoriteShopIDs = getFavoriteShopIDs();
		// Appends at the end without checking; an ID already stored appears twice.
		favoriteShopIDs.add(shopId);
		return favoriteShopIDs;
	}
	
	public static ArrayList<String> getFavoriteShopIDsWithout(String shopId) {
		ArrayList<String> favoriteShopIDs = getFavoriteShopIDs();
		// remove(Object) drops only the first matching entry and leaves the list unchanged if the
		// ID is absent.
		favoriteShopIDs.remove(shopId);
		return favoriteShopIDs;
	}
	
	public static String getShopIdsForLog() {
		// ＤＢ登録された順番どおりに取得
		ArrayList<String> favoriteShopIDs = getFavoriteShopIDs();
		// The size is only an initial capacity hint, not the final length.
		StringBuilder shopIdsForLog = new StringBuilder(favoriteShopIDs.size());
		for (int i = 0; i < favoriteShopIDs.size(); i++) {
			shopIdsForLog.append(favoriteShopIDs.get(i));
			// Underscores go only between IDs: ["a","b","c"] gives "a_b_c".
			if (i != favoriteShopIDs.size() - 1) {
				shopIdsForLog.append("_");
			}
		}
		return shopIdsForLog.toString();
	}
}
