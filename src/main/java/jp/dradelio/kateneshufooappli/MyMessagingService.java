/*
 * Receives Firebase Cloud Messaging tokens and data messages and turns each accepted message into
 * a system notification. A new token is kept in a static field and passed on for registration. A
 * message is dropped when it has no type, or when neither a home area nor favorite-shop push is
 * set. The type picks the notification ID and the activity opened on tap, so messages that share
 * an ID replace one another.
 */
package jp.dradelio.kateneshufooappli;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import jp.dradelio.kateneshufooappli.dao.CompatibleDao;
import jp.dradelio.kateneshufooappli.logic.FavoriteShopPushLogic;
import quaretia.util.Logger;
import jp.dradelio.kateneshufooappli.util.RegistrationUtil;

import quaretia.logic.MyAreaLogic;

/**
 * FirebaseMessaging.
 * FCMからのメッセージを受信するラッパ.
 */
public class MyMessagingService extends FirebaseMessagingService {
    /**
     * These IDs serve both as notification IDs and as PendingIntent request codes. Types that map
     * to the same ID overwrite each other's notification and tap intent.
     */
    public static int ID_NEW  = 100001;
	public static int ID_INFO = 100003;
	public static int ID_EDM  = 100004;
    public static int ID_FAV  = 100005;// お気に入りの通知ID

    private static final String KEY_TYPE = "type";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_URI = "uri";
    private static final String KEY_SHOP_ID = "shopid";
    private static final String KEY_LOCATION_ANCHOR_ID = "location";

    /**
     * Holds the latest non-empty token. It starts empty until onNewToken has run in this process.
     */
    static public String regId_ = "";

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        try {
            if (!TextUtils.isEmpty(s)) {
                regId_ = s;
                // Failures during registration are printed and swallowed, so a bad registration
                // does not crash the messaging service.
                RegistrationUtil.setupRegistrationId(QuaretiaApp.getInstance().getApplicationContext(), this, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        // Android O対応しないと通知が出ない
        LaunchActivity.createNotificationChannel();

        Map<String, String> data = message.getData();

        Logger.debug("onMessageReceived");

        String msg  = data.get(KEY_MESSAGE);
        String type = data.get(KEY_TYPE);
        String uri  = data.get(KEY_URI);
        String shopId = data.get(KEY_SHOP_ID);
        // The "location" value is forwarded as the location anchor type for "favsum" messages.
        String pushTitle = data.get(KEY_LOCATION_ANCHOR_ID);

        if (TextUtils.isEmpty(type)) return;

        Context context = QuaretiaApp.getInstance().getApplicationContext();

        MyAreaLogic myAreaLogic = new MyAreaLogic();
        // Messages are dropped only when both settings are absent: no home area and a
        // favorite-shop push status of 0. Either one being set lets messages through.
        if (myAreaLogic.getMyArea(context) == null
                && FavoriteShopPushLogic.getFavoriteShopPushStatus(context) == 0) {
            // 未設定の場合は受け取らない
            return;
        }

        // mini以外の通知では当日チラシの状態を消去する
        if (!type.startsWith("mini")) CompatibleDao.TodayChirashiStatusDao.removeTodayChirashiStatus(context);

        createNotification(context, msg, type, uri, shopId, pushTitle);
    }

    /**
     * お知らせを作成する
     */
    private static void createNotification(Context ctx, String msg, String type, String uri, String shopId, String pushTitle) {
        String mTitle = ctx.getResources().getString(R.string.app_name);
        // An unknown type keeps ID 0 and opens LaunchActivity with only the push type attached.
        int pushId = 0;
        Intent intent = new Intent(ctx, LaunchActivity.class);
        if (!TextUtils.isEmpty(type)) {
            // "favsum", "minifav" and "chirashi" all use ID_FAV. For example, a "minifav" followed
            // by a "favsum" leaves one notification, which opens with the favsum extras.
            if (type.equals("favsum")) {
                pushId = ID_FAV;
                intent.putExtra("key_location_anchor_type_", pushTitle);
            } else if (type.equals("minifav")) {
                pushId = ID_FAV;
                intent.putExtra("key_mini_type_", 3);
                intent.putExtra("shopid", shopId);
            } else if (type.equals("chirashi")){
                pushId = ID_FAV;
            } else if (type.equals("info")) {
                pushId = ID_INFO;
                // Only "info" replaces the target with the info activity. The extras put on the
                // previous intent are discarded here.
                intent = new Intent(ctx, InfoNotifiCationActivity.class);
                intent.putExtra("key_info_uri_", uri);
            } else if (type.equals("edm")) {
                pushId = ID_EDM;
            } else if (type.equals("fresh") ||
                    type.equals("today") ||
                    type.equals("tomorrow")) {
                pushId = ID_NEW;
            }
        }
        intent.putExtra("key_push_type_", type);
        // 新しいタスクで起動し、既存のタスクはクリアする
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // PendingIntent作成
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, pushId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        // Notification作成して送信
        Notification.Builder builder = new Notification.Builder(ctx);
        // 通知のタイトル
        builder.setContentTitle(mTitle)
                // アイコン
                .setSmallIcon((Build.VERSION.SDK_INT >= 21) ? R.drawable.push_icon : R.drawable.icon)
                .setStyle(new Notification.BigTextStyle().bigText(msg))
                .setContentText(msg)
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setVibrate(new long[]{0,200,100,200,100,200})
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                // 通知起動で起動するIntent
                .setContentIntent(contentIntent)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true);
        // The channel ID is only set on Android O and later, where notifications require a
        // channel.
        if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
            builder.setChannelId("push_channel_0001");
        }

        NotificationManager notificationManager
                = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with an ID that is already shown replaces that notification rather than adding a
        // new one.
        notificationManager.notify(pushId, builder.build());

    }

    /**
     * すべての通知をクリア.
     */
    public static void clearAllNotification() {
        NotificationManager nm = (NotificationManager) QuaretiaApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        StatusBarNotification[] cs = nm.getActiveNotifications();
        // cancelAll runs only when at least one notification is active.
        if (0 < cs.length) {
            nm.cancelAll();
        }
    }

}
