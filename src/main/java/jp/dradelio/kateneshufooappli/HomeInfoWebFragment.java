/*
 * Shows a home web page in a WebView under a header bar, with a URL built from the stored area's
 * coordinates, suid, favorite shop IDs, coid and an optional anchor read from the activity intent.
 * Loading waits until the hosting activity reports page number 3. Until then a background thread
 * polls every 100 ms, and onDestroyView clears the thread field to stop it. The page hands JSON
 * back through the "android" JS interface, which fills the my-area and favorite content lists.
 * shouldOverrideUrl later passes those lists to callViewer and routes other custom URLs to the
 * mini page modal or the shop-info fragment, reusing back stack entries when they exist.
 */
package jp.dradelio.kateneshufooappli;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

import jp.dradelio.kateneshufooappli.api.QuaretiaHomeChirashiJSON;
import quaretia.constants.Constants;
import jp.dradelio.kateneshufooappli.dao.FavoriteDao;
import jp.dradelio.kateneshufooappli.entities.Content;
import jp.dradelio.kateneshufooappli.util.AndroidUtils;
import jp.dradelio.kateneshufooappli.util.Common;
import quaretia.util.Logger;

import org.json.JSONException;

import quaretia.entities.MyArea;
import quaretia.logic.LoginStatus;
import quaretia.logic.MyAreaLogic;
import quaretia.util.AndroidUtil;

public class HomeInfoWebFragment extends QuaretiaBaseWebFragment {

    private static final String TAG = "HomeInfoWebFragment";

    /**
     * Created in the field initializer, so it is bound to the looper of the thread that constructs
     * the fragment; the polling thread posts loadDefaultURL back through it so the WebView is not
     * touched from the background thread.
     */
    private Handler mHandler = new Handler();

    protected LinearLayout mHeaderLayout;

    private View mView;

    /**
     * Written by JsRelay on the JS bridge thread and read by shouldOverrideUrl; it stays null
     * until the page reports, and becomes null again after a parse failure.
     */
    private ArrayList<Content> mMyAreaContentList;

    private ArrayList<Content> mFavoriteContentList;

    private String mMyLat;

    private String mMyLng;

    /**
     * Volatile because the UI thread writes it (onDestroyView, the posted runnable) while the
     * polling thread reads it; setting it to null is the only stop signal the loop checks.
     */
    private volatile Thread mThreadViewPagerCheck;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mPageName = getString(R.string.log_home_info_web);
        mView = inflater.inflate(R.layout.layout_header_type_d, container, false);

        mHeaderLayout = (LinearLayout) mView.findViewById(R.id.titleBarForWeb);
        mHeaderLayout.setVisibility(View.VISIBLE);
        mView.findViewById(R.id.dummyView).setVisibility(View.GONE);
        mView.findViewById(R.id.titleBarBack).setVisibility(View.INVISIBLE);
        AndroidUtil.setText(mView.findViewById(R.id.titleBarWeb), getString(R.string.log_home_info_web));
        webView.addJavascriptInterface(new AnalyticsWebInterface(getContext()), AnalyticsWebInterface.TAG);
        setupWebView(mView, R.id.typeDWebViewFrame);

        // The inherited failedUrl gets the bare home page address, without the query string that
        // doLoadDefaultURL adds.
        failedUrl = "https://www.quaretia.net/t/allianceapp/homeInfo/home";
        String shopIdFromPush = getActivity().getIntent().getStringExtra("shopidfrompush");
        // A non-empty "shopidfrompush" extra immediately opens that shop's mini page as a modal
        // tagged "minichira"; the home page load below still goes ahead.
        if (shopIdFromPush != null && !shopIdFromPush.isEmpty()) {
            // Push通知からショップ詳細指定の場合
            ((CallingModalActivity) getActivity()).callModalFragment(String.format("https://www.quaretia.net/t/miniwv/posts/shop/%s/KateneUser/alliance", shopIdFromPush), getString(R.string.log_minichirashi_web), true, "minichira");
        }

        // Either loads now or defers loading until the pager shows page 3, so the URL is built
        // only when this page is the current one.
        checkViewPagerAttach();

