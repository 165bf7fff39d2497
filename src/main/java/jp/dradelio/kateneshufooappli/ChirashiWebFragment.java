/*
 * A WebView fragment that loads this tab's main page and keeps request cookies in step with the
 * user's location, area, favorites and history. bakeCookies rebuilds those cookie values on
 * resume, before each default load and on each intercepted URL. The default page comes from a
 * one-time "scheme" intent extra, or else from a fixed page. shouldOverrideUrl routes intercepted
 * links: location pages are checked for permissions and GPS, "native" links open search or
 * recommendation modals through callModalFragment, and http/https links reload in place with
 * infeed=on added. Several actions run only when the activity reports page number 2.
 */
package jp.dradelio.kateneshufooappli;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.location.LocationManagerCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

import quaretia.constants.Constants;
import jp.dradelio.kateneshufooappli.dao.FavoriteDao;
import jp.dradelio.kateneshufooappli.dao.HistoryDao;
import jp.dradelio.kateneshufooappli.helper.CookieHelper;
import jp.dradelio.kateneshufooappli.util.AndroidUtils;
import jp.dradelio.kateneshufooappli.util.Common;
import jp.dradelio.kateneshufooappli.util.WebTransitionUtil;
import jp.dradelio.kateneshufooappli.util.WebviewUtil;

import quaretia.entities.MyArea;
import quaretia.logic.DialogLogic;
import quaretia.logic.MyAreaLogic;

/**
 * The page-attachment callbacks are implemented as no-ops at the end of the class.
 */
public class ChirashiWebFragment extends QuaretiaBaseWebFragment implements BaseFragmentActivity.PageAttachmentInterface {

    private static final String TAG = ChirashiWebFragment.class.getSimpleName();

    /**
     * Root view inflated in onCreateView and returned to the framework.
     */
    private View mView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // mPageName is used as the screen name in the screen_view analytics event below.
        mPageName = getString(R.string.log_chirashi_web);

        mView = inflater.inflate(R.layout.layout_header_type_a, container, false);
        setupWebView(mView, R.id.typeAWebViewFrame);

        // failedUrl is set to the same page that doLoadDefaultURL loads when no scheme is pending.
        failedUrl = "https://www.quaretia.net/t/idpwv_katene/android/v1/post_myarea/";

        // The screen view is logged and the page loaded at creation only when the activity reports
        // page number 2; other pages skip both here.
        if (((BaseFragmentActivity) getActivity()).getPageNumber() == 2) {
            Bundle bundle = new Bundle();
            bundle.putString("screen_name", mPageName);
            AnalyticsWebInterface.sendLogEvent(getContext(), "screen_view", bundle);

            loadDefaultURL();
        }

