/*
 * Parses an XML list of posted notices into PostAd entries and hands them, sorted, to
 * APIPostAdHolder. onResponse passes a successful body to an XmlPaserTask, whose doInBackground
 * runs the SAX XmlParser. The parser builds one PostAd per noticeContent element in the shared
 * mPostAd and adds it to mAdList only once its publish time, URL and last-modified date are all
 * set. On a transport error the holder instead gets the error together with the list as it stands.
 */
package jp.dradelio.kateneshufooappli.api;

import quaretia.api.XmlParserBase;
import android.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.dradelio.kateneshufooappli.components.ConCurrentTask;
import jp.dradelio.kateneshufooappli.entities.PostAd;
import quaretia.logic.PostAdLogic;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 広告内リスト取得
 */
public class APIPostAd extends APIBase {

	/**
	 * Entry under construction. It is set to null when a child value fails to parse, so later
	 * children and the closing noticeContent skip that entry.
	 */
	private PostAd mPostAd = null;
	private APIPostAdHolder mAPIPostAdHolder = null;
	private List<PostAd> mAdList = new ArrayList<PostAd>();
	private Exception mException;

	public interface APIPostAdHolder {
		void postAdContentsDidLoad(Exception exception, List<PostAd> adList);
	}

	/**
	 * コンストラクタ
	 *
	 * @param listener	コールバック用リスナー
	 */
	public APIPostAd(APIPostAdHolder listener){
		mPostAd = null;
		mAPIPostAdHolder = listener;
	}

	/**
	 * @see jp.dradelio.kateneshufooappli.api.APIBase#onResponse(java.lang.Exception, java.lang.String)
	 */
	@Override
	protected void onResponse( Exception e, String result ){
		if ( e == null ) {
			// タスク実行
			new XmlPaserTask().execute(result);
		} else if ( mAPIPostAdHolder != null ) {
			mAPIPostAdHolder.postAdContentsDidLoad(e, mAdList);
		}
	}

	/**
	 * SAXパーサ実装クラス
	 */
	private class XmlParser extends XmlParserBase {
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);

			// Opening a notice starts a new entry and leaves the text buffer alone. Any other tag
			// empties the shared buffer, so endElement reads only that element's own text.
			if( "noticeContent".endsWith(localName) ){
				mPostAd = new PostAd();
			}else{
				mStringBuilder.setLength(0);
			}
		}
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			super.endElement(uri, localName, qName);
			if( "noticeContent".endsWith(localName) ){
				if( mPostAd != null
						&& mPostAd.getPublishStartTime() != null
						&& mPostAd.getUrl() != null
						&& mPostAd.getLastModified() != null )
				{
					// 情報が全て設定されていたら、情報追加
					mAdList.add(mPostAd);
				}

			}else if("publishStartTime".endsWith(localName)){
				if( mPostAd != null ){
					String at = mStringBuilder.toString();
					SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPAN);
					try {
						Date day = df.parse(at);
						mPostAd.setPublishStartTime(day);
					} catch (ParseException e) {
						mPostAd = null;
					}
				}
			}else if("contentURI".endsWith(localName)){
				if( mPostAd != null ){
					try {
						String urlStr = mStringBuilder.toString();
						mPostAd.setUrl(urlStr);
						Date lastModified = null;
					    if (TextUtils.isEmpty(urlStr)){
							// An empty URL gets the epoch as its last-modified date, so the entry
							// can still pass the completeness check. Otherwise PostAdLogic
							// supplies the date, and a null date later keeps the entry out of
							// mAdList.
							lastModified = new Date(0);
						}else {
							PostAdLogic logic = new PostAdLogic();
							lastModified = logic.getLastModified(new URL(urlStr));
						}

						mPostAd.setLastModified(lastModified);
					} catch (MalformedURLException e1) {
						mPostAd = null;
					}
				}
			}
		}
	}

	/**
	 * 非同期Task
	 */
	private class XmlPaserTask extends ConCurrentTask<String, Void> {

		@Override
		protected Void doInBackground(String... params) {
			String xml = params[0];
			// XMLの解析
			XmlParser parser = new XmlParser();
			// The parser's returned exception, or null, goes to the holder along with every entry
			// added before a failure, sorted in PostAd's natural order.
			mException = parser.doSaxPaser(xml);
			if( mAPIPostAdHolder != null ){
				Collections.sort(mAdList);
				mAPIPostAdHolder.postAdContentsDidLoad(mException, mAdList);
			}
			return null;
		}
	}
}
