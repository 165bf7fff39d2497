/*
 * Loads one shop's detail XML, either from a disc cache or from the network, and parses the shop
 * data and its chirashi entries. The entries are written in one bulk insert, and the result is
 * reported to an APIShopHolder. start picks the source: a non-empty cache entry is parsed and
 * reported synchronously through onResponse; otherwise doAPI calls apiBaseDidLoad with the
 * downloaded XML, which is saved to the cache when requested and then parsed. The inner SAX parser
 * writes into this object's public fields and copies the current shop values into each new
 * Chirashi. mDidLoadingException carries a parse or insert failure to onResponse.
 */
package quaretia.api;

import android.content.Context;
import android.os.Handler;

import java.net.MalformedURLException;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import quaretia.dao.QuaretiaDBAccessor;
import quaretia.entities.Chirashi;
import quaretia.entities.CrossAd;
import quaretia.util.Common;
import quaretia.util.StringUtils;

public class APIShop extends APIBase implements APIBase.APIBaseHolder {

	public interface APIShopHolder {
		public void endAPIShop(APIShop apiShop, Exception e);
	}

	private APIShopHolder mAPIShopHolder;
	/**
	 * Last parse or bulk-insert failure; onResponse reports it when no request error is given.
	 */
	public Exception mDidLoadingException;

	public String shopId_;
	public String shopName_;
	public String categoryId_;
	/**
	 * 1 when the shop's newShop text is exactly "true", else 0.
	 */
	public int newShop_;
	public String zipCode_ ;
	public String address_ ;
	public String tel_ ;
	public String url_ ;
	public double lat_ ;
	public double lng_ ;
	public String groupId_ ;
	public int coupon_;
	public int chirashiIndex_;
	public int minichira_;
	public int tpoint_;


	public String searchShopId_;
	/**
	 * Passed to QuaretiaDBAccessor.clearChirashis on construction and converted through
	 * Common.changeSearchType for each parsed Chirashi.
	 */
	public int searchType_;

	public Chirashi chirashi_;
	public ArrayList<Chirashi> mChirashiList;
	/**
	 * Number of chirashi elements closed since the last info element started.
	 */
	public int available_;
	/**
	 * Holds one of the SECTION_ constants. It changes only when an info, shop or chirashi element
	 * starts, so end tags are routed by whichever of these started most recently.
	 */
	public int section_;
	public CrossAd crossAd_;

	private Context mContext;
	/**
	 * Sent as the version query parameter.
	 */
	private int shopInfoVer_ = 1;
	private APIDiscCache apiDiscCache;
	/**
	 * When set, start reads the cache first and a network response is saved to it; the flag is
	 * cleared after one use.
	 */
	private boolean cacheFlg = false;

	private static final int SECTION_INFO = 1;
	private static final int SECTION_SHOP = 2;
	private static final int SECTION_CHIRASHI = 3;
	private static final int SECTION_CROSSS = 4;

	private final String KEY_INFO = "info";
	private final String KEY_SHOP = "shop";
	private final String KEY_CHIRASHI = "chirashi";
	private final String KEY_CROSSSHUFOO = "crossshufoo";

	private final String KEY_ID = "id";
	private final String KEY_NAME = "name";
	private final String KEY_CATEGORY_ID = "categoryId";
	private final String KEY_NEW_SHOP = "newShop";
	private final String KEY_ZIP_CODE = "zipcode";
	private final String KEY_ADDRESS = "address";
	private final String KEY_TEL = "tel";
	private final String KEY_HP_URL = "hpUrl";
	private final String KEY_LAT = "lat";
	private final String KEY_LNG = "lng";
	private final String KEY_COUPON = "coupon";
	private final String KEY_T_POINT = "tpoint";
	private final String KEY_MINICHIRA = "minichira";
	private final String KEY_GROUP_ID = "groupId";

