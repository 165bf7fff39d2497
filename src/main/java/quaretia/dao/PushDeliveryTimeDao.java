/*
 * Keeps push-delivery hour settings as ints in the default SharedPreferences and sends the user's
 * favourite shop IDs, with area parameters, to a push registration endpoint. The updateServer*
 * methods and updateNoticeStatus start an AsyncAPI task. In the background it builds a
 * PushParamListForPost from MyAreaLogic and FavoriteDao when none was given, picks the shop list,
 * POSTs it and turns a non-200 status into an exception. onPostExecute then passes that exception,
 * or null on success, to the subclass's endRead on the main thread.
 */
package quaretia.dao;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import org.apache.http.HttpResponse;

import java.util.ArrayList;

import quaretia.logic.MyAreaLogic;
import quaretia.util.Common;

public abstract class PushDeliveryTimeDao {
  private static final String KEY_HOUR_TYPE_TODAY = "HourTypeToday";
  private static final String KEY_HOUR_TYPE_TOMORROW = "HourTypeTomorrow";
  private static final String KEY_HOUR_TYPE_FRESH = "HourTypeFresh";

  /**
   * Stored under "RegistrationId" in the default preferences; getRegId below does not read this
   * key.
   */
  public static void setRegId(Context context, String regId) {
    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("RegistrationId", regId).commit();
  }

  /**
   * Returns the ID held by GCMRegistrar for this context.
   */
  public static String getRegId(Context context) {
    return GCMRegistrar.getRegistrationId(context);
  }

  /**
   * The three hour types are plain ints, and each getter returns the caller's default when its key
   * is absent.
   */
  public static void setHourTypeToday(Context context, int value) {
    PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(KEY_HOUR_TYPE_TODAY, value).commit();
  }

