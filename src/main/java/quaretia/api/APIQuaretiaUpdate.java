/*
 * Fetches an update-information XML feed, parses it on a background thread into UpdateInfoBean
 * entries and passes the list to a holder, newest start date first. The request starts in the
 * constructor. A failure reported to the doAPI callback or to onResponse goes straight to the
 * holder with a null list. A successful response in onResponse launches XmlPaserTask, whose SAX
 * parser fills the shared fields mUpdateInfoBean and mUpdateInfoBeanList; onPostExecute then sorts
 * that list and delivers it with any parse exception.
 */
package quaretia.api;

import android.os.AsyncTask;

import java.net.MalformedURLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import quaretia.entities.UpdateInfoBean;

public class APIQuaretiaUpdate extends APIBase{
	
	/**
	 * Called once per request with one of two results: a null list and the failure, or the parsed
	 * list (null when empty) with the parse exception, if there was one.
	 */
	public interface APIQuaretiaUpdateHolder{
		public void endQuaretiaUpdate(List<UpdateInfoBean> aUpdateInfoBeanList, Exception e);
	}
	
	private final String UPDATE_CONTENT = "updateContent";
	private final String CONTENT = "content";
	private final String UPDATE_START_DATE = "updateStartDate";
	private final String VERSION = "version";
	private final String MINIMUM_DEVICE_VERSION = "minimumDeviceVersion";
	private final String MUST_UPDATE = "mustUpdate";
	private final String STORE_URL = "storeUrl";
	
	private APIQuaretiaUpdateHolder mAPIQuaretiaUpdateHolder = null; 
	private List<UpdateInfoBean> mUpdateInfoBeanList;
	/**
	 * Bean being filled between an updateContent start and a content end; it is set to null when
	 * its start date fails to parse, which makes endElement skip the rest of that entry.
	 */
	private UpdateInfoBean mUpdateInfoBean;
	
	public APIQuaretiaUpdate (APIQuaretiaUpdateHolder aQuaretiaUpdateHolder){
		mAPIQuaretiaUpdateHolder = aQuaretiaUpdateHolder;
		mUpdateInfoBeanList = new ArrayList<UpdateInfoBean>();
		try {
			// This callback only forwards errors; successful responses are handled in onResponse.
			doAPI(new APIBaseHolder() {
				@Override
				public void apiBaseDidLoad(String response, Exception e) {
					if(e!=null){
						if(mAPIQuaretiaUpdateHolder != null){
							mAPIQuaretiaUpdateHolder.endQuaretiaUpdate(null, e);
						}
					}
				}
			}, "https://www.point-portal.example/r/sp/flyer/appli/update_android.xml");
		} catch (MalformedURLException e) {
		}
	}
	
	private class XmlParser extends XmlParserBase{

		@Override
		public void startElement(String uri, String localname, String qname,
				Attributes attrs) throws SAXException {
			super.startElement(uri, localname, qname, attrs);
			// The constant is tested with endsWith(localname), so a match needs the local name to
			// equal the constant or a trailing part of it. Every other start tag clears the text
			// buffer, so each field reads only its own text.
			if (UPDATE_CONTENT.endsWith(localname)) {
				mUpdateInfoBean = new UpdateInfoBean();
			}else{
				mStringBuilder.setLength(0);
			}
		}

		@Override
		public void endElement(String uri, String localname, String qname)
				throws SAXException {
			super.endElement(uri, localname, qname);
			if(mUpdateInfoBean != null){
				if (UPDATE_START_DATE.endsWith(localname)) {
					String dataStr = mStringBuilder.toString();
					// The start date text must have the form year/month/day hour:minute:second;
					// any other text discards the whole entry.
					SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPANESE);
					try {
						mUpdateInfoBean.setUpdateStartDate(mDateFormat.parse(dataStr));
					} catch (ParseException e) {
						mUpdateInfoBean = null;
					}
				} else if (VERSION.endsWith(localname)) {
					mUpdateInfoBean.setVersion(mStringBuilder.toString());
				} else if (MINIMUM_DEVICE_VERSION.endsWith(localname)) {
					mUpdateInfoBean.setMinimumDeviceVersion(Integer.parseInt(mStringBuilder.toString()));
				} else if (MUST_UPDATE.endsWith(localname)) {
					mUpdateInfoBean.setMustUpdate(mStringBuilder.toString());
				} else if (STORE_URL.endsWith(localname)) {
					mUpdateInfoBean.setStoreUrl(mStringBuilder.toString());
				}
				
				// Closing a content element appends the current bean; a bean discarded for a bad
				// date never gets here because the outer null check fails.
				if (CONTENT.endsWith(localname)) {
					mUpdateInfoBeanList.add(mUpdateInfoBean);
				}
			}
		}
	}

	
	@Override
	protected void onResponse(Exception e, String response) {
		if(e == null){
			new XmlPaserTask().execute(response);
		}else{
			if(mAPIQuaretiaUpdateHolder != null){
				mAPIQuaretiaUpdateHolder.endQuaretiaUpdate(null, e);
			}
		}
	}
	
	private class XmlPaserTask extends AsyncTask<String, Void, Exception>{
		
		@Override
		protected Exception doInBackground(String... params) {
			String xmlData = params[0];
			// Runs off the main thread; the returned exception, null on success, is passed to
			// onPostExecute on the main thread.
			return new XmlParser().doSaxPaser(xmlData);
		}
		
		@Override
		protected void onPostExecute(Exception aException) {
			super.onPostExecute(aException);
			if(mAPIQuaretiaUpdateHolder != null){
				// An empty result is reported as a null list, so holders must check for null even
				// when no exception is given.
				if(mUpdateInfoBeanList == null || mUpdateInfoBeanList.size()==0){
					mUpdateInfoBeanList = null;
				}else{
					Collections.sort(mUpdateInfoBeanList, new Comparator<UpdateInfoBean>(){
						@Override
						public int compare(UpdateInfoBean bean1,
								UpdateInfoBean bean2) {
							// Multiplying by -1 reverses the natural order, so the entry with the
							// latest start date comes first. Every listed bean has a parsed date
							// because a failed parse drops the bean.
							return bean1.getUpdateStartDate().compareTo(bean2.getUpdateStartDate())*-1;
						}
                    });
				}
				mAPIQuaretiaUpdateHolder.endQuaretiaUpdate(mUpdateInfoBeanList, aException);
			}
		}
		
	}

}
