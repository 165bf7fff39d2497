/*
 * Keeps the push registration id in MyMessagingService.regId_ and in the default preferences under
 * "RegistrationId", and posts it with the user's area to the server. setupRegistrationId saves the
 * current id and reads the area on the calling thread. It then sends the request on a new thread
 * and reports the outcome through an optional callback.
 */
package jp.dradelio.kateneshufooappli.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import jp.dradelio.kateneshufooappli.MyMessagingService;
import jp.dradelio.kateneshufooappli.R;
import jp.dradelio.kateneshufooappli.dao.PushParamListForPost;

import quaretia.entities.MyArea;
import quaretia.logic.MyAreaLogic;
import quaretia.util.Logger;
import quaretia.util.StringUtils;

public class RegistrationUtil {

    public static String getRegistrationId(final Context context) {
        // The preference is read only while the static field is empty; once that field is set,
        // later preference writes are not seen here.
        if (StringUtils.isEmpty(MyMessagingService.regId_)) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            MyMessagingService.regId_ = preferences.getString("RegistrationId", "");
        }
        return MyMessagingService.regId_;
    }

    /**
     * Writes only the preference and leaves MyMessagingService.regId_ as it is.
     */
    public static void setRegistrationId(final Context context, String value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putString("RegistrationId", value).apply();
    }

    /**
     * PUSH登録をする
     * @param persistContext
     */
    public static void setupRegistrationId(final Context persistContext, final Context context) {
        setupRegistrationId(persistContext, context, null);
    }


    /**
     * PUSH登録する
     * @param persistContext
     */
    public static void setupRegistrationId(final Context persistContext, final Context context,  final OnDatabaseUpdateCallback callback) {
        Logger.debug("token=" + MyMessagingService.regId_);
        // Saves whatever regId_ holds at this moment, even an empty value.
        setRegistrationId(persistContext, MyMessagingService.regId_);
        MyAreaLogic logic = new MyAreaLogic();
        // Read on the calling thread and captured for the worker thread below.
        final MyArea myArea = logic.getMyArea(context);
        final String url = "https://www.quaretia.net/t/allianceapp/push/regist_push_user_android.php";
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any HTTP status other than 200 counts as a failure.
                    int status = Common.sendPostRequest(url, new PushParamListForPost(persistContext).setPushParam(persistContext, myArea).getList()).code();
                    if (200 != status) {
                        Logger.debug("status: " + status);
                        // The catch below gives the callback false.
                        throw new Exception(persistContext.getString(R.string.error_msg_network));
                    }
                    // The callback runs on this worker thread, not on the thread that called
                    // setupRegistrationId.
                    if (null != callback) {
                        callback.done(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (null != callback) {
                        callback.done(false);
                    }
                }
            }
        }).start();
    }

    /**
     * Called once per request, with true only after a 200 response.
     */
    public static abstract class OnDatabaseUpdateCallback {
        public abstract void done(boolean isSuccess);
    }
}