	private final String KEY_TITLE = "title";
	private final String KEY_PUBLISH_SART_TIME = "publishStartTime";
	private final String KEY_PUBLISH_END_TIME = "publishEndTime";
	private final String KEY_PUBLISH_DISPLAY_TIME = "publishDisplayTime";
	private final String KEY_TIME_SHOW_PERMIT = "timeShowPermit";
	private final String KEY_CONTENT_URI = "contentURI";
	private final String KEY_CONTENT_ID = "contentId";
	private final String KEY_TICKER = "ticker";
	private final String KEY_TODAY_LIMIT = "todayLimit";
	private final String KEY_TODAY_END = "todayEnd";
	private final String KEY_NEW = "new";

	private final String KEY_ADVID = "advId";
	private final String KEY_IMAGE_URL = "imageUrl";
	private final String KEY_LINK_URL = "linkUrl";

	public APIShop(Context context, APIShopHolder aAPIShopHolder,
			String aShopId, String aShopName, int aSearchType) {
		mAPIShopHolder = aAPIShopHolder;
		searchShopId_ = aShopId;
		searchType_ = aSearchType;
		mContext = context;
		// Stored chirashis for this search type are cleared as soon as the object is built, before
		// any request is made.
		QuaretiaDBAccessor.clearChirashis(aSearchType);
	}

	public APIShop(Context context, APIShopHolder aAPIShopHolder,
			String aShopId, int aSearchType) {
		mAPIShopHolder = aAPIShopHolder;
		searchShopId_ = aShopId;
		searchType_ = aSearchType;
		mContext = context;
		QuaretiaDBAccessor.clearChirashis(aSearchType);
	}

	public void setContext(Context context){
		mContext = context;
	}

	public void setCacheFlag(boolean cacheFlg){
		this.cacheFlg = cacheFlg;
	}

	public void start() throws MalformedURLException {
		// A fresh list on each call, so each load inserts only the entries it parsed.
		mChirashiList = new ArrayList<Chirashi>();
		String url = String
				.format(
						"http://www.flyer-api.example/api/smartphone/shopDetailXML.php?shopId=%s&version=%s&tpoint=true&site=96&allianceId=tpoint",
						searchShopId_, shopInfoVer_);
		if(cacheFlg){
			apiDiscCache = new APIDiscCache(mContext);
			String cacheXml = apiDiscCache.getCache(searchShopId_);
			// An empty or missing cache entry falls through to the network request.
			if (StringUtils.isNotEmpty(cacheXml)) {
				mDidLoadingException = new XmlParser().doSaxPaser(cacheXml);
				if (mDidLoadingException == null && mChirashiList.size() > 0 ) {
					try {
						Chirashi.bulkInsert(mChirashiList);
					} catch (RuntimeException ex) {
						mDidLoadingException = ex;
					}
				}
				// Here the holder is notified synchronously on the caller's thread. Passing null
				// makes onResponse report mDidLoadingException instead.
				this.onResponse(null, cacheXml);
				cacheFlg = false;
				return;
			}
		}
		// This object is its own APIBaseHolder, so the downloaded XML arrives in apiBaseDidLoad.
		this.doAPI(this, url);
	}

	/**
	 * Parses caller-supplied XML without touching the cache or the database. The shared
	 * mChirashiList is pointed at a new list so the parser fills it, and null is returned if
	 * parsing failed.
	 */
	public final ArrayList<Chirashi> parseXML(String urlCache) {
		ArrayList<Chirashi> mAPIChirashiList = new ArrayList<Chirashi>();

		mChirashiList = mAPIChirashiList;
		mDidLoadingException = new XmlParser().doSaxPaser(urlCache);
		
		if (mDidLoadingException != null) {
			return null;
		}
		return mAPIChirashiList;
	}

