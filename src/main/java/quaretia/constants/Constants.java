/*
 * Gathers the app's fixed settings in one interface: debug flags, numeric codes for screens,
 * search types, scheme types and request results, key names for intents and stored preferences,
 * page titles and messages, server and API URL templates, and precompiled regular expressions.
 * Apart from compiling the Pattern fields when the interface is first initialized, no code runs
 * here; callers read the values, and many URL strings are String.format templates whose %s, %d and
 * %f slots the caller fills in order. Several templates splice in other constants such as SITE_ID,
 * SITE_GIS_ID and ALLIANCE_ID by concatenation, which the compiler folds into single literals.
 * Because nearly every field is a compile-time constant, its value is copied into each class that
 * reads it, so a change takes effect only after those classes are recompiled. A malformed
 * expression in any Pattern field would throw during that first initialization and make every
 * field here unusable.
 */
package quaretia.constants;

import com.google.android.gms.maps.model.LatLng;

import java.util.regex.Pattern;

/**
 * Fields declared in an interface are implicitly public, static and final, so the explicit
 * modifiers on each line change nothing, and a class that implements Constants can use every name
 * unqualified.
 */
public interface Constants {
    // デバッグログ
    public static final boolean isDebugLog = false;

    /**
     * Like the other boolean flags here, this is a compile-time constant false, so the compiler
     * may leave out the body of an if guarded only by it; turning it on means rebuilding every
     * class that reads it.
     */
    public static final boolean environmentFlag = false;

    public static final boolean isApiPath = false;

    /**
     * デバッグモードかどうか
     */
    public static final boolean isDebug = false;

    public static final String DEVELOPER = "";

    /**
     * アプリ版を定義(Android版固定)
     */
    public static final String VERSION = "v1";

    /**
     * Lower-case device name; the log URL templates below write their own capitalized dev value as
     * literal text instead of reading this field, so the two are not linked.
     */
    public static final String DEVICE = "android";

    /**
     * 表示サイトを定義
     */
    public static final int SITE_ID = 96;

    /**
     * 表示コードを定義
     */
    public static final int SITE_GIS_ID = 108;

    /**
     * Unlike the primitive and String fields, this LatLng object is not a compile-time constant,
     * so it is built once at interface initialization and read at run time rather than inlined;
     * its latitude and longitude fields are final, so callers can't alter the shared instance.
     */
    public static final LatLng DEFAULT_LOCATION = new LatLng(35.68952, 139.691706);

    /**
     * Tolerance in degrees: one degree of latitude is about 111 km, so 0.100 is roughly 11 km
     * north-south, while east-west it shrinks with the cosine of the latitude, about 9 km at 35
     * degrees.
     */
    public static final double DIFF = 0.100; // 緯度経度の誤差

    // KEY固定
    public static final String KEY_LAT = "lat";
    public static final String KEY_LNG = "lng";
    public static final String KEY_DIFF = "diff";
    public static final String KEY_ADDRESS = "address";

    public static final float LINK_AREA_BORDER_WIDTH = 1.0f;
    /**
     * A hex string with a 0x prefix and no alpha: Integer.decode accepts the prefix and yields
     * 16711680, while Color.parseColor would reject it because it expects a leading # or a color
     * name.
     */
    public static final String LINK_AREA_BORDER_COLOR = "0xFF0000";
    /**
     * Alpha on a 0 to 255 scale kept apart from the color: 179/255 is about 70% opaque, and (179
     * << 24) | 0xFF0000 gives the ARGB int 0xB3FF0000.
     */
    public static final int LINK_AREA_BORDER_ALPHA = 179;
    public static final String LINK_AREA_BACK_COLOR = "0xDC2E1A";
    /**
     * 60/255 is about 24% opaque, so the fill is much fainter than the 70% border; combined with
     * the back color it is the ARGB int 0x3CDC2E1A.
     */
    public static final int LINK_AREA_BACK_ALPHA = 60;

    public static final String HYPHEN = "-";
    public static final int DEFAULT_DELIVERY_TIME = 1;
    public static final int DEFAULT_DELIVERY_MINUTE = 0;
    public static final boolean DEFAULT_NOTICE_FLAG = false;
    public static final boolean DEFAULT_LEAVE_FLAG = false;
    public static final boolean DEFAULT_NOT_NOTICE_FLAG = false;

    public static final int DELAY = 500;

    // 検索アクティビティ選択時のインデックス
    public static final int ACTIVITY_SEARCH = 0;
    /**
     * Screen indices run 0 to 15 with no gaps, with ACTIVITY_FIRST_RUNNING set apart at 99; a new
     * index needs an unused number, because a switch over these values can't hold two equal case
     * labels.
     */
    public static final int ACTIVITY_HISTORY = 1;
    public static final int ACTIVITY_FAVORITE = 2;
    public static final int ACTIVITY_SETTING = 3;
    public static final int ACTIVITY_SHOP_INFO = 4;
    public static final int ACTIVITY_CHECK = 5;
    public static final int ACTIVITY_VIEWER = 6;
    public static final int ACTIVITY_FIRST_TOUR = 7;
    public static final int ACTIVITY_CHIRASHI_POST = 8;
    public static final int ACTIVITY_MYPAGE = 9;
    public static final int ACTIVITY_MYPAGE_PUSH = 10;
    public static final int ACTIVITY_CHIRASHI = 11;
    public static final int ACTIVITY_AGREEMENT = 12;
    public static final int ACTIVITY_MY_AREA_TOUR = 13;
    public static final int ACTIVITY_MINI = 14;
    public static final int ACTIVITY_OTHER_AGREEMENT = 15;

    /**
     * Lies outside 0 to 15, so a range check over the regular screen indices never takes it for
     * one of them.
     */
    public static final int ACTIVITY_FIRST_RUNNING = 99;
    
