/*
 * Loads a flyer's index/contents.xml, its link list and the server time, and tells a weakly held
 * ChirashiViewHolder once all three have finished. start() resets three completion flags and then
 * starts the APILink request, the server time request and the contents request. Each completion
 * callback sets its own flag and calls checkAllLoaded, which goes on only when all three are set,
 * so the requests may finish in any order. The parsed book size, tile size, page count, page style
 * and reading direction then drive the tile and container arithmetic. Containers group pages by
 * page style, and the left and right methods map a container to page indexes.
 */
package jp.dradelio.kateneshufooappli.api;

import quaretia.api.XmlParserBase;
import android.accounts.NetworkErrorException;
import android.graphics.PointF;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.dradelio.kateneshufooappli.ChirashiViewHolder;
import jp.dradelio.kateneshufooappli.ChirashiViewLinkHolder;
import jp.dradelio.kateneshufooappli.entities.Chirashi;

import lib.asp.quaretia.net.kateneviewer.viewer.iviewer.IApiContentsOfViewer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class APIContents extends APIBase implements Serializable, ChirashiViewLinkHolder, APIServerTime.ServerTimeHolder, IApiContentsOfViewer {

    private static final long serialVersionUID = 1L;

    /**
     * Supplies contentURI_ for the request URL, and the publish start and end times that
     * checkAllLoaded compares with the server time.
     */
    public Chirashi chirashi_;

    private APILink mApiLink;

    /**
     * Held weakly so this loader does not keep the holder alive. It is transient, so it is left
     * out of serialization, and checkAllLoaded sets it to null once the holder has been collected.
     */
    transient WeakReference<ChirashiViewHolder> mChirashiViewHolder;

    /**
     * Completion flags, one for each request started in start(). Each flag is set whether its
     * request succeeded or failed, and checkAllLoaded waits until all three are true.
     */
    private boolean mContentsLoaded = false;
    private boolean mLinkLoaded = false;
    private boolean mServerTimeLoaded = false;
    /**
     * Holds the exception from the contents download or its XML parse, or null if there was none.
     */
    private Exception mEndAPIException = null;
    /**
     * Set when a contents element is parsed; checkAllLoaded then reports success whatever
     * mEndAPIException holds.
     */
    private boolean mContentsTagStarted;
    /**
     * Stays null unless the server time request succeeds; a null value at check time is reported
     * as a network error.
     */
    private Date mServerTime = null;

    // index/contents.xml用
    private String mImgPrefix;
    /**
     * True only when the opSpread text is exactly "right". It swaps the left and right pages of
     * two-page containers and reverses which navigation direction is limited.
     */
    private boolean mOpSpreadIsRight;
    private int mTotalPages;
    private int mSliceW;
    private int mSliceH;
    private int mBookW;
    private int mBookH;
    /**
     * Display page style after the parser's conversion: 1 is single pages, 2 is spreads after a
     * single cover page, and 3 pairs pages starting from page 0. It is 0 until contents.xml is
     * parsed.
     */
    private int mPageStyle;
    private int mLink;
    private String mLinkColor;
    private String mLinkStyle;
    /**
     * Holds the number of comma-separated entries in scaleSize, not the scale values themselves.
     */
    private int mScaleSizes;

    public APIContents(ChirashiViewHolder holder, Chirashi chirashi) {
        super();
        mChirashiViewHolder = new WeakReference<>(holder);

        chirashi_ = chirashi;

        // Default that is used when contents.xml has no imgPrefix element.
        mImgPrefix = "index/img/";
    }

    public void start() throws MalformedURLException {
        mContentsLoaded = false;
        mLinkLoaded = false;
        mServerTimeLoaded = false;
        mEndAPIException = null;

        // A new APILink is created on each start, and getAPILink returns the latest one.
        mApiLink = new APILink(this, chirashi_);
        // A synchronous failure counts as finished, so checkAllLoaded is not left waiting for a
        // callback that will not arrive.
        try {
            mApiLink.start();
        } catch (Exception e) {
            mLinkLoaded = true;
        }

        try {
            APIServerTime.getServerTime(this);
        } catch (Exception e) {
            mServerTimeLoaded = true;
        }

        // The file name is appended directly, so contentURI_ must already end with a slash for the
        // path to fall under it.
        String urlStr = chirashi_.contentURI_ + "index/contents.xml";
        // Reset before each request so that a flag left by an earlier parse is not taken as
        // success.
        mContentsTagStarted = false;
        doAPI(null, urlStr);
    }

    @Override
    public Chirashi getChirashi() {
        return chirashi_;
    }

    @Override
    public String getImgPrefix() {
        return mImgPrefix;
    }

    @Override
    public boolean getOpSpreadIsRight() {
        return mOpSpreadIsRight;
    }

    public int getTotalPages() {
        return mTotalPages;
    }

    @Override
    public int getScaleSizes() {
        return mScaleSizes;
    }

    @Override
    public int getBookW() {
        return mBookW;
    }

    @Override
    public int getBookH() {
        return mBookH;
    }

    @Override
    public int getSliceW() {
        return mSliceW;
    }

    @Override
    public int getSliceH() {
        return mSliceH;
    }

    public int getPageStyle() {
        return mPageStyle;
    }

    @Override
    public int getLink() {
        return mLink;
    }

    @Override
    public String getLinkColor() {
        return mLinkColor;
    }

    @Override
    public String getLinkStyle() {
        return mLinkStyle;
    }

    @Override
    public APILink getAPILink() {
        return mApiLink;
    }

    /**
     * スケールごとの横タイル数を取得します。
     * @param scaleSizeIdx 取得するスケールのインデックス
     * @return 横タイル数
     */
    @Override
    public int horizontalTiles(int scaleSizeIdx) {
        // Tile width at a scale is sliceW / scaleSizeIdx, rounded up in the count. For example,
        // bookW 1000, sliceW 256 and index 2 give 1000 / 128 = 7.8, so 8 tiles.
        return (int) Math.ceil((float) mBookW / ((float) mSliceW / scaleSizeIdx));
    }

    /**
     * スケールごとの縦タイル数を取得します。
     * @param scaleSizeIdx 取得するスケールのインデックス
     * @return 縦タイル数
     */
    @Override
    public int verticalTiles(int scaleSizeIdx) {
        return (int) Math.ceil((float) mBookH / ((float) mSliceH / scaleSizeIdx));
    }

    /**
     * スケール100%でのタイルサイズを取得します。
     * @return スケール100%でのタイルサイズ
     */
    @Override
    public PointF sliceSize() {
        return new PointF(mSliceW, mSliceH);
    }

    /**
     * 指定されたスケールでの端の画像サイズを取得します
     * @param scaleSize 取得するスケールのインデックス
     * @return 端の画像サイズ
     */
    @Override
    public PointF endSliceSize(int scaleSize) {
        // Width of the last tile column at this scale. For example, bookW 1000, scale 1 and sliceW
        // 256 give 1000 % 256 = 232.
        float ex = (float) mBookW * scaleSize % (float) mSliceW;
        float ey = (float) mBookH * scaleSize % (float) mSliceH;

        // タイルサイズで割り切れた場合このエリアにタイル画像が無い
        if (0f == ex) {ex = mSliceW;}
        if (0f == ey) {ey = mSliceH;}

        return new PointF(ex, ey);
    }

    /**
     * ページスタイルに合わせて、表示単位のページ数を集計します。
     * @return 表示するページスタイルのページ数
     */
    public int containers() {
        int count = 0;

        // Example: 10 pages give 10 containers in style 1 and 1 + 5 = 6 in style 2. Any other
        // style, including 0 before parsing, gives 0.
        switch (mPageStyle) {
            case 1: // 単ページ
                count = mTotalPages;
                break;
            case 2: // 見開き
                count = 1 + mTotalPages / 2; // 見開き用インデックスページもコンテナに含んでいます
                break;
            case 3: // 単ページの2ページまとめ
                // This is half the page count rounded up; for example, 7 pages give 3 + 1 = 4
                // containers.
                count = (mTotalPages / 2) + (mTotalPages % 2);
                break;
        }

        return count;
    }

    /**
     * 指定したコンテナのページ数を求めます。
     * @param containerIndex 計算を行いたいコンテナのインデックス
     * @return ページ数
     */
    @Override
    public int pagesInContainer(int containerIndex) {
        switch (mPageStyle) {
            case 2: // 見開き
                // With 10 pages there are 6 containers: container 0 holds the cover, containers
                // 1–4 hold pairs, and the last one holds only page 9 because the total is even.
                // With 9 pages the last container holds the pair 7–8.
                if (0 == containerIndex || ((containerIndex + 1 == containers()) && (1 != mTotalPages % 2))) {
                    return 1; // 表紙(index 0)と末尾のみ1ページだけ
                } else {
                    return 2;
                }
            case 3: // 単ページの2ページまとめ
                // Example: 7 pages give 4 containers, and container 3 holds only page 6.
                if ((1 == mTotalPages % 2) && (containerIndex + 1 == containers())) {
                    return 1; // ページ総数が奇数の場合、末尾は1ページ
                } else {
                    return 2;
                }
            case 1: // 単ページ
                return 1;
            // Style 0 applies before contents.xml is parsed, so no pages are reported.
            default:
                return 0;
        }
    }

    public int minPageInContainer(int containerIndex) {
        switch (mPageStyle) {
            case 2: // 見開き
                // 見開き用インデックスページを含めたインデックス
                return (containerIndex == 0) ? 0 : ((containerIndex) * 2) -1;
            case 3: // 単ページの2ページまとめ
                // type3はindex0ページがtype2のページ2にあたる
                return containerIndex * 2;
            case 1: // 単ページ
                return containerIndex;
            default:
                return 0;
        }
    }


    /**
     * 指定されたインデックスのコンテナについて、左のページを求めます。
     * オプションに応じて適切なインデックスを返します。
     * @param containerIndex コンテナのインデックス
     * @return ページ番号（0からtotalPagesの間）
     */
    @Override
    public int leftPageInContainer(int containerIndex) {
        int minPage = minPageInContainer(containerIndex);

        // 見開きで先頭の場合は1ページ型になるので圧縮ページで左ページは先頭
        // 見開きで2ページ目以降は2ページ型でオプションに従う
        return (mOpSpreadIsRight && (1 != pagesInContainer(containerIndex))) ? minPage + 1 : minPage;
    }

    /**
     * 指定されたインデックスのコンテナについて、右のページを求めます。
     * オプションに応じて適切なインデックスを返します。
     * @param containerIndex コンテナのインデックス
     * @return ページ番号（0からtotalPagesの間）
     */
    @Override
    public int rightPageInContainer(int containerIndex) {
        int minPage = minPageInContainer(containerIndex);

        // minPageInContaienr()で既に見開きの場合は調整済みのため圧縮ページは左右共に同じ
        return mOpSpreadIsRight ? minPage : minPage + 1;
    }

    /**
     * 指定されたコンテナから左にコンテナがあるかを確認します。
     */
    public boolean canChangeContainerLeft(int containerIndex) {
        // Left-to-right reading refuses moving left at container 0, right-to-left reading at the
        // last container.
        if (containerIndex <= 0 && mOpSpreadIsRight == false) {
            return false;
        }

        // With 5 containers in left-to-right reading, every index above 0 can move left. In
        // right-to-left reading, indexes 0 to 3 can move left but index 4 cannot.
        return ((containers() - 1) > containerIndex) || mOpSpreadIsRight == false;
    }

    /**
     * 指定されたコンテナから右にコンテナがあるかを確認します。
     */
    public boolean canChangeContainerRight(int containerIndex) {
        // This mirrors canChangeContainerLeft: right-to-left reading refuses moving right at
        // container 0, left-to-right reading at the last container.
        if (containerIndex <= 0 && mOpSpreadIsRight == true) {
            return false;
        }

        return ((containers() - 1) > containerIndex) || mOpSpreadIsRight;
    }

    /**
     * SAX handler that copies contents.xml values into the outer object's fields, where they
     * remain for the getters.
     */
    private class XmlParser extends XmlParserBase {
        @Override
        public void startElement(String uri, String localName, String name,
                Attributes attributes) throws SAXException {
            super.startElement(uri, localName, name, attributes);

            if ("contents".equals(localName)) {
                mContentsTagStarted = true;
            } else if ("link".equals(localName)) {
                // Attributes.getValue returns null for a missing attribute, so absent color or
                // style leaves the field null.
                mLinkColor = attributes.getValue("color");
                mLinkStyle = attributes.getValue("style");
            }

            // Cleared at each start tag, so the text read in endElement does not include text from
            // earlier elements.
            mStringBuilder.setLength(0);
        }

        @Override
        public void endElement(String uri, String localName, String name)
                throws SAXException {
            super.endElement(uri, localName, name);
            if (mContentsTagStarted) return;

            if ("imgPrefix".equals(localName)) {
                mImgPrefix = mStringBuilder.toString();
            } else if ("opSpread".equals(localName)) {
                mOpSpreadIsRight = "right".equals(mStringBuilder.toString());
            } else if ("totalPages".equals(localName)) {
                // Integer.valueOf throws NumberFormatException for non-numeric or empty text; the
                // same holds for the other numeric elements.
                mTotalPages = Integer.valueOf(mStringBuilder.toString());
            } else if ("scaleSize".equals(localName)) {
                // Example: "1,2,4" gives 3.
                mScaleSizes = mStringBuilder.toString().split(",").length;
            } else if ("bookW".equals(localName)) {
                mBookW = Integer.valueOf(mStringBuilder.toString());
            } else if ("bookH".equals(localName)) {
                mBookH = Integer.valueOf(mStringBuilder.toString());
            } else if ("sliceW".equals(localName)) {
                mSliceW = Integer.valueOf(mStringBuilder.toString());
            } else if ("sliceH".equals(localName)) {
                mSliceH = Integer.valueOf(mStringBuilder.toString());
            } else if ("pageStyle".equals(localName)) {
                int style = Integer.valueOf(mStringBuilder.toString());
                // XMLのstyle値を表示用のページスタイルに変換
                switch (style) {
                    case 3: mPageStyle = 2; break;
                    case 1: mPageStyle = 1; break;
                    default: mPageStyle = 3; break;
                }
            } else if ("link".equals(localName)) {
                mLink = Integer.valueOf(mStringBuilder.toString());
            }
        }
    }

    // xmlロード完了待ち処理
    @Override
    public void linkDidLoad(Exception exp, Object object) {
        // The link request's exception is not passed on; only its completion matters here.
        mLinkLoaded = true;
        checkAllLoaded();
    }

    @Override
    protected void onResponse(Exception exp, String response) {
        // A download error takes precedence over parsing. Otherwise e holds whatever doSaxPaser
        // returns.
        Exception e = null;
        if (null == exp) {
            XmlParser parser = new XmlParser();
            e = parser.doSaxPaser(response);
        } else {
            e = exp;
        }

        // Set even on failure, so the holder is still notified.
        mContentsLoaded = true;
        mEndAPIException = e;
        checkAllLoaded();
    }

    @Override
    public void serverTimeDidLoad(Exception exp, Date date) {
        if (null == exp) {
            mServerTime = date;
        } else {
            mServerTime = null;
        }

        mServerTimeLoaded = true;
        checkAllLoaded();
    }

    private void checkAllLoaded() {
        // Returns until the contents, link and server time requests have all called back.
        if (!mContentsLoaded || !mLinkLoaded || !mServerTimeLoaded) {
            return;
        }

        ChirashiViewHolder v = mChirashiViewHolder.get();
        // The holder has been collected, so the reference is dropped and nothing is reported.
        if (null == v) {
            mChirashiViewHolder = null;
            return;
        }

        // サーバー時刻判定
        if (null == mServerTime) {
            v.contentsDidLoad(this, new NetworkErrorException("時刻が取得できません"), chirashi_);
            return;
        }

        // The publish times must match this pattern with a 24-hour clock. They are parsed in the
        // device's default time zone, and a string that fails to parse is treated like an expired
        // flyer.
        SimpleDateFormat ft = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPANESE);
        try {
            Date startAt = ft.parse(chirashi_.publishStartTime_);
            Date endAt = ft.parse(chirashi_.publishEndTime_);
            // Both ends are inclusive: a server time equal to startAt or endAt passes.
            if (mServerTime.before(startAt) || endAt.before(mServerTime)) {
                v.onChirashiTimeOver();
                return;
            }
        } catch (ParseException e) {
            v.onChirashiTimeOver();
            return;
        }

        // Seeing a contents element counts as a successful load, whatever the parser returned.
        if (mContentsTagStarted) {
            v.contentsDidLoad(this, null, chirashi_);
        } else {
            v.contentsDidLoad(this, mEndAPIException, chirashi_);
        }
    }
}
