/*
 * Sends analytics to Firebase Analytics, both for the app's native screens and for web pages. An
 * instance can be exposed to WebView JavaScript: its two annotated methods let a page log an event
 * with a JSON parameter string, which bundleFromJson converts into a Bundle, or set a user
 * property. The static event helpers each build a Bundle for a screen view, tap, shop info,
 * chirashi view, page load or favourite edit, and all go through sendLogEvent. The two nested
 * enums hold the fixed screen names and the tap id and name pairs these helpers send. getSUID
 * turns the DeviceIDDao device id into a hex MD5 string, which sendSUID stores as the su_id user
 * property.
 */
package jp.dradelio.kateneshufooappli;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;

import jp.dradelio.kateneshufooappli.dao.DeviceIDDao;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JS用。WEBページからアクセスするとPageViewイベントとしての送信を行う
 * (JavaScriptとやり取りするためpublic)
 */
public class AnalyticsWebInterface {

    /**
     * Event names passed to Firebase; the PARAM_ constants below are the Bundle keys used with
     * them.
     */
    public static final String EVENT_NAME_ACTION_CLICK = "action_click";
    public static final String EVENT_NAME_CHIRASHI_VIEW = "chirashi_view";
    public static final String EVENT_NAME_EDIT_FAVORITE = "edit_favorite";
    public static final String EVENT_NAME_SHOP_INFO = "shop_info";
    public static final String EVENT_NAME_WEBVIEW_PAGE_LOADED = "webview_page_loaded";
    public static final String PARAM_CATECORY_ID = "category_id";
    public static final String PARAM_CONTENTS_ID = "contents_id";
    public static final String PARAM_PAGE_URL = "page_url";
    public static final String PARAM_SHOP_ID = "shop_id";
    /**
     * Log tag for the android.util.Log calls in this class.
     */
    public static final String TAG = AnalyticsWebInterface.class.getSimpleName();
    private FirebaseAnalytics mAnalytics;

    /**
     * The default FirebaseApp is initialized before the analytics instance is requested, so
     * getInstance has an app to attach to.
     */
    public AnalyticsWebInterface(Context context) {
        FirebaseApp.initializeApp(context);
        mAnalytics = FirebaseAnalytics.getInstance(context); // gets the instance of FirebaseAnalytics
    }

    /**
     * param is a JSON object string; for example, {"shop_id":"12","count":3} becomes a Bundle with
     * a String and an int.
     */
    @JavascriptInterface
    public void logEvent(String name, String param) {
        Log.i(TAG, "FirebaseAnalytics page_view logEvent name = " + name + "Param = " + param);
        mAnalytics.logEvent(name, bundleFromJson(param));
    }

    @JavascriptInterface
    public void setUserProperty(String name, String value) {
        Log.i(TAG, "FirebaseAnalytics page_view setUserProperty name = " + name + "Value = " + value);
        mAnalytics.setUserProperty(name, value);
    }