    // スキーム
    public static final String SCHEME_HTTP = "http";
    /**
     * Most SCHEME_ strings hold a bare name, but SCHEME_NATIVE2 ends in a colon and SCHEME_RELOAD
     * and SCHEME_RESYNC end in ://, so a bare name compares with a parsed scheme while a suffixed
     * one compares with the start of the full URL string.
     */
    public static final String SCHEME_HTTPS = "https";
    /**
     * SCHEME_TOP, LOGIN_SCHEME_BASE and LOGIN_SCHEME_TOP repeat this literal rather than
     * referencing it, so renaming the scheme means editing each copy.
     */
    public static final String SCHEME_QUARETIA = "cccshufoo";
    /**
     * Every SCHEME_SET... value below (setmini, setmyarea, setallinfo, settoday and the rest)
     * starts with this word, so a startsWith test with it accepts all of them; only an exact
     * equals keeps them apart.
     */
    public static final String SCHEME_SET = "set";
    public static final String SCHEME_SHOP_CHANGE = "cccshufooshopchange";
    /**
     * Also the start of SCHEME_FAVTOP, so a prefix test with it matches favtop too.
     */
    public static final String SCHEME_FAV = "fav";
    public static final String SCHEME_FAVTOP = "favtop";
    /**
     * A prefix of SCHEME_MINICHIRA, SCHEME_MINICHIRAOPEN and SCHEME_MINITOP, and the same text as
     * PUSH_TYPE_MINI; equals on the string can't tell which constant produced it.
     */
    public static final String SCHEME_MINI = "mini";
    public static final String SCHEME_MINICHIRA = "minichira";
    public static final String SCHEME_MINICHIRAOPEN = "minichiraopen";
	public static final String SCHEME_MINITOP = "minitop";
    public static final String SCHEME_LAUNCH = "launch";
    public static final String SCHEME_TOP = "cccshufootop";
    public static final String SCHEME_CLIP = "postclip";
    public static final String SCHEME_CLIPADD = "clipadd";
    public static final String SCHEME_CLIPDEL = "clipdel";
    public static final String SCHEME_URLOPEN = "urlopen";
    public static final String SCHEME_ADDRESSOPEN = "addressopen";
    public static final String SCHEME_ADDPRAM = "addpram";
    public static final String SCHEME_INFEED = "cccshufooinfeed";
    public static final String SCHEME_NATIVE2 = "native:";
    public static final String SCHEME_MYTOP = "mytop";
    public static final String SCHEME_SHUFOOSHOPINFO = "cccshufooshopinfo";
    public static final String SCHEME_SHUFOOSHOPFAV = "cccshufooshopfav";
    public static final String SCHEME_SHUFOOSHOPFAVDEL = "cccshufooshopfavdel";
    /**
     * Includes the :// separator, so it is matched against the start of a whole URL string; a
     * parsed scheme carries no separator and would never equal it.
     */
    public static final String SCHEME_RELOAD = "reload://";
    public static final String SCHEME_RESYNC = "resync://";
    public static final String SCHEME_SHUFOOCHIRASHIINFO = "cccshufoochirashiinfo";
    public static final String SCHEME_RECENT = "postrecent";
    public static final String SCHEME_APP_GUIDE = "appguide";
    public static final String SCHEME_MYREA_GUIDE = "myareaguide";
    public static final String SCHEME_POST_LOCATION = "postlocation";
    public static final String SCHEME_POST_SEAERCH = "postsearchtop";
    public static final String SCHEME_POST_MYAREA = "postmyarea";
    /**
     * Contained at the end of SCHEME_SHUFOOSHOPFAV's family of longer names? No: it is the tail of
     * no other constant, but SCHEME_MINI_SHUFOOSHOPINFO on the next line is the tail of
     * SCHEME_SHUFOOSHOPINFO, so an endsWith or contains test with the shorter one matches both.
     */
    public static final String SCHEME_SHUFOOSHOPADD = "shufooshopadd";
    public static final String SCHEME_MINI_SHUFOOSHOPINFO = "shufooshopinfo";
    /**
     * SCHEME_NATIVE2 is this word plus a colon, so a startsWith check on this value accepts both.
     */
    public static final String SCHEME_NATIVE = "native";
    /**
     * A prefix of every SCHEME_OTHER... value below, so only an exact comparison separates
     * othertop, otherusage and the rest from this one.
     */
    public static final String SCHEME_OTHER = "other";
    public static final String SCHEME_OTHERTOP = "othertop";
    public static final String SCHEME_OTHERUSAGE = "otherusage";
    public static final String SCHEME_OTHERABOUT = "otherabout";
    public static final String SCHEME_OTHERCONTACT = "othercontact";
    public static final String SCHEME_OTHERAGREE = "otheragree";
    public static final String SCHEME_OTHERSETTING = "othersetting";

    public static final String SCHEME_SETMINI = "setmini";
    public static final String SCHEME_SETMYAREA = "setmyarea";
    public static final String SCHEME_SETINFO = "setallinfo";
    public static final String SCHEME_SETFAVINFO = "setfavinfo";
    public static final String SCHEME_SETFAVMANAGE = "setfavmanage";
    public static final String SCHEME_SETTODAY = "settoday";
    public static final String SCHEME_SETTOMORROW = "settomorrow";

    /**
     * Slashes at both ends make a contains test match it only as whole path segments, not inside a
     * longer segment name.
     */
    public static final String PATTERN_ALLIANCEAPP = "/allianceapp/edm/";
    public static final String SCHEME_EDM = "dm";
    /**
     * Despite the PATTERN_ prefix this is a plain String, not a compiled Pattern, and it carries
     * the :// separator.
     */
    public static final String PATTERN_SHUFOODMPOINT = "cccshufoodmpoint://";
    public static final int PAGESIZE = 36;

    // スキームタイプ
    public static final int SCHEME_MINI_TOP = 6;
    /**
     * Scheme type codes 1 to 7 differ from each other but reuse numbers found in other families
     * here, such as SEARCH_TYPE_ and REQUEST_ values, so a stored int doesn't show which family it
     * came from.
     */
    public static final int SCHEME_FAV_TOP = 5;
    public static final int SCHEME_SETTING = 7;
    public static final int SCHEME_POINT_MEMBER_ADD = 1;
    public static final int SCHEME_POINT_PASSWORD_REMIND = 2;
    public static final int SCHEME_POINT_MAIL_MODIFY = 3;
    public static final int SCHEME_POINT_LAUNCH_PAGE = 4;

    // ボタン名
    public static final String BUTTON_NAME_BACK = " 戻る ";

    // フラグメントID
    public static final int FRAGMENT_ID_0 = 0;

    public static final int FRAGMENT_ID_1 = 1;
    public static final int FRAGMENT_ID_2 = 2;
    public static final int FRAGMENT_ID_3 = 3;
    public static final int FRAGMENT_ID_4 = 4;
    public static final String KEY_SHOP_ID = "shopid";
    /**
     * Keys mix case styles, and String keys compare case-sensitively with equals, so each must be
     * spelled exactly as declared.
     */
    public static final String KEY_API_CONTENTS = "APIContents";
    public static final String KEY_ACTIVITY = "Activity";
    /**
     * Same text as PARAMETER_MENU_CATEGORY.
     */
    public static final String KEY_CATEGORY = "Category";
    public static final String KEY_CONTENTS_ID = "ContentsId";
    public static final String KEY_REGISTRATION_ID = "RegistrationId";
    public static final String KEY_SEARCH_TYPE = "SearchType";
    public static final String KEY_MOVE_TO_MYAREA_SEARCH = "movetomyareasearch";
    public static final String KEY_MYAREA_SET = "myareaset";
    public static final String KEY_CHIRASHI_LIST = "chirashiList";

    /**
     * Numeric codes kept as Strings, so they compare with equals against other Strings; "100"
     * never equals the Integer 100.
     */
    public static final String WEB_KEY_FREE_WORD = "101";
    public static final String WEB_KEY_MENU = "102";
    public static final String WEB_KEY_SETTING = "100";
    public static final String WEB_KEY_SETTING_CONTACT = "106";

    // インテントキー
    public static final String INTENT_URL = "web_url";

    public static final String INTENT_DISP_CODE = "web_disp_code";
    public static final String INTENT_WEB_TITLE = "web_title";
    public static final String INTENT_ACCESS_KEY = "web_key";

    public static final String MYAREA_TOUR = "http://www.quaretia.net/contents/tpoint/tpointMyareaStep_android.html";
    public static final String TOUR = "http://www.quaretia.net/contents/tpoint/tpointStep_android.html";
    public static final String URL_USAGE = "http://www.quaretia.net/contents/tpoint/howto_android.html";
    public static final String TUTORIAL = "http://www.quaretia.net/contents/tpoint/tpointTutorial_android.html";
    public static final String OTHERABOUT = "http://www.quaretia.net/contents/tpoint/about_android.html";
    public static final String INFORMATION = "http://tsite.jp/r/sp/quaretia/contact/a/faq.html";
    public static final String OTHER = "http://www.quaretia.net/contents/tpoint/other_android.html";
    
