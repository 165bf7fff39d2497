/*
 * Shows a shop's information page in a WebView inside the host activity's fragment stack. The shop
 * id and optional APIContents are read from the host activity's intent, the page is loaded with
 * the encoded id, and screen and shop analytics are sent. The header's close button pops the whole
 * back stack, and its back button pops one entry. Commands from the page are intercepted:
 * minichiraopen opens or closes a modal fragment, and addressopen opens a map location. Results go
 * back to the host through extras on its intent rather than through return values, and cookies are
 * refreshed on each resume.
 */
package jp.dradelio.kateneshufooappli;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

import jp.dradelio.kateneshufooappli.api.APIContents;
import jp.dradelio.kateneshufooappli.dao.FavoriteDao;
import jp.dradelio.kateneshufooappli.helper.CookieHelper;
import jp.dradelio.kateneshufooappli.util.AndroidUtils;

import quaretia.util.AndroidUtil;

public class ShopInfoWebFragment extends QuaretiaBaseWebFragment implements View.OnClickListener {

    private View mView;
    private String mShopId;
    private String mCategoryId;
    /**
     * These two flags are written into the host intent by putExtra after each favorite change.
     */
    private boolean mFavoriteFlag;
    private boolean mUpdateFlag;
    private boolean mCategorySearchFlag;

    /**
     * Key for the shop id in the host activity's intent, not in fragment arguments.
     */
    public static final String KEY_SHOP_ID = "key_name_shop_id_";
    public static final String KEY_CATEGORY_SEARCH = "key_category_search_";

    private APIContents mContents;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        mPageName = getString(R.string.log_shop);
        mView = inflater.inflate(R.layout.layout_header_type_c, container, false);
        mView.setOnClickListener(this);
        setupWebView(mView, R.id.typeCWebViewFrame);
        setupHeader(mView);

        mShopId = getActivity().getIntent().getStringExtra(KEY_SHOP_ID);

        // 渡されたチラシ情報からカテゴリIDを取得する
        mContents = (APIContents) getActivity().getIntent().getSerializableExtra("APIContents");
        // The APIContents extra is optional. Without it mCategoryId stays null and is sent as null
        // to the shop analytics event.
        if (mContents != null) {
            mCategoryId = mContents.chirashi_.categoryId_;
        }

        // カテゴリ検索画面から呼び出された時を判定
        mCategorySearchFlag = getActivity().getIntent().
                getBooleanExtra(KEY_CATEGORY_SEARCH, false);
        // 以降brackの時で判定しないよう、引数のキーカテゴリーをfalseに変えておく
        getActivity().getIntent().putExtra(KEY_CATEGORY_SEARCH, false);


        // start loading
        if (!TextUtils.isEmpty(mShopId)) {
            // Uri.encode escapes the id, so "a b&c" becomes "a%20b%26c". An empty id loads
            // nothing, but analytics are still sent.
            String url = String.format("https://www.quaretia.net/t/idpwv_katene/android/v1/shop_info/?shopId=%s",
                    Uri.encode(mShopId));
            webView.loadUrl(url);
        }

        AnalyticsWebInterface.ScreenViewEvent event = AnalyticsWebInterface.ScreenViewEvent.SHOP_INFO;
        AnalyticsWebInterface.sendScreenView(getActivity(), event);

        AnalyticsWebInterface.sendShopInfoEvent(getActivity(), mCategoryId, mShopId);

