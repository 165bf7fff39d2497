package jp.dradelio.kateneshufooappli.dao;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

import jp.dradelio.kateneshufooappli.R;
import jp.dradelio.kateneshufooappli.components.ConCurrentTask;
import jp.dradelio.kateneshufooappli.util.Common;

import quaretia.entities.MyArea;
import quaretia.logic.MyAreaLogic;

/**
 * 配信時刻設定用Dao
 */
public abstract class PushDeliveryTimeDao {

    /** Key: 今日の時間帯タイプ. */
    private static final String KEY_HOUR_TYPE_TODAY = "HourTypeToday";
    /** Key: 生鮮の配信時間設定. */
    private static final String KEY_HOUR_TYPE_FRESH = "HourTypeFresh";
    /** Key: 明日の時間帯タイプ. */
    private static final String KEY_HOUR_TYPE_TOMORROW = "HourTypeTomorrow";

    /**
     * 今日の時間帯タイプを設定します.
     * 
     * @param context
     *            Context
     * @param hourTypeToday
     *            今日の時間帯タイプ
     */
    public static void setHourTypeToday(final Context context, final int hourTypeToday) {
        // apply() persists in the background, and the getters below see the new value at once.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putInt(KEY_HOUR_TYPE_TODAY, hourTypeToday)
                .apply();
    }

    /**
     * 設定された今日の時間タイプを返却します.
     * 
     * @param context
     *            Context
     * @param defaultValue 初期値
     * @return 今日の時間帯タイプ
     */
    public static int getHourTypeToday(final Context context, final int defaultValue) {
        // The caller picks the fallback. setPushParam uses -2 for "today" and "tomorrow" and
        // treats it as not set.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(KEY_HOUR_TYPE_TODAY, defaultValue);
    }