    public static final String URL_AGREE = "http://tsite.jp/pc/r/kiyaku/quaretia/a/index.html";
    
    // ページ名
    public static final String PAGE_LOGOUT = "ログアウト";
    public static final String PAGE_LOGOUT_EN = "Logout";

    public static final String PAGE_FAVORITE = "お気に入り店舗";
    /**
     * Same text as PAGE_FAVORITE, so a value compared by equals can't tell which of the two names
     * produced it.
     */
    public static final String PAGE_FAVORITE_WEB = "お気に入り店舗";
    /**
     * Same text as PAGE_TITLE_FAVORITE_SHOP.
     */
    public static final String PAGE_FAVORITE_SHOP_SETTING = "お気に入り店舗の新着情報";
    public static final String PAGE_FAVORITE_EDIT = "お気に入り店舗の管理";
    public static final String PAGE_CHIRASHI = "チラシビューア";
    public static final String PAGE_CHIRASHI_WEB = "チラシ";
    public static final String PAGE_MINICHIRASHI_WEB = "ミニチラ";

    public static final String PAGE_SHOP = "店舗詳細";

    public static final String PAGE_APP_TOUR = "アプリ説明";

    public static final String PAGE_LAUNCH = "起動";

    public static final String PAGE_DM = "DM";
    public static final String PAGE_DM_LIST = "DMインデックス";
    public static final String PAGE_DM_SETTING = "DMお届け";
    public static final String PAGE_DM_VIEWER = "DMビューア";

    // お知らせ
    public static final String PAGE_ANNOUNCEMENT = "お知らせ";
    public static final String PAGE_LAUNCH_IMAGE = "起動画像";

    // 利用規約
    public static final String PAGE_AGREEMENT = "利用規約";
    public static final String PAGE_AGREEMENT_FIRST = "初回起動";
    public static final String PAGE_AGREEMENT_SET = "設定";
    /**
     * Template for a page name: String.format(PAGE_AGREEMENT_FORMAT, PAGE_AGREEMENT_FIRST) gives
     * 利用規約（初回起動）; the brackets are full-width characters, not ASCII parentheses.
     */
    public static final String PAGE_AGREEMENT_FORMAT = "利用規約（%s）";

    public static final String PAGE_MY_AREA = "Myエリアの変更";
    public static final String PAGE_MY_AREA_TOUR = "Myエリア設定ガイド";
    /**
     * Same text as PAGE_MY_AREA_TOUR.
     */
    public static final String PAGE_MYAREA_TOUR = "Myエリア設定ガイド";
    public static final String PAGE_MY_AREA_INITIALIZING = "Myエリア登録";

    /**
     * Same text as PAGE_TITLE_TODAY_DELIVERY_TIME, and the next line matches
     * PAGE_TITLE_TOMORROW_DELIVERY_TIME.
     */
    public static final String PAGE_DELIVERY_TIME = "今日の新着チラシ";
    public static final String PAGE_DELIVERY_TIME_TOMORROW = "明日の新着チラシ";
    public static final String PAGE_LINK_XML = "リンクXML";

    public static final String PAGE_MINICHIRASHI_SETTING = "新着ミニチラ";

    public static final String PAGE_USAGE = "使い方";
    public static final String PAGE_OTHER = "その他";
    public static final String PAGE_TUTORIAL = "チュートリアル";

    /**
     * Same text as PAGE_AGREEMENT_SET.
     */
    public static final String PAGE_INFO = "設定";
    public static final String PAGE_ABOUT = "Tポイント×Quaretia!とは";
    public static final String PAGE_ALL_INFO = "全体お知らせ";

    public static final String PAGE_INFORMATION = "お問い合わせ";

    public static final String PAGE_SEARCH_AREA = "エリアから探す";
    public static final String PAGE_SEARCH_CATEGORY = "カテゴリから探す";
    public static final String PAGE_SEARCH_SHOPNAME = "店舗名から探す";

    public static final String PAGE_LOGIN = "ログイン";
    public static final String PAGE_LOGIN_DISPLAY = "ログイン画面";
    public static final String PAGE_LOGIN_EN = "Login";

    public static final String PAGE_TPOINT = "\uff34ポイントページ";
    /**
     * One %s slot inside full-width brackets, filled the same way as PAGE_AGREEMENT_FORMAT.
     */
    public static final String PAGE_TPOINT_FORMAT = "\uff34ポイントページ（%s）";
    public static final String PAGE_T_CAMPAIGN = "キャンペーン";
    public static final String PAGE_T_COUPON = "Tクーポン";
    public static final String PAGE_T_HISTORY = "ポイント履歴";
    public static final String PAGE_T_MAP = "お店検索・地図";
    public static final String PAGE_T_POINT_CHANCE_POP_UP = "Tポイントチャンスポップアップ";

    /**
     * Lower-case names that appear as path segments in the web URLs further down, e.g. shop_info
     * in SHOP_INFO, but those URLs repeat the text as literals instead of building on these
     * fields.
     */
    public static final String PAGE_NAME_ADDRESS_LIST = "addresslist";
    public static final String PAGE_NAME_CATEGORYLIST = "categorylist";
    public static final String PAGE_NAME_SHOP_LIST = "shoplist";
    public static final String PAGE_NAME_POST_LIST = "post_list";
    public static final String PAGE_NAME_POST_LOCATION = "post_location";
    /**
     * history and clip match the type= query values in CHIRASHI_RECENT and CHIRASHI_CLIP rather
     * than a path segment.
     */
    public static final String PAGE_NAME_POST_LIST_HISTORY = "history";
    public static final String PAGE_NAME_POST_LIST_CLIP = "clip";
    public static final String PAGE_NAME_SHOP_INFO = "shop_info";
    public static final String PAGE_NAME_POST_SEARCH_TOP = "post_search_top";
    public static final String PAGE_NAME_POST_MYAREA = "post_myarea";
    public static final String PAGE_NAME_FAVORITE = "favorite";

    public static final String PAGE_BROWSER_WEB = "ブラウザ";

    public static final String PAGE_TITLE_FAVORITE_SHOP = "お気に入り店舗の新着情報";
    public static final String PAGE_TITLE_TOMORROW_DELIVERY_TIME = "明日の新着チラシ";

    public static final String PAGE_TITLE_TODAY_DELIVERY_TIME = "今日の新着チラシ";
    public static final String PAGE_TITLE_MINICHIRASHI = "新着ミニチラ";

    // カスタムスキーム
    public static final String SCHEME_URL_LOGIN_BASE = "cccshufooapp://";
    /**
     * Equals SCHEME_URL_LOGIN_BASE followed by login, but is written out in full, so changing the
     * base does not change this value.
     */
    public static final String SCHEME_URL_LOGIN = "cccshufooapp://login";
    public static final String SCHEME_URL_MYAREA = "cccshufoomyarea://";

