/*
 * Requests ads for posting and turns the XML reply into a sorted list for a holder callback. The
 * base class calls onResponse: on an error the holder gets the exception at once, and on success
 * the XML goes to an AsyncTask. There a SAX parser creates a PostAd at each noticeContent start,
 * fills its start time and URL (plus a last-modified date from PostAdLogic) from child elements,
 * and keeps only complete ads. All of this shares the mPostAd, mAdList and mException fields.
 */
package quaretia.api;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import quaretia.entities.PostAd;
import quaretia.logic.PostAdLogic;

/**
 *
 * 投稿用の広告をサーバーにリクエストするためのクラスです。
 *
 */
public class APIPostAd extends APIBase {

	/**
	 * The holder may be null; results are then parsed but never delivered.
	 */
	public APIPostAd(final APIPostAdHolder holder) {
		mPostAd = null;
		mAPIPostAdHolder = holder;
	}

	/**
	 * APIPostAd の応答があった場合にコールバックで呼び出されるインターフェースです。
	 */
	public interface APIPostAdHolder {
		/**
		 * API 通信が完了した場合にコールバックされるとき、このメソッドが呼ばれます。
		 * 
		 * @param e
		 *            例外が発生した場合、その例外データ。null であれば、成功。
		 * @param postAdList
		 *            取得された PostAd のリスト。
		 */
		void postAdContentsDidLoad(Exception e, List<PostAd> postAdList);
	}

	/** このインスタンスの保持者のインターフェース */
	private APIPostAdHolder mAPIPostAdHolder;

	/** XML をパースして得られた例外オブジェクト */
	private Exception mException;

	/** XML をパースして得られた PostAd インスタンス */
	private PostAd mPostAd;

	/** XML をパースして得られた PostAd インスタンスのリスト */
	private List<PostAd> mAdList = new ArrayList<PostAd>();

	/**
	 * API 通信が完了したという通知をします。
	 * 
	 * @param e
	 *            例外が発生した場合、その例外データ。null であれば、成功。
	 * @param responseString
	 *            API 応答結果の文字列。
	 */
	@Override
	protected void onResponse(final Exception e, final String responseString) {
		if (e == null) {
			// XML のパースを実行
			new XmlPaserTask().execute(responseString);
		} else if (mAPIPostAdHolder != null) {
			// On the error path no parsing runs, and the list is passed as it stands.
			mAPIPostAdHolder.postAdContentsDidLoad(e, mAdList);
		}
	}

	/**
	 * XML をパースする小さなクラスです。
	 */
	private class XmlPaserTask extends AsyncTask<String, Void, Void> {

		/**
		 * XML をパースする処理です。
		 */
		@Override
		protected Void doInBackground(final String... params) {
			// Only the first argument is read.
			String xml = params[0];

			// PostAd 用の XML フォーマットをパースする、実装クラス。
			XmlParser xmlParser = new XmlParser();

			// Whatever doSaxPaser returns is stored and handed to the holder unchanged.
			mException = xmlParser.doSaxPaser(xml);
			if (mAPIPostAdHolder != null) {
				// リストをソートする
				Collections.sort(mAdList);
				// The callback runs on the background thread inside doInBackground, not on the UI
				// thread; sorting uses PostAd's natural ordering.
				mAPIPostAdHolder.postAdContentsDidLoad(mException, mAdList);
			}
			return null;
		}
	}

	/**
	 * XmlParserBase を実装した PostAd XML フォーマット用のパーサです。
	 */
	private class XmlParser extends XmlParserBase {
		@Override
		public void startElement(final String uri, final String localName, final String name,
			final Attributes attributes) throws SAXException {

			super.startElement(uri, localName, name, attributes);

			// endsWith is true for any suffix of "noticeContent", e.g. "Content", so such elements
			// also start a new ad.
			if ("noticeContent".endsWith(localName)) {
				mPostAd = new PostAd();
			} else {
				// Clearing at each other element start leaves only that element's text for
				// endElement.
				mStringBuilder.setLength(0);
			}
		}

		@Override
		public void endElement(final String uri, final String localName, final String name)
			throws SAXException {

			super.endElement(uri, localName, name);

			if ("noticeContent".endsWith(localName)) {
				// An ad is kept only if its start time, URL and last-modified date are all set; an
				// earlier parse failure has already nulled it.
				if (mPostAd != null && mPostAd.getPublishStartTime() != null
	                && mPostAd.getUrl() != null && mPostAd.getLastModified() != null) {
					mAdList.add(mPostAd);
				}
			} else if ("publishStartTime".endsWith(localName)) {
				if (mPostAd != null) {
					String value = mStringBuilder.toString();
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
					try {
						Date date = sdf.parse(value);
						mPostAd.setPublishStartTime(date);
					} catch (ParseException e) {
						// Text not matching year/month/day hour:minute:second discards the current
						// ad.
						mPostAd = null;
					}
				}
			} else if ("contentURI".endsWith(localName)) {
				if (mPostAd != null) {

					try {
						String value = mStringBuilder.toString();
						mPostAd.setUrl(value);

						// contentURI から lastModified を取得する
						Date lastModified;
						if (TextUtils.isEmpty(value)) {
							// An empty URI gets epoch Date(0), so the ad still passes the
							// completeness check.
							lastModified = new Date(0);
						} else {
							PostAdLogic postAdLogic = new PostAdLogic();
							lastModified = postAdLogic.getLastModified(new URL(value));
						}
						mPostAd.setLastModified(lastModified);
					} catch (MalformedURLException e) {
						// A malformed URI discards the ad; later child elements skip it because
						// mPostAd is null.
						mPostAd = null;
					}

				}
			}
		}
	}

}
