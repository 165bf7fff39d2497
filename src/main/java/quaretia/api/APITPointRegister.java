/*
 * Sends a point-registration request for one chirashi, signed with a SHA-1 hash, and exposes the
 * reply's responseStatus, errorCode and errorMessage as public fields. Tag parsing is driven by
 * APIBasePullParser through startTag, and onResponse hands this object to the holder.
 */
package quaretia.api;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import quaretia.logic.LoginStatus;
import quaretia.util.Common;

public class APITPointRegister extends APIBasePullParser {

	public interface APITPointRegisterHolder {
		public void endAPITPointRegister(Exception e, APITPointRegister apiTPointRegister);
	}

	private APITPointRegisterHolder mHolder;

	public String mResponseStatus = "";
	public String mErrorCode = "";
	public String mErrorMessage = "";

	public APITPointRegister(APITPointRegisterHolder pHolder) {
		super();
		mHolder = pHolder;
	}

	public void start(String chirashiId, String myareazip, Context mContext) {
		//SUID・tlscコードを取得
		String mSUID = Common.getSUID(mContext);
		String mCooperationId = LoginStatus.getInstance().getTlsc(mContext);
		// The hash input joins the SUID, the URL-decoded tlsc, the chirashi id and a fixed key in
		// that order. The query carries the tlsc as stored, and sec is the hex form of the SHA-1
		// of this string.
		String mEncryption = mSUID 
				+ URLDecoder.decode(mCooperationId) + chirashiId 
				+ "AUTH_KEY_PLACEHOLDER";
		try {
			MessageDigest dig=MessageDigest.getInstance("SHA-1");
			dig.update(mEncryption.getBytes("UTF-8"));
			String url = String
					.format("https://www.flyer-api.example/shxweb/api/cccSmartphonePointRegist.do?suid=%s&cooperationId=%s&chirashiId=%s&myareazip=%s&sec=%s&siteId=96",
							mSUID, mCooperationId, chirashiId, myareazip,Common.hexToString(dig.digest()));
			doAPI(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}catch (NoSuchAlgorithmException e) {
		}catch (UnsupportedEncodingException e) {
		}
	}

	@Override
	protected void onResponse(Exception e) {
		// The holder reads the result from this instance's public fields.
		mHolder.endAPITPointRegister(e, this);
	}

	@Override
	protected void startTag(String tagName, String tagText) {
		// Unknown tags are ignored. The fields are never reset, so a reused instance keeps earlier
		// values when a reply lacks a tag.
		if (tagName.equals("responseStatus"))
			mResponseStatus = tagText;
		else if (tagName.equals("errorCode"))
			mErrorCode = tagText;
		else if (tagName.equals("errorMessage"))
			mErrorMessage = tagText;
	}

	@Override
	protected void endTag(String tagName) {

	}

	@Override
	protected void startDocument() {

	}

}