    /**
     * Search type codes are sparse, 0 to 40 with gaps, and the SEARCH_TYPE_MENU_ values 1 to 4
     * share numbers with SEARCH_TYPE_AREA (2) and SEARCH_TYPE_ZIPCODE (4), so one switch can't
     * hold case labels from both groups and a stored 2 is ambiguous on its own.
     */
    public static final int SEARCH_TYPE_GPS = 0;
    public static final int SEARCH_TYPE_AREA = 2;
    public static final int SEARCH_TYPE_ZIPCODE = 4;
    public static final int SEARCH_TYPE_SHOPNAME = 6;
    /**
     * Each history variant is its own code, not the base code plus a fixed offset: GPS 0 pairs
     * with 8, AREA 2 with 9, ZIPCODE 4 with 10, SHOPNAME 6 with 11, so the pairing has to be
     * written out rather than computed.
     */
    public static final int SEARCH_TYPE_GPS_HISTORY = 8;
    public static final int SEARCH_TYPE_ZIPCODE_HISTORY=10;
    public static final int SEARCH_TYPE_SHOPNAME_HISTORY = 11;
    public static final int SEARCH_TYPE_MENU_MYAREA = 1;
    public static final int SEARCH_TYPE_MENU_GPS = 2;
    public static final int SEARCH_TYPE_MENU_SEARCHFAV = 3;
    public static final int SEARCH_TYPE_MENU_SEARCH = 4;
    public static final int SEARCH_TYPE_ADDRESSINFO_VIEWER = 25;
    public static final int SEARCH_TYPE_ADDRESSINFO_VIEWER_HISTORY = 26;
    public static final int SEARCH_TYPE_FAVORITE = 40;
    public static final int SEARCH_TYPE_MYAREA = 20;
    public static final int SEARCH_TYPE_MYAREA_HISTORY = 22;
    public static final int SEARCH_TYPE_SHOPINFO_FAVORITE =13 ;
    public static final int SEARCH_TYPE_AREA_HISTORY = 9;
    public static final int SEARCH_TYPE_SHOPINFO_OTHER = 32;
    public static final int SEARCH_TYPE_SHOPINFO_MINI = 36;
    public static final int SEARCH_TYPE_VIEWER_URI = 37;
    public static final int SEARCH_TYPE_TITLE_CATEGORY = 39;
    public static final int SEARCH_TYPE_CAMPAIGN_COUPON = 38;

    // MAX
    public static final int MAX_CLIP_CHIRASHI = 50;
    /**
     * A String "30", unlike the int limits around it, so numeric use needs Integer.parseInt first.
     */
    public static final String MAX_HISTORY = "30";
    /**
     * MESSAGE_FAV_EXCEEDED repeats 100 as text rather than being built from this field, so the two
     * change separately.
     */
    public static final int MAX_FAV_SHOP = 100;

    // URL系
    public static final String SERVER_ACCESS_LOG = "http://act.quaretia.net/log/s.gif";
    public static final String SERVER_ACCESS_LOG_HOST = "act.quaretia.net";
    /**
     * Leading dot: with String.endsWith a subdomain host matches, but the bare domain itself does
     * not, since it lacks the dot.
     */
    public static final String QUARETIA_SERVER = ".quaretia.net";

    public static final String SERVER_APP_INFO = "https://tsite.jp/r/sp/quaretia/appli/update_android.xml";
    public static final String URL_OSHIRASE_LIST = "http://tsite.jp/r/sp/quaretia/appli/oshirase.json";
    public static final String SERVER = "www.quaretia.net";
    public static final String SERVER_LOG = "http://log.quaretia.net/log/s.gif";
    public static final String SERVER_LOG_HOST = "log.quaretia.net";
    public static final String MINI_SERVER = "mini.quaretia.net";
    public static final String MINI_SHOP = "http://mini.quaretia.net/posts/shop/%s/QuaretiaAndroidApp/Quaretia-App";
    /**
     * Eight %s slots, in order id, suid, shopid, cid, lat, lng, zip, widgetId; siteid is fixed to
     * SITE_GIS_ID (108) and allianceId to ALLIANCE_ID. ALLIANCE_ID is declared further down but
     * reached through Constants., and because it is a constant String the compiler folds its value
     * in; a non-constant initializer there would be read as null at this point.
     */
    public static final String URL_LOG_WITH_AREA = "http://log.quaretia.net/log/s.gif?id=%s&suid=%s&shopid=%s&cid=%s&dev=Android&siteid="
            + SITE_GIS_ID + "&lat=%s&lng=%s&zip=%s&allianceId=" + Constants.ALLIANCE_ID + "&widgetId=%s";

    /**
     * The same template without lat, lng and zip: five %s slots, id, suid, shopid, cid, widgetId.
     * Fewer arguments than slots make String.format throw MissingFormatArgumentException; extra
     * ones are ignored.
     */
    public static final String URL_LOG = "http://log.quaretia.net/log/s.gif?id=%s&suid=%s&shopid=%s&cid=%s&dev=Android&siteid="
            + SITE_GIS_ID + "&allianceId=" + Constants.ALLIANCE_ID + "&widgetId=%s";

    /**
     * Four %s slots in order id, page, widgetId, suid; suid comes last here but second in URL_LOG,
     * so argument order differs between the log templates.
     */
    public static final String URL_ACCESS_LOG = "https://act.quaretia.net/log/s.gif?id=%s&page=%s&allianceId=" + Constants.ALLIANCE_ID + "&widgetId=%s" + "&suid=%s";
    /**
     * Appends &coid=%s to URL_ACCESS_LOG at compile time, giving five slots with coid as the
     * fifth.
     */
    public static final String URL_ACCESS_LOG_WITH_COID_STRING = URL_ACCESS_LOG +"&coid=%s";
    public static final String URL_ALLIANCE_ID = "http://www.quaretia.net/t/android/alliance/alliance.xml";
    public static final String SERVER_DM_LIST = "http://www.quaretia.net/api/smartphone/dmSmartphoneList.php?responseFormat=json";
    public static final String SERVER_DM_REGISTER = "https://www.quaretia.net/api/smartphone/dmSmartphonePointRegist.php";
    /**
     * Mixes %s and %d: cooperationId takes any value, but pageNumber and pageSize need integral
     * arguments, and a String there makes String.format throw IllegalFormatConversionException.
     * Arguments ("abc", 2, 36) end the query with cooperationId=abc&pageNumber=2&pageSize=36.
     */
    public static final String API_DM_LIST = "http://www.quaretia.net/api/smartphone/dmSmartphoneList.php?responseFormat=json&cooperationId=%s&pageNumber=%d&pageSize=%d";
    /**
     * Four %s slots, dmId, cooperationId, suid, sec; SERVER_DM_REGISTER is the same address
     * without the query.
     */
    public static final String API_DM_REGISTER = "https://www.quaretia.net/api/smartphone/dmSmartphonePointRegist.php?dmId=%s&cooperationId=%s&suid=%s&sec=%s";
    /**
     * Five %s slots in order suid, cooperationId, chirashiId, myareazip, sec, followed by siteId
     * fixed to SITE_ID (96) through concatenation.
     */
    public static final String API_T_REGISTER = "https://www.quaretia.net/shxweb/api/cccSmartphonePointRegist.do?suid=%s&cooperationId=%s&chirashiId=%s&myareazip=%s&sec=%s&siteId=" + Constants.SITE_ID;
    /**
     * Two %s slots, shopId then version; %s prints an int argument such as SHOP_INFO_VERSION as 2.
     * site and allianceId are fixed from SITE_ID and ALLIANCE_ID.
     */
    public static final String API_SHOP = "http://www.quaretia.net/api/smartphone/shopDetailXML.php?shopId=%s&version=%s&tpoint=true&site="+Constants.SITE_ID+"&allianceId="+Constants.ALLIANCE_ID;
    /**
     * Ends with chirashiId= and has no format slot, so the id is added by string concatenation,
     * not String.format.
     */
    public static final String API_CHIRASHI_LIST = "http://www.quaretia.net/api/smartphone/chirashiListById.php?responseFormat=json&chirashiId=";

