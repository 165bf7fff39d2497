/*
 * Writes and reads the WebView's shared CookieManager store so that pages loaded in the app see
 * app-side state such as location, MY area, login flag, favourite shop lists and history. Most
 * setters build a "key=value" string and pass it to bakeCookie, which URL-encodes only the value,
 * writes it for COOKIE_SERVER and flushes. bakeWithoutEncoding writes strings that are already in
 * cookie form. Favourite lists are read back from the cookie store itself, split on the encoded
 * "|", changed and written again. Search history moves between cookies and default
 * SharedPreferences through storeSearchHistory and setSearchHistory. The logout and session
 * methods delete, filter and re-set cookies for COOKIE_SERVER and for the KEY_CLUBKATENE and
 * KEY_DRADELIO scopes.
 */
package jp.dradelio.kateneshufooappli.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import quaretia.constants.Constants;
import quaretia.util.Logger;
import jp.dradelio.kateneshufooappli.util.LoginManager;

import quaretia.logic.LoginStatus;

/**
 * Cookie ヘルパー
 */
public class CookieHelper {

    /**
     * Tag for the per-cookie debug logging in getCookies.
     */
    private static final String TAG = "CookieHelper";

    /**
     * お気に入り店舗リスト
     */
    public static final String KEY_FAVORITE_SHOPS = "appfavshops";

    /**
     * お気に入り店舗リスト2
     */
    public static final String KEY_MINI_FAVORITE_SHOPS = "minifavshops";

    /** 検索履歴のリスト。 */
    private static final String KEY_APP_SEARCH_LIST = "appsearchlist_";

    /** 検索履歴のリスト。 */
    private static final String KEY_APPS = "apps_";

    /** ログインフラグ。 */
    public static final String KEY_APPLOGIN = "applogin";

    /**
     * Cookie name for the GPS position that setGpsLatLng writes as "lat|lng", or as a lone "|"
     * when no location is given.
     */
    public static final String KEY_GPS_LAT_LNG = "applocationworld";

    /**
     * Cookie name for the postal code set by setZipCode.
     */
    public static final String KEY_MY_AREA_ZIP = "appmyareazip";

    /** ＭＹエリア（日本測地系）。 */
    public static final String KEY_MY_AREA_TKY_LAT_LNG = "appmyarea";

    /** ＭＹエリア（世界測地系）。 */
    public static final String KEY_MY_AREA_WGS_LAT_LNG = "appmyareaworld";
    /**
     * Cookie names for the values written by set__Suid, set__MiniSuid and setPntAuth; bakeCookie
     * URL-encodes their values like the others.
     */
    public static final String KEY___SUID = "__SUID";
    public static final String KEY___MINISUID = "__MINISUID";
    public static final String KEY_PNT_AUTH = "pnt_auth";

    /**
     * Host that every bakeCookie and bakeWithoutEncoding write goes to, and whose cookies
     * getCookies, storeSearchHistory and the delete helpers read.
     */
    public static final String COOKIE_SERVER = "www.quaretia.net";
    /**
     * Prefixes matched with startsWith on trimmed cookie parts: bakeKateneCookie skips
     * katene-sessionid entries and reduces JSESSIONID entries to their bare value.
     */
    private static final String KATENE_SESSIONID_EQUAL = "katene-sessionid=";
    private static final String JSESSIONID_EQUAL = "JSESSIONID=";

    /** ドメイン名消去用の正規表現。 */
    private static final String REGEXP_DOMAIN = ";[ ]*Domain=[^ ;]*";

    /**
     * GPS測位の位置情報をクッキーに保存する
     * @param loc 測位情報
     */
    public static final void setGpsLatLng(final Location loc) {
        // Locale.JAPAN fixes '.' as the decimal mark and %f gives six decimals, so latitude 35.5
        // and longitude 139.25 become "35.500000|139.250000", which bakeCookie stores as
        // "35.500000%7C139.250000".
        String value;
        if (loc == null) {
            // With no location the value is only the separator, so the cookie still exists but
            // carries no coordinates.
            value = String.format(Locale.JAPAN, "%s=|", KEY_GPS_LAT_LNG);
        } else {
            value = String.format(Locale.JAPAN, "%s=%f|%f", KEY_GPS_LAT_LNG,
                    loc.getLatitude(), loc.getLongitude());
        }
        bakeCookie(value);
    }

