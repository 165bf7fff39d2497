/*
 * Requests a shop's detail XML for one shop ID and parses it into the shop fields held on this
 * object and a list of Chirashi entries. It stores those entries through Chirashi.bulkInsert and
 * reports to an APIShopHolder. The start method builds the URL. When caching is enabled and a
 * cached body exists, start parses that body and reports at once; otherwise doAPI sends the
 * request with this object as its own APIBaseHolder, and apiBaseDidLoad saves, parses and inserts
 * the body. Parse and insert failures are kept in mDidLoadingException and surface through
 * onResponse. XmlParser tracks the current section in section_ and copies the current shop values
 * into each new Chirashi.
 */
package jp.dradelio.kateneshufooappli.api;

import quaretia.api.XmlParserBase;
import android.content.Context;
import android.os.Handler;

import java.net.MalformedURLException;
import java.util.ArrayList;

import jp.dradelio.kateneshufooappli.BaseFragmentActivity;
import jp.dradelio.kateneshufooappli.dao.QuaretiaDBAccessor;
import jp.dradelio.kateneshufooappli.entities.Chirashi;
import jp.dradelio.kateneshufooappli.entities.CrossAd;
import jp.dradelio.kateneshufooappli.util.Common;

import lib.asp.quaretia.net.kateneviewer.viewer.iviewer.IApiShopOfViewer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import quaretia.util.StringUtils;

public class APIShop extends APIBase implements APIBase.APIBaseHolder, IApiShopOfViewer {

	/**
	 * Receives endAPIShop; when it is null, results are not reported.
	 */
	private APIShopHolder mAPIShopHolder;
	
	/** 広告アイテム */
	public CrossAd crossAd_;
	
	// 初期化情報
	public String searchShopId_;
	public int searchType_;
	
	/**
	 * Sent as the version query parameter of the request URL.
	 */
	private int shopInfoVer_ = 1;
	
	// 取得情報
	public double lat_;
	public double lng_;
	public int available_;
	public String shopId_;
	public String shopName_;
	public String categoryId_;
	public String zipCode_;
	public String address_;
	public String tel_;
	public String url_;
	public int coupon_;
	public int minichira_;
	public String groupId_;
	public int tpoint_;
	
	// shopInfo
	private static final int SECTION_INFO = 1;
	// shop
	private static final int SECTION_SHOP = 2;
	// chirashi
	private static final int SECTION_CHIRASHI = 3;
	
	// セクション
	public int section_;

	// consts
	private final String KEY_INFO = "info";
	private final String KEY_SHOP = "shop";
	private final String KEY_CHIRASHI = "chirashi";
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

	public int newShop_;

	// コンテキスト
	private Context mContext;
	
	/** チラシリスト */
	public ArrayList<Chirashi> mChirashiList;
	/**
	 * Holds the parse or insert failure of the latest load; onResponse reports it when it is given
	 * no exception of its own.
	 */
	public Exception mDidLoadingException;
	/** チラシ */
	public Chirashi chirashi_;
	public int chirashiIndex_;
	
	// キャッシュフラグ
	private boolean cacheFlg = false;
	/**
	 * Created in start only when caching is on, and used by apiBaseDidLoad to save the fetched
	 * body.
	 */
	private APIDiscCache apiDiscCache;

	/**
	 * Constructing the object already clears the stored chirashi records for searchType, before
	 * any request is made.
	 */
	public APIShop(Context context, APIShopHolder holder, String shopId, int searchType) {
		this.mAPIShopHolder = holder;
		this.searchShopId_ = shopId;
		this.searchType_ = searchType;
		this.mContext = context;
		// 前回のチラシ情報を破棄する
		QuaretiaDBAccessor.clearChirashis(searchType);
	} 
	
	/**
	 * This form sets neither the holder nor the context. The cache and the failure path in
	 * apiBaseDidLoad both need mContext, so setContext must be called before they run, and without
	 * a holder no result is reported.
	 */
	public APIShop(BaseFragmentActivity activity, String shopId, int searchType) {
		this.searchShopId_ = shopId;
		this.searchType_ = searchType;
		// 前回のチラシ情報を破棄する
		QuaretiaDBAccessor.clearChirashis(searchType);
	}
	
	// 第3引数の文字列は使用しない
	public APIShop(Context context, APIShopHolder holder, String shopId, String option, int searchType) {
		this(context, holder, shopId, searchType);
	}
	
	public void setContext(Context con) {
		this.mContext = con;
	}
	
	/**
	 * チラシキャッシュ有効フラグを設定する
	 * @param flg true:キャッシュ有効化 false:キャッシュ無効化
	 */
	public void setCacheFlag(boolean flg) {
		// The flag is one-shot: start clears it after a cache hit and apiBaseDidLoad clears it
		// after saving, so the next start goes back to the network.
		this.cacheFlg = flg;
	}
		
