/*
 * Keeps the user's favorite shops in a local SQLite table, one row per shop with id, name,
 * category, address and a 1-based display index. Static methods read or rewrite the table
 * directly, each taking the database from QuaretiaDBAccessor and closing it afterwards. The
 * instance methods insert and delete first ask PushDeliveryTimeDao to update the server, and
 * change the table only when its endRead callback gets no exception. Before writing, they send a
 * tracking event. In every outcome the result goes to the FavoriteHolder if one was given,
 * otherwise to the FavoriteListener.
 */
package quaretia.dao;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Hashtable;

import quaretia.dao.util.DaoUtil;
import quaretia.util.Common;

public class FavoriteDao {

    public static final String TABLE_NAME = "FavoriteTable";

    private String mPageName;

    /**
     * Appended to a column name to form a descending order-by clause, as in
     * getFavoriteShopIDsOrderByIndexDesc.
     */
    public static final String SORT_OPTION_DESC = " DESC";

    public static final String ANDROID_ID = "_id";

    public static final String SHOP_ID = "shopId_";

    public static final String SHOP_NAME = "shopName_";

    public static final String CATEGORY_ID = "categoryId_";

    public static final String INDEX = "index_";

    public static final String ADDRESS = "address_";

    /**
     * Row values the caller fills before insert; index_ is overwritten there, and androidId_ is
     * not written to the table.
     */
    public int androidId_;

    public String shopId_;

    public String shopName_;

    public String categoryId_;

    public int index_;

    public String address_;

    /**
     * Column list passed to query, so cursor columns come back in this order.
     */
    public static final String[] ALL = { ANDROID_ID,
            SHOP_ID,
            SHOP_NAME,
            CATEGORY_ID,
            INDEX,
            ADDRESS };

    /**
     * True when no row has this shop id. The table has no uniqueness rule on shopId_, so this
     * check is what keeps a shop from being stored twice.
     */
    public static boolean canInsert(String shopId) {
        SQLiteDatabase database = QuaretiaDBAccessor.getReadableDatabase();
        Cursor cursor = database.rawQuery("select _id from FavoriteTable where shopId_ = ?;",
                new String[] { String.valueOf(shopId) });
        boolean retVal = cursor.getCount() == 0;
        cursor.close();
        QuaretiaDBAccessor.close();

        return retVal;
    }

    /**
     * Counts all rows by fetching every _id; tracking sends this number as prop12.
     */
    public static int count() {
        SQLiteDatabase database = QuaretiaDBAccessor.getReadableDatabase();
        Cursor cursor = database.rawQuery("select _id from FavoriteTable", null);
        int retVal = cursor.getCount();
        cursor.close();
        QuaretiaDBAccessor.close();

        return retVal;
    }

    /**
     * Number of rows with this shop id; 0 means the shop is not a favorite.
     */
    public static int count(String shopId) {
        SQLiteDatabase database = QuaretiaDBAccessor.getReadableDatabase();
        Cursor cursor = database.rawQuery("select _id from FavoriteTable where shopId_ = ?",
                new String[] { String.valueOf(shopId) });
        int retVal = cursor.getCount();
        cursor.close();
        QuaretiaDBAccessor.close();

        return retVal;
    }