    public static final int YES = 1;
    public static final int NO = 0;

    public static final String API_ENCODING = "UTF-8";
    /**
     * 1 × 60 × 1000 = 60000, one minute if read as milliseconds; GPS_TIMEOUT and
     * SAIJI_SPLASH_TIMEOUT are 10000, ten seconds on that scale.
     */
    public static final int API_TIMEOUT = 1 * 60 * 1000;
    public static final int GPS_TIMEOUT = 10 * 1000;
    public static final int SAIJI_SPLASH_TIMEOUT = 10 * 1000;
    public static final String URL_MARKET_URL = "market://details?id=quaretia";
    public static final String SERVER_PUSH = "https://www.quaretia.net/t/allianceapp/push/regist_push_user_android.php";
    public static final String PUSH_SENDER_ID = "YOUR_PUSH_SENDER_ID";
    public static final String SERVER_T_BALANCE = "https://www.quaretia.net/t/allianceapp/ccc/balance.php";
    public static final String SERVER_T_REGISTER = "https://www.quaretia.net/shxweb/api/cccSmartphonePointRegist.do";
    public static final String SERVER_T_LOGIN = "https://tsite.jp/tm/pc/auth/STKIp1101000.do";

    /**
     * Request codes 1 to 5 are distinct, which startActivityForResult needs within one calling
     * screen so onActivityResult can tell the results apart.
     */
    public static final int REQUEST_CODE_VIEWER = 1;
    public static final int REQUEST_CODE_LOGIN = 2;
    public static final int REQUEST_CODE_DM = 3;
    public static final int REQUEST_MYAREA_TOUR = 4;
    public static final int REQUEST_SCHEME = 5;


    // 起動画面パス
    public static final String PATH_THUMB_FOR_LIST = "index/img/thumb/thumb_l.jpg";// List用コンテンツパス
    /**
     * Starts with a slash while PATH_THUMB_FOR_LIST does not, so joining either to the same base
     * URL gives different results: a base ending in / yields a double slash with this one.
     */
    public static final String PATH_THUMB_FOR_VIEWER = "/index/img/thumb/thumb_sp.jpg";// Viewer用コンテンツパス

    public static final String ERROR_HTML = "file:///android_asset/default.html";
    /**
     * Contains an HTML <br> tag, so it becomes a line break only when rendered as HTML, such as in
     * a WebView; plain text display shows the tag itself.
     */
    public static final String ERROR_HTML_MESSAGE = "インターネットに接続できません。<br>設定をお確かめの上、電波状況の良い環境でご利用下さい。";

    // メッセージ
    public static final String MESSAGE_APP_INIT = "すべてのデータを初期化します";
    public static final String MESSAGE_APP_INIT_ERROR = "初期化できませんでした";
    public static final String MESSAGE_FAVORITE_ADD_COMP = "すでに追加されています。";
    /**
     * Uses \n\n for the blank line between cause and advice, plain text with no HTML, unlike
     * ERROR_HTML_MESSAGE.
     */
    public static final String MESSAGE_LOCATE_ERROR = "位置情報が取得できませんでした\n\n・位置情報サービスをオンにしてください\n・電波状況の良い環境でご利用ください";
    public static final String MESSAGE_DATA_ERROR = "情報の取得ができませんでした";

    public static final String MESSAGE_CLIP_OFF = "クリップを解除しました";
    public static final String MESSAGE_CLIP_ON = "クリップしました";
    public static final String MESSAGE_GETING_LOCATION = "現在地を取得中";
    
    public static final String MESSAGE_SETTING_ERROR = "設定できませんでした";
    public static final String MESSAGE_CONNECTING = "設定中です";
    
    public static final String MESSAGE_FAV_EXCEEDED = "登録上限の100件を超えました。この店舗を登録するためには、[お気に入り店舗の管理]で、他の店舗を解除してください";

    public static final String MESSAGE_LOADING = "読み込み中";

    public static final int IMAGE_LEVEL_ACTIVE = 1;
    /**
     * 0 is also the default of an int field, so an unset level reads as this one.
     */
    public static final int IMAGE_LEVEL_DEFAULT = 0;

    public static final String KEY_CURRENT_POSITION = "currentPosition";
    /**
     * Same endpoint as API_SHOP without its query string.
     */
    public static final String SERVER_SHOPINFO = "http://www.quaretia.net/api/smartphone/shopDetailXML.php";
    public static final String KEY_ANDROID_ID = "androidId";

    // 店舗詳細利用バージョン
    public static final int SHOP_INFO_VERSION = 2;

    /**
     * Fallback for API_SHOP's version slot, one below SHOP_INFO_VERSION.
     */
    public static final int SHOP_INFO_DEFAULT_VERSION = 1;

    // preference用キー
    public static final String KEY_AGREEMENT_COMPLETED = "key_agreement_completed_";

    /** key：アプリ出荷時のアプリバージョン */
    public static final String KEY_INSTALLED = "key_installed_";
    /** key : 現ユーザーが使用中のアプリバージョン */
    public static final String KEY_INITIALIZED = "key_initialized_";

    /** key : 機種変更等でアプリの初期化が行われたか */
    public static final String KEY_INITIALIZATION = "key_initialization_execution_";

    public static final String CHANNEL_SETTING = "設定変更";
    /**
     * Most preference keys here end in an underscore, but KEY_MYAREA_ADDRESS and
     * KEY_INFO_PUSH_STATUS do not; the underscore is part of the stored name, so leaving it off
     * reads a different entry.
     */
    public static final String KEY_FIRST_ACTIVATION = "key_first_activation_";

    public static final String KEY_MYAREA_ADDRESS = "myareaaddress";

    public static final String KEY_DM_T_POINT_OBJECT = "key_dm_t_point_object_";

    public static final String KEY_DMID = "key_dmid_";

    /**
     * Two %s slots filled in order, vid then rsid, with the device fixed to Android.
     */
    public static final String SITECATALYST_PARAMETER_FORMAT = "sc_vid=%s&sc_rsid=%s&sc_device=Android";

    /**
     * Ticker types run 0 to 3; NONE is 0, the default of an int field, so an int never set reads
     * as no ticker.
     */
    public static final int TICKER_TYPE_NONE = 0;

    public static final int TICKER_TYPE_TODAY_LIMIT = 1;

    public static final int TICKER_TYPE_TODAY_END = 2;

    public static final int TICKER_TYPE_NEW = 3;

    // ファヴ同期状態
    public static final String KEY_FAV_SYNC_STATUS = "Fav_Sync_Status_";

    public static final String KEY_INFO_PUSH_STATUS = "Info_Push_Status";

    public static final String KEY_CATEGORY_NAME = "key_category_name_";