	/**
	 * リクエストの発行
	 * @throws MalformedURLException 
	 */
	public void start() throws MalformedURLException {
		// A new list is created per request because the parser appends to it and bulkInsert stores
		// all of its entries.
		mChirashiList = new ArrayList<Chirashi>();
		String url = "https://www.quaretia.net/api/smartphone/shopDetailXML.php?shopId=%s&version=%s&tpoint=false&site=96&allianceId=katene";
		// The shop ID and shopInfoVer_ fill the two %s slots in that order.
		url = String.format(url, searchShopId_, shopInfoVer_);
		
		if(cacheFlg) {
			apiDiscCache = new APIDiscCache(mContext);
			String response = apiDiscCache.getCache(searchShopId_);
			// An empty or missing cached body falls through to the network request.
			if(StringUtils.isNotEmpty(response)) {
				mDidLoadingException = new XmlParser().doSaxPaser(response);
				// Entries are inserted only when parsing succeeded and produced at least one. A
				// RuntimeException from the insert replaces the load error so that it is reported.
				if(mDidLoadingException == null && mChirashiList.size() > 0) {
					try {
						Chirashi.bulkInsert(mChirashiList);
					} catch (RuntimeException ex) {
						mDidLoadingException = ex;
					}
				}
				// disk cacheから読んだ場合は(APIBase経由せず)直接呼ぶ
				onResponse(null, response);
				cacheFlg = false;
				return;
			}
		}

		// This object is passed as the APIBaseHolder, so the response arrives in apiBaseDidLoad.
		doAPI(this, url);
	}
	
	@Override
	public void apiBaseDidLoad(final String response, final Exception e) {
		if(e != null) {
			// 失敗
			final APIShop self = this;
			// The failure is posted to the main looper of mContext, so endAPIShop runs on that
			// thread rather than the one delivering the response.
			new Handler(mContext.getMainLooper()).post(new Runnable() {
				public void run() {
					if(mAPIShopHolder != null) mAPIShopHolder.endAPIShop(self, e);
				}
			});
			return;
		}
		
		// Reached only when caching was requested but start found no cached body, so the fresh
		// body is stored under the shop ID for the next cached start.
		if(cacheFlg) {
			apiDiscCache.saveCache(searchShopId_, response);
			cacheFlg = false;
		}
		// パース
		mDidLoadingException = new XmlParser().doSaxPaser(response);
		if(mDidLoadingException == null && mChirashiList.size() > 0) {
			try {
				Chirashi.bulkInsert(mChirashiList);
			} catch (RuntimeException ex) {
				mDidLoadingException = ex;
			}
		}
	}
	
	@Override
	protected void onResponse(Exception e, String response) {
		final APIShop self = this;
		// A null exception from the request falls back to the parse or insert failure recorded
		// earlier.
		if(e == null) e = mDidLoadingException;
		final Exception ex = e;
		if(mAPIShopHolder != null) mAPIShopHolder.endAPIShop(self, ex);
	}
	
	/**
	 * XMLを解析する
	 * @return null エラー発生時<br>ArrayList(size=0) 0件<br>
	 */
	public final ArrayList<Chirashi> parseXML(String xmlstring) {
		// Parses without inserting and without notifying the holder. It returns the list the
		// parser filled: null on error, possibly empty otherwise.
		mChirashiList = new ArrayList<Chirashi>();
		mDidLoadingException = new XmlParser().doSaxPaser(xmlstring);

		if(mDidLoadingException != null) return null;

		return mChirashiList;
	}
	
