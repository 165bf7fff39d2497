/*
 * Builds a logging URL for one leaflet and sends it as an HTTP GET on a new thread, all from the
 * constructor. The device ID is MD5-hashed into hex, and that hash forms both the log ID (hash
 * plus current millis) and the user ID. The widget ID carries the app version. When a saved area
 * exists, Tokyo-datum coordinates and the zip code are added. A login code, if present, is
 * appended last. The thread reads the URL from the url_ field once the constructor has stored it
 * there.
 */
package quaretia.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import quaretia.dao.DeviceIDDao;
import quaretia.entities.Chirashi;
import quaretia.entities.MyArea;
import quaretia.logic.LoginStatus;
import quaretia.logic.MyAreaLogic;
import quaretia.util.Common;
import quaretia.util.HttpUtil;
import quaretia.util.Logger;

/**
 * ログ記録用のAPIクラス
 *
 */
public class APILog {

	/**
	 * ログの飛び先
	 */
	private URL url_;

	/**
	 * コンストラクタ
	 *
	 * @param context アプリケーションコンテキスト
	 * @param chirashi チラシ
	 */
	public APILog(final Context context, final Chirashi chirashi) {

		// Fallback kept if MD5 is unavailable, so the log ID and user ID can still be built.
		String deviceId = "0000000000000";

		// 端末IDのハッシュ化ができない時用のログ名を作る
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
			digest.update(new DeviceIDDao().getDeviceId(context).getBytes());
			byte[] result = digest.digest();
			StringBuffer sb = new StringBuffer();
			// Each byte is masked to 0–255 and left-padded to two hex digits, e.g. byte -1 → 0xff
			// → "ff", byte 10 → "a" → "0a"; a 16-byte digest yields 32 characters.
			for (int cnt = 0; cnt < result.length; cnt++) {
				int b = 0xff & result[cnt];
				String s = Integer.toHexString(b);
				while (s.length() < 2) {
					s = '0' + s;
				}
				sb.append(s);
			}
			deviceId = sb.toString();
		} catch (NoSuchAlgorithmException e) {
		}

		// ログIDの生成
		String id = String.format("%s%d", deviceId, Calendar.getInstance().getTimeInMillis());
		// ユーザID
		String suid = String.format("tpoint00oa000%s", deviceId);

		// ウィジェットID
		StringBuilder widgetId = new StringBuilder();
		widgetId.append("idpost_andapp_ver");
		// アプリのバージョンを取得して差し込み
		PackageInfo packageInfo;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 1);
			// If the package is not found, the version is skipped and the widget ID becomes just
			// the prefix followed by "_tpoint".
			widgetId.append(packageInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		widgetId.append("_tpoint");

		MyAreaLogic myAreaLogic = new MyAreaLogic();
		MyArea myArea = myAreaLogic.getMyArea(context);
		String url;
		// An empty or null code means no coid parameter is added and nothing is masked in the
		// debug output.
		String tlsc = LoginStatus.getInstance().getTlsc(context);

		// マイエリアがない時には、位置情報なしのログを発行
		if (myArea == null) {
			// ログのURLを組み合わせ
			String quaretiaLogUrlFormat = "https://log.leaflet-portal.example/log/s.gif?id=%s&suid=%s&shopid=%s&cid=%s&dev=Android&siteid=108&allianceId=tpoint&widgetId=%s";
			// Placeholders are filled in order: log ID, user ID, shop ID, content ID, widget ID.
			url = String.format(quaretiaLogUrlFormat, id, suid, chirashi.shopId_,
							chirashi.contentId_, widgetId.toString());
		} else {
			// 位置情報を送る場合、緯度と経度から日本測地系の緯度と経度を算出
			double wgsLatitude = myArea.getLat();
			double wgsLongitude = myArea.getLng();
			// Concatenating with "" turns the converted double into its Double.toString text.
			String latitude = "" + Common.convertToTokyoLatitude(wgsLatitude, wgsLongitude);
			String longitude = "" + Common.convertToTokyoLongitude(wgsLatitude, wgsLongitude);

			String zip = myArea.getZipCode();

			// ログのURLを組み合わせ
			String quaretiaLogUrlFormat = "https://log.leaflet-portal.example/log/s.gif?id=%s&suid=%s&shopid=%s&cid=%s&dev=Android&siteid=108&lat=%s&lng=%s&zip=%s&allianceId=tpoint&widgetId=%s";
			url = String.format(quaretiaLogUrlFormat, id, suid, chirashi.shopId_,
							chirashi.contentId_, latitude, longitude, zip, widgetId.toString());
		}

		// TPOINTのログイン情報があれば発行
		if (!TextUtils.isEmpty(tlsc)) {
			// Added after formatting, so coid is always the final query parameter.
			url += "&coid=" + tlsc;
		}

		// Every occurrence of the login code is replaced with asterisks in the debug line only;
		// the URL that is sent keeps it.
		try {
			// ログイン情報はログに出さない
			Logger.debug("send OriginalLog : " + (TextUtils.isEmpty(tlsc) ? url : url.replace(tlsc, "****")));
			// If the URL is malformed, the constructor returns before starting the thread, so
			// nothing is sent.
			url_ = new URL(url);
		} catch (MalformedURLException e) {
			// 到達しない
			return;
		}

		// ログ送信
		new Thread() {
			@Override
			public void run() {
				// gzip圧縮に対応したclientとヘッダーをつかって、ログを送信している
				HttpGet httpGet = HttpUtil.getGzipedHttpGet(url_.toString());
				// The GET uses gzip headers, and the client uses the app's own user agent.
				DefaultHttpClient httpClient = HttpUtil.getDefaultClient(null, null, HttpUtil.getQuaretiaUserAgent());

				try {

					httpClient.execute(httpGet);

					// The response is never read; on IOException the log is dropped without retry
					// or report.
					httpClient.getConnectionManager().shutdown();

				} catch (IOException e) {

				}

			}
		}.start();

		}

}
