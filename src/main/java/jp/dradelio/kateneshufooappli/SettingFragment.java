/*
 * Builds and runs the settings screen: it inflates the layout, binds the menu rows to a shared
 * click listener, and shows or hides rows based on the stored my-area and login state. Most rows
 * open a sub-activity for a result; the reset and logout rows open confirmation dialogs instead.
 * On creation it waits on a background thread until the host activity reports page 4, then returns
 * to the main thread to mark the first load and possibly jump once to favorite editing. A
 * confirmed reset runs InitializeTask, which logs out, sends a push init request, wipes cache,
 * preferences and DB, and then relaunches the app. The mProhibitClick flag is a debounce shared by
 * the listener, the dialogs and the lifecycle methods.
 */
package jp.dradelio.kateneshufooappli;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.File;

import jp.dradelio.kateneshufooappli.components.ConCurrentTask;
import quaretia.constants.Constants;
import jp.dradelio.kateneshufooappli.dao.CompatibleDao;
import jp.dradelio.kateneshufooappli.dao.QuaretiaDBAccessor;
import jp.dradelio.kateneshufooappli.helper.CookieHelper;
import jp.dradelio.kateneshufooappli.util.Common;
import jp.dradelio.kateneshufooappli.util.LoginManager;
import jp.dradelio.kateneshufooappli.util.RegistrationUtil;

import quaretia.dao.MyAreaDao;
import quaretia.entities.MyArea;
import quaretia.logic.DMListLogic;
import quaretia.logic.DialogLogic;
import quaretia.logic.LoginStatus;
import quaretia.logic.MyAreaLogic;
import quaretia.util.AndroidUtil;
import quaretia.util.StringUtils;

//「設定・通知」画面
public class SettingFragment extends Fragment implements BaseFragmentActivity.PageAttachmentInterface {

    /**
     * Root view set in onCreateView and nulled in onDestroyView; every layout helper dereferences
     * it, so they may only run while the view exists.
     */
    private View mView;
    /**
     * Recomputed by SettingListView from whether getMyArea returns null; true shows the two
     * delivery-time rows.
     */
    private boolean isSettingMyArea = true;
    /**
     * Holds whichever dialog (reset or logout) was created last; the negative-button handlers
     * cancel it.
     */
    private AlertDialog mAlert;

    /**
     * Volatile so the polling thread sees a null written on the main thread; null is the stop
     * signal for that thread.
     */
    private volatile Thread mThreadViewPagerCheck;

    private final MyAreaLogic myAreaLogic = new MyAreaLogic();

    /**
     * Created during field initialization, so it posts to the looper of the thread that
     * constructed the fragment; used to bring the polling result back to that thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Debounce flag: set on the first accepted click and on pause, cleared by a dialog dismiss or
     * by onResume.
     */
    private boolean mProhibitClick = false;
    /**
     * Set to true the first time checkFirstActivation runs and never reset in this class.
     */
    public boolean mFragmentFirstLoading = false;