    /**
     * MyAreaの位置情報をクッキーに保存する（世界測地系）
     * @param lat 緯度
     * @param lng 経度
     */
    public static final void setMyAreaWgsLatLng(final double lat, final double lng) {
        String value = String.format(Locale.JAPAN, "%s=%f|%f", KEY_MY_AREA_WGS_LAT_LNG, lat, lng);
        bakeCookie(value);
    }

    /**
     * MyAreaの位置情報をクッキーに保存する（日本測地系）
     * @param lat 緯度
     * @param lng 経度
     */
    public static final void setMyAreaTkyLatLng(final double lat, final double lng) {
        // Uses the same "lat|lng" layout as the WGS setter but its own cookie name, so both pairs
        // can be present at once.
        String value = String.format(Locale.JAPAN, "%s=%f|%f", KEY_MY_AREA_TKY_LAT_LNG, lat, lng);
        bakeCookie(value);
    }

    /**
     * ログインフラグをクッキーに保存する
     * @param context コンテキスト
     */
    public static final void setAppLogin(final Context context) {
        // The flag is "t" only when LoginStatus.hasDone is true for this context, otherwise "f";
        // in both cases the cookie is overwritten.
        LoginStatus loginStatus = LoginStatus.getInstance();
        String value = "f";
        if (loginStatus.hasDone(context)) {
            value = "t";
        }
        String appLogin = String.format("%s=%s", KEY_APPLOGIN, value);
        bakeCookie(appLogin);
    }

    /**
     * ログインフラグをクッキーに保存する
     * @param context コンテキスト
     */
    public static final void setAppLogin(String kateneSaveId, String kateneUserStatus, String kateneLoginId, String katenePassword, Context context) {
        // Unlike the one-argument form, this sets the flag to "t" unconditionally and then records
        // the login in the default preferences.
        String appLogin = String.format("%s=%s", KEY_APPLOGIN, "t");
        bakeCookie(appLogin);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // Each edit is applied on its own, so the four keys are written as separate asynchronous
        // commits; the save id is stored under two keys.
        sharedPref.edit().putString("login_status", "1").apply();
        sharedPref.edit().putString("katene_save_id", kateneSaveId).apply();
        sharedPref.edit().putString("key_tpoint_tlsc_", kateneSaveId).apply();
        sharedPref.edit().putString("user_status", kateneUserStatus).apply();
        // The credentials go to the LoginManager singleton after the cookie and the preferences
        // are written.
        LoginManager manager = LoginManager.getInstance();

        manager.setLoginId(kateneLoginId);
        manager.setLoginPassword(katenePassword);
    }

    /**
     * ログインフラグをクッキーに保存する
     * @param context コンテキスト
     */
    public static final void setAppLogin(String kateneSaveId, String kateneUserStatus, Context context) {
        // Same steps as the five-argument form, except that LoginManager credentials are left
        // alone.
        String appLogin = String.format("%s=%s", KEY_APPLOGIN, "t");
        bakeCookie(appLogin);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPref.edit().putString("login_status", "1").apply();
        sharedPref.edit().putString("katene_save_id", kateneSaveId).apply();
        sharedPref.edit().putString("key_tpoint_tlsc_", kateneSaveId).apply();
        sharedPref.edit().putString("user_status", kateneUserStatus).apply();
    }

    /**
     * Only sets the login flag cookie to "t"; no preferences are written.
     */
    public static void setAppTcidLoginCookie() {
        String appLogin = String.format("%s=%s", KEY_APPLOGIN, "t");
        bakeCookie(appLogin);
    }

    /**
     * お気に入り店舗をクッキーにセットする
     */
    public static final void setFavoriteShop(final List<String> shops) {
        setFavoriteShop(KEY_FAVORITE_SHOPS, shops);
    }

