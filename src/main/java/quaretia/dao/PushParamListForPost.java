/*
 * Collects this device's push-notification settings into string fields and turns them into form
 * parameters for an HTTP POST. setPushParam reads the GCM registration ID, the app version name,
 * the stored delivery hours, the my-area position, the flag values and the favourite shop IDs. It
 * returns a new, filled instance and leaves the one it is called on unchanged, so getList must be
 * called on the returned object. getList then URL-encodes each field as UTF-8 into a list of
 * BasicNameValuePair. Fields start as empty strings, so a field that was never set is sent as an
 * empty value rather than left out.
 */
package quaretia.dao;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gcm.GCMRegistrar;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import jp.co.belralor.android.maps.GeoPoint;
import jp.co.belralor.android.maps.MapUtil;

import org.apache.http.message.BasicNameValuePair;

import quaretia.entities.MyArea;
import quaretia.logic.DMDeliveryLogic;
import quaretia.logic.FavoriteShopPushLogic;
import quaretia.logic.InfoDeliveryLogic;
import quaretia.logic.LoginStatus;
import quaretia.logic.MiniChirashiDeliveryLogic;
import quaretia.util.Common;

public class PushParamListForPost {

	public String appVersion = "";
	public String registrationID = "";
	public String deviceModel = "Android";
	public String lat = "";
	public String lng = "";
	public String postCode = "";
	public String hourTypeFresh = "";
	public String hourTypeToday = "";
	public String hourTypeTomorrow = "";
	public String miniMyAreaFlag = "";
	public String miniFavoriteFlag = "";
	public String infoFlag = "";
	public String edmFlag = "";
	public String suid = "";
	/**
	 * Favourite shop IDs; null or an empty list gives an empty "shops" value, otherwise
	 * getShopList joins the IDs with underscores.
	 */
	public ArrayList<String> shops = null;
	/**
	 * Used only by getList, to fetch the coid value from LoginStatus.
	 */
	private Context mContext;

	public PushParamListForPost(Context context) {
		mContext = context;
	}

	/**
	 * プッシュ情報のリストを返します。
	 * 
	 * @throws UnsupportedEncodingException
	 */
	public ArrayList<BasicNameValuePair> getList()
			throws UnsupportedEncodingException {
		// The capacity of 18 equals the number of parameters added below; the list still grows if
		// more are added.
		ArrayList<BasicNameValuePair> nvslst = new ArrayList<BasicNameValuePair>(
				18);
		nvslst.add(new BasicNameValuePair("appid", URLEncoder.encode(
				"id_and_tpoint", "UTF-8")));
		nvslst.add(new BasicNameValuePair("appversion", URLEncoder.encode(
				appVersion, "UTF-8")));
		nvslst.add(new BasicNameValuePair("devicetoken", URLEncoder.encode(
				registrationID, "UTF-8")));
		nvslst.add(new BasicNameValuePair("devicemodel", URLEncoder.encode(
				deviceModel, "UTF-8")));
		nvslst.add(new BasicNameValuePair("deviceversion", URLEncoder.encode(
				android.os.Build.VERSION.RELEASE, "UTF-8")));
		nvslst.add(new BasicNameValuePair("lat", URLEncoder.encode(lat, "UTF-8")));
		nvslst.add(new BasicNameValuePair("lng", URLEncoder.encode(lng, "UTF-8")));
		nvslst.add(new BasicNameValuePair("postcode", URLEncoder.encode(
				postCode, "UTF-8")));
		nvslst.add(new BasicNameValuePair("hour_type_fresh", URLEncoder.encode(
				hourTypeFresh, "UTF-8")));
		nvslst.add(new BasicNameValuePair("hour_type_today", URLEncoder.encode(
				hourTypeToday, "UTF-8")));
		nvslst.add(new BasicNameValuePair("hour_type_tomorrow", URLEncoder
				.encode(hourTypeTomorrow, "UTF-8")));
		nvslst.add(new BasicNameValuePair("mini_myarea_flag", URLEncoder.encode(
				miniMyAreaFlag, "UTF-8")));
		nvslst.add(new BasicNameValuePair("favorite_flag", URLEncoder.encode(
				miniFavoriteFlag, "UTF-8")));
		nvslst.add(new BasicNameValuePair("edm_flag", URLEncoder.encode(
				edmFlag, "UTF-8")));
		nvslst.add(new BasicNameValuePair("info_flag", URLEncoder.encode(
				infoFlag, "UTF-8")));
		nvslst.add(new BasicNameValuePair("suid", URLEncoder.encode(suid,
				"UTF-8")));
		// coid is the only value not passed through URLEncoder, so it goes into the list exactly
		// as LoginStatus returns it.
		nvslst.add(new BasicNameValuePair("coid", LoginStatus.getInstance()
				.getTlsc(mContext)));
		nvslst.add(new BasicNameValuePair("shops", URLEncoder.encode(
				getShopList(), "UTF-8")));

		return nvslst;
	}

	/**
	 * Joins the shop IDs with underscores: for example, ["12","34","56"] becomes "12_34_56", and a
	 * null or empty list gives "".
	 */
	private String getShopList() {
		if (this.shops == null)
			return "";

		final StringBuilder builder = new StringBuilder();
		if (shops != null && shops.size() > 0) {
			for (int _i = 0, _max = shops.size(); _i < _max; _i++) {
				builder.append(shops.get(_i)).append("_");
			}
			// Removes the trailing underscore left by the loop; this is only reached after at
			// least one ID was appended, so the buffer is not empty here.
			builder.deleteCharAt(builder.length() - 1);
		}
		return builder.toString();
	}

