/*
 * Hosts the "other" tab: a web page plus native routes to settings screens and to in-app web pages
 * for about, usage, terms, contact and licenses. Requests come from two sides, the launching
 * intent's "scheme" extras read in onCreateView and links tapped in the page read in
 * shouldOverrideUrl, and both lead to the same call*Activity helpers or to BaseFragmentActivity
 * methods. The page is loaded only while the activity reports page number 4, both on view creation
 * and on every onStart, and the app-login cookie is set again on each resume.
 */
package jp.dradelio.kateneshufooappli;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;

import java.util.ArrayList;

import jp.dradelio.kateneshufooappli.helper.CookieHelper;

import quaretia.util.AndroidUtil;

public class OtherWebFragment extends QuaretiaBaseWebFragment implements BaseFragmentActivity.PageAttachmentInterface {
    private View mView;

    public OtherWebFragment() {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mView = inflater.inflate(R.layout.layout_header_type_d, container, false);
        // INVISIBLE hides the back button but keeps its layout space, so the title stays where it
        // is.
        mView.findViewById(R.id.titleBarBack).setVisibility(View.INVISIBLE);
        AndroidUtil.setText(mView.findViewById(R.id.titleBarWeb), getString(R.string.log_other));
        this.setupWebView(this.mView, R.id.typeDWebViewFrame);
        // Set to the same page that loadDefaultURL loads.
        this.failedUrl = "https://app-portal.example/quaretia/app/2017/other_Android_v2.html";

        BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();
        // Scheme extras are honoured only when this tab is the activity's current page; otherwise
        // the flag stays set in the intent.
        if(activity.getPageNumber() == 4) {
            Bundle bundle = activity.getIntent().getExtras();
            if (bundle != null) {
                if (bundle.getBoolean("scheme", false)) {
                    this.parseScheme(bundle);
                    // Clearing the flag in the activity's intent stops the same request being
                    // handled again when the view is recreated.
                    activity.getIntent().putExtra("scheme", false);
                }
            }
            // Runs after parseScheme, so the default page is requested even when a key already
            // opened another screen or loaded "othertop".
            loadDefaultURL();
        }
        return this.mView;
    }

    protected void loadDefaultURL() {
        webView.loadUrl("https://app-portal.example/quaretia/app/2017/other_Android_v2.html");
    }
    public void pictureUpdateDidLoad() {
    }

    /**
     * Maps the "key_url_" extra to a screen; the extra must be present, since equals is called on
     * it directly. Unknown keys are logged and fall back to the default page.
     */
    private final void parseScheme(Bundle bundle) {
        String key = bundle.getString("key_url_");
        boolean isSetting = false;
        if (key.equals("othertop")) {
            this.webView.loadUrl("https://app-portal.example/quaretia/app/2017/other_Android_v2.html");
        } else if (key.equals("othersetting")) {
            ((BaseFragmentActivity) getActivity()).callSettingFragment();
        } else if (key.equals("setmyarea")) {
            // Each "set..." key first opens its own settings sub-screen, then the settings
            // fragment is called once after the chain; "othersetting" calls it directly without
            // the flag.
            isSetting = true;
            ((BaseFragmentActivity) getActivity()).goSetMyArea();
        } else if (key.equals("setfavmanage")) {
            isSetting = true;
            String shopId = bundle.getString("shopid", "");
            ((BaseFragmentActivity) getActivity()).goSetFavManage(shopId);
        } else if (key.equals("settoday")) {
            isSetting = true;
            ((BaseFragmentActivity) getActivity()).goSetToday();
        } else if (key.equals("settomorrow")) {
            isSetting = true;
            ((BaseFragmentActivity) getActivity()).goSetTomorrow();
        } else if (key.equals("setfavinfo")) {
            isSetting = true;
            ((BaseFragmentActivity) getActivity()).goSetFavInfo();
        } else if (key.equals("setmini")) {
            isSetting = true;
            ((BaseFragmentActivity) getActivity()).goSetMini();
        } else if (key.equals("setallinfo")) {
            isSetting = true;
            ((BaseFragmentActivity) getActivity()).goSetInfo();
        } else if (key.equals("otherabout")) {
            this.callAboutActivity();
        } else if (key.equals("otherusage")) {
            this.callUsageActivity();
        } else if (key.equals("otheragree")) {
            this.callAgreeActivity();
        } else if (key.equals("othercontact")) {
            this.callContactActivity();
        } else if (key.equals("otherlicense")) {
            this.callLicenseActivity();
        } else {
            Log.w("scheme_parser", "parse error:" + key);
            this.webView.loadUrl("https://app-portal.example/quaretia/app/2017/other_Android_v2.html");
        }

        // For example, "settoday" runs goSetToday and then callSettingFragment here, in that
        // order.
        if (isSetting) {
            ((BaseFragmentActivity) getActivity()).callSettingFragment();
        }

    }

    public void sendAnalyticsScreenViewDidLoad(int tabNo) {
        AnalyticsWebInterface.sendScreenView(this.getActivity(), AnalyticsWebInterface.ScreenViewEvent.OTHER);
    }

