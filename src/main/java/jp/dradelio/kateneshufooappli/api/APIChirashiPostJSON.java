/*
 * Requests location-based flyer lists as JSON from a remote API, turns each flyer and its shops
 * into Content objects, and gathers every page of results for an APIChirashiPostHolder. Each
 * response is first parsed into the mTemp* fields, either in apiBaseDidLoad or from the disk cache
 * in useApiCache. onResponse then merges those fields into the running totals and lists. It
 * requests the next page while the running returned count is below the available count and the
 * last page had items. Otherwise it calls endAPI with this object, or with null when the request
 * or parsing failed.
 */
package jp.dradelio.kateneshufooappli.api;

import android.content.Context;
import android.os.Handler;

import java.net.MalformedURLException;
import java.util.ArrayList;

import quaretia.communication.util.JsonUtil;
import jp.dradelio.kateneshufooappli.dao.FavoriteDao;
import jp.dradelio.kateneshufooappli.entities.Content;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import quaretia.util.StringUtils;

/**
 * APIの郵便番号チラシ一覧取得JSON版です。
 *
 */
public class APIChirashiPostJSON extends APIBase implements
        APIBase.APIBaseHolder {
    /**
     * チランシのINFOとデータオブジェクト
     */
    private interface Flier {
        /**
         * JSON用のキー
         **/
        String DATA = "data";
        String INFO = "info";
        String AVAILABLE = "available";
        String ADDRESS = "address";
        String ZIPCODE = "zipcode";
        String RETURNED = "returned";
        String PAGENUMBER = "pageNumber";
        String DATE = "date";
        String CHIRASHI_CONTENTS = "chirashiContents";
        String CHIRASHI_CONTENT = "chirashiContent";
        String CONTENT_ID = "contentId";
        String TITLE = "title";
        String PUBLISH_START_TIME = "publishStartTime";
        String PUBLISH_END_TIME = "publishEndTime";
        String PUBLISH_DISPLAY_TIME = "publishDisplayTime";
        String TIME_SHOW_PERMIT = "timeShowPermit";
        String CONTENT_URI = "contentURI";

        /**
         * Ticker keys: ticker drives the badge number in getContent, and blockTicker is only read
         * when the today filter is on.
         */
        String TICKER = "ticker";
        String BLOCKTICKER = "blockTicker";
        String PRIORITY = "priority";
        String SHOPS = "shops";
        String SHOP = "shop";
    }

    /**
     * 店舗オブジェクト
     */
    private interface Shop {

        /**
         * Keys read from each element of the shops.shop array in getShop.
         */
        String CHIRASHI_ID = "chirashiId";
        String CHIRASHI_URL = "chirashiURL";
        String ID = "id";
        String NAME = "name";
        String CATEGORY_ID = "categoryId";
        String NEW_SHOP_FLAG = "newShop";
        String LATITUDE = "lat";
        String LONGITUDE = "lng";


        String COUPON = "coupon";
        String TPOINT = "tpoint";
        String MINICHIRA = "minichira";
    }


    /**
     * Query fragments, each starting with "&", so they can be appended straight after the fixed
     * "?responseFormat=json" base URL.
     */
    public static final String API_KEY_LATITUDE = "&lat=";
    public static final String API_KEY_LONGITUDE = "&lng=";
    public static final String API_KEY_ALLIANCE_ID = "&allianceId=katene";
    public static final String API_KEY_ALLIANCE_TYPE = "&allianceType=katene";
    public static final String API_KEY_SITE_ID = "&siteId=96";
    public static final String API_KEY_PAGE_SIZE = "&pageSize=";
    public static final String API_KEY_PAGE_NUMBER = "&pageNumber=";
    public static final String API_KEY_PRIORITY = "&priority=true";
    public static final String API_KEY_TYPE = "&type=201503";

    /**
     * These values match the literals that getContent compares against when it maps the ticker to
     * a number.
     */
    public static final String TICKER_TODAY_END = "todayEnd";
    public static final String TICKER_TODAY_LIMIT = "todayLimit";
    public static final String TICKER_NEW = "new";

    /**
     * Static, so it is shared by all instances; each constructor call with a non-null context
     * replaces it.
     */
    private static APIDiscCache apiCache;
    /**
     * When true, apiBaseDidLoad writes each successfully parsed response to apiCache under mUrl.
     */
    private boolean mCacheFlg;



    /**
     * 収集対象
     */
    private ArrayList<Content> mChirashiList;
    /**
     * Thumbnail URIs kept in the same order as mChirashiList; getTHumbListString serialises them.
     */
    private ArrayList<String> mThumbList;
    private String mAddress;
    private String mZipCode;
    // 返却したいチラシの総数
    // APIからはavailableの総数
    private int mAvailable;
    // 返却したいチラシのこれまで受信出来た数
    // APIからはreturnedの累計
    private int mReturned;

    /**
     * 返却したいチラシのこれまで受信出来たページ数
     */
    private int mPageNumber;

    /**
     * Results of the most recent parseJSON call; onResponse moves them into the accumulated fields
     * and then nulls the lists.
     */
    private ArrayList<Content> mTempChirashiList;
    private ArrayList<String> mTempThumbList;

    private int mTempAvailable;
    private int mTempReturned;
    private int mTempPageNumber;
    /**
     * Raw length of the last page's chirashiContent array, counted before filtering; a value of 0
     * stops paging in onResponse.
     */
    private int mTempContentSize;
    private String mTempAddress;
    private String mTempZipCode;
    private String mTempDate;

    /**
     * Set only by searchGpsToday; once set, parseJSON keeps only items whose blockTicker is
     * "today" or "tomorrow".
     */
    private boolean mTargetTodayChirashi = false;
    private Context mContext;

    /**
     * 0 disables the category filter in getShop.
     */
    private int mCategoryId;

    /**
     * APIへのリクエストURL
     */
    private String mUrl;

    /**
     * ページ数指定なし更新用のアドレス。リクエスト自動送信用
     */
    private String mUrlStrWithoutPageNumber;

    public APIChirashiPostJSON(Context context) {
        super();
        mAvailable = 0;
        mReturned = 0;
        mPageNumber = 0;
        mTempAvailable = 0;
        mTempReturned = 0;
        mTempPageNumber = 0;
        // With a null context the static cache is left as it was, and the error path in
        // apiBaseDidLoad falls back to calling endAPI directly.
        if (context != null) {
            apiCache = new APIDiscCache(context);
        }
        mContext = context;
    }

    /**
     * Receives endAPI; it is replaced by each search call, so only the latest caller is notified.
     */
    private APIChirashiPostHolder mAPIChirashiPostHolder;

    /**
     * 位置情報からの検索
     */
    public void searchGpsForAddress(
            APIChirashiPostHolder holder, double latitude,
            double longitude) {
        mAPIChirashiPostHolder = holder;

        String lat = String.valueOf(latitude);
        String lng = String.valueOf(longitude);
        mCacheFlg = false;
        // Pre-increment, so a fresh instance asks for page 1.
        int no = ++mTempPageNumber;

        StringBuilder sb = new StringBuilder(
                "http://www.quaretia.net/api/deliveryChirashi.php?responseFormat=json");
        sb.append(API_KEY_LATITUDE);
        sb.append(lat);
        sb.append(API_KEY_LONGITUDE);
        sb.append(lng);
        sb.append(API_KEY_SITE_ID);
        sb.append(API_KEY_ALLIANCE_ID);
        sb.append(API_KEY_ALLIANCE_TYPE);
        // The base URL is saved before the page number is added, so getContinue can append later
        // page numbers to it.
        mUrlStrWithoutPageNumber = sb.toString();
        sb.append(API_KEY_PAGE_NUMBER);
        sb.append(no);

        mUrl = sb.toString();
        try {
            doAPI(this, mUrl);
        } catch (MalformedURLException e) {
            if (holder != null)
                holder.endAPI(null);
        }


    }

    /**
     * 今日・明日のチラシを対象に位置情報から検索します。
     *
     * @param holder 終了を受け取るホルダー
     * @param latitude 緯度
     * @param longitude 経度
     * @param categoryId 絞り込むカテゴリー。0の場合は絞り込みなし
     * @param useCache キャッシュを使う場合はtrue、使わない場合はfalseを設定
     */
    public void searchGpsToday(APIChirashiPostHolder holder,
                               double latitude, double longitude, int categoryId, boolean useCache) {
        // This URL carries no page number; the server's reply supplies pageNumber, and getContinue
        // asks for that page plus one.
        mTargetTodayChirashi = true;
        mAPIChirashiPostHolder = holder;

        StringBuilder sb = new StringBuilder(
                "http://www.quaretia.net/api/deliveryChirashi.php?responseFormat=json");
        sb.append(API_KEY_LATITUDE);
        sb.append(Double.toString(latitude));
        sb.append(API_KEY_LONGITUDE);
        sb.append(Double.toString(longitude));
        sb.append(API_KEY_TYPE);
        sb.append(API_KEY_SITE_ID);
        sb.append(API_KEY_ALLIANCE_ID);
        sb.append(API_KEY_ALLIANCE_TYPE);

        mCategoryId = categoryId;
        mUrlStrWithoutPageNumber = sb.toString();
        // mUrl also serves as the cache key, so cached entries are keyed by location, type and
        // site, without any page.
        mUrl = sb.toString();
        mCacheFlg = useCache;

        if (mCacheFlg && useApiCache(mUrl)) {
            // キャッシュを利用する場合は、キャッシュ利用のみで終了します。
            return;
        }
        try {
            doAPI(this, mUrl);
        } catch (MalformedURLException e) {
            if (holder != null)
                holder.endAPI(null);
        }
    }

    @Override
    public void apiBaseDidLoad(String value, Exception exception) {
        // A failed request never reaches parseJSON, so the mTemp* fields keep whatever the
        // previous response left in them.
        if (exception != null) {
            if (mAPIChirashiPostHolder != null) {
                // APIから返却なし。リスナーへ通知します。
                try {
                // getMainLooper throws if mContext is null; the catch then calls endAPI on the
                // current thread instead.
                final Handler mainHandler = new Handler(mContext.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mAPIChirashiPostHolder.endAPI(null);
                    }
                });
                } catch (Exception e) {
                    mAPIChirashiPostHolder.endAPI(null);
                }
            }
            return;
        }
        try {
            // Parsing happens here and merging in onResponse; a parse failure is only recorded,
            // and onResponse turns it into endAPI(null).
            parseJSON(value);
            // The response is saved only after it parsed without error, so broken JSON is never
            // cached.
            if (mCacheFlg) {
                apiCache.saveTime(mTempDate);
                apiCache.saveCache(mUrl, value);
            }
        } catch (JSONException e) {
            mExceptionOnDidLoad = e;
        }
    }

    /**
     * parseの結果を保持するエクセプションです。
     */
    Exception mExceptionOnDidLoad;

    /**
     * jsonの文字列を配列へ変換します。
     *
     * @param jsonStr 読み込みjson
     * @return 変換したチラシ一覧
     * @throws JSONException パース例外
     */
    public final ArrayList<Content> jsonToArray(String jsonStr)
            throws JSONException {
        // May return null when the response has no chirashiContents; the call also overwrites all
        // mTemp* fields.
        parseJSON(jsonStr);
        return this.mTempChirashiList;
    }

    /**
     * JSONをパースします。
     *
     * @param jsonStr 読み込みjson
     * @throws JSONException パース例外
     */
    private void parseJSON(String jsonStr) throws JSONException {

        // Reset before anything can throw, so a reply without contents reads as an empty page and
        // paging stops.
        mTempContentSize = 0;
        JSONObject jsonObject = new JSONObject(jsonStr);
        // getJSONObject throws JSONException if data or info is missing, which aborts the whole
        // page.
        JSONObject data = jsonObject.getJSONObject(Flier.DATA);

        JSONObject info = data.getJSONObject(Flier.INFO);

        mTempAvailable = JsonUtil.getInteger(info, Flier.AVAILABLE);
        mTempAddress = JsonUtil.getString(info, Flier.ADDRESS);
        mTempZipCode = JsonUtil.getString(info, Flier.ZIPCODE);
        mTempReturned = JsonUtil.getInteger(info
                , Flier.RETURNED);
        mTempPageNumber = JsonUtil.getInteger(info, Flier.PAGENUMBER);
        mTempDate = JsonUtil.getString(info, Flier.DATE);

        // With no contents the lists become null; onResponse replaces them with empty lists before
        // merging.
        if (!data.has(Flier.CHIRASHI_CONTENTS)) {
            mTempChirashiList = null;
            mTempThumbList = null;
            return;
        }
        JSONObject chirashiContents = data
                .getJSONObject(Flier.CHIRASHI_CONTENTS);
        JSONArray chirashiContent = chirashiContents
                .getJSONArray(Flier.CHIRASHI_CONTENT);
        int contentSize = chirashiContent.length();
        mTempContentSize = contentSize;
        mTempChirashiList = new ArrayList<>(contentSize);
        mTempThumbList = new ArrayList<>(contentSize);
        // Looked up once per page and passed down to every getShop call.
        ArrayList<String> favoriteShopIDs = FavoriteDao.getFavoriteShopIDs();

        for (int counter = 0; counter < contentSize; counter++) {
            JSONObject c = chirashiContent.getJSONObject(counter);
            // Items skipped here are not subtracted from available or returned, unlike items
            // dropped for having no shops.
            if (mTargetTodayChirashi) {
                String bt = JsonUtil.getString(c, Flier.BLOCKTICKER);
                if (!("today".equals(bt) || "tomorrow".equals(bt))) {
                    continue;
                }
            }

            Content content = getContent(c, favoriteShopIDs);
            // A flyer with no remaining shops is taken out of both counts, e.g. available 10 and
            // returned 5 become 9 and 4, so the totals match the kept list.
            if (content == null) {
                mTempAvailable--;
                mTempReturned--;
            } else {
                mTempChirashiList.add(content);
                mTempThumbList.add(content.getThumbnailURI());
            }
        }
    }



    /**
     * @param chirashi json object
     * @param favoriteShopIDs お気に入り販売店一覧
     * @return チラシ。対象店舗が一つも無い場合はnull
     * @throws JSONException
     */
    private Content getContent(JSONObject chirashi, ArrayList<String> favoriteShopIDs)
            throws JSONException {

        Content content = new Content();

        content.setContentId(JsonUtil.getString(chirashi, Flier.CONTENT_ID));
        content.setTitle(JsonUtil.getString(chirashi, Flier.TITLE));
        content.setPublishStartTime(JsonUtil.getString(chirashi
                , Flier.PUBLISH_START_TIME));
        content.setPublishEndTime(JsonUtil.getString(chirashi, Flier.PUBLISH_END_TIME));
        content.setPublishDisplayTime(JsonUtil.getString(chirashi
                , Flier.PUBLISH_DISPLAY_TIME));
        content.setTimeShowPermit(JsonUtil.getBoolean(chirashi
                , Flier.TIME_SHOW_PERMIT));
        content.setContentURI(JsonUtil.getString(chirashi
                , Flier.CONTENT_URI));
        // The thumbnail is derived rather than read, e.g. a contentURI of X gives X +
        // "/index/img/thumb/thumb_sp.jpg".
        content.setThumbnailURI(content.getContentURI() + "/index/img/thumb/thumb_sp.jpg");

        // Maps the ticker to a number: todayLimit → 1, todayEnd → 2, new → 3, and anything else,
        // including absent, → 0.
        String s = JsonUtil.getString(chirashi, Flier.TICKER);
        if ("todayLimit".equals(s)) {
            content.setTicker(1);
        } else if ("todayEnd".equals(s)) {
            content.setTicker(2);
        } else if ("new".equals(s)) {
            content.setTicker(3);
        } else {
            content.setTicker(0);
        }

        content.setPriority(JsonUtil.getInteger(chirashi, Flier.PRIORITY));

            /*
             * 店の情報はこちら
             */
        ArrayList<Content.ContentShop> shopList;

        // A flyer without a shops object or shop array throws JSONException and fails the whole
        // page rather than just this flyer.
        JSONObject shops = chirashi.getJSONObject(Flier.SHOPS);

        JSONArray shopArray = shops.getJSONArray(Flier.SHOP);

        int shopSize = shopArray.length();
        shopList = new ArrayList<Content.ContentShop>(shopSize);

        for (int shopCounter = 0; shopCounter < shopSize; shopCounter++) {
            JSONObject shopObject = shopArray.getJSONObject(shopCounter);

            Content.ContentShop cs = getShop(shopObject, favoriteShopIDs);

            if(cs != null){
                shopList.add(cs);
            }
        }

        // The first shop kept after filtering becomes the current shop, and a flyer left with no
        // shops is signalled by returning null.
        if (shopList.size() > 0) {
            content.setCurrentShop(shopList.get(0));
        }else{
            // 店舗が一つも無い場合は除外対象として返却
            return null;
        }
        content.setShopList(shopList);

        return content;
    }

    /**
     *
     * @param shopObject json object
     * @param favoriteShopIDs お気に入り販売店一覧
     * @return 取得すべき店舗であればContentShopが　取得したくない店舗であればnull
     *
     * @throws JSONException
     */
    private Content.ContentShop getShop(JSONObject shopObject, ArrayList<String> favoriteShopIDs) throws JSONException {
        if (mCategoryId != 0) {
            String cid = JsonUtil.getString(shopObject, Shop.CATEGORY_ID);
            // Compared as strings, so mCategoryId 5 matches "5" but not "05", and a missing
            // categoryId never matches.
            if (!String.valueOf(mCategoryId).equals(cid)) {
                // カテゴリー一致すべし
                return null;
            }
        }

        Content.ContentShop shop = new Content.ContentShop();

        shop.setChirashiId(JsonUtil.getString(shopObject, Shop.CHIRASHI_ID));
        shop.setChirashiURL(JsonUtil.getString(shopObject, Shop.CHIRASHI_URL));
        String id = JsonUtil.getString(shopObject, Shop.ID);
        shop.setId(id);
        shop.setName(JsonUtil.getString(shopObject, Shop.NAME));
        shop.setCategoryId(JsonUtil.getString(shopObject, Shop.CATEGORY_ID));
        shop.setNewShopFlag(JsonUtil.getBoolean(shopObject, Shop.NEW_SHOP_FLAG));
        shop.setLatitude(JsonUtil.getDouble(shopObject, Shop.LATITUDE));
        shop.setLng(JsonUtil.getDouble(shopObject, Shop.LONGITUDE));

        // Only the exact string "1" counts; any other value, or a missing key, gives 0 for coupon
        // and false for mini.
        shop.setCoupon("1".equals(JsonUtil.getString(shopObject, Shop.COUPON)) ? 1 : 0);
        shop.setHasMini("1".equals(JsonUtil.getString(shopObject, Shop.MINICHIRA)));

        // A null favourites list simply marks every shop as not favourite.
        if (favoriteShopIDs != null && favoriteShopIDs.contains(id)) {
            shop.setIsFavorite(true);
        } else {
            shop.setIsFavorite(false);
        }
        return shop;
    }

    /**
     * この処理の終了を伝えるホルダー
     */
    public interface APIChirashiPostHolder {

        /**
         * この処理の終了
         *
         * @param api 収集結果
         */
        void endAPI(APIChirashiPostJSON api);
    }

    @Override
    protected void onResponse(Exception exception, String url) {
        // エラーは未実装…
        if (exception != null || mExceptionOnDidLoad != null) {
            if (mAPIChirashiPostHolder != null) {
                // APIから返却なし。リスナーへ通知します。
                mAPIChirashiPostHolder.endAPI(null);
            }
            return;
        }

        // available is replaced by the latest page's value, while returned adds up across pages.
        mAvailable = mTempAvailable;
        mReturned += mTempReturned;
        mPageNumber = mTempPageNumber;
        mAddress = mTempAddress;
        mZipCode = mTempZipCode;

        // The size hint is clamped to at least 0, since the decrements in parseJSON can push
        // available below zero; it is used only when the lists are first created.
        int initialCapacity = Math.max(0, Math.min(mAvailable,
                mTempChirashiList == null ? 0 : mTempChirashiList.size()));

        if (mChirashiList == null) {

            mChirashiList = new ArrayList<Content>(initialCapacity);
        }

        if (mThumbList == null) {
            mThumbList = new ArrayList<String>(initialCapacity);
        }

        if(mTempChirashiList == null){
            mTempChirashiList = new ArrayList<Content>();
        }
        if(mTempThumbList == null){
            mTempThumbList = new ArrayList<String>();
        }

        // When the latest page reports no available flyers, its items are left out of the lists.
        if (mAvailable > 0) {
            mChirashiList.addAll(mTempChirashiList);
            mThumbList.addAll(mTempThumbList);
        }

        // Clearing the temporary lists keeps them from being merged a second time.
        mTempChirashiList = null;
        mTempThumbList = null;

        // Example: with available 45 and 20 items per page, the returned total goes 20, 40, 45;
        // pages 2 and 3 are fetched and endAPI is called after page 3.
        if (mAvailable > mReturned && mTempContentSize > 0) {
            // 次の処理へ
            try {
                getContinue();
            } catch (MalformedURLException e) {
            }

        } else {
            // 最終処理終了。帰る。
            if (mAPIChirashiPostHolder != null)
                mAPIChirashiPostHolder.endAPI(this);
        }
    }

    private void getContinue() throws MalformedURLException {
        StringBuilder sb = new StringBuilder(mUrlStrWithoutPageNumber);
        sb.append(API_KEY_PAGE_NUMBER);
        // mTempPageNumber holds the page number the server last reported, so this asks for the
        // following page.
        sb.append(++mTempPageNumber);
        mUrl = sb.toString();
        doAPI(this, mUrl);
    }

    /**
     * チラシ一覧を入手します。
     *
     * @return チラシのArrayList
     */
    public ArrayList<Content> getChirashiList() {
        return mChirashiList;
    }

    /**
     * サムネイル配列をJS API互換の文字列で返します。
     *
     * @return thumbListの文字列
     */
    public String getTHumbListString() {
        // Precondition: onResponse must have succeeded at least once, since mThumbList is created
        // there.
        int size = mThumbList.size();
        if (size < 1) {
            return "[]";
        }

        // Builds a JSON-style array of quoted URIs, e.g. ["a","b"]; the URIs are inserted without
        // escaping.
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append("\"");
        sb.append(mThumbList.get(0));
        sb.append("\"");
        for (int counter = 1; counter < size; counter++) {
            sb.append(",");
            sb.append("\"");
            sb.append(mThumbList.get(counter));
            sb.append("\"");
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * 総チラシ件数を返します。
     *
     * @return 総件数
     */
    public int getAvailable() {
        // This is the latest page's count after flyers with no shops were subtracted.
        return mAvailable;
    }

    /**
     * 住所を返します
     *
     * @return 住所
     */
    public String getAddress() {
        return mAddress;
    }

    /**
     * 郵便番号を返します
     *
     * @return 郵便番号
     */
    public String getZipCode() {
        return mZipCode;
    }

    /**
     * mPageNumber
     *
     * @return the mPageNumber
     */
    public int getPageNumber() {
        // This is the page number the server reported for the last merged response.
        return mPageNumber;
    }

    private boolean useApiCache(String url) {
        // An empty or absent cache entry returns false, so the caller goes on to a network
        // request.
        String cache = apiCache.getCache(url);
        if (StringUtils.isNotEmpty(cache)) {
            JSONException e = null;
            try {
                parseJSON(cache);
            } catch (JSONException je) {
                e = je;
            }
            // Runs onResponse synchronously, so the holder may get endAPI before searchGpsToday
            // returns; a parse error is passed on as the exception, which leads to endAPI(null).
            onResponse(e, cache);
            return true;
        }
        return false;
    }
}
