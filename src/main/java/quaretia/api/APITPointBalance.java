/*
 * Posts a tlsc value to a balance endpoint as soon as it is constructed, then pulls point, tlsc
 * and error_code out of the XML reply with an XmlPullParser. A found point is also stored in
 * LoginStatus. The holder gets the exception plus the three strings, each "" when absent.
 */
package quaretia.api;

import android.text.TextUtils;

import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import quaretia.logic.LoginStatus;

public class APITPointBalance extends APIBase {

	public interface APITPointBalanceHolder {
		public void endAPITPoint(Exception e,String point,String mTlsc ,String mErrorCode);
	}

	private APITPointBalanceHolder mHolder;
	private String mTlsc = "";
	private String mPoint = "";
	private String mErrorCode = "";

	/**
	 * The mTlsc parameter shadows the field, which stays "" until a tlsc tag is read from the
	 * reply.
	 */
	public APITPointBalance(APITPointBalanceHolder pHolder, String mTlsc) {
		super();
		mHolder = pHolder;
		//api接続処理
		sendPostRequest(mTlsc);
	}

	private void sendPostRequest(String cooporationId) {
		ArrayList<BasicNameValuePair> paramsList = new ArrayList<BasicNameValuePair>(2);
		paramsList.add(new BasicNameValuePair("tlsc", cooporationId));
		try {
			doAPI("https://www.flyer-api.example/t/allianceapp/ccc/balance.php", paramsList);
		} catch (MalformedURLException e) {
			mHolder.endAPITPoint(e, mPoint,mTlsc ,mErrorCode);
		}

	}

	@Override
	protected void onResponse(Exception e, String response) {

		if (e == null) {
			try {
				XmlPullParserFactory factory = XmlPullParserFactory
						.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xpp = factory.newPullParser();
				xpp.setInput(new StringReader(response));
				int eventType = xpp.getEventType();
				boolean done = false;
				// The loop ends at the end of the document or right after point is read, so tags
				// after point are not examined.
				while (!(eventType == XmlPullParser.END_DOCUMENT || done)) {
					switch (eventType) {
					case XmlPullParser.START_TAG:
						String tagName = xpp.getName();
						eventType = xpp.next();
						// Only a start tag followed directly by text is captured; for example,
						// <tlsc>A1</tlsc><point>150</point> yields tlsc "A1" and point "150".
						if (XmlPullParser.TEXT == eventType) {
							if ("point".equals(tagName)) {
								mPoint = xpp.getText();
								done = true;
							} else if ("tlsc".equals(tagName)) {
								mTlsc = xpp.getText();
							}else if("error_code".equals(tagName)){
								mErrorCode = xpp.getText();
							}
						}
						// nextTag skips whitespace to the next tag and throws
						// XmlPullParserException on any other content, which then becomes the
						// reported error.
						eventType = xpp.nextTag();
						break;
					default:
						eventType = xpp.next();
						break;
					}
				}
				// A reply carrying only error_code leaves mPoint empty, so the stored point is not
				// changed.
				if (!TextUtils.isEmpty(mPoint)) {
					LoginStatus.getInstance().setPoint(mPoint);
				}
			} catch (IOException io_e) {
				e = io_e;
			} catch (XmlPullParserException e1) {
				e = e1;
			}

			if (mHolder != null) {
				mHolder.endAPITPoint(e,mPoint,mTlsc,mErrorCode);
			}
		}else{
			if (mHolder != null) {
				mHolder.endAPITPoint(e,mPoint,mTlsc ,mErrorCode);
			}
		}

	}

}
