/*
 * Sends a view log for a flyer and, for logged-in users with a saved area, a stamp request whose
 * outcome goes back through a callback. All work starts in the constructor. It builds a hashed
 * device id, a timestamped request id and a version-tagged widget id, picks log and stamp URLs by
 * whether an area is stored, and adds the member code when the login checks pass. The log request
 * is fire-and-forget on its own thread. The stamp request first consults PointStampManager and
 * then reports to the APILogHolder.
 */
package jp.dradelio.kateneshufooappli.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Locale;

import jp.dradelio.kateneshufooappli.dao.DeviceIDDao;
import jp.dradelio.kateneshufooappli.entities.Chirashi;
import jp.dradelio.kateneshufooappli.manager.PointStampManager;
import jp.dradelio.kateneshufooappli.util.Common;
import quaretia.util.Logger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import quaretia.entities.MyArea;
import quaretia.logic.LoginStatus;
import quaretia.logic.MyAreaLogic;
import quaretia.util.HttpUtil;
import quaretia.util.StringUtils;

public class APILog {
	
	
	public static final int HTTP_OK = 200;
	public static final int HTTP_CONFLICT = 409;
	public static final int HTTP_INTERNAL_SERVER_ERROR = 500;

	
	/**
	 * Receives the stamp request's outcome, either on the constructor's thread (stamp already
	 * present) or on the background request thread, so UI work needs its own hand-off.
	 */
	public interface APILogHolder {
		public void endAPILog(int code, Exception ex);
    }
	
	private APILogHolder mAPILogHolder = null;
	
	
	/**
	 * Sending happens as a side effect of construction. apiLogHolder is used only on the stamp
	 * path, and favorite goes into the log URL's fav parameter.
	 */
	public APILog(Context context, Chirashi chirashi, APILogHolder apiLogHolder, int favorite) {
		
		mAPILogHolder = apiLogHolder;
		
		// Kept if MD5 is unavailable, so the ids can still be built.
		String idHash = "0000000000000";
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(new DeviceIDDao().getDeviceId(context).getBytes());
			byte[] digest = md.digest();
	        StringBuffer sb = new StringBuffer();
	        for (int i = 0; i < digest.length; i++) {
	            // Masking with 0xff makes each byte unsigned, so -1 gives "ff" and 10 gives "a",
	            // padded to "0a". The 16 digest bytes thus yield 32 hex characters.
	            String s = Integer.toHexString(digest[i] & 0xff);
	            while (s.length() < 2) {
	                s = "0" + s;
	            }
	            sb.append(s);
	        }
	        idHash = sb.toString();
		}
		catch (NoSuchAlgorithmException e) {}
		
		
		long currentTime = Calendar.getInstance().getTimeInMillis();
		// The hash is directly followed by the millisecond digits, so repeated calls from one
		// device give different ids.
		String id = String.format(Locale.JAPAN, "%s%d", idHash, currentTime);
		
		String suid = String.format("katene00oa000%s", idHash);
		