	/**
	 * 
	 * @ClassName: XmlParser
	 * @Description: XML解析
	 * 
	 */
	private class XmlParser extends XmlParserBase {

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);
			// Sections switch on start tags only and stay set until the next info, shop or
			// chirashi start. An element that follows a closed chirashi is therefore still read as
			// chirashi data.
			if(KEY_INFO.equals(localName)) {
				section_ = SECTION_INFO;
				available_ = 0;
			}
			else if(KEY_SHOP.equals(localName)) {
				// Only these shop values are reset per shop. Zip code, address, phone, URL and
				// coordinates keep their earlier values when a later shop omits them.
				section_ = SECTION_SHOP;
				shopId_ = null;
				shopName_ = null;
				categoryId_ = null;
				newShop_ = 0;
				coupon_ = 0;
				chirashiIndex_ = 0;
				minichira_ = 0;
				groupId_ = null;
				tpoint_ = 0;
			}
			else if(KEY_CHIRASHI.equals(localName)) {
				section_ = SECTION_CHIRASHI;
				// A chirashi copies the shop values as they stand when it opens, so shop fields
				// must come before their chirashi elements to be carried over.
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
			// Clearing on every start tag means endElement sees only text collected since the most
			// recent opening tag.
			mStringBuilder.setLength(0);
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			super.endElement(uri, localName, qName);
			if(SECTION_SHOP == section_) {
				if(KEY_ID.equals(localName)) {
					shopId_ = mStringBuilder.toString();
				}
				else if(KEY_NAME.equals(localName)) {
					shopName_ = mStringBuilder.toString();
				}
				else if(KEY_CATEGORY_ID.equals(localName)) {
					categoryId_ = mStringBuilder.toString();
				}
				else if(KEY_NEW_SHOP.equals(localName)) {
					if("true".equals(mStringBuilder.toString())) {
						newShop_ = 1;
					}
					else {
						newShop_ = 0;
					}					
				}
				else if(KEY_ZIP_CODE.equals(localName)) {
					zipCode_ = mStringBuilder.toString();
				}
				else if(KEY_ADDRESS.equals(localName)) {
					address_ = mStringBuilder.toString();
				}
				else if(KEY_TEL.equals(localName)) {
					tel_ = mStringBuilder.toString();
				}
				else if(KEY_HP_URL.equals(localName)) {
					url_ = mStringBuilder.toString();
				}
				else if(KEY_LAT.equals(localName)) {
					// An empty lat or lng leaves the previous coordinate unchanged instead of
					// being parsed.
					if(mStringBuilder.length() > 0) {
						lat_ = Double.valueOf(mStringBuilder.toString());
					}
				}
				else if(KEY_LNG.equals(localName)) {
					if(mStringBuilder.length() > 0) {
						lng_ = Double.valueOf(mStringBuilder.toString());
					}
				}
				else if(KEY_COUPON.equals(localName)) {
					// Coupon, tpoint and minichira are read as decimal integers with
					// Integer.valueOf.
					coupon_ = Integer.valueOf(mStringBuilder.toString());
				} else if(KEY_T_POINT.equals(localName)) {
					tpoint_ = Integer.valueOf(mStringBuilder.toString());
				} else if(KEY_MINICHIRA.equals(localName)) {
					minichira_ = Integer.valueOf(mStringBuilder.toString());
				} else if(KEY_GROUP_ID.equals(localName)) {
					groupId_ = mStringBuilder.toString();
				}

			}
			else if(SECTION_CHIRASHI == section_) {
				if(KEY_ID.equals(localName)) {
					chirashi_.id_ = mStringBuilder.toString();
				} else if(KEY_TITLE.equals(localName)) {
					chirashi_.title_ = mStringBuilder.toString();
				} else if(KEY_PUBLISH_SART_TIME.equals(localName)) {
					chirashi_.publishStartTime_ = mStringBuilder.toString();
				} else if(KEY_PUBLISH_END_TIME.equals(localName)) {
					chirashi_.publishEndTime_ = mStringBuilder.toString();
				} else if(KEY_PUBLISH_DISPLAY_TIME.equals(localName)) {
					chirashi_.publishDisplayTime_ = mStringBuilder.toString();
				} else if(KEY_TIME_SHOW_PERMIT.equals(localName)) {
					// Boolean.valueOf accepts "true" in any letter case and sets 1; any other text
					// leaves timeShowPermit_ as it was.
					if(Boolean.valueOf(mStringBuilder.toString())) {
						chirashi_.timeShowPermit_ = 1;
					}
				} else if(KEY_CONTENT_URI.equals(localName)) {
					chirashi_.contentURI_ = mStringBuilder.toString();
					// The thumbnail path is appended with no separator added, so a contentURI of
					// "c/" yields "c/index/img/thumb/thumb_l.jpg".
					chirashi_.thumb_ = chirashi_.contentURI_ + "index/img/thumb/thumb_l.jpg";
				} else if(KEY_CONTENT_ID.equals(localName)) {
					chirashi_.contentId_ = mStringBuilder.toString();
				} else if(KEY_TICKER.equals(localName)) {
					String ticker = mStringBuilder.toString();
					// 該当なしは0
					chirashi_.ticker_ = 0;
					// The ticker maps todayLimit to 1, todayEnd to 2 and new to 3.
					if(KEY_TODAY_LIMIT.equals(ticker)) {
						chirashi_.ticker_ = 1;
					} else if(KEY_TODAY_END.equals(ticker)) {
						chirashi_.ticker_ = 2;
					} else if(KEY_NEW.equals(ticker)) {
						chirashi_.ticker_ = 3;
					}
				}
			}
			// This is checked outside the section chain, so each closing chirashi tag appends the
			// entry and raises available_. That field counts chirashis since the last info start.
			if(KEY_CHIRASHI.equals(localName)) {
				mChirashiList.add(chirashi_);
				available_++;
			}
		}
	}
	
	public interface APIShopHolder {
		public void endAPIShop(APIShop obj, Exception e);
	}

	/**
	 * Exposes crossAd_ through the viewer interface as is.
	 */
	@Override
	public Object getCrossAd() {
		return crossAd_;
	}

}