        return mView;
    }

    /**
     * Every cookie value is recomputed from current state, so calling this again is how the
     * WebView sees updated location, area, favorites and history. The cast requires the fragment
     * to be attached to a BaseFragmentActivity.
     */
    private void bakeCookies() {
        FragmentActivity activity = getActivity();
        CookieHelper.setGpsLatLng(((BaseFragmentActivity) activity).location());
        MyArea myArea = new MyAreaLogic().getMyArea(activity);
        // The area goes in as WGS coordinates here, and below as the location returned by
        // getTkyLocation.
        CookieHelper.setMyAreaWgsLatLng(myArea.getLat(), myArea.getLng());
        CookieHelper.setZipCode(myArea.getZipCode());
        Location loc = MyAreaLogic.getTkyLocation(myArea);
        CookieHelper.setMyAreaTkyLatLng(loc.getLatitude(), loc.getLongitude());
        CookieHelper.setFavoriteShop(FavoriteDao.getFavoriteShopIDsOrderByIndexDesc());
        CookieHelper.setHistory(activity, HistoryDao.getChirashiIDs());
        CookieHelper.setSearchHistory(activity);
        CookieHelper.setAppLogin(activity);
        CookieHelper.setPntAuth(Common.getSUID(activity));
    }

    @Override
    public void onResume() {
        super.onResume();

        if (Constants.isDebug) {
            Log.d(TAG, "onResume ");
        }

        // Rebuilt on every resume, so changes made while the fragment was hidden reach the next
        // request.
        bakeCookies();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Fires the tracking script after any result, whatever the request or result code.
        webView.loadUrl("javascript:site_catalyst_track();");
    }

    @Override
    protected void loadDefaultURL() {
        doLoadDefaultURL();
    }

    private void doLoadDefaultURL() {
        // Cookies are baked before loading so the first request already carries them.
        bakeCookies();

        final Intent intent = getActivity().getIntent();
        // The "scheme" flag is cleared after use, so only the first default load after a scheme
        // launch goes to the mapped page, and later reloads fall back to the fixed page.
        if (intent.getBooleanExtra("scheme", false)) {
            // Here key_url_ holds a scheme name such as "postrecent", which parseScheme maps to a
            // page URL.
            String s = parseScheme(intent.getStringExtra("key_url_"));
            webView.addJavascriptInterface(new AnalyticsWebInterface(getContext()), AnalyticsWebInterface.TAG);
            webView.loadUrl(WebviewUtil.appendUri(s, "infeed=on"));
            intent.putExtra("scheme", false);
        } else {
            webView.addJavascriptInterface(new AnalyticsWebInterface(getContext()), AnalyticsWebInterface.TAG);
            webView.loadUrl(WebviewUtil.appendUri("https://www.quaretia.net/t/idpwv_katene/android/v1/post_myarea/", "infeed=on"));
        }
    }

    /**
     * Maps a scheme name to a page URL and returns an empty string for any unmatched name. The two
     * search names also open a modal on top of the search top page, as a side effect, before that
     * page is loaded.
     */
    private String parseScheme(String scheme) {
        String url = "";
        if ("postmyarea".equals(scheme)) {
            url = "http://www.quaretia.net/t/idpwv_katene/android/v1/post_myarea/";
        } else if ("postlocation".equals(scheme)) {
            url = "http://www.quaretia.net/t/idpwv_katene/android/v1/post_location/";
        } else if ("postrecent".equals(scheme)) {
            url = "http://www.quaretia.net/t/idpwv_katene/android/v1/post_list/?type=history";
        } else if ("postsearchtop".equals(scheme)) {
            url = "http://www.quaretia.net/t/idpwv_katene/android/v1/post_search_top/";
        } else if ("searchshop".equals(scheme)) {
            // 検索トップの上に店舗検索のモーダルを開く
            url = "http://www.quaretia.net/t/idpwv_katene/android/v1/post_search_top/";
            // The condition passed on is element 3 of the list that WebTransitionUtil.parseScheme
            // returns for the shop-list template string.
            goPostSearchShop(WebTransitionUtil.parseScheme("http://www.quaretia.net/t/idpwv_katene/android/v1/shoplist/?cn=%s").get(3));
        } else if ("searcharea".equals(scheme)) {
            // 検索トップの上にエリア検索のモーダルを開く
            url = "http://www.quaretia.net/t/idpwv_katene/android/v1/post_search_top/";
            goPostSearchArea(WebTransitionUtil.parseScheme("http://www.quaretia.net/t/idpwv_katene/android/v1/addresslist/?mylat=%f&mylng=%f&cn=%s").get(3));
        }
        return url;
    }

    @Override
    protected void getServerFavoriteListEnded() {
        // Reloads through doLoadDefaultURL directly, while trySyncServerFavListEnded goes through
        // the overridable loadDefaultURL; in this class both reach the same method.
        doLoadDefaultURL();
    }

    @Override
    protected void trySyncServerFavListEnded() {
        loadDefaultURL();
    }

    @Override
    boolean shouldOverrideUrl(WebView view, String url, ArrayList<String> schemes) {
        // 位置情報の利用設定がオフの場合
        if (url.contains("http://www.quaretia.net/t/idpwv_katene/android/v1/post_location/") && !AndroidUtils.isSomeAccessLocationEnabled()) {
            Toast.makeText(getActivity(), R.string.permission_request_location_setting, Toast.LENGTH_LONG).show();
            return true;
        }

        // Cookies are refreshed for every URL that gets past the check above, so the next request
        // carries current values.
        bakeCookies();

        if (url.equals("resync://")) {
            loadDefaultURL();
            return true;
        }

        // Indices into schemes: 1 is the scheme, 2 the category, 3 the value and 4 a second-level
        // category; index 0 is read below as the whole URL.
        final String scheme = schemes.get(1); // http or native
        final String category = schemes.get(2); // キーとValueに分岐する場合
        final String value = schemes.get(3);
		final String category2 = schemes.get(4); //２段階目のキーとValueに分岐する場合

        // 位置情報を使うページの場合
        if (value.contains("post_location")) {
            LocationManager manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            // 位置情報の利用設定が両方オフの場合、または端末の位置情報設定がオフの場合
            if (!AndroidUtils.isAccessFineLocationEnabled() && !AndroidUtils.isAccessCoarseLocationEnabled()
                    || !LocationManagerCompat.isLocationEnabled(manager)) {
                Toast.makeText(getActivity(), R.string.permission_request_location_setting, Toast.LENGTH_LONG).show();
                return true;
            }
            final BaseFragmentActivity parentActivity = (BaseFragmentActivity) getActivity();
            // Without a cached location, a fetch is requested and the cookies are rebaked right
            // away.
            if (parentActivity != null && parentActivity.location() == null) {
                parentActivity.getLocation();
                bakeCookies();
            }
            // When the GPS check fails, a non-cancelable dialog consumes the URL. Close does
            // nothing, and the retry button runs this method again with the same arguments, which
            // can show the dialog again.
            if (!AndroidUtils.checkGpsStatus(getActivity())) {
                try {
                    final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setMessage(R.string.gps_error_message)
                            .setPositiveButton(R.string.button_name_close, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // 閉じる
                                }
                            }).setNegativeButton(R.string.reget_button_label, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    shouldOverrideUrl(view, url, schemes);
                                }
                            }).create();
                    alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.setCancelable(false);
                    alertDialog.show();
                    DialogLogic.addReference(alertDialog);
                    return true;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        // アプリ内遷移
        if (scheme.equals("native")) {
            if (category.equals("searchshop")) {
                goPostSearchShop(value);
                return true;
            } else if (category.equals("searcharea")) {
                goPostSearchArea(value);
                return true;
            } else if (category.equals("searchcategory")) {
                goPostSearchCategory(value,category2);
                return true;
			} else if (category.equals("chirashirecd")) {
                String url_recirashi_title = schemes.get(0);
                int index_slash = url_recirashi_title.indexOf("chirashirecd/");
                String title_ = url_recirashi_title.substring(index_slash + 13);
                callModalFragment(title_, "", true, "recommended");
                return true;
            } else if (category.equals("searchhistorydelete")) {
                // Clears the stored search history, then asks the page to redraw it.
                CookieHelper.clearSearchHistory(getActivity());
                reloadSearchHistory();
                return true;
            }
        } else if (scheme.equals("http") || scheme.equals("https")) {
            // Web links load in this same WebView with infeed=on appended rather than opening a
            // modal.
            view.loadUrl(WebviewUtil.appendUri(url, "infeed=on"));
            return true;
        }

        // Unrecognised native categories and other schemes return false, leaving the URL to
        // default handling.
        return false;
    }

    private void goPostSearchShop(String condition2) {
        final String url = String.format("http://www.quaretia.net/t/idpwv_katene/android/v1/shoplist/?cn=%s", condition2);
        // Of the three search modals, only the shop search hides the back button; all three use
        // the tag "search", so they share one back-stack name.
        callModalFragment(url, "\u5e97\u8217\u540d\u304b\u3089", false, "search");
        AnalyticsWebInterface.sendActionClickLogEvent(getActivity(), AnalyticsWebInterface.TapEvent.SEARCH_SHOP);
    }

    private void goPostSearchArea(String condition2) {
        MyArea myArea = new MyAreaLogic().getMyArea(getActivity());
        // %f writes each coordinate with six decimals, so 35.5 becomes "35.500000".
        final String url = String.format("http://www.quaretia.net/t/idpwv_katene/android/v1/addresslist/?mylat=%f&mylng=%f&cn=%s", myArea.getLat(), myArea.getLng(), condition2);
        callModalFragment(url, "\u30a8\u30ea\u30a2\u304b\u3089", true, "search");
        AnalyticsWebInterface.sendActionClickLogEvent(getActivity(), AnalyticsWebInterface.TapEvent.SEARCH_AREA);
    }

    private void goPostSearchCategory(String condition2,String condition3) {
        final String url = String.format("http://www.quaretia.net/t/idpwv_katene/android/v1/categorylist/%s/", condition2);
        callModalFragment(url, "\u30ab\u30c6\u30b4\u30ea\u304b\u3089", true, "search");
        // The category flag is set on the activity intent after the modal has been added.
        getActivity().getIntent().putExtra("key_category_search_", true);
        AnalyticsWebInterface.sendActionClickLogEvent(getActivity(), AnalyticsWebInterface.TapEvent.SEARCH_CATEGORY);
    }

    public final void reloadSearchHistory() {
        // Runs only when the activity reports page number 2, so the back-stack listener's call
        // does nothing on other pages.
        if (((BaseFragmentActivity) getActivity()).getPageNumber() == 2) { // CAUTION: magic number
            webView.loadUrl("javascript:search_top_rewrite();");
        }
    }

    @Override
    boolean willJsAlert(WebView view, String url, String message, JsResult result) {
        // Returns false for every alert.
        return false;
    }

    @Override
    void willReceivedTitle(WebView view, String title) {

    }

    @Override
    protected void loadJSTrack() {
        // call javascript
        if (((BaseFragmentActivity)getActivity()).getPageNumber() == 2) { // CAUTION: magic number
            webView.loadUrl("javascript:site_catalyst_track();");
        }
    }

    @Override
    void willPageFinished(WebView view, String url) {
        // Nop
    }

    @Override
    void willPageStarted(WebView view, String url, Bitmap favicon) {
        // Nop
    }

    @Override
    public void pictureUpdateDidLoad() {
        // Nop
    }

    @Override
    public void sendAnalyticsScreenViewDidLoad(int position) {
        // Nop
    }
}