		StringBuilder sb = new StringBuilder();
		sb.append("idpost_andapp_ver");
		try {
			// For example, versionName "1.2" gives "idpost_andapp_ver1.2_katene". If the package
			// lookup fails, the version part is left out.
			sb.append(context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).versionName);
		}
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		sb.append("_katene");
		String widget_id = sb.toString();

		
		String urlOriginalLog = null;
		String urlStampApi = null;

		
		// The stamp API is only called for logged-in members with a registered area
		boolean hasMyArea = false;
		MyArea myArea = new MyAreaLogic().getMyArea(context);	
		// Without an area, the log carries no position or zip and the stamp URL stays empty, which
		// later keeps the stamp call from happening.
		if (myArea == null) {
		
			urlOriginalLog = String.format("https://log.quaretia.net/log/s.gif?id=%s&suid=%s&shopid=%s&cid=%s&dev=Android&siteid=108&allianceId=katene&widgetId=%s&serviceid=katene&fav=%s",
						id, suid, chirashi.shopId_, chirashi.contentId_, widget_id, favorite);
			
			urlStampApi = "";
		}
		else {
			
			double lat_wgs84 = myArea.getLat();
			double lon_wgs84 = myArea.getLng();
			// Area coordinates pass through Common's conversion helpers before being written as
			// lat and lng into both URLs.
			String lat = "" + Common.convertToTokyoLatitude(lat_wgs84, lon_wgs84);
			String lon = "" + Common.convertToTokyoLongitude(lat_wgs84, lon_wgs84);

			
		    
		    String zip = myArea.getZipCode();
		    
		    urlOriginalLog = String.format("https://log.shufoo.net/log/s.gif?id=%s&suid=%s&shopid=%s&cid=%s&dev=Android&siteid=108&lat=%s&lng=%s&zip=%s&allianceId=katene&widgetId=%s&serviceid=katene&fav=%s",
		    		id, suid, chirashi.shopId_, chirashi.contentId_, lat, lon, zip, widget_id, favorite);

			
			urlStampApi = String.format("https://www.quaretia.net/t/allianceapp/katene/chirashiUserPoint.php?id=%s&suid=%s&shopid=%s&cid=%s&dev=Android&siteid=108&lat=%s&lng=%s&zip=%s&allianceid=katene&widgetid=%s",
					id, suid, chirashi.shopId_, chirashi.contentId_, lat, lon, zip, widget_id);
		}
		
		
		SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		String user_status = defaultSharedPreferences.getString("user_status", "");
		String tlsc = LoginStatus.getInstance().getTlsc(context);
		// Requires a stored user_status of exactly "1" and a non-empty tlsc; otherwise neither URL
		// gets the member code.
		if (TextUtils.equals(user_status, "1") && !TextUtils.isEmpty(tlsc)) {

			urlOriginalLog += "&coid=" + tlsc;
			
			// Testing the stamp URL here means the flag is set only when an area exists and the
			// login check passed.
			if (!StringUtils.isEmpty(urlStampApi)) {
				
				urlStampApi += "&coid=" + tlsc;
				urlStampApi += "&member_ship_type=1";
				
				hasMyArea = true;
			}
		}	
		
		sendGisLog(urlOriginalLog);
		
		
		if (hasMyArea) {
			
			sendStampApi(context, urlStampApi);
		}
	}
	
	
	/**
	 * Fails silently. A malformed URL returns early, network errors are swallowed, and no callback
	 * is made.
	 */
	private void sendGisLog(String url) {

		URL u = null;
		try {
			Logger.debug("send OriginalLog : " + url);
			u = new URL(url);
		} catch (MalformedURLException e) {
			return;
		}
		final URL validUrl = u;
		
		new Thread() {
			public void run() {
				
				OkHttpClient client = new OkHttpClient();
				Request.Builder builder = new Request.Builder();
				builder.addHeader("Accept-Encoding", "gzip, deflate");
				builder.addHeader("User-Agent", HttpUtil.getQuaretiaUserAgent());
				Request request = builder.url(validUrl).build();
				
				try {
					// The response is not inspected; only sending the request matters.
					client.newCall(request).execute();
				} catch (IOException e) {}				
			}
		}.start();
	}
	
	
	private void sendStampApi(Context context, String url) {
		
		
		// checkAndReset runs before the stamp is read, so whatever it changes affects this check.
		// A stamp of 1 is reported as 409 at once, without any request.
		PointStampManager.getInstance().checkAndReset(context);
		if (PointStampManager.getInstance().getStamp() == 1) {
			
			Logger.debug("send urlStampApi : stamp pushed.");
			mAPILogHolder.endAPILog(HTTP_CONFLICT, null);
			return;
		}
		
		URL u = null;
		try {
			Logger.debug("send urlStampApi : " + url);
			u = new URL(url);
		} catch (MalformedURLException e) {
			return;
		}
		final URL validUrl = u;
		
		new Thread() {
			public void run() {
				
				
				OkHttpClient client = new OkHttpClient();
				Request.Builder builder = new Request.Builder();
				builder.addHeader("Accept-Encoding", "gzip, deflate");
				builder.addHeader("User-Agent", HttpUtil.getQuaretiaUserAgent());
				Request request = builder.url(validUrl).build();

				try {
					Response response = client.newCall(request).execute();
					int responseCode = response.code();
					// The body is parsed before the status is checked, so a non-JSON body on any
					// status lands in the JSONException branch and is reported as 500.
					JSONObject json = new JSONObject(response.body().string());
					
					if (responseCode == HTTP_OK && json.has("result") && json.getString("result").equals("success")) {
						
						PointStampManager.getInstance().addStamp();
						
						mAPILogHolder.endAPILog(responseCode, null);
					}
					else if (responseCode == HTTP_CONFLICT) {
						
						// A 409 is handled like success: the stamp is added locally and the 409
						// passed on.
						PointStampManager.getInstance().addStamp();
						
						mAPILogHolder.endAPILog(responseCode, null);
					}
					else {
						
						// Any other status, or a 200 whose result is not "success", is reported
						// with an IllegalStateException.
						mAPILogHolder.endAPILog(responseCode, new IllegalStateException("illegal server state"));
					}
				} catch (ProtocolException e1) {
					// Network failures only print a trace, and the holder receives no callback.
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				} catch (JSONException e) {
					mAPILogHolder.endAPILog(HTTP_INTERNAL_SERVER_ERROR, e);
				}
			}
		}.start();
	}
}
