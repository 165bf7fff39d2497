/*
 * Fetches an update-information XML document as soon as the object is built, parses it off the
 * calling thread into UpdateInfoBean entries, and hands the sorted list to the holder. The
 * constructor starts the request through doAPI. A successful response reaches onResponse, which
 * runs XmlPaserTask. Its background step drives XmlParser, whose callbacks fill the shared
 * mUpdateInfoBeanList through the current mUpdateInfoBean, and onPostExecute delivers the result.
 * Every call to the holder is skipped when the holder is null, and request failures are reported
 * with a null list.
 */
package jp.dradelio.kateneshufooappli.api;

import quaretia.api.XmlParserBase;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.dradelio.kateneshufooappli.components.ConCurrentTask;
import jp.dradelio.kateneshufooappli.entities.UpdateInfoBean;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Shufoo更新チェックAPIクラス
 * 
 */
public class APIQuaretiaUpdate extends APIBase {

    /**<H2>コンストラクタ</H2>*/
    public APIQuaretiaUpdate(APIQuaretiaUpdateHolder holder) {
        // The holder and list are assigned before doAPI because the response callbacks read both.
        mAPIQuaretiaUpdateHolder = holder;
        mUpdateInfoBeanList = new ArrayList<UpdateInfoBean>();
        try {
            doAPI(new APIBaseHolder() {
                @Override
                public void apiBaseDidLoad(String response, Exception e) {
                    // Only failures are handled here; a successful body is processed through
                    // onResponse.
                    if (e != null && mAPIQuaretiaUpdateHolder != null) {
                        mAPIQuaretiaUpdateHolder.endQuaretiaUpdate(null, e);
                    }
                }
            }, "https://katene.dradelio.jp/quaretia/app/update_android.xml");
        } catch (MalformedURLException e1) {
        }
    }

    /**
     * On success the raw XML is passed to the parsing task so SAX parsing does not run in this
     * callback; on failure the holder gets a null list with the exception.
     */
    @Override
    protected void onResponse(Exception e, String response) {
        if (e == null) {
            new XmlPaserTask().execute(new String[] {
                response
            });
        } else if (mAPIQuaretiaUpdateHolder != null) {
            mAPIQuaretiaUpdateHolder.endQuaretiaUpdate(null, e);
        }
    }

    /**
     * 
     * @ClassName: XmlParser
     * @Description: XML解析
     * 
     */
    private class XmlParser extends XmlParserBase {

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
                throws SAXException {
            super.startElement(uri, localName, qName, attributes);
            // The match is endsWith on the constant, so an element whose name equals
            // "updateContent" or is a trailing part of it starts a fresh entry. Any other element
            // clears the text buffer so endElement reads only that element's text.
            if (UPDATE_CONTENT.endsWith(localName)) {
                mUpdateInfoBean = new UpdateInfoBean();
            } else {
                mStringBuilder.setLength(0);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            super.endElement(uri, localName, qName);
            // After a bad date sets the entry to null, the remaining fields of that entry are
            // ignored and it is never added, until the next entry start creates a new bean.
            if (mUpdateInfoBean != null) {
                if (UPDATE_START_DATE.endsWith(localName)) {
                    String strSDate = mStringBuilder.toString();
                    // The start date must match year/month/day hour:minute:second with slashes and
                    // a 24-hour clock; any other layout throws ParseException.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss",
                            Locale.JAPANESE);
                    try {
                        Date sDate = sdf.parse(strSDate);
                        mUpdateInfoBean.setUpdateStartDate(sDate);
                    } catch (ParseException e) {
                        // 日付が不正な更新情報は破棄する
                        mUpdateInfoBean = null;
                    }
                } else if (VERSION.endsWith(localName)) {
                    mUpdateInfoBean.setVersion(mStringBuilder.toString());
                } else if (MINIMUM_DEVICE_VERSION.endsWith(localName)) {
                    // The minimum device version is read as a decimal integer with
                    // Integer.parseInt.
                    mUpdateInfoBean.setMinimumDeviceVersion(Integer.parseInt(mStringBuilder
                            .toString()));
                } else if (MUST_UPDATE.endsWith(localName)) {
                    mUpdateInfoBean.setMustUpdate(mStringBuilder.toString());
                } else if (STORE_URL.endsWith(localName)) {
                    mUpdateInfoBean.setStoreUrl(mStringBuilder.toString());
                }
                // This is checked apart from the field chain, so closing a "content" element
                // appends the current entry to the list.
                if (CONTENT.endsWith(localName)) {
                    mUpdateInfoBeanList.add(mUpdateInfoBean);
                }
            }
        }
    }

    /**<H2>変数宣言</H2>*/
    private APIQuaretiaUpdateHolder mAPIQuaretiaUpdateHolder = null;

    /** 更新情報リスト */
    private List<UpdateInfoBean> mUpdateInfoBeanList;

    /** 更新情報Bean */
    private UpdateInfoBean mUpdateInfoBean;

    /**<H2>定数宣言</H2>*/
    private final String UPDATE_CONTENT = "updateContent";
    private final String CONTENT = "content";
    private final String UPDATE_START_DATE = "updateStartDate";
    private final String VERSION = "version";
    private final String MINIMUM_DEVICE_VERSION = "minimumDeviceVersion";
    private final String MUST_UPDATE = "mustUpdate";
    private final String STORE_URL = "storeUrl";

    /**
     * @ClassName: XmlPaserTask
     * @Description: XML解析処理
     */
    private class XmlPaserTask extends ConCurrentTask<String, Exception> {

        /**
         * Returns the parser's exception, or null on success, so onPostExecute can forward it.
         */
        @Override
        protected Exception doInBackground(String... params) {
            String xmlstring = params[0];
            return new XmlParser().doSaxPaser(xmlstring);
        }

        @Override
        protected void onPostExecute(Exception e) {
            super.onPostExecute(e);
            if (mAPIQuaretiaUpdateHolder != null) {
                // An empty list is turned into null, so the holder sees null both for failures and
                // for a response with no entries.
                if (mUpdateInfoBeanList == null || mUpdateInfoBeanList.size() == 0) {
                    mUpdateInfoBeanList = null;
                } else {
                    // Negating the Date comparison gives newest first: for start dates A earlier
                    // than B, compareTo returns a negative value, the product is positive, and B
                    // is placed before A.
                    Collections.sort(mUpdateInfoBeanList, new Comparator<UpdateInfoBean>() {
                        @Override
                        public int compare(UpdateInfoBean obj1, UpdateInfoBean obj2) {
                            // 降順ソート
                            return obj1.getUpdateStartDate().compareTo(obj2.getUpdateStartDate()) * -1;
                        }
                    });
                }
                // The parse exception is passed along with whatever entries were collected before
                // it.
                mAPIQuaretiaUpdateHolder.endQuaretiaUpdate(mUpdateInfoBeanList, e);
            }
        }
    }

    /**
     * @ClassName: APIQuaretiaUpdateHolder
     * @Description: APIQuaretiaUpdateHolderインターフェース
     */
    public interface APIQuaretiaUpdateHolder {
        /**
         * Shufoo端末情報更新チェック終了通知<BR>
         * 
         * @param mUpdateInfoList
         *            端末情報更新チェックレスポンス用リスト
         * @param exception
         *            エクセプション
         */
        public void endQuaretiaUpdate(List<UpdateInfoBean> mUpdateInfoList, Exception exception);
    }
}