    /**
     * お気に入り店舗2をクッキーにセットする
     */
    public static final void setMiniFavoriteShop(final List<String> shops) {
        setFavoriteShop(KEY_MINI_FAVORITE_SHOPS, shops);
    }

    /**
     * A null or empty list writes "key=" with an empty value, so the cookie remains and
     * getFavoriteShops then returns an empty list.
     */
    private static final void setFavoriteShop(final String keyFav, final List<String> shops) {
        if (shops == null || shops.size() == 0) {
            bakeCookie(keyFav + "=");
            return;
        }
        // A non-empty list is joined with "|", so ["12","34"] becomes "appfavshops=12|34" and is
        // stored as "12%7C34".
        bakeCookieWithKey(keyFav, shops);
    }

    /**
     * お気に入りに追加
     */
    public static final void addFavoriteShop(final String shopId) {
        addFavoriteShop(KEY_FAVORITE_SHOPS, shopId);
    }

    /**
     * お気に入り2に追加
     */
    public static final void addMiniFavoriteShop(final String shopId) {
        addFavoriteShop(KEY_MINI_FAVORITE_SHOPS, shopId);
    }

    private static final void addFavoriteShop(final String keyFav, final String shopId) {
        // Read-modify-write against the cookie store. The list comes back as a fresh ArrayList, so
        // adding to it is allowed, and an id that is already present causes no write.
        List<String> shops = getFavoriteShops(keyFav);
        if (!shops.contains(shopId)) {
            shops.add(shopId);
            setFavoriteShop(keyFav, shops);
        }
    }

    /**
     * お気に入りから削除
     * @param shopId
     */
    public static final void deleteFavoriteShop(final String shopId) {
        deleteFavoriteShop(KEY_FAVORITE_SHOPS, shopId);
    }

    /**
     * お気に入り2から削除
     * @param shopId
     */
    public static final void deleteMiniFavoriteShop(final String shopId) {
        deleteFavoriteShop(KEY_MINI_FAVORITE_SHOPS, shopId);
    }

    private static final void deleteFavoriteShop(final String keyFav, final String shopId) {
        List<String> shops = getFavoriteShops(keyFav);
        // remove(Object) drops the first equal entry; when the id is absent, the cookie is not
        // rewritten.
        if (shops.contains(shopId)) {
            shops.remove(shopId);
            setFavoriteShop(keyFav, shops);
        }
    }

