/*
 * Builds the form fields sent to the push registration server. setPushParam collects values from
 * preferences, the home area and several logic classes into a new instance. getList then turns the
 * public string fields into 18 ordered name/value pairs, adding a fixed appid, the OS release, a
 * coid from LoginStatus and the shop IDs joined by underscores. In PushDeliveryTimeDao,
 * getParamByCurrentSetting calls setPushParam, and AsyncAPI resets shops before posting getList().
 */
package jp.dradelio.kateneshufooappli.dao;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Pair;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import jp.dradelio.kateneshufooappli.logic.FavoriteShopPushLogic;
import quaretia.logic.MiniChirashiDeliveryLogic;
import jp.dradelio.kateneshufooappli.util.Common;
import jp.dradelio.kateneshufooappli.util.RegistrationUtil;
import jp.co.belralor.android.maps.GeoPoint;
import jp.co.belralor.android.maps.MapUtil;

import quaretia.entities.MyArea;
import jp.dradelio.kateneshufooappli.logic.DMDeliveryLogic;
import jp.dradelio.kateneshufooappli.logic.InfoDeliveryLogic;
import quaretia.logic.LoginStatus;

/**
 * Post用のMiniDeliveryInfo関連リスト作成クラスです.
 */
public class PushParamListForPost {
    /** コンテキスト. */
    private Context mContext;

    /** コンストラクタ.
     * @param con Context
     */
    public PushParamListForPost(final Context con) {
        // The stored context is read only by getList, for the coid lookup. setPushParam uses its
        // own parameter instead.
        mContext = con;
    }

    /** アプリバージョン. */
    public String appVersion = "";
    /** プッシュID. */
    public String registrationID = "";
    /** 端末モデル（Android） など. */
    public String deviceModel = "Android";
    /** Homeエリアの緯度. */
    public String lat = "";
    /** Homeエリアの経度. */
    public String lng = "";
    /** Home登録している郵便番号. */
    public String postCode = "";
    /** 生鮮の配信時刻. */
    public String hourTypeFresh = "";
    /** 今日の配信時刻. */
    public String hourTypeToday = "";
    /** 明日の配信時刻. */
    public String hourTypeTomorrow = "";
    /** ミニチラシ配信有無. */
    public String miniMyAreaFlag = "";
    /** お気に入り配信 有無. */
    public String miniFavoriteFlag = "";
    /** インフォメーション有無 */
    public String infoFlag = "";
    /** EDM配信 有無. */
    public String edmFlag = "";
    /** SUID. */
    public String suid = "";

    /** ID羅列用ArrayList<String="id">. */
    public ArrayList<String> shops = null;

    /**
     * List<Pair<String, String>> のpostListを作成します.
     * @return List<Pair<String, String>> postList
     * @throws UnsupportedEncodingException エンコード例外.
     */
    public ArrayList<Pair<String, String>> getList() throws UnsupportedEncodingException {

        // The capacity of 18 equals the number of pairs added below, in the order the server
        // receives them.
        ArrayList<Pair<String, String>> postList = new ArrayList<Pair<String, String>>(18);

        // パラメータセット
        postList.add(new Pair<String, String>("appid", "id_and_katene"));
        postList.add(new Pair<String, String>("appversion", appVersion));
        postList.add(new Pair<String, String>("devicetoken", registrationID));
        postList.add(new Pair<String, String>("devicemodel", deviceModel));
        postList.add(new Pair<String, String>("deviceversion", Build.VERSION.RELEASE));
        postList.add(new Pair<String, String>("lat", lat));
        postList.add(new Pair<String, String>("lng", lng));
        postList.add(new Pair<String, String>("postcode", postCode));
        postList.add(new Pair<String, String>("hour_type_fresh", hourTypeFresh));
        postList.add(new Pair<String, String>("hour_type_today", hourTypeToday));
        postList.add(new Pair<String, String>("hour_type_tomorrow", hourTypeTomorrow));
        postList.add(new Pair<String, String>("mini_myarea_flag", miniMyAreaFlag));
        postList.add(new Pair<String, String>("favorite_flag", miniFavoriteFlag));
        postList.add(new Pair<String, String>("edm_flag", edmFlag));
        postList.add(new Pair<String, String>("info_flag", infoFlag));
        postList.add(new Pair<String, String>("suid", suid));
        postList.add(new Pair<String, String>("coid", LoginStatus.getInstance().getTlsc(mContext)));

        // shops goes last as a single value. A null list or an empty list both send an empty
        // string.
        postList.add(new Pair<String, String>("shops", getShopList()));

        return postList;
    }