    /**
     * Precondition: shopId_ and the other row fields are set. The progress dialog stays up until
     * the server call ends, and the row is written only if that call succeeds.
     */
    public void insert(final Context context) {
        final ProgressDialog pdLoad = Common.showUnCancelableProgressDialog(context, null,
                "設定中です", null);
        PushDeliveryTimeDao pushDeliveryTimeDao = new PushDeliveryTimeDao() {

            @Override
            protected void endRead(Exception e) {
                Common.dismissProgressDialog(pdLoad);
                if (e != null) {
                    // The server refused because the favorites limit is reached; the user is told
                    // to remove another shop, and no retry is offered.
                    if (e instanceof PushDeliveryTimeDao.FavoriteMaxExceedException) {
                        try {
                            new AlertDialog.Builder(context)
                                    .setMessage("登録上限の100件を超えました。この店舗を登録するためには"
                                            + "、[お気に入り店舗の管理]で、他の店舗を解除してください")
                                    .setPositiveButton("閉じる", null).create().show();
                        } catch (NullPointerException ex) {
                        }
                    } else {
                        // Any other failure offers a retry that runs the whole insert again,
                        // including the server call.
                        Common.showSettingError(context, "設定できませんでした", false,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        insert(context);
                                    }
                                });
                    }
                } else {
                    // Tracking runs before the insert, so the count it sends does not yet include
                    // this shop.
                    deliverSiteCatalystDidLoad(shopId_, "event6", LINK_NAME_REGIST);

                    // DB挿入
                    SQLiteDatabase database = QuaretiaDBAccessor.getWritableDatabase();

                    // Indexを決める(必ず一番最後)
                    Cursor cursor = database.rawQuery("select _id from FavoriteTable;", null);
                    // The new row goes last: with 3 rows stored, index_ becomes 3 + 1 = 4. This
                    // relies on existing indexes running 1..n, which delete keeps by renumbering.
                    index_ = cursor.getCount();
                    index_++;
                    cursor.close();

                    ContentValues values = new ContentValues();
                    values.put(FavoriteDao.SHOP_ID, shopId_);
                    values.put(FavoriteDao.SHOP_NAME, shopName_);
                    values.put(FavoriteDao.CATEGORY_ID, categoryId_);
                    values.put(FavoriteDao.INDEX, index_);
                    values.put(FavoriteDao.ADDRESS, address_);

                    // Throws an SQLException if the insert fails, rather than returning -1.
                    database.insertOrThrow(FavoriteDao.TABLE_NAME, null, values);

                    QuaretiaDBAccessor.close();
                }

                // The holder wins over the listener. mAdd and mShopId are set only by the listener
                // constructor, so a holder always receives add as false.
                if (mFavoriteHolder != null)
                    mFavoriteHolder.endFavorite(e, mAdd);
                else if (mFavoriteListener != null)
                    mFavoriteListener.endFavorite(e, mAdd, mShopId);
            }
        };
        // Starts the server request; endRead above runs when it finishes.
        pushDeliveryTimeDao.updateServerDeliveryTimeWithShopId(context, shopId_);
    }

    public void delete(final Context context, final String shopId) {
        final ProgressDialog pdLoad = Common.showUnCancelableProgressDialog(context, null,
                "設定中です", null);
        PushDeliveryTimeDao pushDeliveryTimeDao = new PushDeliveryTimeDao() {

            @Override
            protected void endRead(Exception e) {
                Common.dismissProgressDialog(pdLoad);
                if (e == null) {
                    // Tracking runs before the delete, so the reported count still includes this
                    // shop.
                    deliverSiteCatalystDidLoad(shopId, "event7", LINK_NAME_DEL);

                    // DBから削除
                    SQLiteDatabase database = QuaretiaDBAccessor.getWritableDatabase();

                    // Removes every row with this shop id.
                    database.execSQL("delete from " + FavoriteDao.TABLE_NAME + " where "
                            + FavoriteDao.SHOP_ID + " = ?;", new Object[] { shopId });

                    // 削除したら、最新の順序にIndexを付け直す
                    Cursor cursor = database.rawQuery("select " + FavoriteDao.SHOP_ID + " from "
                            + FavoriteDao.TABLE_NAME + " order by " + FavoriteDao.INDEX + ";", null);
                    // Renumbers the remaining rows 1..n in their old index order, closing the gap:
                    // after deleting index 3 from 1, 2, 3, 4, the indexes become 1, 2, 3.
                    int index = 1;
                    while (cursor.moveToNext()) {
                        database.execSQL("update " + FavoriteDao.TABLE_NAME + " set "
                                + FavoriteDao.INDEX + " = ? where " + FavoriteDao.SHOP_ID
                                + " = ?;", new Object[] { index, cursor.getString(0) });
                        index++;
                    }
                    cursor.close();

                    QuaretiaDBAccessor.close();
                } else {
                    // On a server failure the table is untouched and the user may retry the whole
                    // delete.
                    Common.showSettingError(context, "設定できませんでした", false,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    delete(context, shopId);
                                }
                            });
                }

                if (mFavoriteHolder != null)
                    mFavoriteHolder.endFavorite(e, mAdd);
                else if (mFavoriteListener != null)
                    mFavoriteListener.endFavorite(e, mAdd, mShopId);
            }

        };
        pushDeliveryTimeDao.updateServerDeliveryTimeWithoutShopId(context, shopId);
    }

    /**
     * Empties the table inside a transaction. Returns true only if the delete statement ran
     * without throwing; the transaction is marked successful in both cases.
     */
    public static final boolean deleteAll(Context context) {
        SQLiteDatabase database = QuaretiaDBAccessor.getWritableDatabase();
        boolean retVal = false;
        try {
            database.beginTransaction();
            SQLiteStatement statement = database.compileStatement(DELETE_ALL);
            try {
                statement.executeUpdateDelete();
                retVal = true;
            } catch (Exception e) {
            } finally {
                statement.close();
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        return retVal;
    }

    /**
     * Returns shop id and name for rows with start <= index_ <= end, in index order; start 1 and
     * end 10 give the first ten favorites. The bounds are formatted into the SQL as integers. The
     * caller owns the returned cursor and the database.
     */
    public static Cursor createCursor(int start, int end, SQLiteDatabase database) {
        return database.rawQuery(String.format(
                "select " + FavoriteDao.SHOP_ID + ", " + FavoriteDao.SHOP_NAME + " from "
                        + FavoriteDao.TABLE_NAME + " where %d <= " + FavoriteDao.INDEX + " and "
                        + FavoriteDao.INDEX + " <= %d order by " + FavoriteDao.INDEX + ";", start,
                end), null);
    }

    /**
     * Calls QuaretiaDBAccessor.init with the context first, returns the number of rows changed,
     * and closes the accessor even if update throws.
     */
    public static int update(Context context, ContentValues values, String where, String[] whereArgs) {
        QuaretiaDBAccessor.init(context);
        SQLiteDatabase database = QuaretiaDBAccessor.getReadableDatabase();
        try {
            return database.update(TABLE_NAME, values, where, whereArgs);
        } finally {
            QuaretiaDBAccessor.close();
        }
    }

    /**
     * Sets one shop's index_. Callers that reorder several shops must keep the 1..n sequence that
     * insert relies on.
     */
    public static void updateIndex(String shopId, int index) {
        SQLiteDatabase database = QuaretiaDBAccessor.getWritableDatabase();
        database.execSQL("update " + FavoriteDao.TABLE_NAME + " set " + FavoriteDao.INDEX + " = "
                + index + " where " + FavoriteDao.SHOP_ID + " = ?;", new Object[] { shopId });
        QuaretiaDBAccessor.close();
    }

    /**
     * Shop ids in _id order, which with AUTOINCREMENT is insertion order, not display order.
     */
    public static ArrayList<String> getFavoriteShopIDs() {
        ArrayList<String> shopIDs = new ArrayList<String>();

        SQLiteDatabase database = QuaretiaDBAccessor.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = database.query(TABLE_NAME, ALL, null, null, null, null, ANDROID_ID);
            boolean hasNext = cursor.moveToFirst();
            while (hasNext) {
                shopIDs.add(DaoUtil.getString(cursor, FavoriteDao.SHOP_ID));
                hasNext = cursor.moveToNext();
            }
        } finally {
            if (cursor != null)
                cursor.close();
            QuaretiaDBAccessor.close();
        }

        return shopIDs;
    }

    /**
     * Shop ids from the highest index_ down, so the last-positioned favorite comes first.
     */
    public static ArrayList<String> getFavoriteShopIDsOrderByIndexDesc() {
        ArrayList<String> shopIDs = new ArrayList<String>();

        SQLiteDatabase database = QuaretiaDBAccessor.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = database.query(TABLE_NAME, ALL, null, null, null, null, INDEX + SORT_OPTION_DESC);
            boolean hasNext = cursor.moveToFirst();
            while (hasNext) {
                shopIDs.add(DaoUtil.getString(cursor, FavoriteDao.SHOP_ID));
                hasNext = cursor.moveToNext();
            }
        } finally {
            if (cursor != null)
                cursor.close();
            QuaretiaDBAccessor.close();
        }

        return shopIDs;
    }

    /**
     * Current ids with shopID appended at the end and no duplicate check; the table is not
     * changed.
     */
    public static ArrayList<String> getFavoriteShopIDsWith(String shopID) {
        ArrayList<String> shopIDs = FavoriteDao.getFavoriteShopIDs();
        shopIDs.add(shopID);
        return shopIDs;
    }

    /**
     * Current ids with the first occurrence of shopID removed through ArrayList.remove(Object);
     * the table is not changed.
     */
    public static ArrayList<String> getFavoriteShopIDsWithout(String shopID) {
        ArrayList<String> shopIDs = FavoriteDao.getFavoriteShopIDs();
        shopIDs.remove(shopID);
        return shopIDs;
    }

    /**
     * Joins ids in insertion order with underscores: a, b, c gives "a_b_c", and no favorites gives
     * an empty string.
     */
    public static String getShopIdsForLog() {
        ArrayList<String> shopIds = getFavoriteShopIDs();
        StringBuilder sb = new StringBuilder(shopIds.size());
        for (int i = 0; i < shopIds.size(); i++) {
            sb.append(shopIds.get(i));
            if (i != shopIds.size() - 1)
                sb.append("_");
        }
        return sb.toString();
    }

    private static final String DELETE_ALL = "DELETE  FROM " + FavoriteDao.TABLE_NAME;

    /**
     * _id is an autoincrement key; shopId_ has no unique constraint, and index_ holds the display
     * order.
     */
    public static final String CREATE_TABLE = "CREATE TABLE "
            + FavoriteDao.TABLE_NAME + " ("
            + FavoriteDao.ANDROID_ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + FavoriteDao.SHOP_ID
            + " TEXT,"
            + FavoriteDao.SHOP_NAME
            + " TEXT,"
            + FavoriteDao.CATEGORY_ID
            + " TEXT,"
            + FavoriteDao.INDEX
            + " INTEGER,"
            + FavoriteDao.ADDRESS + " TEXT);";

    /**
     * The link name passed to tracking also selects the channel in deliverSiteCatalystDidLoad.
     */
    private final String LINK_NAME_REGIST = "FavoriteStoreRegist";

    private final String LINK_NAME_DEL = "FavoriteStoreDel";

    private final String CHANNEL_REGIST = "お気に入り登録";

    private final String CHANNEL_DEL = "お気に入り削除";

    private final String EVENT_6 = "event6";

    private final String EVENT_7 = "event7";

    /**
     * Sends a tracking link event for an add or a delete, and does nothing when no page name was
     * given. prop12 carries the current favorites count and prop14 the shop id.
     */
    private void deliverSiteCatalystDidLoad(final String shopId, final String eventName,
            final String LinkName) {
        if (mPageName == null)
            return;

        Hashtable<String, Object> data = new Hashtable<String, Object>();
        data.put("pageName", mPageName);
        // insert passes this same constant and so gets the add channel; any other link name gets
        // the delete channel.
        data.put("channel", LINK_NAME_REGIST == LinkName ? CHANNEL_REGIST : CHANNEL_DEL);
        data.put("eVar12", "D=c12");
        data.put("eVar14", "D=c14");
        data.put("prop12", String.valueOf(count()));
        data.put("prop14", shopId);
        data.put("events", eventName);

        Common.trackLinkCustom("", "", LinkName, data);
    }

    /**
     * Set only by the listener constructor and handed back unchanged in callbacks; insert and
     * delete do not use it to decide what to do.
     */
    private boolean mAdd;

    private String mShopId;

    private FavoriteHolder mFavoriteHolder;

    /**
     * Called once insert or delete finishes; e is null on success.
     */
    public static interface FavoriteHolder {
        public void endFavorite(Exception e, boolean add);
    }

    public FavoriteDao() {
    }

    public FavoriteDao(String pageName) {
        super();
        mPageName = pageName;
    }

    public FavoriteDao(FavoriteHolder favoriteHolder, String pageName) {
        super();
        mFavoriteHolder = favoriteHolder;
        mPageName = pageName;
    }

    private FavoriteListener mFavoriteListener;

    public static interface FavoriteListener {
        public void endFavorite(Exception e, boolean add, String shopId);
    }

    /**
     * Also copies shopId into shopId_, so insert can run without setting it again; shopName_ and
     * the other row fields still need setting.
     */
    public FavoriteDao(FavoriteListener favoriteListener, String pageName, boolean add,
            String shopId) {
        super();
        mFavoriteListener = favoriteListener;
        mPageName = pageName;
        mAdd = add;
        mShopId = shopId;
        shopId_ = mShopId;
    }

}