    /**
     * Rebuilds the list from the first COOKIE_SERVER cookie whose text contains the key. Matching
     * is by substring rather than exact name, and the break means later matches are ignored.
     */
    private static List<String> getFavoriteShops(final String keyFav) {
        List<String> shops = new ArrayList<String>();
        for (String cookie : getCookies()) {
            if (cookie.contains(keyFav)) {
                String sep = "";
                try {
                    // bakeCookie URL-encoded the stored values, so the list must be split on the
                    // encoded "|" (%7C), not on the raw character.
                    sep = URLEncoder.encode("|", "UTF8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // Everything after the first "=" is the list, so " appfavshops=12%7C34" yields
                // ["12","34"]. A single id without a separator is added alone, and an empty value
                // gives an empty list.
                String list = cookie.substring(cookie.indexOf("=") + 1);
                if (list.contains(sep)) {
                    String[] array = list.split(sep);
                    shops.addAll(Arrays.asList(array));
                } else if (list.length() > 0) {
                    shops.add(list);
                }
                break;
            }
        }
        return shops;
    }

    /**
     * 履歴をクッキーにセットする
     * @param context コンテキスト
     */
    public static final void setHistory(final Context context, ArrayList<String> list) {
        if (list == null || list.size() == 0) {
            // An empty history is written raw as "apphistories=," instead of through bakeCookie,
            // so the comma is not percent-encoded.
            bakeWithoutEncoding("apphistories=,");
            return;
        }
        // A non-empty history is joined with "|" and encoded the same way as the favourite lists.
        bakeCookieWithKey("apphistories", list);
    }

    /**
     * 検索履歴をクッキーにセットする
     * @param context コンテキスト
     */
    public static final void setSearchHistory(final Context context) {
        // Restores the cookies saved by storeSearchHistory. They are written unencoded because
        // they were captured from the cookie store in their stored form.
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            String apps = sharedPref.getString(KEY_APPS, null);
            String apps_list = sharedPref.getString(KEY_APP_SEARCH_LIST, null);
            // Both preference entries must exist; if either is missing, nothing is written.
            if (apps != null && apps_list != null) {
                bakeWithoutEncoding(apps_list);
                // The saved list starts with a comma, as in ",apps_1=a,apps_2=b", so the first
                // split element is empty and the isEmpty check skips it.
                for (String app : apps.split(",")) {
                    if (!TextUtils.isEmpty(app)) {
                        bakeWithoutEncoding(app);
                    }
                }
            }
        } catch (NullPointerException e) {
            // do nothing
        }
    }

    /**
     * MYエリアの設定を行う
     * @param zipCd 郵便番号
     */
    public static final void setZipCode(String zipCd) {
        // String.format renders a null zipCd as "null", and bakeCookie then stores that text.
        String value = String.format("%s=%s", KEY_MY_AREA_ZIP, zipCd);
        bakeCookie(value);
    }

    public static void setPntAuth(final String pntAuth) {
        String value = String.format("%s=%s", KEY_PNT_AUTH, pntAuth);
        bakeCookie(value);
    }

    public static void set__Suid(final String suid) {
        String value = String.format("%s=%s", KEY___SUID, suid);
        bakeCookie(value);
    }

    public static void set__MiniSuid(final String suid) {
        String value = String.format("%s=%s", KEY___MINISUID, suid);
        bakeCookie(value);
    }

    private static final void bakeCookieWithKey(final String keyList, final List<String> list) {
        // Requires a non-empty list because list.get(0) is read unconditionally; every caller
        // checks the size first.
        String first = String.format("%s=%s", keyList, list.get(0));
        StringBuilder builder = new StringBuilder(first);
        for (int i = 1, size = list.size(); i < size; i++) {
            builder.append("|");
            builder.append(list.get(i));
        }
        bakeCookie(builder.toString());
    }

    /**
     * 「キー=値」の値をエンコードしてクッキーにセットする
     * @param s クッキーにセットする「キー=値」
     */
    private static final void bakeCookie(String s) {
        try {
            // The key is everything before the first "=" and only the rest is encoded, so
            // "apphistories=a|b" is written as "apphistories=a%7Cb". A string without "=" makes
            // substring(0, -1) throw, so callers always include the key.
            int index1 = s.indexOf("=") + 1;
            String key = s.substring(0, index1 - 1);
            String value = URLEncoder.encode(s.substring(index1), "UTF8");
            String str = String.format("%s=%s", key, value);
            CookieManager.getInstance().setCookie(CookieHelper.COOKIE_SERVER, str);
            // flush writes the in-memory cookies to persistent storage.
            CookieManager.getInstance().flush();
        } catch (UnsupportedEncodingException ex) {
        }
    }

    /**
     * ログイン状態のクッキーを削除する
     * - katene.dradelio.jp/clubkatene
     * - .dradelio.jp
     */
    public static final void deleteKateneCookiesForLogout() {
        // These are the same two scopes that bakeKateneCookie writes to, so a later bake starts
        // from a cleared state.
        final String KEY_CLUBKATENE = "katene.dradelio.jp/clubkatene";
        final String KEY_DRADELIO = ".dradelio.jp";
        CookieManager manager = CookieManager.getInstance();
        deleteKateneCookiesAt(manager, KEY_CLUBKATENE);
        deleteKateneCookiesAt(manager, KEY_DRADELIO);
        // Debug output of what remains after deletion, which includes any preserved WMONID and
        // BIGip entries.
        Logger.debug("消去後 KEY_CLUBKATENE:"+ manager.getCookie(KEY_CLUBKATENE));
        Logger.debug("消去後 KEY_DRADELIO:"+ manager.getCookie(KEY_DRADELIO));
    }

    /**
     * Expires every cookie seen for the scope by re-setting its name with max-age=0. It then
     * clears all session cookies and re-sets WMONID and BIGip with their earlier values.
     */
    private static void deleteKateneCookiesAt(final CookieManager manager, final String key) {
        final String NAME_WMONID = "WMONID";
        final String NAME_BIGIP = "BIGip";
        String cookie = manager.getCookie(key);
        if (cookie == null || cookie.length() == 0) {
            return;
        }
        String[] cookiePart = cookie.split(";");
        String noRemoveCookieWMONID = null;
        String noRemoveCookieBIGip = null;
        for (String part: cookiePart) {
            // The name is the text before the first "=", so " WMONID=abc" becomes "WMONID=;
            // max-age=0" after trimming.
            String name = part.split("=")[0]+"=";
            String removeCookie = name.trim()+"; max-age=0";
            // WMONID と BIGip は削除後に元の値で再設定する
            if (removeCookie.startsWith(NAME_WMONID)) {
                Logger.debug("noRemoveCookie:" + part);
                noRemoveCookieWMONID = part.trim();
            } else if (removeCookie.startsWith(NAME_BIGIP)) {
                Logger.debug("noRemoveCookie:" + part);
                noRemoveCookieBIGip = part.trim();
            }
            Logger.debug("removeCookie:" + removeCookie);
            // The preserved cookies are expired here too and come back only through the re-set
            // below.
            manager.setCookie(key, removeCookie);
        }
        // removeSessionCookies(null) clears session cookies for every host, not only for this
        // scope.
        manager.removeSessionCookies(null);
        // The restored strings are bare "name=value" text without their original attributes.
        if (noRemoveCookieWMONID != null) {
            manager.setCookie(key, noRemoveCookieWMONID);
        }
        if (noRemoveCookieBIGip != null) {
            manager.setCookie(key, noRemoveCookieBIGip);
        }
        CookieManager.getInstance().flush();

    }
    /**
     * クッキーリストを続けてクッキーにセットする
     * @param cookieList クッキーにセットするリスト
     */
    public static final void bakeKateneCookie(List<String> cookieList) {
        // A null or empty list returns before anything is deleted, so the existing cookies stay.
        if (cookieList == null || cookieList.isEmpty()) {
            return;
        }

        final String Secure = "Secure";
        final String KEY_CLUBKATENE = "katene.dradelio.jp/clubkatene";
        final String KEY_DRADELIO = ".dradelio.jp";
        // The existing cookies in both scopes are wiped first, so the list replaces them rather
        // than merging with them.
        deleteKateneCookiesForLogout();
        for (String splitCookie: cookieList) {
            // Removes the first "Secure" attribute together with its preceding semicolon, so "a=b;
            // Path=/; Secure" becomes "a=b; Path=/".
            if (splitCookie.indexOf(Secure) >= 0) {
                splitCookie = splitCookie.replaceFirst("(;[ ]*)?"+Secure, "");
            }
            splitCookie = splitCookie.trim();
            // katene-sessionid entries from the list are never stored here.
            if (splitCookie.startsWith(KATENE_SESSIONID_EQUAL)) {
                continue;
            }

            Logger.debug("splitCookie:"+splitCookie);
            if (splitCookie.startsWith(JSESSIONID_EQUAL)) {
                String value = splitCookie.substring("JSESSIONID=".length());
                Logger.debug("JSESSIONID value:" + value);
                // Attributes are cut at the first ";", so "JSESSIONID=XYZ; Path=/x" stores only
                // "JSESSIONID=XYZ". Because the test is index > 0, an entry whose value starts
                // with ";" keeps its attributes.
                int index = value.indexOf(";");
                if (index > 0) {
                    value = value.substring(0, index);
                    Logger.debug("JSESSIONID only value:" + value);
                }
                // The same cookie is set on both the clubkatene path and the .dradelio.jp domain,
                // matching the two places deleteKateneCookiesForLogout clears.
                CookieManager.getInstance().setCookie(KEY_CLUBKATENE, JSESSIONID_EQUAL+value);
                CookieManager.getInstance().setCookie(KEY_DRADELIO, JSESSIONID_EQUAL+value);
            } else {
                // All other entries are set to both scopes with their remaining attributes intact.
                CookieManager.getInstance().setCookie(KEY_CLUBKATENE, splitCookie);
                CookieManager.getInstance().setCookie(KEY_DRADELIO, splitCookie);
            }
        }
        // One flush after all the writes persists the whole batch.
        CookieManager.getInstance().flush();

        Logger.debug("getCookie(Katene):"+ CookieManager.getInstance().getCookie(KEY_CLUBKATENE));
        Logger.debug("getCookie(Dradelio):"+ CookieManager.getInstance().getCookie(KEY_DRADELIO));

    }

    /**
     * Returns "" when the scope has no cookies at all, null when cookies exist but none is
     * katene-sessionid, and otherwise the value of the last matching entry.
     */
    public static final String getCookieKateneSessionId() {
        String cookie = CookieManager.getInstance().getCookie("katene.dradelio.jp/clubkatene");
        String resultSessionID = null;
        if (cookie == null) {
            return "";
        }
        List<String> list = Arrays.asList(cookie.split(";"));
        final String Secure = "Secure";
        for (String splitCookie: list) {
            if (splitCookie.indexOf(Secure) >= 0) {
                splitCookie = splitCookie.replaceFirst("(;[ ]*)?"+Secure, "");
            }
            splitCookie = splitCookie.trim();
            if (splitCookie.startsWith(KATENE_SESSIONID_EQUAL)) {
                // Drops anything from the first ";" onward and trims, so " katene-sessionid=abc"
                // yields "abc".
                resultSessionID = splitCookie.substring(KATENE_SESSIONID_EQUAL.length()).replaceFirst("(;[ ]*).*$", "").trim();
            }
        }
        return resultSessionID;
    }

    /**
     * <p>クッキーをセットする</p><br>
     * <p>エンコードせずにセットする</p><br>
     * @param cookie クッキーにセットする文字列
     */
    private static final void bakeWithoutEncoding(String cookie) {
        // The string is stored exactly as given, so callers must pass text that is already in
        // cookie form.
        CookieManager.getInstance().setCookie(CookieHelper.COOKIE_SERVER, cookie);
        CookieManager.getInstance().flush();
    }

    /**
     * クッキーを初期化する（すべて消す）
     */
    public static final void initializeCookie() {
        // Removes the cookies of every host, not only those of COOKIE_SERVER.
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
    }

    /**
     * <p>現在の検索履歴を取得する</p><br>
     * COOKIE_SERVER のcookieを取得して、
     * 設定ファイルに保管する
     * @param context コンテキスト
     */
    public static final void storeSearchHistory(final Context context) {
        // CookieManager returns "name=value" pairs joined by "; ". A string with no ";", meaning
        // zero or one cookie, is ignored.
        String cookie = CookieManager.getInstance().getCookie(CookieHelper.COOKIE_SERVER);
        if (cookie != null && cookie.indexOf(";") != -1) {
            String[] cookies = cookie.split("; ");
            String appsList = null;
            StringBuilder builder = new StringBuilder();
            for (String ck : cookies) {
                // "appsearchlist" also starts with "apps", so it is tested first and the last such
                // cookie wins. Every other apps-prefixed cookie is appended with a leading comma.
                if (ck.startsWith("apps")) {
                    if (ck.startsWith("appsearchlist")) {
                        appsList = ck;
                    } else {
                        builder.append(",");
                        builder.append(ck);
                    }
                }
            }
            // Without a search list cookie nothing is saved, and the values saved earlier remain.
            if (appsList == null) {
                return;
            }
            try {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                // Both keys are written in one edit, so the list and its entries are committed
                // together.
                sharedPref.edit()
                    .putString(KEY_APP_SEARCH_LIST, appsList)
                    .putString(KEY_APPS, builder.toString())
                    .apply();
            } catch (NullPointerException e) {
            }
        }
    }

    /**
     * 検索履歴をクリアする
     * @param context
     */
    public static final void clearSearchHistory(final Context context) {
        // Clears the saved copy first, then drops the matching cookies from the live store.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPref.edit()
            .remove(KEY_APP_SEARCH_LIST)
            .remove(KEY_APPS)
            .apply();
        deleteCookie(context, "apps");
    }

    /**
     * Rebuilds the COOKIE_SERVER cookie set, leaving out entries that start with target and whose
     * value passes checkCookieApps. The actual removal happens inside getCookiesForDelete.
     */
    public static final void deleteCookie(Context context, String target) {
        try {
            CookieManager cm = CookieManager.getInstance();
            // For zero or one cookie getCookiesForDelete returns null, and the loop then throws a
            // NullPointerException that the catch swallows, so nothing is written back.
            String[] cookies = getCookiesForDelete(cm);
            for (String cookie : cookies) {
                boolean check = false;
                if (cookie.startsWith(target)) {
                    String[] keys = null;
                    String value = "";
                    // The value is the text between the first and second "="; a cookie without "="
                    // is checked as an empty string.
                    if (cookie.contains("=")) {
                        keys = cookie.split("=");
                        value = keys[1];
                    }
                    check = checkCookieApps(value);
                }
                // Kept cookies are written back as the bare "name=value" text from the snapshot.
                if (!check) {
                    cm.setCookie(COOKIE_SERVER, cookie);
                }
            }
            cm.flush();
        } catch (NullPointerException e) {
            // do nothing
        }
    }

    /**
     * Takes a snapshot of the COOKIE_SERVER cookies before clearing session cookies for all hosts,
     * so callers can re-set the ones they keep. With zero or one cookie, nothing is cleared and
     * null is returned.
     */
    public static final String[] getCookiesForDelete(CookieManager cm) {
        String cookie = cm.getCookie(COOKIE_SERVER);
        if (cookie != null && cookie.indexOf(";") != -1) {
            cm.removeSessionCookies(null);
            return  cookie.split("; ");
        }
        return null;
    }

    /**
     * <p>ログアウトの場合：Cookie を初期化する</p><br>
     * COOKIE_SERVER のCookieのみ再設定する
     */
    public static final void deleteCookiesForLogout() {
        try {
            CookieManager cm = CookieManager.getInstance();
            String[] cookies = getCookiesForDelete(cm);
            // Everything is removed after the snapshot, and then only the COOKIE_SERVER pairs are
            // written back without attributes. If the snapshot is null, this removal has already
            // run and the loop's NullPointerException leaves the store empty.
            CookieHelper.initializeCookie();
            for (String cookie : cookies) {
                cm.setCookie(COOKIE_SERVER, cookie);
            }
            CookieManager.getInstance().flush();
            // The result is discarded; the only effect of this call is logging each cookie when
            // Constants.isDebug is set.
            CookieHelper.getCookies();
        } catch (NullPointerException e) {
        }
    }

    /**
     * @param testStr 検査する文字列
     * @return true：正しい, false：正しくない
     */
    public static final boolean checkCookieApps(String testStr) {
        // matches() requires the whole value to fit Constants.PATTERN_COOKIE_APPS, not just a part
        // of it.
        return Constants.PATTERN_COOKIE_APPS.matcher(testStr).matches();
    }

    public static final String[] getCookies() {
        return CookieHelper.getCookies(CookieHelper.COOKIE_SERVER);
    }

    public static final String[] getCookies(final String url) {
        // Splitting on ";" leaves a leading space on every entry after the first, so callers match
        // with contains or trim. When there are no cookies, the result is an empty array rather
        // than null.
        String cookie = CookieManager.getInstance().getCookie(url);
        if (cookie == null) {
            return new String[]{};
        }
        String[] cookies = cookie.split(";");
        if (Constants.isDebug) {
            for (String co : cookies) {
                Log.d(TAG, co);
            }
        }
        return cookies;
    }
}