    public static final String KEY_INFO_SCHEME_NAME = "key_info_scheme_name_";
    public static final String KEY_INFO_URI = "key_info_uri_";

    public static final String KEY_MINI_TYPE = "key_mini_type_";

    public static final String KEY_DMID_ARRAY = "key_dmid_array_";
    public static final String KEY_REFRESH_DM_INDEX = "key_refresh_dm_index_";

    /**
     * Same text as SCHEME_MINI, declared apart from the other PUSH_TYPE_ values below.
     */
    public static final String PUSH_TYPE_MINI = "mini";

    public static final String KEY_PAGE_NUM = "key_page_num_";

    /**
     * A fixed prefix and one %s: String.format(SUID_FORMAT, "123") gives the prefix followed
     * directly by 123, with no separator or padding.
     */
    public static final String SUID_FORMAT = "tpoint00oa000%s";

    public static final String KEY_TITLE = "key_title_";

    public static final String KEY_URL = "key_url_";

    /**
     * Three characters, well inside the 23-character limit that Log.isLoggable enforces on older
     * Android releases.
     */
    public static final String TAG = "TxS";

    public static final String LOGIN_STATUS_IN = "ログイン済";

    public static final String LOGIN_STATUS_OUT = "未ログイン";
    public static final String LOGIN_STATUS_F = "f";
    public static final String LOGIN_STATUS_T = "t";

    public static final String T_POINT_USER = "TpointUser";
    public static final String ALLIANCE_APP_ID = "id_and_tpoint";
    public static final String WIDGET_ID = "alliance";
    public static final String ALLIANCE_ID = "tpoint";
    public static final String ALLIANCE_PACKAGE_NAME = "com.toppan.quaretia.android_blue";

    public static final String LOG_WIDGET_ID = "idpost_andapp_ver";

    // 広告ストア
    public static final String ADSTORE_TRACKING_KEY_LOGIN = "actionlogin002";

    public static final String ADSTORE_TRACKING_KEY_CHIRASHI_VIEW = "actionflyer012";

    public static final String KEY_POINT_AUTH_KEY = "Point_Auth_key";
    public static final String KEY_POINT_SECURTY_ID = "Point_Security_Id";
    public static final String KEY_POINT_ADD_TIME = "Point_Add_TIME";
    public static final String KEY_POINT_TEMP_POINT = "Point_Temporary_Point";

    public static final String LOGIN_PW = "YOUR_LOGIN_PASSWORD";
    public static final String LOGIN_NET_ID = "YOUR_LOGIN_NET_ID";
    public static final String LOGIN_USERNAME = "YOUR_LOGIN_USERNAME";

    public static final String LOGIN_SCHEME_BASE = "cccshufoo";
    public static final String LOGIN_SCHEME_TOP = "cccshufootop://";
    public static final String LOGIN_SCHEME_BACK = "cccshufooback://";
    /**
     * The trailing underscore is part of the marker, so a prefix test with it rejects 00 alone and
     * 001.
     */
    public static final String LOGIN_SCHEME_SUCCESS_NUM = "00_";

    public static final String LOGIN_KEY_BASIC_URL_PARAM_VALUE = "rf2FyITrmHR3HBz6Q9FWPA%3D%3D";
    /**
     * Query parameter names; the values just above already contain %XX escapes, so encoding them
     * again would turn each % into %25.
     */
    public static final String LOGIN_KEY_BASIC_URL_PARAM = "url_param";

    public static final String LOGIN_KEY_BASIC_URL_PARAM_BACK_VALUE = "eTD7yCvDYD2mP0mp%2B0pE3oq1tLIzi%2B5rZWvLgWrk5U0%3D";
    public static final String LOGIN_KEY_BASIC_URL_PARAM_BACK = "url_param_back";

    public static final String LOGIN_KEY_BASIC_NET_ID = "net_id";
    public static final String LOGIN_KEY_BASIC_S = "s";
    public static final String LOGIN_KEY_BASIC_S_BACK = "s_back";

    public static final String S_PARAM_T_LOGIN = "m6pJBtijhCUPpKKDvxscZQ%3D%3D";
    public static final String S_BACK_PARAM_T_LOGIN = "3dlq8o7AZr8f%2FOOM3iKkUg%3D%3D";

    // 画面切り替え
    public static final int PAGE_STYLE_TYPE_ONE = 1;
    /**
     * Styles run 1 to 3 with no 0, so an int left at its default matches none of them.
     */
    public static final int PAGE_STYLE_TYPE_TWO_SINGLE = 2;
    public static final int PAGE_STYLE_TYPE_TWO_DOUBLE = 3;

    public static final String DOUBLEQUATATION = "\"";
    public static final String SINGLEQUATATION = "'";
    public static final String LINE_SEPARATOR_COMMA = ",";
    /**
     * Splits on commas outside double-quoted fields: the lookahead needs an even number of quotes
     * from the comma to the end of the line. For a,"b,c",d the comma after b has one quote after
     * it (odd) and is kept, so split gives a, "b,c" and d; with an odd total of quotes, commas
     * before the stray quote are not split on.
     */
    public static final String REGEX_CSV_COMMA = ",(?=(([^\"]*\"){2})*[^\"]*$)";
    public static final String LINE_SEPARATOR_UNDERLINE = "_";

    /**
     * Two quotes, the CSV form of one literal quote inside a quoted field; REGEX_DOUBLEQUOATATION
     * holds the same text for use as a pattern.
     */
    public static final String DOUBLEQUATATION_ESCAPE = "\"\"";

    public static final String SINGLEQUATATION_ESCAPE = "''";
    /**
     * A quote at the start or at the end: replaceAll with "" removes at most one quote at each
     * end, so "ab" becomes ab and ""ab"" becomes "ab".
     */
    public static final String REGEX_SURROUND_DOUBLEQUATATION = "^\"|\"$";
    /**
     * replaceAll(REGEX_DOUBLEQUOATATION, DOUBLEQUATATION) turns each doubled quote back into one,
     * e.g. say ""hi"" becomes say "hi", scanning left to right without overlap.
     */
    public static final String REGEX_DOUBLEQUOATATION = "\"\"";

    /**
     * Starts with ?, so appended to a URL that already has a query it yields a second ?. Two %s
     * slots, lat then lng.
     */
    public static final String URL_PARAMETER_LAT_LNG = "?lat=%s&lng=%s";
    public static final String PACKAGE_NAME = "quaretia";

    /**
     * The backslashes are escaped for Java, so the regex itself reads ^(.+\.)?quaretia\.net$. This
     * must match PATTERN_DOMAIN.
     */
    public static final String QUARETIA_DOMAIN = "^(.+\\.)?shufoo\\.net$";

    public static final String KEY_SERVER_TIME_DIFF = "key_server_time_diff_";

    public static final String KEY_POP_TO_ROOT = "poptoroot";
    public static final String KEY_SCHEME = "scheme";

    public static final String KEY_SCHEME_TYPE = "schemetype";

    /**
     * Times as zero-padded HH:mm:ss text, so comparing two such strings with compareTo orders them
     * by time, e.g. 01:00:00 sorts before 06:00:00.
     */
    public static final String ACTIITY_RESET_TIME = "06:00:00";
    public static final String LIMIT_SLEEP_TIME = "01:00:00";
    public static final String KEY_SIMPLE_WEB_URL = "key_simple_web_url_";