        return mView;
    }

    private void checkViewPagerAttach() {
        final BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();
        // 3が切り替わった状態かをチェックする。
        if (3 != activity.getPageNumber()) {
            mThreadViewPagerCheck = new Thread(new Runnable() {
                public void run() {
                    // Polls every 100 ms. The loop ends either when the page becomes 3 or when
                    // onDestroyView sets the field to null.
                    while (null != mThreadViewPagerCheck) {
                        if (3 == activity.getPageNumber()) {
                            // ループを抜ける。
                            break;
                        }
                        Common.trySleep(100);
                    }
                    // Tells the two loop exits apart: a null field means the view was destroyed,
                    // so nothing is posted and nothing is loaded.
                    if (null == mThreadViewPagerCheck) {
                        // viewが消えたスレッドを終了する。
                        return;
                    }
                    mHandler.post(new Runnable() {
                        public void run() {
                            // Clears the field on the handler's thread to mark the wait as
                            // finished before loading.
                            mThreadViewPagerCheck = null;
                            loadDefaultURL();
                        }
                    });
                }
            });
            mThreadViewPagerCheck.start();
        } else {
            loadDefaultURL();
        }
    }

    /**
     * Converts the stored area's coordinates to strings by concatenation. With no activity or no
     * stored area both values become empty, so the URL carries "myarea_lat=&myarea_lng=".
     */
    private void initLocationData() {
        // 自己位置を取得しておきます

        MyArea myArea = null;
        if (getActivity() != null) {
            MyAreaLogic myAreaLogic = new MyAreaLogic();
            myArea = myAreaLogic.getMyArea(getActivity());
        }

        if (myArea != null) {
            mMyLat = myArea.getLat() + "";
            mMyLng = myArea.getLng() + "";
        } else {
            mMyLat = "";
            mMyLng = "";
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }


    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the polling thread, so it never posts a load for a view that no longer exists.
        mThreadViewPagerCheck = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void loadDefaultURL() {
        doLoadDefaultURL();
    }

    /**
     * Rebuilds the whole query on every call, re-reading the location, favorites and login each
     * time. With lat 35.0, lng 135.0, no favorites, no coid and anchor "news", the suffix is
     * "?allianceId=katene&device=android&myarea_lat=35.0&myarea_lng=135.0&suid=<suid>&favshops=&coid=#news".
     */
    private final void doLoadDefaultURL() {
        StringBuilder builder = new StringBuilder();
        builder.append("https://www.quaretia.net/t/allianceapp/homeInfo/home");

        builder.append("?allianceId=katene");
        String device = "&device=android";
        builder.append(device);

        // 自己位置のセット
        initLocationData();
        builder.append("&" + "myarea_lat" + "=" + mMyLat);
        builder.append("&" + "myarea_lng" + "=" + mMyLng);

        builder.append("&" + "suid" + "=" + Common.getSUID(getContext()));

        // お気に入り設定
        String favShopIds = FavoriteDao.getFavoriteShopIdParams("|");
        // An empty favorites result still appends the key, with no value.
        favShopIds = "&" + "favshops" + "=" + (favShopIds.isEmpty() ? "" : favShopIds);
        builder.append(favShopIds);

        // 会員設定
        String coid = LoginStatus.getInstance().getTlsc(getContext());
        // A null coid becomes an empty value, so the key is always present.
        coid = "&" + "coid" + "=" + (coid == null ? "" : coid);
        builder.append(coid);

        String point = getActivity().getIntent().getStringExtra("key_location_anchor_type_");
        String anchor = "";
        // The anchor is appended last so that it follows the query string as a URL fragment.
        if (point != null && !point.isEmpty()) {
            anchor = "#" + point;
        }
        builder.append(anchor);

        final String url = builder.toString();
        Logger.debug("load home url:" + url);

        // Registered just before loadUrl, because a WebView exposes a newly added interface only
        // from the next page load on; registering again under the same name replaces the earlier
        // object.
        webView.addJavascriptInterface(new JsRelay(), "android");

        AnalyticsWebInterface.sendScreenView(getActivity(), AnalyticsWebInterface.ScreenViewEvent.QUARETIA_HOME);
        webView.loadUrl(url);
    }

    protected class JsRelay {

        /**
         * Called by the page's script on a WebView background thread. Both lists are parsed from
         * the same JSON, and a JSONException clears both.
         */
        @JavascriptInterface
        public void finishjsongetapihome(final String json) {
            if (Constants.isDebug) {
                Log.d(TAG, json);
            }

            try {

                QuaretiaHomeChirashiJSON quaretiaJson = new QuaretiaHomeChirashiJSON();

                // マイエリアJSONをパース
                mMyAreaContentList = quaretiaJson.jsonToMyAreaArray(json);

                // お気に入りJSONをパース
                mFavoriteContentList = quaretiaJson.jsonToFavoriteArray(json);

            } catch (JSONException e) {
                // Both lists are nulled together, so callViewer never gets one fresh list and one
                // stale list.
                mMyAreaContentList = null;
                mFavoriteContentList = null;
                Logger.error(e);
            }
        }
    }

    @Override
    protected void loadJSTrack() {
        // 未使用

    }

    @Override
    protected void getServerFavoriteListEnded() {
        // This callback calls doLoadDefaultURL directly, while trySyncServerFavListEnded goes
        // through loadDefaultURL; here both end in the same rebuild and reload.
        doLoadDefaultURL();
    }

    @Override
    protected void trySyncServerFavListEnded() {
        loadDefaultURL();
    }

    @Override
    protected void onQuaretiaBaseProgressChanged(WebView view, int newProgress) {
        // Any progress report cancels the load timeout before the base class handles the change.
        timeoutTimerCancel();
        super.onQuaretiaBaseProgressChanged(view, newProgress);
    }

    @Override
    void willPageFinished(WebView view, String url) {

    }

    @Override
    void willPageStarted(WebView view, String url, Bitmap favicon) {

    }

    @Override
    void willReceivedTitle(WebView view, String title) {

    }

    @Override
    boolean willJsAlert(WebView view, String url, String message, JsResult result) {
        return false;
    }

    @Override
    boolean shouldOverrideUrl(WebView view, String url, ArrayList<String> schemeParts) {
        // Checked before schemeParts is indexed; it reloads the home page with freshly built
        // parameters.
        if (url.equals("resync://")) {
            loadDefaultURL();
            return true;
        }
        String scheme = schemeParts.get(1);
        String auth = schemeParts.get(2);
        String path = schemeParts.get(3);
        String query = schemeParts.get(4);

        Logger.debug("home should url:" + url);
        Logger.debug("home should scheme:" + scheme);
        Logger.debug("home should auth:" + auth);
        Logger.debug("home should path:" + path);
        Logger.debug("home should query:" + query);

        CallingModalActivity modalActivity = (CallingModalActivity) getActivity();
        // Any URL containing "native" is consumed, even when auth is not "minichiraopen". Testing
        // this first means such URLs never reach the branches below.
        if (url.contains("native")) {
            if (auth.equals("minichiraopen")) {
                final FragmentManager parentFragmentManager = getParentFragmentManager();
                // If a "minichira" entry is already on the back stack, the top is popped instead
                // of stacking a second one. Otherwise path fills the page URL and the text after
                // "=" in query is passed on; for example, "x=abc" passes "abc".
                if (AndroidUtils.checkBackStackEntry(parentFragmentManager, "minichira")) {
                    // backstackに既にいる場合
                    parentFragmentManager.popBackStack();
                } else {
                    if (modalActivity != null) {
                        // backstackに無い場合は、新しくFragmentを作成と表示を行う
                        modalActivity.callModalFragment(String.format("https://www.quaretia.net/t/miniwv/posts/shop/%s/KateneUser/alliance", path), getString(R.string.log_minichirashi_web), true, "minichira", query.split("=")[1]);
                    }
                }
            }
            return true;
        } else if (url.contains("kateneshufooshopinfo")) {
            final FragmentManager parentFragmentManager = getParentFragmentManager();
            final String shopInfoName = ShopInfoWebFragment.class.getName();
            // Nothing happens when shop info is already on top, but the URL is still consumed.
            if (!AndroidUtils.getBackStackEntryTopName(parentFragmentManager).equals(shopInfoName)) {
                if (AndroidUtils.checkBackStackEntry(parentFragmentManager, shopInfoName)) {
                    // backstackに既にいる場合
                    parentFragmentManager.popBackStack();
                } else {
                    // The shop ID is the same scheme part that was logged as auth.
                    String shopId = schemeParts.get(2);
                    if (modalActivity != null) {
                        // backstackに無い場合は、parentActivity経由でショップ情報へ
                        BaseFragmentActivity parentActivity = (BaseFragmentActivity) modalActivity;
                        parentActivity.callShopInfoFragment(shopId, false);
                    }
                }
            }
            return true;
        } else if (scheme.equals("kateneshufoochirashiinfo")) {
            // お気に入り更新でのチラシ詳細に遷移
            String shopId = schemeParts.get(2);
            // contentsId is the path with its slashes removed; for example, "/123" becomes "123".
            String contentsId = schemeParts.get(3).replace("/", "");

            // The chirashi_to value selects which parsed list goes to the viewer. Any other query
            // is consumed without action.
            if (query.contains("chirashi_to=home_new_fav")) {
                // お気に入りからチラシを起動
                callViewer(contentsId, shopId, mFavoriteContentList);
            } else if (query.contains("chirashi_to=home_new_myarea")) {
                // 自己位置からチラシを起動
                callViewer(contentsId, shopId, mMyAreaContentList);
            }
            return true;
        }

        // Every other URL is left to the default WebView handling.
        return false;
    }
}