	public void apiBaseDidLoad(final String xml, final Exception e) {
		if (e != null) {
			final APIShop self = this;
			(new Handler(mContext.getMainLooper())).post(new Runnable() {
				public void run() {
					if (APIShop.this.mAPIShopHolder != null) {
						APIShop.this.mAPIShopHolder.endAPIShop(
								self, e);
					}
				}
			});
		} else {
			// The raw XML is cached before parsing, so a response that then fails to parse is
			// still stored.
			if(cacheFlg){
				apiDiscCache.saveCache(searchShopId_, xml);
				cacheFlg = false;
			}
			mDidLoadingException = new XmlParser().doSaxPaser(xml);
			// Entries are inserted only when parsing succeeded and found at least one chirashi; a
			// RuntimeException from the insert becomes the reported error.
			if (mDidLoadingException == null && mChirashiList.size() > 0 ) {
				try {
					Chirashi.bulkInsert(mChirashiList);
				} catch (RuntimeException ex) {
					mDidLoadingException = ex;
				}
			}
		}
	}

	@Override
	protected void onResponse(Exception e, String xml) {
		// A request error takes precedence; otherwise any parse or insert error is reported.
		if (e == null) {
			e = mDidLoadingException;
		}
		if (mAPIShopHolder != null) {
			mAPIShopHolder.endAPIShop(
					this, e);
		}
	}

	private class XmlParser extends XmlParserBase {
		@Override
		public void startElement(String uri, String localname, String qname,
				Attributes atts) throws SAXException {
			super.startElement(uri, localname, qname, atts);

			// info resets the chirashi count. shop clears the fields that get copied into
			// chirashis, but zipCode_, address_, tel_, url_, lat_ and lng_ keep values from an
			// earlier shop.
			if (KEY_INFO.equals(localname)) {
				section_ = SECTION_INFO;
				available_ = 0;
			} else if (KEY_SHOP.equals(localname)) {
				section_ = SECTION_SHOP;
				shopId_ = null;
				shopName_ = null;
				categoryId_ = null;
				newShop_ = 0;
				coupon_ = 0;
				chirashiIndex_ = 0;
				minichira_ = 0;
				groupId_ = null;
				tpoint_  =  0;
			} else if (KEY_CHIRASHI.equals(localname)) {
				section_ = SECTION_CHIRASHI;
				// Each chirashi takes a snapshot of the shop fields read so far, so the shop's
				// elements must come before its chirashi elements in the document.
				chirashi_ = new Chirashi();
				chirashi_.searchType_ = Common.changeSearchType(searchType_);
				chirashi_.shopId_ = shopId_;
				chirashi_.shopName_ = shopName_;
				chirashi_.categoryId_ = categoryId_;
				chirashi_.newShop_ = newShop_;
				chirashi_.coupon_ = coupon_;
				chirashi_.groupId_ = groupId_;
				chirashi_.minichira_ = minichira_;
				chirashi_.tpoint_ = tpoint_;
			}

			// Clearing on every start tag means each end tag sees only the text since its own
			// start.
			mStringBuilder.setLength(0);
		}