    /**
     * Copies only String, Integer and Double values and logs and drops all others, such as
     * booleans, nested objects, arrays or a Long like 10000000000. For example, {"a":1.5,"b":true}
     * gives a Bundle holding only a=1.5. Null or empty input gives an empty Bundle.
     */
    private Bundle bundleFromJson(String json) {
        Bundle bundle = null;
        if (TextUtils.isEmpty(json)) {
            return new Bundle();
        } else {
            bundle = new Bundle();
        }

        try {
            JSONObject jsonObject = new JSONObject(json);
            Iterator<String> iter = jsonObject.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                Object object = jsonObject.get(key);
                if (object instanceof String) {
                    bundle.putString(key, (String) object);
                } else if (object instanceof Integer) {
                    bundle.putInt(key, (Integer) object);
                } else if (object instanceof Double) {
                    bundle.putDouble(key, (Double) object);
                } else {
                    Log.w(TAG, "Value for key " + key + " not one of [String, Integer, Double]");
                }
            }
        } catch (JSONException e) {
            Log.w(TAG, "Failed to parse JSON, returning empty Bundle.", e);
            // Replaces any partly filled bundle, so a parse failure yields no parameters at all.
            bundle = new Bundle();
        }
        return bundle;
    }

    //SUID送信
    public static void sendSUID(Context context) {
        // su_id is set from the hashed device id, not the raw id.
        String suId = getSUID(context);

        FirebaseAnalytics mAnalytics = FirebaseAnalytics.getInstance(context);
        mAnalytics.setUserProperty("su_id", suId);
    }

    //LoginStatus送信
    public static void sendLoginStatus(Context context, String loginStatus) {
        FirebaseAnalytics mAnalytics = FirebaseAnalytics.getInstance(context);
        mAnalytics.setUserProperty("login_status", loginStatus);
    }

    //【画面表示】各画面
    //context -> 現在のactivityを渡す
    public static void sendScreenView(Activity activity, String screenName) {

        // Screen views go out as the screen_view event with the name under screen_name; the
        // activity is only used as a Context.
        Bundle params = new Bundle();
        params.putString("screen_name", screenName);
        sendLogEvent(activity, "screen_view", params);

    }

    /**
     * Resolves the enum to its display name; for example, AGREEMENT sends "利用規約".
     */
    public static void sendScreenView(Activity activity, AnalyticsWebInterface.ScreenViewEvent event) {
        sendScreenView(activity, event.screenName);
    }


    /**
     * Every event helper ends here; each call looks up the FirebaseAnalytics instance for the
     * given context instead of keeping one.
     */
    public static void sendLogEvent(Context context, String eventName, Bundle bundle) {
        FirebaseAnalytics mAnalytics = FirebaseAnalytics.getInstance(context);
        mAnalytics.logEvent(eventName, bundle);
    }

    //【タップ】メニュー：アプリ内
    public static void sendActionClickLogEvent(Context context, AnalyticsWebInterface.TapEvent event) {


        // Sends both the tap's id and its display name with the action_click event.
        Bundle params = new Bundle();
        params.putString("item_name", event.itemName);
        params.putString("item_id", event.itemId);
        sendLogEvent(context, EVENT_NAME_ACTION_CLICK, params);
    }

    //【タップ】バナー、その他遷移
    public static void sendBannerClickActionLogEvent(Context context, Bundle params, AnalyticsWebInterface.TapEvent event, String url) {
        // params comes from the caller and is modified in place. A null event sends only the
        // shortened page_url plus whatever the caller already added.
        if (event != null) {
            params.putString("item_id", event.getItemId());
            params.putString("item_name", event.getItemName());
        }
        // url must not be null, because shortenStr reads its length.
        params.putString(PARAM_PAGE_URL, shortenStr(url));
        sendLogEvent(context, EVENT_NAME_ACTION_CLICK, params);
    }


    //【画面表示】店舗情報
    public static void sendShopInfoEvent(Context context, String categoryId, String shopId) {

        Bundle params = new Bundle();
        params.putString(PARAM_SHOP_ID, shopId);
        params.putString(PARAM_CATECORY_ID, categoryId);
        sendLogEvent(context, EVENT_NAME_SHOP_INFO, params);
    }

    //【画面表示】各店舗チラシ面
    public static void sendChirashiViewEvent(Context context, String categoryId, String shopId, String contentsId) {
        Bundle params = new Bundle();
        params.putString(PARAM_SHOP_ID, shopId);
        params.putString(PARAM_CATECORY_ID, categoryId);
        params.putString(PARAM_CONTENTS_ID, contentsId);
        sendLogEvent(context, EVENT_NAME_CHIRASHI_VIEW, params);
    }

    //【WEBVIEW遷移】WEBページ読み込み完了
    public static void sendWebViewLoadedLogEvent(Context context, String url) {
        Bundle params = new Bundle();
        params.putString(PARAM_PAGE_URL, shortenStr(url));
        sendLogEvent(context, EVENT_NAME_WEBVIEW_PAGE_LOADED, params);
    }

    /**
     * Strings over 95 characters are cut to the first 95 plus "...", 98 in total; a 120-character
     * URL becomes 98 characters, while one of exactly 95 is returned unchanged.
     */
    private static String shortenStr(String str) {
        if (str.length() > 95) {
            return str.substring(0, 95) + "...";
        }
        return str;
    }

    /**
     * Adding a favourite logs value 1 and removing one logs -1, both under the edit_favorite event
     * with currency JPY.
     */
    public static void sendRegistFavoriteLogEvent(Context context) {
        sendEditFavoriteLogEvent(context, "お気に入り登録", 1);
    }

    public static void sendDelFavoriteLogEvent(Context context) {
        sendEditFavoriteLogEvent(context, "お気に入り解除", -1);
    }

    private static void sendEditFavoriteLogEvent(Context context, String registName, int value) {
        Bundle params = new Bundle();
        params.putString("item_name", registName);
        params.putString("currency", "JPY");
        params.putInt("value", value);
        sendLogEvent(context, EVENT_NAME_EDIT_FAVORITE, params);

    }

    //SUIDの発行
    public static String getSUID(Context context) {
        // Stays empty if MD5 is unavailable, because that exception is caught and ignored.
        String suid = "";

        try {

            MessageDigest messegeDigest = MessageDigest.getInstance("MD5");
            DeviceIDDao dao = new DeviceIDDao();
            final String d = dao.getDeviceId(context);

            // getBytes uses the platform default charset, so the hash depends on that encoding of
            // the id.
            messegeDigest.update(d.getBytes());
            byte[] md5Hash = messegeDigest.digest();

            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < md5Hash.length; i++) {
                // Masking with 0xFF turns the signed byte into 0..255 first; byte -1 gives "ff"
                // rather than "ffffffff", and byte 10 gives "a", padded to "0a" below. The 16-byte
                // digest therefore always yields 32 hex characters.
                String s = Integer.toHexString(md5Hash[i] & 0xFF);
                while (s.length() < 2) {
                    s = "0" + s;
                }
                sb.append(s);
            }
            suid = sb.toString();


        } catch (NoSuchAlgorithmException e) {
        }

        return suid;
    }

    /**
     * Display names sent by sendScreenView; MY_AREA_INITIALIZING and MYAREA_SETTING carry the same
     * name, so both report under one screen name.
     */
    enum ScreenViewEvent {
        SPLASH("スプラッシュ"),
        AGREEMENT("利用規約"),
        FIRST_TOUR("初回ツアー"),
        MY_AREA_INITIALIZING("Myエリア設定"),
        MYAREA_SETTING("Myエリア設定"),
        FAVORITE("お気に入り"),
        OTHER("その他"),
        SETTINGS_TOP("設定変更"),
        SETTINGS_FAV("お気に入り店舗の管理"),
        SETTINGS_TODAY("今日の新着チラシ"),
        SETTINGS_TOMORROW("明日の新着チラシ"),
        SETTINGS_SHOP_NEWS("お気に入り店舗の新着情報"),
        SETTINGS_WHOLE_NEWS("カテエネのお知らせ"),
        CHIRASHI_VIEWER("チラシビューア"),
        SHOP_INFO("店舗詳細"),
        POINT_CHANCE("カテエネポイントチャンス"),
        POINT_KNACK("カテエネポイントチャンス説明"),
        ANNOUNCEMENT("お知らせ"),
        KEEP_AUTO_LOGIN_DISPLAY("自動ログインの変更"),
        SEARCH_SHOPNAME("店舗名から検索"),
        SEARCH_AREA("エリアから検索"),
        RECEIPT_REWARD("ブラウザ,レシートでポイント"),
        QUARETIA_HOME("お店の新着情報");

        private String screenName;

        private ScreenViewEvent(String page) {
            this.screenName = page;
        }
    }

    /**
     * Each constant pairs the item_id and item_name sent with action_click. Some names repeat, for
     * example TAP_CHIRASHI and TAP_CHIRASHI_FOOTER, so only the id tells them apart.
     */
    enum TapEvent {
        //【タップ】メニュー：アプリ内
        NOTICE("tap_notice", "お知らせ"),
        HEADER_LOGO("tap_header_logo", "ヘッダーロゴ"),
        MIGRATION("tap_migration", "TC IDの手続き"),
        TAP_LINE("tap_line", "友だち追加"),
        TAP_QUESTIONNAIRE("tap_questionnaire", "アンケートに答えてポイントゲット"),
        TAP_SOTOENE("tap_sotoene", "ソトエネ"),
        TAP_NET_SHOPPING("tap_net_shopping", "ネットショッピング"),
        POINT_CHANCE("tap_point_chance", "ポイントチャンス"),
        TAP_OTHER_FOOTER("tap_other_footer", "その他"),
        SETTING_MYAREA("tap_setting", "通知設定・エリア変更"),
        KATENE_LOGIN("tap_katene_login", "カテエネログイン"),
        TAP_CHIRASHI("tap_chirashi", "チラシを見る"),
        TAP_QUARETIA_HOME("tap_quaretia_home", "お店の新着情報"),
        //【タップ】フッター
        TOP_FOOTER("tap_top_footer", "トップ"),
        FAVORITE_FOOTER("tap_favorite_footer", "お気に入り"),
        TAP_CHIRASHI_FOOTER("tap_chirashi_footer", "チラシを見る"),
        QUARETIA_HOME_FOOTER("tap_quaretia_home_footer", "お店の新着情報"),


        //各店舗チラシ面
        SEARCH_SHOP("tap_search_shop", "店舗名から検索"),
        SEARCH_AREA("tap_search_area", "エリアから検索"),
        SEARCH_CATEGORY("tap_search_category", "カテゴリから検索"),

        LOGOUT("tap_logout", "ログアウト"),

        INITIALIZATION("tap_initialization", "初期化"),


        //その他
        ABOUT_CLUB("tap_about", "その他＞カテエネxQuaretia!とは"),
        USAGE("tap_usage", "その他＞使い方"),
        AGREE("tap_agree", "その他＞利用規約"),
        CONTACT("tap_contact", "その他＞お問い合わせ"),
        LICENSE("tap_license", "その他＞ライセンス"),
        OPEN_OTHER_URL("open_other_url", "その他URL遷移"),

        /**
         * The lone semicolon ends the constant list after the trailing comma, so fields can
         * follow.
         */
        ;

        private String itemId;
        private String itemName;

        private TapEvent(String tapID, String tapName) {
            this.itemId = tapID;
            this.itemName = tapName;
        }

        public String getItemId() {
            return itemId;
        }

        public String getItemName() {
            return itemName;
        }

    }

}