    public static final String KEY_MINI_GET_URL = "key_mini_get_url_";

    public static final String CHANNEL_NAME = "プッシュ通知";
    public static final String KEY_PUSH_TYPE = "key_push_type_";
    public static final String PUSH_TYPE_CHIRASHI = "chirashi";
    public static final String PUSH_TYPE_EDM = "edm";

    public static final String PUSH_TYPE_TODAY = "today";
    public static final String PUSH_TYPE_TOMORROW = "tomorrow";
    public static final String PUSH_TYPE_FRESH = "fresh";

    public static final String PUSH_TYPE_INFO = "info";
    public static final String PUSH_TYPE_MINI_FAV = "minifav";

    public static final String PUSH_TYPE_MINI_MY = "minimy";

    public static final String URL_NOTICE_DATE = "http://www.quaretia.net/t/deliverychirashi/servertime.php";

    public static final String URL_SCHEME_PLAY_STORE = "market://";
    public static final String URL_SCHEME_PLAY_STORE2 = "https://play.google.com/";

    public static final String URL_SCHEME_SEARCH_FOR_ADDRESS = "shufooareasearch://";
    public static final String URL_SCHEME_SEARCH_FOR_SHOPNAME = "shufooshopsearch://";

    /**
     * Group 1 captures the numeric id; input of the scheme, ://, 123 and a slash gives 123. The
     * pattern has no anchors, so Matcher.find() also hits it inside a longer string, while
     * Matcher.matches() needs the whole input to fit.
     */
    public static final Pattern PATTERN_MINI_SHUFOOSHOPADD = Pattern.compile("shufooshopadd://([0-9]+)/?");
    public static final Pattern PATTERN_MINI_SHUFOOSHOPINFO = Pattern.compile("shufooshopinfo://([0-9]+)/?");


    /**
     * Compiled from PATTERN_URL_STR, declared further down; the qualified Constants. reference is
     * allowed, and since that String is a compile-time constant the pattern gets its real text
     * rather than null.
     */
    public static final Pattern PATTERN_URL = Pattern.compile(Constants.PATTERN_URL_STR);
    public static final Pattern PATTERN_SHUFOOSHOPINFO = Pattern.compile("kateneshufooshopinfo://([0-9]+)/?");
    /**
     * Nested groups: for input ending in ://12/34/, group 1 is 12/34, group 2 is 12 and group 3 is
     * 34; for ://12 alone, group 3 is the empty string rather than null.
     */
    public static final Pattern PATTERN_SHUFOOCHIRASHIINFO = Pattern.compile("kateneshufoochirashiinfo://(([0-9]+)/?([0-9]*))/?");
    public static final Pattern PATTERN_SHUFOOSHOPFAV = Pattern.compile("kateneshufooshopfav://([0-9]+)/?");
    public static final Pattern PATTERN_REGX_DOMAIN = Pattern.compile("s.(test.)?quaretia.net");
    /**
     * Anchored at the start only. Any path this matches, such as chirashi/12/34, also gets a
     * find() hit from PATTERN_REGX_SHOP on chirashi/12/, so a caller telling the two apart has to
     * try this one first.
     */
    public static final Pattern PATTERN_REGX_PATH = Pattern.compile("^chirashi/([0-9]+)/([0-9]+)/?");
    public static final Pattern PATTERN_REGX_SHOP = Pattern.compile("^chirashi/([0-9]+)/?");
    /**
     * This has the same expression as the QUARETIA_DOMAIN string. The host either equals the domain
     * or ends in "." plus the domain, so a look-alike host with extra letters before the domain
     * does not match. Keep the two in sync.
     */
    public static final Pattern PATTERN_DOMAIN = Pattern.compile("^(.+\\.)?shufoo\\.net$");
    /**
     * Same shape as PATTERN_DOMAIN, for the host in T_POINT_DOMAIN: that host itself or any name
     * ending in a dot plus it.
     */
    public static final Pattern PATTERN_TSITE_DOMAIN = Pattern.compile("^(.+\\.)?tsite\\.jp$");
    /**
     * Accepts apps followed by one to five digits and nothing else, e.g. apps1 or apps12345, but
     * not apps or apps123456; the possessive {1,5}+ gives the same matches as the plain form
     * because $ follows.
     */
    public static final Pattern PATTERN_COOKIE_APPS = Pattern.compile("^apps[0-9]{1,5}+$");

    /**
     * The v1 path segment is written out in each of these web URLs rather than built from VERSION,
     * so changing VERSION leaves them as they are.
     */
    public static final String CHIRASHI_RECENT = "http://www.quaretia.net/t/idpwv_tpoint/android/v1/post_list/?type=history";

    public static final String CHIRASHI_SEARCH_TOP = "http://www.quaretia.net/t/idpwv_tpoint/android/v1/post_search_top/";

    public static final String CHIRASHI_GPS = "http://www.quaretia.net/t/idpwv_tpoint/android/v1/post_location/";

    public static final String CHIRASHI_MYAREA = "http://www.quaretia.net/t/idpwv_tpoint/android/v1/post_myarea/";
    /**
     * The %f slots need double or float arguments and print six decimals, e.g. 35.68952 becomes
     * 35.689520; String.format uses the default locale, and some locales write a decimal comma
     * there. The third slot, cn, is %s.
     */
    public static final String POSTSEARCHAREA = "http://www.quaretia.net/t/idpwv_tpoint/android/v1/addresslist/?mylat=%f&mylng=%f&cn=%s";
    public static final String POSTSEARCHCAT = "http://www.quaretia.net/t/idpwv_tpoint/android/v1/categorylist/%s/";
    public static final String POSTSEARCHSHOP = "http://www.quaretia.net/t/idpwv_tpoint/android/v1/shoplist/?cn=%s";

    public static final String CHIRASHI_CLIP = "http://www.quaretia.net/t/idpwv_tpoint/android/v1/post_list/?type=clip";


    public static final String KEY_MINI_FAVORITE = "key_mini_favorite_";
    public static final String SHOP_INFO = "http://www.quaretia.net/t/idpwv_tpoint/android/v1/shop_info/?shopId=%s";
    public static final String KEY_LIST_LOOP_FLG="listloopflg";
    public static final String FAVORITE = "http://www.quaretia.net/t/idpwv_tpoint/android/v1/favorite/";

    public static final String DELIVERY_CHIRASHI_URL = "http://www.quaretia.net/api/deliveryChirashi.php?responseFormat=json";

    public static final String GEOCODE = "http://maps.google.co.jp/maps/api/geocode/xml?address=%s&language=ja&sensor=true";

    /**
     * geo: URI with four %s slots; in geo URI order each pair is latitude then longitude, and z=17
     * sets the zoom. Arguments 1.5, 2.5, 1.5, 2.5 give geo:1.5,2.5?q=1.5,2.5&z=17.
     */
    public static final String GOOGLEMAP = "geo:%s,%s?q=%s,%s&z=17";

    /**
     * T_POINT_HOST and T_POINT_DOMAIN hold the same text, as do the two s. variants, so equals
     * can't tell them apart.
     */
    public static final String T_POINT_HOST = "tsite.jp";
    /**
     * Ends with a dot plus T_POINT_HOST, so PATTERN_TSITE_DOMAIN matches both this host and that
     * one.
     */
    public static final String T_POINT_S_HOST = "s.tsite.jp";