    /**
     * 店舗IDのリストを1つの文字列(ｘｘｘｘ_ｘｘｘｘ)に結合して返します.
     * @return 結合した文字列
     */
    private String getShopList(){

        // Returns "" for null. An empty list skips the loop and also yields "".
        if(shops == null){
            return "";
        }

        StringBuilder builderShops = new StringBuilder();
        final int listSize;
        listSize = shops.size();
        if (listSize > 0) {
            for (int i = 0; i < listSize; i++) {
                builderShops.append(shops.get(i));
                builderShops.append("_");
            }
            // Drops the trailing underscore left by the loop. For example, ["12","34"] builds
            // "12_34_" and returns "12_34".
            builderShops.deleteCharAt(builderShops.length() - 1);
        }

        return builderShops.toString();
    }
    /**
     * 店舗IDのリストを1つの文字列(ｘｘｘｘ_ｘｘｘｘ)に結合して返します.
     * @param shops 店舗ID
     * @return 結合した文字列
     */
    private static final String concatWith_(final ArrayList<String> shops){

        // Applies the same joining rule as getShopList, but to the list passed in instead of the
        // field.
        if(shops == null){
            return "";
        }

        StringBuilder builderShops = new StringBuilder();
        final int listSize;
        listSize = shops.size();
        if (listSize > 0) {
            for (int i = 0; i < listSize; i++) {
                builderShops.append(shops.get(i));
                builderShops.append("_");
            }
            builderShops.deleteCharAt(builderShops.length() - 1);
        }

        return builderShops.toString();
    }

    /**
     * PushParamListForPostを作成します.
     * @param context Context.
     * @param myArea Homeエリア
     * @return PushParamListForPost
     */
    public PushParamListForPost setPushParam(final Context context, final MyArea myArea) throws Exception {

        // プッシュ登録ID取得
        String registrationID = RegistrationUtil.getRegistrationId(context);

        // バージョン名取得
        String version = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).versionName;

        // 配信時間生鮮、今日、明日取得
        int hourTypeFresh = PushDeliveryTimeDao.getHourTypeFresh(context, -1);
        // Today and tomorrow default to -2, which is later sent as an empty string. Fresh defaults
        // to -1, which is sent as "-1".
        int hourTypeTody = PushDeliveryTimeDao.getHourTypeToday(context, -2);
        int hourTypeTomorrow = PushDeliveryTimeDao.getHourTypeTomorrow(context, -2);

        double lat;
        double lng;
        String pref = "0";
        String zipcode = "";
        if (myArea != null ) {
            lat = myArea.getLat();
            lng = myArea.getLng();
            zipcode = myArea.getZipCode();

            // 座標変換 TKY形式に変換
            GeoPoint geo = new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6));
            GeoPoint tkyGeo = MapUtil.wgsToTky(geo);
            lat = tkyGeo.getLatitudeE6() / 1E6;
            lng = tkyGeo.getLongitudeE6() / 1E6;

            pref = MiniChirashiDeliveryLogic.getStringPushMyArea(context);

        } else {
            // Without a home area, the coordinates become 0.0 and every hour type is forced to -1,
            // so all three are sent as "-1" rather than empty.
            lat = 0;
            lng = 0;

            // エリア登録していない場合はすべての時間フラグを-1にする
            pref = "0";
            zipcode = "";
            hourTypeFresh = -1;
            hourTypeTody = -1;
            hourTypeTomorrow = -1;
        }

        // A new instance is filled and returned, and this object is left unchanged. Callers must
        // use the returned value, as getParamByCurrentSetting does.
        PushParamListForPost post = new PushParamListForPost(context);
        post.appVersion = version;
        post.registrationID = registrationID;
        post.lat = String.valueOf(lat);
        post.lng = String.valueOf(lng);
        post.postCode = zipcode;
        post.hourTypeFresh = String.valueOf(hourTypeFresh);

        // A stored 3 is sent as "3", and an unset value (-2) is sent as "".
        post.hourTypeToday = -2 == hourTypeTody ? "" : String.valueOf(hourTypeTody);
        post.hourTypeTomorrow = -2 == hourTypeTomorrow ? "" : String.valueOf(hourTypeTomorrow);
        post.miniMyAreaFlag = pref;
        post.miniFavoriteFlag = String.valueOf(FavoriteShopPushLogic.getFavoriteShopPushStatus(context));
        post.infoFlag = String.valueOf(InfoDeliveryLogic.getStringInfo(context));
        post.edmFlag = DMDeliveryLogic.getStringEDM(context);
        post.suid = Common.getSUID(context);

        //ID羅列
        post.shops = FavoriteDao.getFavoriteShopIDs();

        // Exceptions such as a failed package lookup propagate out before this point. In that case
        // getParamByCurrentSetting catches them and keeps its unfilled instance.
        return post;
    }

}