    /**
     * Order matters: the view must be inflated before the title bar, rows and version are set up,
     * and checkViewPagerAttach runs last because it may synchronously start another activity.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.setting_fragment_view, container, false);

        // フッター復旧
        ((BaseFragmentActivity) getActivity()).recoveryFooter();

        //sttingリスナー
        SettingOnClickListener onClickListener = new SettingOnClickListener();

        //タイトルバー
        LinearLayout title = (LinearLayout) mView.findViewById(R.id.titleBarForSettings);
        title.setVisibility(View.VISIBLE);
        TextView titleString = (TextView) title.findViewById(R.id.titleBarSettings);
        titleString.setText(getString(R.string.log_channel_setting));
        //閉じるボタン非表示
        title.findViewById(R.id.titleBarSettingsClose).setVisibility(View.INVISIBLE);

        //戻るボタン表示指定がある場合の処理
        if (getActivity().getIntent().getBooleanExtra("key_backbtn_visible_", false)) {
        	// 戻るボタン処理
        	View backTitle = title.findViewById(R.id.titleBarBackSettings);
        	backTitle.setVisibility(View.VISIBLE);
        	backTitle.setOnClickListener(onClickListener);
            // The extra is cleared after use so that a later recreation from the same intent does
            // not show the back button again.
            getActivity().getIntent().putExtra("key_backbtn_visible_", false);
        }

        // These five rows always stay visible; the delivery-time and logout rows are bound in
        // SettingListView because their visibility depends on stored state.
        mView.findViewById(R.id.layoutMyArea).setOnClickListener(onClickListener);
        mView.findViewById(R.id.layoutFavorite).setOnClickListener(onClickListener);
        mView.findViewById(R.id.layoutFavoriteShop).setOnClickListener(onClickListener);
        mView.findViewById(R.id.layoutNews).setOnClickListener(onClickListener);
        mView.findViewById(R.id.layoutCacheClear).setOnClickListener(onClickListener);

        // Runs again in onStart, which follows onCreateView, so on first display the rows are
        // computed twice, both times from the current stored data.
        SettingListView();

        //バージョン
        TextView versionNameTextView = (TextView) mView.findViewById(R.id.layoutVersionName);
        // If the package lookup fails, the stack trace is printed and the version text keeps its
        // layout default.
        try {
            String version;
            // 環境判断フラグ
            if (Constants.environmentFlag) {
                version = "TestServer " + getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), PackageManager.GET_ACTIVITIES).versionName;
            } else {
                version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), PackageManager.GET_ACTIVITIES).versionName;
            }
            versionNameTextView.setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        checkViewPagerAttach();

        AnalyticsWebInterface.sendScreenView(getActivity(), AnalyticsWebInterface.ScreenViewEvent.SETTINGS_TOP);

        return mView;
    }

    /**
     * If the host already reports page 4, first activation runs synchronously. Otherwise a thread
     * polls every 100 ms until page 4 is reached or the field is nulled. When page 4 is reached,
     * it posts back to the handler, and the posted runnable clears the field and runs
     * checkFirstActivation on the handler's thread.
     */
    private void checkViewPagerAttach() {

        final BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();

        //既にページが表示中なら
        if(4 == activity.getPageNumber()) {
            checkFirstActivation();
            return;
        }

        // 設定ページが表示されるまで待機
        mThreadViewPagerCheck = new Thread(new Runnable() {
            @Override
            public void run() {
                while(mThreadViewPagerCheck != null && 4 != activity.getPageNumber())
                    Common.trySleep(100);
                // A null here means onDestroy ran during the wait, so nothing is posted.
                if (null == mThreadViewPagerCheck)
                    return;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mThreadViewPagerCheck = null;
                        checkFirstActivation();
                    }
                });
            }
        });
        mThreadViewPagerCheck.start();
    }

    private void checkFirstActivation() {

        // Null when the posted runnable runs after the fragment has been detached; in that case
        // nothing happens.
        final BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();
        if(activity == null)
            return;

        //初回アクティベーションフラグ
        mFragmentFirstLoading = true;

        if(activity.getIntent().getBooleanExtra("key_go_favorite_edit_", false)==true){
            // The extra is reset before jumping, so the favorite-edit screen opens only once per
            // true value in the intent.
            activity.getIntent().putExtra("key_go_favorite_edit_", false);
            goEditFav();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        SettingListView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Nulling the field ends the polling loop at its next check, at most about 100 ms later,
        // and makes it return without posting.
        mThreadViewPagerCheck = null;
        System.gc();
    }

    private void activitFinish() {
    	// A throwaway WebView is used only to reach the WebView cache; clearCache(true) also
    	// removes files on disk.
    	WebView webView = new WebView(getActivity());

    	// 1 cacheクリア
        webView.clearHistory();
        webView.clearCache(true);

        ((BaseFragmentActivity)getActivity()).finish();
        System.gc();

        Intent intent = new Intent(getActivity(), LaunchActivity.class);
        startActivity(intent);

    }

    /**
     * レイアウトを生成
     */
    private void SettingListView() {

        // A null my-area hides the today/tomorrow rows and dividers 1 and 2 with GONE, so they
        // take no space; a non-null one shows them and binds their clicks.
        MyArea myArea = myAreaLogic.getMyArea(getActivity());

        //マイエリア設定有無
        if(myArea == null) {
            isSettingMyArea = false;
        } else {
            isSettingMyArea = true;
        }

        //リスナー設定
        SettingOnClickListener onClickListener = new SettingOnClickListener();

        if (isSettingMyArea) {
            //「今日の配信時間」メニュー
            RelativeLayout layoutTodayChirashi = (RelativeLayout) mView.findViewById(R.id.layoutTodayChirashi);
            layoutTodayChirashi.setVisibility(View.VISIBLE);
            layoutTodayChirashi.setOnClickListener(onClickListener);
            mView.findViewById(R.id.divider1).setVisibility(View.VISIBLE);

            //「明日の配信開始時間」メニュー
            RelativeLayout layoutTomorrowChirashi = (RelativeLayout) mView.findViewById(R.id.layoutTomorrowChirashi);
            layoutTomorrowChirashi.setVisibility(View.VISIBLE);
            layoutTomorrowChirashi.setOnClickListener(onClickListener);
            mView.findViewById(R.id.divider2).setVisibility(View.VISIBLE);
            // myareaの設定がされていなければ配信時間メニューは非表示
        } else {
            RelativeLayout layoutTodayChirashi = (RelativeLayout) mView.findViewById(R.id.layoutTodayChirashi);
            layoutTodayChirashi.setVisibility(View.GONE);
            mView.findViewById(R.id.divider1).setVisibility(View.GONE);

            RelativeLayout layoutTomorrowChirashi = (RelativeLayout) mView.findViewById(R.id.layoutTomorrowChirashi);
            layoutTomorrowChirashi.setVisibility(View.GONE);
            mView.findViewById(R.id.divider2).setVisibility(View.GONE);
        }

        //お気に入りメニュー
        setupFavoriteMenu();

        //一度でもログインしたことがあるか
        LoginManager loginManager = LoginManager.getInstance();
        boolean isLoginComplete = false;

        // The keep-login row is bound whatever the login state.
        setupKeepLoginViewButton(onClickListener);

        // Counts as logged in only when both the stored ID and password are non-empty, e.g. an ID
        // with an empty password gives false.
        if (StringUtils.isNotEmpty(loginManager.getLoginId()) && StringUtils.isNotEmpty(loginManager.getLoginPassword())) {
            isLoginComplete = true;
        }

        // The logout row is hidden only when there is neither a TCID login nor a stored
        // ID/password pair; either one alone shows it.
        if((!loginManager.isTcidLogin() && !isLoginComplete)) {
            mView.findViewById(R.id.layoutLogout).setVisibility(View.GONE);
            mView.findViewById(R.id.divider5).setVisibility(View.GONE);
        } else {
            View view = mView.findViewById(R.id.layoutLogout);
            view.setVisibility(View.VISIBLE);
            view.setOnClickListener(onClickListener);
            mView.findViewById(R.id.divider5).setVisibility(View.VISIBLE);
        }
    }

    private void setupKeepLoginViewButton(SettingOnClickListener onClickListener) {
        View view = mView.findViewById(R.id.keep_login);
        view.setOnClickListener(onClickListener);
    }

    /***
     * 「お気に入り設定」メニュー
     */
    private void setupFavoriteMenu() {
        // Always forces the favorite row and divider 3 visible; called from SettingListView,
        // onResume and onActivityResult.
        RelativeLayout layoutFavorite = (RelativeLayout) mView.findViewById(R.id.layoutFavorite);
        layoutFavorite.setVisibility(View.VISIBLE);
        ImageView divider3 = (ImageView)mView.findViewById(R.id.divider3);
        divider3.setVisibility(View.VISIBLE);
    }

    //お気に入り編集画面へ
    private final void goEditFav() {
    	// The unused cast still requires the host to be a CallingModalActivity, or a
    	// ClassCastException is thrown before the editor opens.
    	@SuppressWarnings("unused")
		CallingModalActivity activity = (CallingModalActivity) getActivity();
    	// Uses request code 0 like every other launch here, so onActivityResult treats all returns
    	// alike.
    	startActivityForResult(new Intent(getActivity(), FavoriteEditingActivity.class), 0);
    };

    private void sendAnalyticsLoginStatusScreenView() {
        // ログインしているかどうかを取得
        String loginStatus = getString(R.string.log_logout);

        // The label defaults to the logout string and switches to the login string only when
        // LoginStatus.hasDone is true.
        if (LoginStatus.getInstance().hasDone(getActivity())) {
            loginStatus = getString(R.string.log_login);
        }

        AnalyticsWebInterface.sendScreenView(getActivity(), loginStatus);
    }

    /**
     * 各種戻りの各処理
     */
    @Override
    public void onActivityResult(
            int requestCode, // リクエストコード
            int resultCode,  // 結果コード
            Intent intent    // インテント
    ) {
        // 親ｸﾗｽのメソッド
        super.onActivityResult(requestCode, resultCode, intent);

        //お気に入りデータが無い場合はお気に入りメニューを更新
        if (null != intent && !intent.getExtras().getBoolean("FavData") ) {
            // Runs only when an intent came back and its FavData extra is false or absent, since
            // getBoolean defaults to false.
            setupFavoriteMenu();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Blocks taps while the fragment is not in the foreground, for example while a started
        // sub-activity covers it.
        mProhibitClick = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        //お気に入りメニュー更新
        setupFavoriteMenu();

        // Re-enables clicks when returning from a sub-activity; for the activity-starting rows,
        // this is where the debounce is released.
        mProhibitClick = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AndroidUtil.cleanupView(mView);
        // After this, mView is null, so SettingListView and setupFavoriteMenu must not run until
        // onCreateView inflates again.
        mView = null;
    }
    //リスナー定義
    private class SettingOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (mProhibitClick) {// アクティビティにｼﾞｬﾝﾌﾟする処理とかで連打した時の対策
                return;
            }
            // Set before the switch, so a second tap before a dialog is dismissed or the fragment
            // resumes is ignored.
            mProhibitClick = true;
            switch (v.getId()) {
                // キャッシュクリア
                case R.id.layoutCacheClear:
                    // 確認ダイアログ
                    AlertDialog.Builder alertDlg = new AlertDialog.Builder( getActivity() );
                    alertDlg.setTitle(R.string.message_app_init);
                    alertDlg.setMessage("よろしいですか？");
                    alertDlg.setNegativeButton(
                            R.string.dialog_negative_label,
                            new DialogBtnListener());
                    alertDlg.setPositiveButton(
                            R.string.dialog_positive_label,
                            new DialogBtnListener());
                    mAlert = alertDlg.create();
                    // Fires whichever way the dialog closes, including the back key, so clicks are
                    // always re-enabled after it.
                    mAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            mProhibitClick = false;
                        }
                    });
                    mAlert.show();
                    DialogLogic.addReference(mAlert);
                    break;
                // キープログイン
                case R.id.keep_login:
                    Intent intent = new Intent(getActivity(), KeepLoginSettingActivity.class);
                    startActivityForResult(intent, 0);
                    break;
                // マイエリア
                case R.id.layoutMyArea:
                    Intent intentMyArea = new Intent(getActivity(), MyAreaActivity.class);
                    startActivityForResult(intentMyArea, 0);
                    break;
                // 今日の配信
                case R.id.layoutTodayChirashi:
                    Intent intentTodayDelivery = new Intent(getActivity(), TodayDeliveryTimeActivity.class);
                    startActivityForResult(intentTodayDelivery, 0);
                    break;
                // 明日の配信
                case R.id.layoutTomorrowChirashi:
                    Intent intentTomorrowDelivery = new Intent(getActivity(), TomorrowDeliveryTimeActivity.class);
                    startActivityForResult(intentTomorrowDelivery, 0);
                    break;
                // お気に入り設定
                case R.id.layoutFavorite:
                    goEditFav();
                    break;
                // お気に入り店舗設定
                case R.id.layoutFavoriteShop:
                    Intent intentFavorite = new Intent(getActivity(), FavoriteShopSettingActivity.class);
                    startActivityForResult(intentFavorite, 0);
                    break;
                // チラシモード　ニュース配信
                case R.id.layoutNews:
                    Intent intent1 = new Intent(getActivity(), InfoSettingActivity.class);
                    startActivityForResult(intent1, 0);
                    break;
                // ログアウト
                case R.id.layoutLogout:
                    AlertDialog.Builder alertDlg1 = new AlertDialog.Builder( getActivity() );
                    alertDlg1.setTitle(null);
                    alertDlg1.setMessage(SettingFragment.this.getResources().getString(R.string.message_logout_message));
                    alertDlg1.setNegativeButton(
                            R.string.dialog_negative_label,
                            new DialogBtnLogoutListener());
                    alertDlg1.setPositiveButton(
                            R.string.dialog_positive_label,
                            new DialogBtnLogoutListener());
                    mAlert = alertDlg1.create();
                    // Same dismiss handling as the reset dialog, so clicks are re-enabled however
                    // the logout dialog closes.
                    mAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            mProhibitClick = false;
                        }
                    });
                    mAlert.show();
                    DialogLogic.addReference(mAlert);
                    break;

                // 戻る
                case R.id.titleBarBackSettings:
                    // Pops the fragment back stack of the host activity.
                    getActivity().getSupportFragmentManager().popBackStack();
                    break;
            }
        }
    }
    // アプリ初期化処理
    private class InitializeTask extends ConCurrentTask<Void, Exception> {
        /**
         * The progress dialog shown before the work starts; the result step passes it to
         * Common.endProgressDialog and stores the return value back.
         */
        private ProgressDialog progressDialog_;

        @Override
        protected void onPreExecute() {
            progressDialog_ = Common.showProgressDialog(SettingFragment.this.getActivity(), null, "設定中です", null);
        }

        @Override
        protected Exception doInBackground(Void... params) {
            // The steps run in order and the first throw skips the rest: a push failure, for
            // example, leaves the user logged out but the cache, DB and preferences untouched. The
            // exception is returned, not rethrown.
            Exception exception = null;
            try {
                // ログアウト
                LoginStatus.getInstance().logout(getActivity());
                // push登録
                restrainPush();
                // cacheクリア
                fileClear(getActivity().getCacheDir());
                // DB初期化
                QuaretiaDBAccessor.reInitialize();
                // The accessor is reinitialized before the file named Quaretia.db is deleted.
                SettingFragment.this.getActivity().getDatabasePath("Quaretia.db").delete();
                // 初回アクティベーションフラグ戻す
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(SettingFragment.this.getActivity());
                // These three flags are written after fileClear cleared the preferences, so they
                // survive the reset; each write uses its own editor and apply.
                pref.edit().putBoolean("key_initialized_", true).apply();
                pref.edit().putBoolean("key_first_activation_", true).apply();
                pref.edit().putBoolean("key_initialization_execution_", true).apply();
                //cookie削除
                CookieHelper.initializeCookie();
            } catch (Exception e) {
                e.printStackTrace();
                exception = e;
            }
            return exception;
        }

        @Override
        protected void onPostExecute(Exception e) {
            progressDialog_ = Common.endProgressDialog(progressDialog_);

            // On error, a retry dialog is shown; retry builds a fresh InitializeTask that reruns
            // every step from logout onward. On success, the app is relaunched.
            if (null != e) {
                Common.showRetry(SettingFragment.this.getActivity(), SettingFragment.this.getString(R.string.message_app_init_error), false, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new InitializeTask().execute();
                    }
                }, null);
            }
            else {

                //アプリ再起動
                activitFinish();

            }
        }

        /**
         * プッシュ登録
         *
         * @throws Exception
         */
        private void restrainPush() throws Exception {
            // Throws if the no-service flag is set, if no registration ID is stored, or if the
            // POST (version name, registration ID, SUID) returns any status other than 200.
            if (AndroidUtil.getNoServiceFlag(getActivity())) {
                throw new Exception("ネットワーク接続がありません");
            }

            String regId = RegistrationUtil.getRegistrationId(getActivity());
            if (TextUtils.isEmpty(regId)) {
                Log.e("quaretia", "registrationIDが取得出来ません");
                throw new Exception("NO reg ID!");
            }

            int code = Common.sendPostRequestForInitPush(getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), PackageManager.GET_ACTIVITIES).versionName, regId, Common.getSUID(getActivity())).code();
            if(200 != code){
                Log.w("quaretia", "status: " + code);
                throw new Exception(getString(R.string.message_setting_error));
            }
        }

        /**
         * ファイル削除用のメソッド
         * @param dir 削除対象のディレクトリ
         */
        private void fileClear(File dir) {
            // cookieクリア
            CookieManager cookie = CookieManager.getInstance();
            cookie.removeAllCookies(null);
            cookie.flush();

            // DAOも削除
            CompatibleDao.TodayChirashiFileDao.delete(getActivity());
            MyAreaDao.deleteMyArea(getActivity());

            // userId、Version、規約同意だけPreferenceに残す
            SharedPreferences pr = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // The version code (default 0), agreement flag (default false) and SUID are read
            // before clear() so they can be written back, along with myareaset set to true.
            int versionCode = pr.getInt("VersionCode", 0);
            boolean isCompleted = pr.getBoolean("key_agreement_completed_", false);
            String userId = Common.getSUID(getActivity());

            //SUIDを使う
            SharedPreferences.Editor editor = pr.edit();
            editor.clear();
            editor.putBoolean("myareaset", true);
            editor.putInt("VersionCode", versionCode);
            editor.putBoolean("key_agreement_completed_", isCompleted);
            editor.putString("DeviceId_VALUE", userId);
            editor.apply();
            //DMリスト・履歴削除
            DMListLogic.removeSavedDMList(getActivity());
            DMListLogic.removeHistory(getActivity());

            // Plain files are deleted and subdirectories are recursed into; directory entries
            // themselves are not deleted.
            String[] children = dir.list();
            for (String child : children) {
                File file = new File(dir.getPath() + "/" + child);
                if (!file.isDirectory()) {
                    file.delete();
                } else {
                    fileClear(file);
                }
            }
        }
    }

    // 確認ダイアログ（キャッシュクリア）
    private class DialogBtnListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(
                DialogInterface dialog
                , int which
        ) {
            // Positive logs out, removes key_tpoint_lots_, blanks katene_save_id, starts
            // InitializeTask and sends analytics immediately, without waiting for the task's
            // outcome.
            switch( which ) {
                case DialogInterface.BUTTON_POSITIVE  :
                    LoginManager.getInstance().logout();
                    SharedPreferences tpointPreferences = PreferenceManager.getDefaultSharedPreferences(SettingFragment.this.getActivity());
                    tpointPreferences.edit().remove("key_tpoint_lots_").apply();
                    tpointPreferences.edit().putString("katene_save_id", "").apply();
                    new InitializeTask().execute();
                    AnalyticsWebInterface.sendActionClickLogEvent(getActivity(), AnalyticsWebInterface.TapEvent.INITIALIZATION);
                    AnalyticsWebInterface.sendLoginStatus(getContext(), getString(R.string.log_not_login));
                    break;

                case DialogInterface.BUTTON_NEGATIVE :
                    // Cancelling also triggers the dismiss listener, which clears mProhibitClick.
                    mAlert.cancel();
                    break;
                default:
            }
        }
    }

    // ログアウトダイアログ応答
    private class DialogBtnLogoutListener implements DialogInterface.OnClickListener {
        @SuppressWarnings("deprecation")
        @Override
        public void onClick(
                DialogInterface dialog
                , int which
        ) {
            // Positive logs out, switches the host to the my-page tab, then sends a screen view
            // whose label comes from LoginStatus as read after the logout, followed by the tap and
            // login-status events.
            switch( which ) {
                case DialogInterface.BUTTON_POSITIVE  :
                    // ログアウト
                    LoginManager.getInstance().logout();
                    ((BaseFragmentActivity)getActivity()).goMyPageTab();
                    sendAnalyticsLoginStatusScreenView();
                    AnalyticsWebInterface.sendActionClickLogEvent(getActivity(), AnalyticsWebInterface.TapEvent.LOGOUT);
                    AnalyticsWebInterface.sendLoginStatus(getContext(), getString(R.string.log_not_login));
                    break;

                case DialogInterface.BUTTON_NEGATIVE :
                    mAlert.cancel();
                    break;
                default:
            }
        }
    }

    /**
     * The page-attachment callbacks need no action on this screen, so both are empty.
     */
    @Override
    public void pictureUpdateDidLoad() {
    }

    @Override
    public void sendAnalyticsScreenViewDidLoad(int pageNumber) {

    }
}