    public static final String T_POINT_DOMAIN = "tsite.jp";
    public static final String T_POINT_S_DOMAIN = "s.tsite.jp";

    public static final String T_POINT_CAMPAIGN = "http://s.tsite.jp/cp/index.pl?xpg=PCIC0101&CP_SYUBETU=2&scid=azm0137p";
    public static final String T_POINT_COUPON = "https://s.tsite.jp/coupon/index.pl?scid=azm0135p";
    public static final String T_POINT_ABOUT = "http://www.quaretia.net/contents/tpoint/tpointChance_android.html";
    public static final String T_POINT_MAP = "http://www.e-map.ne.jp/smt/tpoint/";
    public static final String T_POINT_HISTORY = "https://s.tsite.jp/tp/index.pl?xpg=PCPT0102";


    public static final String T_POINT_TARGET = "ポイント対象";

    public static final String T_POINT_TARGET_NON = "ポイント非対象";

    /**
     * 30 × 1000 = 30000, half of API_TIMEOUT.
     */
    public static final int T_SITE_TIMEOUT = 30 * 1000;

    public static final int CITYPAGESIZE = 50;

    /**
     * AUTH_CHIRASHIRECD plus a trailing slash; the slash makes a startsWith test stop at the
     * segment end.
     */
    public static final String SCHEME_CHIRASHI_RECD = "chirashirecd/";

    public static final String AUTH_CHIRASHIRECD = "chirashirecd";
    public static final String AUTH_SEARCHAREA = "searcharea";
    public static final String AUTH_SEARCHCATEGORY = "searchcategory";
    public static final String AUTH_SEARCHSHOP = "searchshop";
    public static final String AUTH_SEARCHHISTORYDELETE = "searchhistorydelete";



    public static final String PATTERN_URL_STR = "^(https?)(:\\/\\/[-_.!~*\\'()a-zA-Z0-9;\\/?:\\@&=+\\$,%#]+)$";
    /**
     * Digits only, and the empty string also matches because * allows zero digits; a sign, space
     * or decimal point fails.
     */
    public static final Pattern PATTERN_NEW = Pattern.compile("^[0-9]*$");
    /**
     * Group 1 is the embedded http or https URL after the custom scheme prefix, with the same
     * character set as PATTERN_URL_STR.
     */
    public static final Pattern PATTERN_INFEED = Pattern.compile("cccshufooinfeed://(https?:\\/\\/[-_.!~*\\'()a-zA-Z0-9;\\/?:\\@&=+\\$,%#]+)$");
    /**
     * The same except that no colon follows http or https, so it accepts an embedded URL written
     * as https// and group 1 keeps that form.
     */
    public static final Pattern PATTERN_INFEED2 = Pattern.compile("cccshufooinfeed://(https?\\/\\/[-_.!~*\\'()a-zA-Z0-9;\\/?:\\@&=+\\$,%#]+)$");

    /**
     * 0, the default of an int field.
     */
    public static final int CATEGORY_01 =0;

    public static final String PARAMETER_PAGE_NAME = "pageName";
    public static final String PARAMETER_EVENTS = "events";
    public static final String PARAMETER_CHANNEL = "channel";
    /**
     * Names spell numbers with zero padding but the values do not: PARAMETER_PROP_01 holds prop1.
     * Slots run 1 to 20 and 51 to 55, with no constants for 21 to 50.
     */
    public static final String PARAMETER_PROP_01 = "prop1";

    public static final String PARAMETER_PROP_02 = "prop2";
    public static final String PARAMETER_PROP_03 = "prop3";

    public static final String PARAMETER_PROP_04 = "prop4";
    public static final String PARAMETER_PROP_05 = "prop5";
    public static final String PARAMETER_PROP_06 = "prop6";

    public static final String PARAMETER_PROP_07 = "prop7";
    public static final String PARAMETER_PROP_08 = "prop8";
    public static final String PARAMETER_PROP_09 = "prop9";

    public static final String PARAMETER_PROP_10 = "prop10";
    public static final String PARAMETER_PROP_11 = "prop11";
    public static final String PARAMETER_PROP_12 = "prop12";

    public static final String PARAMETER_PROP_13 = "prop13";
    public static final String PARAMETER_PROP_14 = "prop14";
    public static final String PARAMETER_PROP_15 = "prop15";

    public static final String PARAMETER_PROP_16 = "prop16";
    public static final String PARAMETER_PROP_17 = "prop17";

    public static final String PARAMETER_PROP_18 = "prop18";
    public static final String PARAMETER_PROP_19 = "prop19";
    public static final String PARAMETER_PROP_20 = "prop20";

    public static final String PARAMETER_PROP_51 = "prop51";
    public static final String PARAMETER_PROP_52 = "prop52";
    public static final String PARAMETER_PROP_53 = "prop53";
    public static final String PARAMETER_PROP_54 = "prop54";

    public static final String PARAMETER_PROP_55 = "prop55";

    /**
     * Same numbering as the prop names, with a capital V in eVar; the values compare
     * case-sensitively.
     */
    public static final String PARAMETER_EVAR_01 = "eVar1";
    public static final String PARAMETER_EVAR_02 = "eVar2";
    public static final String PARAMETER_EVAR_03 = "eVar3";
    public static final String PARAMETER_EVAR_04 = "eVar4";

    public static final String PARAMETER_EVAR_05 = "eVar5";
    public static final String PARAMETER_EVAR_06 = "eVar6";
    public static final String PARAMETER_EVAR_07 = "eVar7";

    public static final String PARAMETER_EVAR_08 = "eVar8";
    public static final String PARAMETER_EVAR_09 = "eVar9";
    public static final String PARAMETER_EVAR_10 = "eVar10";

    public static final String PARAMETER_EVAR_11 = "eVar11";
    public static final String PARAMETER_EVAR_12 = "eVar12";
    public static final String PARAMETER_EVAR_13 = "eVar13";

    public static final String PARAMETER_EVAR_14 = "eVar14";
    public static final String PARAMETER_EVAR_15 = "eVar15";
    public static final String PARAMETER_EVAR_16 = "eVar16";

    public static final String PARAMETER_EVAR_17 = "eVar17";
    public static final String PARAMETER_EVAR_18 = "eVar18";

    public static final String PARAMETER_EVAR_19 = "eVar19";
    public static final String PARAMETER_EVAR_20 = "eVar20";

    public static final String PARAMETER_EVAR_51 = "eVar51";

    public static final String PARAMETER_EVAR_52 = "eVar52";

    public static final String PARAMETER_EVAR_53 = "eVar53";
    public static final String PARAMETER_EVAR_54 = "eVar54";

    public static final String PARAMETER_EVAR_55 = "eVar55";

    /**
     * Menu values mix lower-case and capitalized words; PARAMETER_MENU_CATEGORY has the same text
     * as KEY_CATEGORY.
     */
    public static final String PARAMETER_MENU_GPS = "location";
    public static final String PARAMETER_MENU_MYAREA = "MyArea";
    public static final String PARAMETER_MENU_CATEGORY = "Category";

    public static final String PARAMETER_MENU_FAVORITE = "favorite";
    public static final String PARAMETER_MENU_ADDRESS = "Address";
    public static final String PARAMETER_MENU_SEARCH = "search";
    public static final String PARAMETER_MENU_SHOP = "ShopName";

}