	/**
	 * Joins any list with underscores in the same way as getShopList; null or empty gives "".
	 */
	private final static String concatWith_(ArrayList<String> list) {
		if (list == null)
			return "";

		final StringBuilder builder = new StringBuilder();
		if (list != null && list.size() > 0) {
			for (int _i = 0, _max = list.size(); _i < _max; _i++) {
				builder.append(list.get(_i)).append("_");
			}
			builder.deleteCharAt(builder.length() - 1);
		}
		return builder.toString();
	}

	/**
	 * Builds a new instance from stored settings. It throws when there is no registration ID yet,
	 * and also when the package info cannot be read.
	 */
	public PushParamListForPost setPushParam(Context context, MyArea myArea)
			throws Exception {

		String registrationId = GCMRegistrar.getRegistrationId(context);
		// An empty ID means the device is not yet registered. A registration request is started
		// and this call fails, so the caller has to try again later.
		if ("".equals(registrationId)) {
			// 登録ができていない場合は、登録要求のみ行い失敗とする
			GCMRegistrar.register(context, new String[] { "YOUR_GCM_SENDER_ID" });
			throw new Exception("通信に失敗しました");
		}

		PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
				context.getPackageName(), PackageManager.GET_ACTIVITIES);

		// -1 is passed to PushDeliveryTimeDao for fresh and -2 for today and tomorrow. A -2 that
		// comes back for today or tomorrow is later sent as an empty string, while fresh is always
		// sent as its number.
		int now_hour_type_fresh = PushDeliveryTimeDao.getHourTypeFresh(context,
				-1);
		int now_hour_type_today = PushDeliveryTimeDao.getHourTypeToday(context,
				-2);
		int now_hour_type_tomorrow = PushDeliveryTimeDao
				.getHourTypeTomorrow(context, -2);
		// ミニチラシ
		String now_mini_myarea_flag = "";
		String now_mini_favorite_flag = "";
		// 位置情報系
		Double belralorLat = 0.0;
		Double belralorLng = 0.0;
		String now_postcode = "";
		if (myArea != null) {
			// マイエリアが登録されている場合
			// 位置情報
			Double serverlat = myArea.getLat();
			Double serverLng = myArea.getLng();
			now_postcode = myArea.getZipCode();
			// Coordinates are scaled to integer micro-degrees for GeoPoint, passed through
			// MapUtil.wgsToTky, then scaled back. For example, 35.681236 becomes 35681236 before
			// the call; the int cast drops any digits past the sixth decimal.
			GeoPoint tokyoorigin = MapUtil.wgsToTky(new GeoPoint(
					(int) (serverlat * 1E6), (int) (serverLng * 1E6)));
			belralorLat = tokyoorigin.getLatitudeE6() / 1E6;
			belralorLng = tokyoorigin.getLongitudeE6() / 1E6;

			now_mini_myarea_flag = MiniChirashiDeliveryLogic
					.getStringPushMyArea(context);
		} else {
			// マイエリアが登録されていない場合
			now_hour_type_fresh = -1;
			now_hour_type_today = -1;
			now_hour_type_tomorrow = -1;
			now_mini_myarea_flag = "0";
		}
		now_mini_favorite_flag = String.valueOf(FavoriteShopPushLogic
				.getFavoriteShopPushStatus(context));
		String now_info_flag = InfoDeliveryLogic.getStringInfo(context);
		String now_edm_flag = DMDeliveryLogic.getStringEDM(context);
		String now_suid = Common.getSUID(context);
		// The list is stored by reference and is joined only when getList runs.
		ArrayList<String> shops = FavoriteDao.getFavoriteShopIDs();

		PushParamListForPost pushParamsForPost = new PushParamListForPost(
				context);
		pushParamsForPost.appVersion = packageInfo.versionName;
		pushParamsForPost.registrationID = registrationId;
		// String.valueOf on the Double gives "0.0" when no area is set.
		pushParamsForPost.lat = String.valueOf(belralorLat);
		pushParamsForPost.lng = String.valueOf(belralorLng);
		pushParamsForPost.postCode = now_postcode;
		pushParamsForPost.hourTypeFresh = String.valueOf(now_hour_type_fresh);
		// -2 の場合は空文字を送る
		pushParamsForPost.hourTypeToday = -2 == now_hour_type_today ? ""
				: String.valueOf(now_hour_type_today);
		// Uses the same -2 rule as hourTypeToday with the test reversed: -2 gives "", and any
		// other value gives its decimal text.
		pushParamsForPost.hourTypeTomorrow = -2 != now_hour_type_tomorrow ? String
				.valueOf(now_hour_type_tomorrow) : "";
		pushParamsForPost.miniMyAreaFlag = now_mini_myarea_flag;
		pushParamsForPost.miniFavoriteFlag = String
				.valueOf(now_mini_favorite_flag);
		pushParamsForPost.infoFlag = String.valueOf(now_info_flag);
		pushParamsForPost.edmFlag = now_edm_flag;
		pushParamsForPost.suid = now_suid;
		pushParamsForPost.shops = shops;

		return pushParamsForPost;
	}

}