  public static int getHourTypeToday(Context context, int defaultValue) {
    return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_HOUR_TYPE_TODAY, defaultValue);
  }

  public static void setHourTypeFresh(Context context, int value) {
    PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(KEY_HOUR_TYPE_FRESH, value).commit();
  }

  public static int getHourTypeFresh(Context context, int defaultValue) {
    return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_HOUR_TYPE_FRESH, defaultValue);
  }

  public static void setHourTypeTomorrow(Context context, int value) {
    PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(KEY_HOUR_TYPE_TOMORROW, value).commit();
  }

  public static int getHourTypeTomorrow(Context context, int defaultValue) {
    return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_HOUR_TYPE_TOMORROW, defaultValue);
  }

  /**
   * サーバ宛にお気に入りを通信します。
   * 
   * @param context
   *          使用するコンテキストを指定します。
   * @return 常にtrueを返します。
   */
  public boolean updateServerDeliveryTime(Context context) {
    // The true result only means the task was started; success or failure arrives later through
    // endRead.
    new AsyncAPI(context, this, null, null).execute();
    return true;
  }

  /**
   * The background step builds the shop list with FavoriteDao.getFavoriteShopIDsWith(shopId).
   */
  public boolean updateServerDeliveryTimeWithShopId(Context context, String shopId) {
    new AsyncAPI(context, this, shopId, null).execute();
    return true;
  }

  /**
   * The background step builds the shop list with
   * FavoriteDao.getFavoriteShopIDsWithout(withoutShopId); this id takes precedence if a with-id
   * was also set.
   */
  public boolean updateServerDeliveryTimeWithoutShopId(Context context, String withoutShopId) {
    new AsyncAPI(context, this, null, withoutShopId).execute();
    return true;
  }

  /**
   * Sends only when idOfTicker or idOfThumb is non-empty, checking the ticker first. AsyncAPI gets
   * no with- or without-id here, so it replaces the shop list with
   * FavoriteDao.getFavoriteShopIDs(), discarding the list from getFavoriteShopIDsOrderByIndexDesc.
   */
  public void updateNoticeStatus(Context context, String idOfTicker, String idOfThumb) {
    PushParamListForPost post = getParamByCurrentSetting(context);
    if (post == null) return;
    ArrayList<String> chirashiIds = new ArrayList<String>(1);
    if (!TextUtils.isEmpty(idOfTicker)) {
      chirashiIds.add(idOfTicker);
      new AsyncAPI(context, this, post).execute();
    } else if (!TextUtils.isEmpty(idOfThumb)) {
      chirashiIds.add(idOfThumb);
      new AsyncAPI(context, this, post).execute();
    }
  }

  /**
   * Replaces the shop list of param in place and returns the same object.
   */
  public static final PushParamListForPost setShopIdWith(PushParamListForPost param, String shopId) {
    param.shops = FavoriteDao.getFavoriteShopIDsWith(shopId);
    return param;
  }

  /**
   * Exceptions from setPushParam or FavoriteDao are printed and swallowed. A failure in
   * setPushParam leaves the freshly constructed param, and a failure in FavoriteDao leaves the
   * area settings without shops.
   */
  public static final PushParamListForPost getParamByCurrentSetting(Context context) {
    PushParamListForPost param = new PushParamListForPost(context);
    try {
      param = param.setPushParam(context, new MyAreaLogic().getMyArea(context));
      param.shops = FavoriteDao.getFavoriteShopIDsOrderByIndexDesc();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return param;
  }

  /**
   * Falls back to "" when the package lookup fails.
   */
  private static final String getAppVersion(Context context) {
    String appVer = "";
    PackageManager pm = context.getPackageManager();
    try {
      PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
      appVer = packageInfo.versionName;
    } catch (PackageManager.NameNotFoundException ne) {
      appVer = "";
    }
    return appVer;
  }

  /**
   * Called on the main thread after each request. It receives null on success, a
   * FavoriteMaxExceedException for status 420, or any other exception raised while building or
   * sending.
   */
  protected abstract void endRead(Exception e);

  private class AsyncAPI extends AsyncTask<Void, Void, Void> {
    private PushDeliveryTimeDao pushDeliveryTimeDao_;
    /**
     * When null, doInBackground builds the parameters from the current settings.
     */
    private PushParamListForPost post_;
    private Context context_;
    private Exception ex_;
    private String withoutShopId_ = null;
    private String withShopId_ = null;

    public AsyncAPI(Context context, PushDeliveryTimeDao pushDeliveryTimeDao, String shopIdWith, String withoutShopId) {
      context_ = context;
      pushDeliveryTimeDao_ = pushDeliveryTimeDao;
      withShopId_ = shopIdWith;
      withoutShopId_ = withoutShopId;
      post_ = null;
    }

    public AsyncAPI(Context context, PushDeliveryTimeDao pushDeliveryTimeDao, PushParamListForPost post) {
      context_ = context;
      pushDeliveryTimeDao_ = pushDeliveryTimeDao;
      withShopId_ = null;
      withoutShopId_ = null;
      post_ = post;
    }

    @Override
    protected Void doInBackground(Void... params) {
      HttpResponse response;
      try {
        if (post_ == null) {
          post_ = PushDeliveryTimeDao.getParamByCurrentSetting(context_);
          if (post_ == null) return null;
        }

        // The without-id is checked before the with-id; when both are empty, the full favourite
        // list is sent.
        if (!TextUtils.isEmpty(withoutShopId_)) {
          post_.shops = FavoriteDao.getFavoriteShopIDsWithout(withoutShopId_);
        } else if (!TextUtils.isEmpty(withShopId_)) {
          post_.shops = FavoriteDao.getFavoriteShopIDsWith(withShopId_);
        } else {
          post_.shops = FavoriteDao.getFavoriteShopIDs();
        }

        response = Common.sendPostRequest("https://www.flyerapp.example/t/allianceapp/push/regist_push_user_android.php", post_.getList());

        int statusCode = response.getStatusLine().getStatusCode();
        // Status 420 gets its own exception type so endRead can tell the favourite limit apart
        // from other failures.
        if (420 == statusCode) {
          throw new FavoriteMaxExceedException("お気に入り上限オーバー");
        } else if (200 != statusCode) {
          Log.w("flyerapp", statusCode + "");
          throw new Exception("通信に失敗しました");
        }
      } catch (Exception e) {
        e.printStackTrace();
        ex_ = e;
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void nothing) {
      super.onPostExecute(nothing);
      pushDeliveryTimeDao_.endRead(ex_);
    }

  }

  /**
   * Thrown for HTTP 420 and delivered to endRead rather than thrown to callers.
   */
  public static class FavoriteMaxExceedException extends Exception {
    public FavoriteMaxExceedException(String detailMessage) {
      super(detailMessage);
    }
  }

}
