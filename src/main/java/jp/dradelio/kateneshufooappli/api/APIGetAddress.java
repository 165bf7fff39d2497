/*
 * Looks up an address through a geocoding endpoint that returns XML and passes the results to
 * MyAreaActivity.endGetAddressAPI. start() sends one request at a time, guarded by mDownloading,
 * and onResponse clears that guard. The SAX parser tracks which section it is in. It starts a new
 * list at status and a new bean at each result, collects address, short name, latitude and
 * longitude, and appends the bean when its result closes. halt() only sets mCanceled, which makes
 * onResponse skip the activity callback.
 */
package jp.dradelio.kateneshufooappli.api;

import quaretia.api.XmlParserBase;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;

import jp.dradelio.kateneshufooappli.MyAreaActivity;
import jp.dradelio.kateneshufooappli.entities.MapSearchAddressBean;
import quaretia.util.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class APIGetAddress extends APIBase {

    /**
     * Element names that are matched in the geocoding XML.
     */
    private interface Flier {
        String RESULT_SHORT_NAME_JP = "short_name";
        String RESULT_ADDRESS = "formatted_address";
        String RESULT_LAT = "lat";
        String RESULT_LNG = "lng";
        String STATUS = "status";
        String RESULT = "result";
        String LOCATION = "location";
        String BOUNDS = "bounds";
        String VIEWPORT = "viewport";
    }

    /**
     * Set by halt() and cleared when a new search starts. The parser checks it on every element.
     */
    private boolean mCanceled;

    /**
     * mMapSearchAddressBean is the bean for the result being parsed. mMapSearchAddressBeanList
     * holds the finished beans and is replaced each time a status element starts.
     */
    private MapSearchAddressBean mMapSearchAddressBean;
    private ArrayList<MapSearchAddressBean> mMapSearchAddressBeanList;

    private MyAreaActivity mMyAreaActivity = null;
    private String mSearchKeyAddress;
    /**
     * These fields hold the latest values seen, and they are copied into the bean when its result
     * element closes.
     */
    private String mAddress;
    private String mShortName;
    private String mLat;
    private String mLng;

    // 以下parsingに利用
    private static final int GEOCODE_SECTION_TYPE_STATUS = 0;
    private static final int GEOCODE_SECTION_TYPE_RESULT = 1;
    private static final int GEOCODE_SECTION_TYPE_LOCATION = 2;
    private static final int GEOCODE_SECTION_TYPE_VIEWPORT = 3;
    private static final int GEOCODE_SECTION_TYPE_BOUNDS = 4;
    /**
     * Set at each section's start tag and kept until the next one starts. As a result, lat and lng
     * are recorded only under location, not under viewport or bounds.
     */
    private int mSectionType;

    // ジオコードの検索処理中はtrueとします。
    private boolean mDownloading;

    public APIGetAddress(MyAreaActivity myAreaActivity) {
        mMyAreaActivity = myAreaActivity;
        mDownloading = false;
    }

    /**
     * The address is stored even when a request is already running, in which case start returns
     * without sending it.
     */
    public void getAddressData(String address) throws MalformedURLException {
        mSearchKeyAddress = address;
        start();
    }

    public void start() throws MalformedURLException {
        // While a request is in progress, later calls return without sending another one. This flag
        // is cleared when the response arrives.
        if (mDownloading) {
            return;
        }
        mDownloading = true;
        // Cleared so that a halt from an earlier search does not suppress this one.
        mCanceled = false;

        String urlString = "https://www.quaretia.net/t/googlemapsapi/geocoding.php?id=YOUR_QUARETIA_API_ID"
                + "&format=xml&language=ja&address=%s";
        // String.valueOf turns a null address into the text "null" before encoding. URLEncoder
        // writes each non-ASCII character as percent-encoded UTF-8 bytes and a space as "+".
        urlString = String.format(urlString, encodeQueryValue(String.valueOf(mSearchKeyAddress)));

        doAPI(null, urlString);
    }

    private static String encodeQueryValue(String value) throws MalformedURLException {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Wrapped so that start throws only the MalformedURLException it already declares.
            throw new MalformedURLException(e.getMessage());
        }
    }

    /**
     * The request is not aborted. onResponse still clears mDownloading and then skips the activity
     * callback.
     */
    public void halt() {
        mCanceled = true;
    }

    public boolean isHalt() {
        return mCanceled;
    }

    private class XmlParser extends XmlParserBase {
        @Override
        public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
            super.startElement(uri, localName, name, attributes);
            if (true == mCanceled) {
                // スレッドが停止要求されたかチェックします。
                // 停止要求された場合停止します
                Logger.debug("thread interrupted:" + Thread.currentThread());
                Thread.interrupted();
            }

            if (Flier.STATUS.equals(localName)) {
                // status starts a response, so a fresh list is created here before any result is
                // added.
                mSectionType = GEOCODE_SECTION_TYPE_STATUS;

                // オプジェクト初期化
                // 複数地名検索だとArrayListを用意する
                mMapSearchAddressBeanList = new ArrayList<MapSearchAddressBean>();

            } else if (Flier.RESULT.equals(localName)) {
                // Each result gets its own bean, which is filled and added when the element
                // closes.
                mSectionType = GEOCODE_SECTION_TYPE_RESULT;
                // オブジェクト初期化
                mMapSearchAddressBean = new MapSearchAddressBean();

            } else if (Flier.LOCATION.equals(localName)) {
                // 緯度経度情報
                mSectionType = GEOCODE_SECTION_TYPE_LOCATION;

            } else if (Flier.VIEWPORT.equals(localName)) {
                // 東西南北情報
                mSectionType = GEOCODE_SECTION_TYPE_VIEWPORT;

            } else if (Flier.BOUNDS.equals(localName)) {
                // 東西南北情報
                mSectionType = GEOCODE_SECTION_TYPE_BOUNDS;
            }

            mStringBuilder.setLength(0);
        }

        @Override
        public void endElement(String uri, String localName, String name) throws SAXException {
            super.endElement(uri, localName, name);

            if (true == mCanceled) {
                // スレッドが停止要求されたかチェックします。
                // 停止要求された場合停止します
                Thread.interrupted();
            }

            if (GEOCODE_SECTION_TYPE_STATUS == mSectionType) {
                // statusの内容は判定に使用しない
                Flier.STATUS.equals(localName);
            } else if (GEOCODE_SECTION_TYPE_RESULT == mSectionType) {
                if (Flier.RESULT_ADDRESS.equals(localName)) {
                    mAddress = mStringBuilder.toString();
                } else if (Flier.RESULT_SHORT_NAME_JP.equals(localName)) {
                    mShortName = mStringBuilder.toString();
                }
            } else if (GEOCODE_SECTION_TYPE_LOCATION == mSectionType) {
                if (Flier.RESULT_LAT.equals(localName)) {
                    mLat = mStringBuilder.toString();
                } else if (Flier.RESULT_LNG.equals(localName)) {
                    mLng = mStringBuilder.toString();
                }
            }

            // ResultをParseしたらMapSearchAddressBeanへ登録する。
            if (Flier.RESULT.equals(localName)) {
                // Copies the current collected values into the result's bean and appends it to the
                // list.
                mMapSearchAddressBean.setAddress(mAddress);
                mMapSearchAddressBean.setShortName(mShortName);
                mMapSearchAddressBean.setLat(mLat);
                mMapSearchAddressBean.setLng(mLng);

                mMapSearchAddressBeanList.add(mMapSearchAddressBean);
            }
        }
    }


    @Override
    protected void onResponse(Exception exp, String response) {
        // The value returned by doSaxPaser is not checked; whatever was collected is passed on.
        if (null == exp) {
            XmlParser parser = new XmlParser();
            parser.doSaxPaser(response);
        }
        // Cleared before the cancel check, so a halted search still lets the next start send a
        // request.
        mDownloading = false;
        if (mCanceled) {
            return;
        }
        // exp is null after any completed download, even if parsing stopped part way.
        mMyAreaActivity.endGetAddressAPI(mMapSearchAddressBeanList, exp);
    }

}