    /**
     * Returns true when the link was handled natively and false to let the page load. The list
     * needs at least five elements, since index 4 is read first and index 3 only when no
     * "page=..." value matched.
     */
    boolean shouldOverrideUrl(WebView view, String url, ArrayList<String> a) {
        String page = a.get(4);
        if( page.equals("page=othersetting") ) {
            ((BaseFragmentActivity)this.getActivity()).callSettingFragment();
            return true;
        } else if( page.equals("page=otherabout") ) {
            this.callAboutActivity();
            return true;
        } else if( page.equals("page=otherusage") ) {
            this.callUsageActivity();
            return true;
        } else if( page.equals("page=otheragree") ) {
            this.callAgreeActivity();
            return true;
        } else if( page.equals("page=othercontact") ) {
            this.callContactActivity();
            return true;
        } else if( page.equals("page=otherlicense") ) {
            this.callLicenseActivity();
            return true;
        } else {
            // Fallback for links whose element 3 names the about page, which opens the native
            // about screen like "page=otherabout".
            String old = a.get(3);
            if( old.contains("about_android.html")) {
                this.callAboutActivity();
                return true;
            }
        }

        return false;
    }

    private final void callAboutActivity() {
        // Each call* helper starts WebControllerActivity with request code 0 and then logs its own
        // tap event; they differ only in URL, "web_key" (about 1, agree 2, usage 3, contact 4,
        // license 6) and display code.
        final Intent intent = new Intent(this.getActivity(), WebControllerActivity.class);
        intent.putExtra("web_url", "https://app-portal.example/quaretia/app/2017/about_app_v2.html");
        intent.putExtra("web_key", 1);
        intent.putExtra("web_disp_code", "100");
        this.startActivityForResult(intent, 0);
        AnalyticsWebInterface.sendActionClickLogEvent(this.getActivity(), AnalyticsWebInterface.TapEvent.ABOUT_CLUB);
    }

    private final void callUsageActivity() {
        final Intent intent = new Intent(this.getActivity(), WebControllerActivity.class);
        intent.putExtra("web_url", "https://app-portal.example/quaretia/app/use.html");
        intent.putExtra("web_key", 3);
        intent.putExtra("web_disp_code", "100");
        this.startActivityForResult(intent, 0);
        AnalyticsWebInterface.sendActionClickLogEvent(this.getActivity(), AnalyticsWebInterface.TapEvent.USAGE);
    }

    private final void callAgreeActivity() {
        final Intent intent = new Intent(this.getActivity(), WebControllerActivity.class);
        intent.putExtra("web_url", "https://app-portal.example/quaretia/app/terms_Android_v2.html");
        intent.putExtra("web_key", 2);
        intent.putExtra("web_disp_code", "100");
        this.startActivityForResult(intent, 0);
        AnalyticsWebInterface.sendActionClickLogEvent(this.getActivity(), AnalyticsWebInterface.TapEvent.AGREE);
    }

    private final void callContactActivity() {
        final Intent intent = new Intent(this.getActivity(), WebControllerActivity.class);
        intent.putExtra("web_url", "https://app-portal.example/quaretia/app/contact.html");
        intent.putExtra("web_key", 4);
        // The contact page is the only one that passes display code "106" rather than "100".
        intent.putExtra("web_disp_code", "106");
        this.startActivityForResult(intent, 0);
        AnalyticsWebInterface.sendActionClickLogEvent(this.getActivity(), AnalyticsWebInterface.TapEvent.CONTACT);
    }

    private final void callLicenseActivity() {
        final Intent intent = new Intent(this.getActivity(), WebControllerActivity.class);
        intent.putExtra("web_url", "https://app-portal.example/quaretia/app/2017/license_Android_v2.html");
        intent.putExtra("web_key", 6);
        intent.putExtra("web_disp_code", "100");
        this.startActivityForResult(intent, 0);
        AnalyticsWebInterface.sendActionClickLogEvent(this.getActivity(), AnalyticsWebInterface.TapEvent.LICENSE);
    }

    public void onStart() {
        super.onStart();
        BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();
        // The fragment may be detached, in which case getActivity returns null and nothing is
        // reloaded.
        if(activity != null) {
            // The default page is reloaded on every start while this tab is current, not only on
            // the first.
            if(activity.getPageNumber() == 4) {
                this.loadDefaultURL();
            }
        }
    }

    public void onResume() {
        super.onResume();
        // Runs on each resume so the login cookie is set before the page's next request.
        CookieHelper.setAppLogin(this.getActivity());
    }

    @Override
    boolean willJsAlert(WebView view, String url, String message, JsResult result) {
        return false;
    }

    @Override
    void willPageFinished(WebView view, String url) {}

    @Override
    void willPageStarted(WebView view, String url, Bitmap favicon) {}

    @Override
    void willReceivedTitle(WebView view, String title) {}

    @Override
    protected void loadJSTrack() {}

}
