/*
 * Fetches a notice list as JSON and gives the holder only the entries that apply now. onResponse
 * parses the body only when the transport reported no error and the body is not empty; otherwise
 * the list is null. getOshirase walks the DATA array and keeps entries whose time window contains
 * the current moment, that have a title, and whose device, if given, is android.
 */
package jp.dradelio.kateneshufooappli.api;

import android.text.TextUtils;

import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import jp.dradelio.kateneshufooappli.entities.Oshirase;
import quaretia.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APIOshiraseList extends APIBase {
	/**
	 * Key names read from each element of the DATA array.
	 */
	public static final String STARTTIME = "startTime";
	public static final String ENDTIME = "endTime";
	public static final String LINKURL = "linkUrl";
	public static final String NEW = "new";
	public static final String TITLE = "title";
	public static final String DEVICE = "device";
	public static final String DATA = "data";
	
	private APIOshiraseListHolder mAPIOshiraseListHolder = null;
	
	public interface APIOshiraseListHolder {
		public void endAPIOshiraseList(APIOshiraseList cmd,	ArrayList<Oshirase> oshiraseList, String json, Exception ex);
    }
	
	public APIOshiraseList(APIOshiraseListHolder ifContainer) {
		mAPIOshiraseListHolder = ifContainer;
	}
	
	public void start() {
		try {
			this.doAPI(null, "https://katene.dradelio.jp/quaretia/oshirase.json");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

	}
	
	@Override
	protected void onResponse(Exception ex, String json) {
		ArrayList<Oshirase> oshiraseList = null;
		Exception exception = ex;
		
		// When ex is set or the body is empty, the holder gets a null list together with the
		// original json and ex.
		if (exception == null &&
			!TextUtils.isEmpty(json)) {
			
			JSONObject jobj = null;
			try {
				jobj = new JSONObject(json);
			} catch (JSONException e) {
				exception = e;
			}
			
			// If parsing failed, jobj is null; getOshirase's outer catch then takes the resulting
			// NullPointerException and returns null.
			oshiraseList = getOshirase(jobj);
		}
		mAPIOshiraseListHolder.endAPIOshiraseList(this, oshiraseList, json, exception);
    }

	protected ArrayList<Oshirase> getOshirase(JSONObject jobj) {
		ArrayList<Oshirase> oshiraseList = null;
		Exception exception = null;
		try {
			
			// today is taken once, so every entry is compared against the same moment; an entry
			// starting an hour from now or ended an hour ago is skipped.
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPANESE); 
			Date today = new Date();
			
			JSONArray jarr = jobj.getJSONArray(DATA);
			int len = jarr.length();
			Logger.debug("JSON len="+len);
			
			oshiraseList = new ArrayList<Oshirase>();
			for (int i = 0; i < len; i++) {
				JSONObject oshiraseObj = jarr.getJSONObject(i);

				Oshirase oshirase = new Oshirase();
				
				
				try {
					if (oshiraseObj.has(STARTTIME)) {
						Date startTime = fmt.parse(oshiraseObj.getString(STARTTIME));
						if (startTime.compareTo(today) > 0)
							continue;
						oshirase.setStartTime(startTime);
					}
					if (oshiraseObj.has(ENDTIME)) {
						Date endTime = fmt.parse(oshiraseObj.getString(ENDTIME));
						if (endTime.compareTo(today) < 0)
							continue;
						oshirase.setEndTime(endTime);
					}
				}
				catch (Exception e) {
					// A time string that fails to parse is only printed; the entry is kept with
					// any times set before the failure.
					e.printStackTrace();
				}
				
				if (oshiraseObj.has(LINKURL)) {
					oshirase.setLinkUrl(oshiraseObj.getString(LINKURL));
				}
				if (oshiraseObj.has(NEW)) {
					oshirase.setnewPeriod(oshiraseObj.getString(NEW));
				}
				if (oshiraseObj.has(TITLE)) {
					oshirase.setTitle(oshiraseObj.getString(TITLE));
				}
				else {
					// An entry with no title is dropped, even after its times passed the check.
					continue;
				}
				if (oshiraseObj.has(DEVICE)) {
					String device = oshiraseObj.getString(DEVICE);
					// Compared case-insensitively; an entry with no device key is kept.
					if (!device.toLowerCase().equals("android"))
						continue;
					oshirase.setDevice(device);
				}
				
				
				oshiraseList.add(oshirase);
			}
		} catch (Exception e) {
			// Items read before the failure are kept
			exception = e;
		}
		
		// The error is logged but not returned, so the holder sees only the exception from
		// onResponse.
		if (exception != null) {
			Logger.error(exception);
		}
		
		return oshiraseList;
	}

}
