/*
 * Downloads index/link.xml under a flyer's contentURI_ and builds, for each page number, a list of
 * link regions. Each region is a map of adress, x, y, w and h strings. The viewer reads a page's
 * list through getPageList_. onResponse calls the holder's linkDidLoad once the response is
 * handled, and APIContents passes itself as that holder and uses the call as one of its completion
 * signals.
 */
package jp.dradelio.kateneshufooappli.api;

import quaretia.api.XmlParserBase;
import android.text.TextUtils;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.dradelio.kateneshufooappli.ChirashiViewLinkHolder;
import jp.dradelio.kateneshufooappli.entities.Chirashi;

import lib.asp.quaretia.net.kateneviewer.viewer.iviewer.IApiLinkOfViewer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class APILink extends APIBase implements IApiLinkOfViewer, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Region list for the link element currently being parsed.
     */
    private List<HashMap<String, String>> mPageList;
    /**
     * Maps a page number to its region list. A page with no link element has no entry, so
     * getPageList_ returns null for it.
     */
    private HashMap<Integer, List<HashMap<String, String>>> mLinkList; // <page,mAdressList>

    /**
     * Not serialized, so it is null in a deserialized copy.
     */
    transient ChirashiViewLinkHolder mChirashiViewLinkHolder;

    public String mUrlString;
    private boolean mLinkTagStarted;

    public Chirashi chirashi_;

    public APILink(ChirashiViewLinkHolder holder, Chirashi chirashi) {
        super();
        mChirashiViewLinkHolder = holder;
        chirashi_ = chirashi;
        mUrlString = chirashi_.contentURI_ + "index/link.xml";
        mLinkTagStarted = false;
        mLinkList = new HashMap<>();
    }

    public void start() throws MalformedURLException {
        doAPI(null, mUrlString);
    }

    @Override
    public List<HashMap<String, String>> getPageList_(int page) {
        return mLinkList.get(page);
    }

    @Override
    protected void onResponse(Exception exp, String response) {
        Exception e = exp;
        if (null == exp) {
            // ＦＬＹＥＲから来るＸＭＬに実体参照の&が入っていることがある
            // &#38;に置き換えないとＸＭＬパーサーでとちる
            if (!TextUtils.isEmpty(response)) {
                XmlParser parser = new XmlParser();
                // Every "&" is replaced; for example, "a&b" becomes "a&#38;b", which the parser
                // reads back as "a&b".
                String result = response.replaceAll("&", "&#38;");
                e = parser.doSaxPaser(result);
            }
        }
        // Once any link element has been seen, the parse error is dropped and null is reported. An
        // empty response skips parsing and also reports null, unless the download itself failed.
        if (mLinkTagStarted) {
            mChirashiViewLinkHolder.linkDidLoad(null, chirashi_);
        } else {
            mChirashiViewLinkHolder.linkDidLoad(e, chirashi_);
        }
    }

    private class XmlParser  extends XmlParserBase{
        private int mPage;

        @Override
        public void startElement(String uri, String localName, String name,
                                 Attributes attributes) throws SAXException {
            super.startElement(uri, localName, name, attributes);

            if ("link".equals(localName)) {
                mLinkTagStarted = true;
                mPageList = new ArrayList<>();
                // parseInt throws NumberFormatException when page is missing or is not a number.
                mPage = Integer.parseInt(attributes.getValue("page"));
                return;
            }
            // Elements outside any link element are skipped.
            if (!mLinkTagStarted) {
                return;
            }
            if ("item".equals(localName)) {
                try {
                    // adress属性が無い場合は除外
                    String adress = attributes.getValue("adress");
                    // Only adress values starting with "http" or "tel" are kept. An adress shorter
                    // than four characters makes substring throw, and the empty catch skips that
                    // item.
                    if (adress != null && (adress.substring(0, 4).equals("http") || adress.startsWith("tel"))) {
                        HashMap<String, String> mAdressList = new HashMap<>();
                        mAdressList.put("adress", attributes.getValue("adress"));
                        mAdressList.put("x", attributes.getValue("x"));
                        mAdressList.put("y", attributes.getValue("y"));
                        mAdressList.put("w", attributes.getValue("w"));
                        mAdressList.put("h", attributes.getValue("h"));
                        mPageList.add(mAdressList);
                    }
                } catch (Exception e) {
                }
            }

            mStringBuilder.setLength(0);
        }

        @Override
        public void endElement(String uri, String localName, String name)
                throws SAXException {
            super.endElement(uri, localName, name);

            if ("link".equals(localName)) {
                // A later link element with the same page number replaces the earlier list.
                mLinkList.put(mPage, mPageList);
            }
        }
    }
}