        return mView;
    }

    /**
     * The close button is always shown. The back button is shown only when key_backbtn_visible_ is
     * true (the default) and either the host is ViewerActivity or the back stack has entries.
     * INVISIBLE keeps its space in the layout.
     */
    private final void setupHeader(View view) {
        String title = getString(R.string.log_shop);
        AndroidUtil.setText(view.findViewById(R.id.titleBarWeb), title);

        View close_view = view.findViewById(R.id.titleBarClose);
        close_view.setVisibility(View.VISIBLE);
        close_view.setOnClickListener(this);

        View back = view.findViewById(R.id.titleBarBack);

        if (getActivity().getIntent().
                getBooleanExtra("key_backbtn_visible_", true)
                && (getActivity() instanceof ViewerActivity
                || getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0)) {
            back.setVisibility(View.VISIBLE);
            back.setOnClickListener(this);
        } else {
            back.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        int id = v.getId();
        switch (id) {
            case R.id.titleBarClose:
                // finishFlag is set on the host intent before popping, so the host can see it once
                // the stack changes.
                getActivity().getIntent().putExtra(
                        "finishFlag", true);
                // Needs at least one back stack entry. Popping the first entry inclusively removes
                // every fragment added after the base state.
                FragmentManager.BackStackEntry base = fragmentManager.getBackStackEntryAt(0);
                fragmentManager.popBackStack(base.getId(),
                        FragmentManager.POP_BACK_STACK_INCLUSIVE);
                break;
            case R.id.titleBarBack:
                fragmentManager.popBackStack();
                break;
            default:
                break;
        }
    }

    /**
     * Left empty because this fragment loads its page in onCreateView.
     */
    @Override
    protected void loadDefaultURL() {
    }

    @Override
    protected void loadJSTrack() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume so the page sees the current favorite shops and login state.
        bakeCookie();
    }

    private final void bakeCookie() {
        CookieHelper.setFavoriteShop(FavoriteDao
                .getFavoriteShopIDs());
        CookieHelper.setAppLogin(getActivity());
    }

    @Override
    void willReceivedTitle(WebView view, String title) {
    }

    @Override
    void willPageStarted(WebView view, String url, Bitmap favicon) {
    }

    @Override
    void willPageFinished(WebView view, String url) {
    }

    @Override
    boolean willJsAlert(WebView view, String url, String message, JsResult result) {
        return false;
    }

    @Override
    boolean shouldOverrideUrl(WebView view, String url, ArrayList<String> arguments) {
        // Index 1 is the module, 2 the command and 3 the argument, so the list must hold at least
        // four items. The method returns true only for the two native commands handled here.
        String module = arguments.get(1);
        String command = arguments.get(2);
        String jsonArg = arguments.get(3);
        if (module.equals("native")) {
            if (command.equals("minichiraopen")) {
                FragmentManager manager = getFragmentManager();
                // The same command toggles the view: if a "minichira" entry is on the stack, the
                // top entry is popped; otherwise the modal is opened.
                if (AndroidUtils.checkBackStackEntry(manager, "minichira")) {
                    manager.popBackStack();
                } else {
                    String format = String.format(
                            "https://www.quaretia.net/t/miniwv/posts/shop/%s/KateneUser/alliance", Uri.encode(jsonArg));
                    String title = getString(R.string.miniChiraTitle);
                    ((CallingModalActivity) getActivity()).callModalFragment(
                            format,
                            title,
                            true, "minichira");
                }
                return true;
            } else if (command.equals("addressopen")) {
                // Expects "lat,lng". For example, "35.1,139.2" becomes
                // "geo:35.1,139.2?q=35.1,139.2&z=17". Parts after the second are ignored, and
                // fewer than two parts are not handled.
                String[] split = jsonArg.split(",");
                if (split.length < 2) {
                    return false;
                }
                String geoShop = String.format("geo:%s,%s?q=%s,%s&z=17", split[0], split[1], split[0], split[1]);
                openBrowser(geoShop);
                return true;
            }
        }
        return false;
    }

    @Override
    protected final void addFavoriteEnded() {
        // Adding or deleting a favorite both set mUpdateFlag, so the host can tell that a change
        // happened as well as which way it went.
        mFavoriteFlag = true;
        mUpdateFlag = true;
        putExtra();
    }

    @Override
    protected final void deleteFavoriteEnded() {
        mFavoriteFlag = false;
        mUpdateFlag = true;
        putExtra();
    }

    private final void putExtra() {
        // If the fragment is detached, getActivity() returns null and the flags are dropped
        // without error.
        try {
            Intent intent = getActivity().getIntent();
            intent.putExtra("updateFlag", mUpdateFlag);
            intent.putExtra("favoriteFlag", mFavoriteFlag);
        } catch (NullPointerException e) {
        }
    }

    /**
     * Stores the new contents and changeFlag on the host intent, then pops this fragment so that
     * the viewer underneath can pick them up. Returns false only when the activity or its intent
     * is missing.
     */
    @Override
    protected boolean callViewerOnViewer(APIContents apiContents) {
        try {
            FragmentActivity activity = getActivity();
            Intent intent = activity.getIntent();
            intent.putExtra("changeFlag", true);
            intent.putExtra("APIContents", apiContents);
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            fragmentManager.popBackStack();
            return true;
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The screen view is sent again on returning from a started activity, since the page is
        // visible again.
        AnalyticsWebInterface.ScreenViewEvent event = AnalyticsWebInterface.ScreenViewEvent.SHOP_INFO;
        AnalyticsWebInterface.sendScreenView(getActivity(), event);
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