		@Override
		public void endElement(String uri, String localname, String qname)
				throws SAXException {
			super.endElement(uri, localname, qname);

			if (SECTION_SHOP == section_) {
				if (KEY_ID.equals(localname)) {
					shopId_ = mStringBuilder.toString();
				} else if (KEY_NAME.equals(localname)) {
					shopName_ = mStringBuilder.toString();
				} else if (KEY_CATEGORY_ID.equals(localname)) {
					categoryId_ = mStringBuilder.toString();
				} else if (KEY_NEW_SHOP.equals(localname)) {
					// Only the exact lowercase text "true" counts; "True" or "1" gives 0.
					if ("true".equals(mStringBuilder.toString())) {
						newShop_ = 1;
					} else {
						newShop_ = 0;
					}
				} else if (KEY_ZIP_CODE.equals(localname)) {
					zipCode_ = mStringBuilder.toString();
				} else if (KEY_ADDRESS.equals(localname)) {
					address_ = mStringBuilder.toString();
				} else if (KEY_TEL.equals(localname)) {
					tel_ = mStringBuilder.toString();
				} else if (KEY_HP_URL.equals(localname)) {
					url_ = mStringBuilder.toString();
				} else if (KEY_LAT.equals(localname)) {
					// An empty lat or lng keeps the previous value instead of failing in
					// Double.valueOf.
					if (mStringBuilder.length() > 0) {
						lat_ = Double.valueOf(mStringBuilder.toString());
					}
				} else if (KEY_LNG.equals(localname)) {
					if (mStringBuilder.length() > 0) {
						lng_ = Double.valueOf(mStringBuilder.toString());
					}
				} else if (KEY_COUPON.equals(localname)) {
					// Integer.valueOf throws NumberFormatException for empty or non-numeric
					// coupon, tpoint or minichira text, and that exception leaves endElement.
					coupon_ = Integer.valueOf(mStringBuilder.toString());
				} else if (KEY_T_POINT.equals(localname)) {
					tpoint_ = Integer.valueOf(mStringBuilder.toString());
				} else if (KEY_MINICHIRA.equals(localname)) {
					minichira_ = Integer.valueOf(mStringBuilder.toString());
				} else if (KEY_GROUP_ID.equals(localname)) {
					groupId_ = mStringBuilder.toString();
				}
			} else if (SECTION_CHIRASHI == section_) {
				if (KEY_ID.equals(localname)) {
					chirashi_.id_ = mStringBuilder.toString();
				} else if (KEY_TITLE.equals(localname)) {
					chirashi_.title_ = mStringBuilder.toString();
				} else if (KEY_PUBLISH_SART_TIME.equals(localname)) {
					chirashi_.publishStartTime_ = mStringBuilder.toString();
				} else if (KEY_PUBLISH_END_TIME.equals(localname)) {
					chirashi_.publishEndTime_ = mStringBuilder.toString();
				} else if (KEY_PUBLISH_DISPLAY_TIME.equals(localname)) {
					chirashi_.publishDisplayTime_ = mStringBuilder.toString();
				} else if (KEY_TIME_SHOW_PERMIT.equals(localname)) {
					// Boolean.valueOf ignores case, so "TRUE" also gives 1; any other text leaves
					// timeShowPermit_ unchanged.
					boolean isShow = Boolean.valueOf(mStringBuilder.toString());
					if (isShow) {
						chirashi_.timeShowPermit_ = 1;
					}
				} else if (KEY_CONTENT_URI.equals(localname)) {
					chirashi_.contentURI_ = mStringBuilder.toString();
					// The thumbnail path is appended directly, so for example "c/12/" gives
					// "c/12/index/img/thumb/thumb_l.jpg".
					chirashi_.thumb_ = chirashi_.contentURI_
							+ "index/img/thumb/thumb_l.jpg";
				} else if (KEY_CONTENT_ID.equals(localname)) {
					chirashi_.contentId_ = mStringBuilder.toString();
				} else if (KEY_TICKER.equals(localname)) {
					String ticker = mStringBuilder.toString();
					// todayLimit maps to 1, todayEnd to 2 and new to 3; any other ticker text
					// gives 0.
					chirashi_.ticker_ = 0;
					if (KEY_TODAY_LIMIT.equals(ticker)) {
						chirashi_.ticker_ = 1;
					} else if (KEY_TODAY_END.equals(ticker)) {
						chirashi_.ticker_ = 2;
					} else if (KEY_NEW.equals(ticker)) {
						chirashi_.ticker_ = 3;
					}
				}
			}

			// Checked outside the section tests, so closing a chirashi appends it and counts it in
			// available_ whatever section_ holds.
			if (KEY_CHIRASHI.equals(localname)) {
				mChirashiList.add(chirashi_);
				available_ += 1;
			}
		}

		private String dateFormat(String date) {
			return date.replaceAll("/", "-");
		}
	}
}