    /**
     * 生鮮の配信時間設定を設定します.
     * 
     * @param context
     *            Context
     * @param hourTypeFresh
     *            生鮮の配信時間設定
     */
    public static void setHourTypeFresh(final Context context, final int hourTypeFresh) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putInt(KEY_HOUR_TYPE_FRESH, hourTypeFresh)
                .apply();
    }

    /**
     * 設定された生鮮の配信時間設定を返却します.
     * 
     * @param context
     *            Context
     * @param defaultValue 初期値
     * @return 生鮮の配信時間設定
     */
    public static int getHourTypeFresh(final Context context, final int defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(KEY_HOUR_TYPE_FRESH, defaultValue);
    }

    /**
     * 明日の時間帯タイプを設定します.
     * 
     * @param context
     *            Context
     * @param hourTypeTomorrow
     *            明日の時間帯タイプ
     */
    public static void setHourTypeTomorrow(final Context context, final int hourTypeTomorrow) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putInt(KEY_HOUR_TYPE_TOMORROW, hourTypeTomorrow)
                .apply();
    }

    /**
     * 設定された明日の時間タイプを返却します.
     * 
     * @param context
     *            Context
     * @param defaultValue 初期値
     * @return 明日の時間帯タイプ
     */
    public static int getHourTypeTomorrow(final Context context, final int defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(KEY_HOUR_TYPE_TOMORROW, defaultValue);
    }

    /**
     * サーバーの配信時間設定を更新します.
     * @param context Context
     * @return 常にtrue
     */
    public boolean updateServerDeliveryTime(final Context context) {
        // The null/null form makes the task send every favorite shop ID.
        new AsyncAPI(context, this, null, null).execute();

        return true;
    }

    /**
     * サーバーの配信時間設定を更新します.
     * @param context Context
     * @param id 追加店舗ID
     * @return 常にtrue
     */
    public boolean updateServerDeliveryTimeWithShopId(final Context context, final String id) {
        new AsyncAPI(context, this, id, null).execute();

        return true;
    }

    /**
     * サーバーの配信時間設定を更新します.
     * @param context Context
     * @param id 除外店舗ID
     * @return 常にtrue
     */
    public boolean updateServerDeliveryTimeWithoutShopId(final Context context, final String id) {
        new AsyncAPI(context, this, null, id).execute();

        return true;
    }

    /**
     * 現在の設定情報をサーバーへ送信します.
     * @param context Context
     * @param withShopId 追加店舗ID
     * @param withoutShopId 除外店舗ID
     */
    public void updateNoticeStatus(final Context context,
                                   final String withShopId,
                                   final String withoutShopId) {

        // getParamByCurrentSetting never returns null, so this guard does not trigger in the shown
        // code.
        PushParamListForPost post = getParamByCurrentSetting(context);
        if (post == null) return;

        // adds is filled but never read. The shop ID is handed to the task, which sends the
        // favorite list with that shop added or removed.
        ArrayList<String> adds = new ArrayList<String>(1);

        // add
        if (!TextUtils.isEmpty(withShopId)) {
            adds.add(withShopId);
            // Only one request is sent even when both IDs are given; the "add" branch wins.
            AsyncAPI task = new AsyncAPI(context, this, post);
            task.withShopId_ = withShopId;
            task.execute();
        }
        // del
        else if (!TextUtils.isEmpty(withoutShopId)) {
            adds.add(withoutShopId);
            AsyncAPI task = new AsyncAPI(context, this, post);
            task.withoutShopId_ = withoutShopId;
            task.execute();
        }
    }
    /**
     * 引数のShopIdを含めたお気に入り店舗IDのリストを設定したPushParamListForPostを返します.
     * @param target PushParamListForPost
     * @param shopId ShopID
     * @return PushParamListForPost
     */
    public static final PushParamListForPost setShopIdWith(final PushParamListForPost target, final String shopId) {

        // This replaces any shop list already on the target.
        target.shops = FavoriteDao.getFavoriteShopIDsWith(shopId);

        return target;
    }
    /**
     * 現在の設定情報からPushParamListForPostをセットします.
     * @param context Context
     * @return PushParamListForPost
     */
    public static final PushParamListForPost getParamByCurrentSetting(final Context context) {

        // If any step below throws, the exception is printed and this default object, with empty
        // strings and null shops, is returned instead of null.
        PushParamListForPost post = new PushParamListForPost(context);

        try {
            // 現在のHomeエリアを取得
            MyAreaLogic logic = new MyAreaLogic();
            MyArea myarea = logic.getMyArea(context);

            // Pushパラメータを設定
            post = post.setPushParam(context, myarea);

            //ID羅列
            post.shops = FavoriteDao.getFavoriteShopIDsOrderByIndexDesc();


        } catch (Exception e) {
            e.printStackTrace();
        }

        return post;
    }

    /**
     * AsyncTaskで実行後に呼び出されます.
     * @param ex 例外
     */
    protected abstract void endRead(final Exception ex);

    /**
     * 配信設定をサーバーへ送信します.
     */
    private class AsyncAPI extends ConCurrentTask<Void, Void> {
        /** 例外. */
        private Exception ex_;
        /** Context. */
        private Context context_;
        /** PushDeliveryTimeDao. */
        private PushDeliveryTimeDao pushDeliveryTimeDao_;
        /** 送信するPushParamListForPost. null:現在の設定から生成 */
        private PushParamListForPost post_;
        /** 除外Id. */
        private String withoutShopId_ = null;
        /** 追加Id. */
        private String withShopId_ = null;

        /**
         *　コンストラクタ.
         * @param context Context
         * @param dao PushDeliveryTimeDao
         * @param add 追加
         * @param remove 除外
         */
        public AsyncAPI(final Context context,
                        final PushDeliveryTimeDao dao,
                        final String add,
                        final String remove) {
            // post_ left null makes doInBackground build the parameters from current settings on
            // the background thread.
            context_ = context;
            pushDeliveryTimeDao_ = dao;
            withShopId_ = add;
            withoutShopId_ = remove;
            post_ = null;
        }

        /**
         *　コンストラクタ.
         * @param context Context
         * @param dao PushDeliveryTimeDao
         * @param post 送信するPushParamListForPost
         */
        public AsyncAPI(final Context context,
                        final PushDeliveryTimeDao dao,
                        final PushParamListForPost post) {
            // Both IDs start null here, so unless one is set afterwards doInBackground replaces
            // post_.shops with the full favorite list.
            context_ = context;
            pushDeliveryTimeDao_ = dao;
            withShopId_ = null;
            withoutShopId_ = null;
            post_ = post;
        }

        /**
         * メイン処理を行います.
         * 
         * @param voids void
         * @return null
         */
        @Override
        protected Void doInBackground(final Void... voids) {

            try {
                // post_ is built here, off the main thread, when no post was supplied.
                if(post_ == null){
                    post_ = PushDeliveryTimeDao.getParamByCurrentSetting(context_);
                    if(post_ == null){
                        return null;
                    }
                }

                //ID羅列
                if(!TextUtils.isEmpty(withoutShopId_)){
                    post_.shops = FavoriteDao.getFavoriteShopIDsWithout(withoutShopId_);
                }else if(!TextUtils.isEmpty(withShopId_)){
                    post_.shops = FavoriteDao.getFavoriteShopIDsWith(withShopId_);
                }else{
                    post_.shops = FavoriteDao.getFavoriteShopIDs();
                }

                int rc = Common.sendPostRequest(
                                                "https://www.quaretia.net/t/allianceapp/push/regist_push_user_android.php",
                                                post_.getList()
                                                )
                                .code();
                // HTTP 420 from the server means the favorite limit was exceeded. It is passed to
                // endRead as FavoriteMaxExceedException so callers can tell it apart from network
                // errors.
                if (420 == rc) {
                    throw new FavoriteMaxExceedException("お気に入り上限オーバー");
                } else if (200 == rc) {
                } else {
                    // Any status other than 200 or 420 is logged and reported as a generic network
                    // error.
                    Log.w("quaretia", "" + rc);
                    throw new Exception(context_.getString(R.string.error_msg_network));
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Failures are not rethrown. They are handed to endRead on the main thread, and a
                // null ex_ means success.
                ex_ = e;
            }
            return null;
        }

        /**
         * AsyncTaskで実行後に呼び出されます.
         * 
         * @param avoid null
         */
        @Override
        protected void onPostExecute(final Void avoid) {
            super.onPostExecute(avoid);

            // endRead runs after every run, successful or not.
            pushDeliveryTimeDao_.endRead(ex_);
        }
    }
    /**
     * お気に入り登録上限値オーバーした時に発生する例外クラスです.
     */
    public static class FavoriteMaxExceedException extends Exception {
        /**
         * コンストラクタ.
         * 
         * @param msg Message
         */
        public FavoriteMaxExceedException(final String msg) {
            super(msg);
        }
    }
}
