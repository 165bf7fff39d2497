/*
 * Hosts the five-tab main screen: a looping view pager whose pages are built by the inner adapter,
 * and a footer of five image buttons that select and highlight the current page. onCreate reads
 * the launch extras (push type, the "Activity" code, a scheme URL) to pick the starting page index
 * mPageNumber, requests location permission, builds the pager and footer, then may open the
 * area-selection screen. Tab switches set mPageNumber first, usually call
 * checkReloadOnCategoryMenu so every page can be rebuilt, and then call menuMovementProcessing,
 * which stops other web pages loading, pops one back-stack entry, moves the pager and repaints the
 * footer. mPageNumber, the activity's own intent extras and the reload flag are shared across
 * these paths. The activity also keeps the last-known location, a delayed keyboard hide, and the
 * back-key exit dialog.
 */
package jp.dradelio.kateneshufooappli;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import jp.dradelio.kateneshufooappli.api.APIContents;
import jp.dradelio.kateneshufooappli.components.LocationPermissionHandler;
import jp.dradelio.kateneshufooappli.components.RuntimePermissionHandler;
import jp.dradelio.kateneshufooappli.util.Common;

import quaretia.logic.DialogLogic;
import quaretia.logic.DiscCache;
import quaretia.logic.MyAreaLogic;
import quaretia.util.ActivityResumeChecker;
import quaretia.util.AndroidUtil;

/**
 * Also acts as the soft-keyboard controller for its pages through delayedHideKeyboard and
 * cancelDelayedHideKeyboard. mPageNumber is used as an index into the footer button list, the icon
 * table and the pager, so it must stay in the range 0–4.
 */
public class BaseFragmentActivity extends CallingModalActivity implements AndroidUtil.SoftKeyboardController {

    /*
     * static
     */
    private static final int REQUEST_CODE_SETINFO = 8;
    /**
     * Request codes passed to startActivityForResult by the go... methods. onActivityResult only
     * branches on REQUEST_CODE_EDITFAV and REQUEST_CODE_LOGIN, so results for the other codes
     * reach only the superclass.
     */
    private static final int REQUEST_CODE_SETMINI = 6;
    private static final int REQUEST_CODE_SETMYAREA = 1;
    private static final int REQUEST_CODE_EDITFAV = 2;
    private static final int REQUEST_CODE_SETFAVMAN = 3;
    private static final int REQUEST_CODE_SETTODAY = 4;
    private static final int REQUEST_CODE_SETTOMORROW = 5;
    private static final int REQUEST_CODE_SETFAVINFO = 7;
    private static final int REQUEST_CODE_SETDM = 9;
    private static final int REQUEST_CODE_LOGIN = 10;

    /**
     * The adapter's page count. It matches the five footer button ids and the five rows of
     * mMenuBtnIds, and getItem builds a fragment only for positions 0–4.
     */
    private static final int PAGE_TOTAL_NUMBER = 5;

    /**
     * Set while a full page rebuild has just been triggered, so repeated reload requests are
     * skipped. The repeating timer from reloadFragmentFlagChangeTask clears it, and so does
     * cancelTimer.
     */
    private boolean mReloadFragmentFlag;

    /**
     * Optional callbacks for pager pages. The activity calls sendAnalyticsScreenViewDidLoad when a
     * page is selected, and pictureUpdateDidLoad when the shop-info tab is chosen from the footer.
     */
    public interface PageAttachmentInterface {
        void sendAnalyticsScreenViewDidLoad(int pageNum);

        void pictureUpdateDidLoad();
    }


    /* **************************************************************************************** */
    /*! 必要メンバ
     * *****************************************************************************************
     */
    /*** アクティビティ生成フラグ */
    static boolean firstboot = true;
    /*** 現在のページ番号 */
    private int mPageNumber = 0;

    /*** ページャーアダプター */
    private ChirashiPagerAdapter adapter;

    /**
     * Refers to the activity itself. It serves as the intent and analytics context, and
     * onLocationChanged synchronizes on it, which is the same monitor that getLocation and
     * location() lock through this.
     */
    private final Context context = this;
    /**
     * These values are taken from the launch extras in onCreate and handed once to the first page
     * fragments built by the adapter. getItem then resets them to empty strings.
     */
    private String mPushType;
    private String mPushSchemeName;
    /**
     * Last known device location. It is written by getLocation and by its one-shot listener, and
     * read through location(), always under the activity's own monitor.
     */
    private Location mLocation;
    /*** 位置情報パーミッション処理 */
    private LocationPermissionHandler<Activity> mPermissionHandler;
    /*** カテゴリボタンイベントリスナー */
    private CategoryMenuListener sCategoryMenuListener = new CategoryMenuListener();

    /* **************************************************************************************** */
    /* **************************************************************************************** */
    /*! カテゴリボタン
     * *****************************************************************************************
     */
    /*** カテゴリボタン 表示 */
    private int[] mMenuIds = new int[]{R.id.fMenu0, R.id.fMenu1, R.id.fMenu2, R.id.fMenu3, R.id.fMenu4};
    /*** ボタン配列 */
    private ArrayList<ImageView> sMenuBtnList;
    /*** カテゴリボタン 押下 */
    private ImageView mMenuBtn;
    /**
     * Footer height in pixels, measured once by the global layout listener. It stays 0 until the
     * footer has been laid out, and FooterVisible derives the pager's bottom padding from it.
     */
    private int mFooterHeight;
    private LinearLayout mFooter;
    /**
     * Kept in a field so the listener can remove itself after its first callback. createFooterMenu
     * registers this same instance again each time it rebuilds the footer.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener;
    /**
     * The page count comes from the adapter, and the looping behaviour comes from this custom
     * pager class.
     */
    private QuaretiaBaseLoopViewPager mViewPager;
    /*** カテゴリボタン アイコン */
    private int[][] mMenuBtnIds = new int[][]{
            // ボタン  押下
            {R.drawable.s01_gbtn01, R.drawable.s01_gbtn01_on},
            {R.drawable.s01_gbtn02, R.drawable.s01_gbtn02_on},
            {R.drawable.s01_gbtn03, R.drawable.s01_gbtn03_on},
            {R.drawable.s01_gbtn04, R.drawable.s01_gbtn04_on},
            {R.drawable.s01_gbtn05, R.drawable.s01_gbtn05_on}
    };

    /* **************************************************************************************** */
    /* **************************************************************************************** */
    /*! その他
     * *****************************************************************************************
     */
    private boolean mFirstActivation = false;
    /**
     * checkFirstActivation reads this flag to decide whether the page-0 case may defer
     * mFirstActivation to the stored preference.
     */
    private boolean mFirstActivationDialogShowed = false;

    /*** スキーム起動フラグ */
    private boolean mScheme = false;
    /*** キーボード隠し実行フラグ */
    private boolean mDelayedHiddenKeyboardFlag = false;

    /*** ファーストタブ リロード */
    private Timer mTimer;
    /*** ファーストタブ リロード 間隔 */
    private int TASK_ACTIVATION_INTERVAL = 100;
    /*** クリック処理中フラグ */
    private boolean mClicking = false;

    /* **************************************************************************************** */
    /* **************************************************************************************** */
    /*! ライフサイクル処理
     * *****************************************************************************************
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order below matters. mPageNumber must be final before the pager is positioned and
        // before sMenuBtnList.get(mPageNumber) runs, and the footer list has to exist before that
        // lookup.
        super.onCreate(savedInstanceState);

        // A saved page index from a recreated activity is the default. Launch extras processed
        // below can still override it.
        if (savedInstanceState != null) {
            mPageNumber = savedInstanceState.getInt("key_page_num_");
        }

        // パーミッション処理
        mPermissionHandler = new LocationPermissionHandler<Activity>(this);

        // タイトルを非表示にする
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // layoutを設定する
        setContentView(R.layout.base_fragment_view);

        // ハードウェアアクセラレータ処理
        boolean hardwareAccelerationSwitch = true;
        AndroidUtil.hardwareAccelerationSwitch(this, hardwareAccelerationSwitch);

        // 初期化する
        Bundle extras = getIntent().getExtras();
        // Without extras the page stays at the restored value, or 0, and no push or scheme data is
        // passed to the pages.
        if (extras != null) {
            // プッシュ通知種別を退避し、リセットする
            mPushType = extras.getString("key_push_type_", "");
            // Empty strings are the defaults, so the TextUtils.isEmpty check below treats a
            // missing push type the same as an empty one.
            mPushSchemeName = extras.getString("key_info_scheme_name_", "");

            // 排他処理、遷移指定ある場合は対象Fragmentをセットする
            int activity = extras.getInt("Activity", 0);

            // アクティビティ起動フラグセット
            if (!TextUtils.isEmpty(mPushType)) {
                // プッシュ通知
                if (15 == activity) {
                    // そのほか
                    String action = "otheragree";
                    // For a push launch with Activity code 15, the code opens the last tab and
                    // writes the scheme flag and "otheragree" URL into this activity's own intent,
                    // the same extras goEtc writes.
                    mPageNumber = 4;
                    getIntent().putExtra("scheme", true);
                    getIntent().putExtra("key_url_", action);
                }else {
                    // モードを判定する
                    int pushCode = Common.getTargetKeyForPush(mPushType, 99);

                    // 番号を設定する
                    switch (pushCode) {
                        // Maps the push key to a tab, with 99 as the fallback key. For example, a
                        // push resolving to 11 opens page 2, and any unlisted key, including the
                        // fallback 99, opens page 0.
                        case 10:
                            // マイページ
                            mPageNumber = 0;
                            break;
                        case 2:
                            // お気に入り
                            mPageNumber = 1;
                            break;
                        case 11:
                            // ＤＭ
                            mPageNumber = 2;
                            break;
                        case 35:
                            // お店情報
                            mPageNumber = 3;
                            break;
                        default:
                            // マイページ
                            mPageNumber = 0;
                            break;
                    }
                }
            }else if (9 == activity) {
                // ＦＦＰ
                mPageNumber = 0;
            }else if (2 == activity) {
                // お気に入り
                mPageNumber = 1;
            }else if (11 == activity) {
                // ＤＭ
                mPageNumber = 2;
            }else if (14 == activity) {
                // お店情報
                mPageNumber = 3;
            }else if (99 == activity) {
                // スキーマ
                mScheme = extras.getBoolean("scheme", false);
                // Chooses the tab by URL prefix. For example, "mini..." gives page 3, "fav..."
                // gives page 1, and any URL starting with "other" or "set" gives page 4. Other
                // prefixes keep the current page number.
                if (mScheme) {
                    String action = extras.getString("key_url_");
                    if (action.startsWith("mini")) {
                        // お店情報
                        mPageNumber = 3;
                    }else if (action.startsWith("fav")) {
                        // お気に入り
                        mPageNumber = 1;
                    }else if (action.startsWith("other") ||
                            action.startsWith("setfavmanage") ||
                            action.startsWith("set")) {
                        // その他
                        mPageNumber = 4;
                    }
                }
            }else if (10 == activity) {
                // ログインアラートダイアログ
                mPageNumber = 0;
            }else if (4 == activity) {
                // キャンペーン詳細画面遷移
                mScheme = extras.getBoolean("scheme", false);
                // ＦＦＰ
                mPageNumber = 0;
            }
        }

        // パーミッション要求する
        mPermissionHandler.requestPermission(new RuntimePermissionHandler.OnPermissionResult() {
            // With permission granted, a location is read at once from the last-known fixes, and a
            // one-shot network update is requested.
            @Override
            public void onPermissionOk() {
                // 位置情報取得
                getLocation();
            }

            // A refusal only shows a long toast. mLocation stays null, so location() returns null.
            @Override
            public void onPermissionNg() {
                Toast.makeText(BaseFragmentActivity.this, R.string.permission_request_location_info, Toast.LENGTH_LONG).show();
            }
        });

        // ページャを設定する
        mViewPager = (QuaretiaBaseLoopViewPager) findViewById(R.id.pager);
        // The adapter is created with the support fragment manager and PAGE_TOTAL_NUMBER pages.
        // getItem builds the fragment for each position.
        adapter = new ChirashiPagerAdapter(getSupportFragmentManager(), PAGE_TOTAL_NUMBER);
        mViewPager.setAdapter(adapter);
        mViewPager.setOnPageChangeListener(new QuaretiaBaseLoopViewPager.OnPageChangeListener() {
            // Reads the pager's current item, not the position argument. It then forwards the
            // screen-view analytics call to that page's fragment if it implements
            // PageAttachmentInterface.
            @Override
            public void onPageSelected(int position) {
                // Fragmentを取得する
                int currentPosition = mViewPager.getCurrentItem();
                Fragment fragment = adapter.getFragmentAt(currentPosition);

                if (fragment != null && (fragment instanceof PageAttachmentInterface)) {
                    PageAttachmentInterface pageFragment = (PageAttachmentInterface) fragment;
                    // アナリティクス：各画面のスクリーンビュー設定計測
                    pageFragment.sendAnalyticsScreenViewDidLoad(currentPosition);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @SuppressWarnings("static-access")
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        int pagePadding = getResources().getDimensionPixelSize(R.dimen.view_pager_page_margin);
        mViewPager.setPageMargin(pagePadding);
        // Jumps to the chosen page without animation. createFooterMenu reads the pager's current
        // item afterwards to pick the highlighted button, so this call has to come first.
        mViewPager.setCurrentItem(mPageNumber, false);

        // フッターメニューを構築する
        createFooterMenu();

        // メニュー先を設定する
        mMenuBtn = sMenuBtnList.get(mPageNumber);
        // Handles the Activity codes 4 (shop info overlay) and 6 (viewer launch). Its boolean
        // result is false on both branches and on the fall-through path.
        decideWhereToGo();

        // Runs after the pager and footer are set up, so the area screen opens over a fully built
        // main screen.
        startMyAreaActivityIfFirstLaunch();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // パーミッション要求結果は一度だけハンドラへ渡す
        if (mPermissionHandler != null) {
            // Only the first permission result goes to the location handler. Clearing the field
            // afterwards sends any later result to the superclass.
            mPermissionHandler.permissionResult(requestCode, permissions, grantResults);
            mPermissionHandler = null;
        }else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Runs once per install. It stores key_complete_first_tour as true before launching the area
     * screen, so later launches skip it even if the user backs out.
     */
    private void startMyAreaActivityIfFirstLaunch() {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean completeFirstTour = preferences.getBoolean("key_complete_first_tour", false);
        if (!completeFirstTour) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("key_complete_first_tour", true);
            editor.apply();
            startMyAreaActivity();
        }
    }

    /**
     * Returns true when an area is already stored. Otherwise it opens the area screen and returns
     * false, and the footer handlers then leave the current tab unchanged.
     */
    private boolean startMyAreaActivtyIfMyAreaIsExist() {
        MyAreaLogic myAreaLogic = new MyAreaLogic();
        Object myArea = myAreaLogic.getMyArea(this);
        if (myArea != null) {
            return true;
        } else {
            startMyAreaActivity();
            return false;
        }
    }

    /**
     * Request code 1 has the same value as REQUEST_CODE_SETMYAREA, which has no branch in
     * onActivityResult.
     */
    private void startMyAreaActivity() {
        Intent intent = new Intent(this, MyAreaActivity.class);
        startActivityForResult(intent, 1);
    }

    /**
     * Resets the Activity extra to 0 on each branch it takes. A later call, for example after
     * recreation with the same intent, therefore does not repeat the overlay or viewer launch.
     */
    private boolean decideWhereToGo() {
        boolean isPushDestination = false;

        // Viewer画面起動フラグ
        int activity = getIntent().getIntExtra("Activity", 0);
        if (4 == activity) {
            // モードを退避し、プッシュ情報送信フラグをリセットする
            getIntent().putExtra("Activity", 0);
            // お店情報 Fragment呼出し
            String shopId = getIntent().getStringExtra("shopid");
            callShopInfoFragment(shopId, true);
            isPushDestination = false;
        }else if (6 == activity) {
            // モードを退避し、プッシュ情報送信フラグをリセットする
            getIntent().putExtra("Activity", 0);
            // ＤＭプレビュー 画面起動
            int SearchType = 37;
            // Shop id and APIContents are copied straight from the launch intent to
            // ViewerActivity, together with search type 37.
            String shopId = getIntent().getStringExtra("shopid");
            APIContents object = (APIContents) getIntent().getSerializableExtra("APIContents");
            Intent intent = new Intent(this, ViewerActivity.class);
            intent.putExtra("SearchType", SearchType);
            intent.putExtra("shopid", shopId);
            intent.putExtra("APIContents", object);
            // FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing ViewerActivity
            // instance in the task before it is delivered.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(intent, 0);
            isPushDestination = false;
        }

        // アクティビティ起動フラグ
        return isPushDestination;
    }

    /**
     * フッターメニューを構築する
     */
    private void createFooterMenu() {
        // ボタンを解放する
        // ボタン配列検査
        if (sMenuBtnList != null && sMenuBtnList.size() != 0) {
            // フッタータブ枚数分繰り返す
            ImageView button;
            // The release loop runs only on a rebuild, when sMenuBtnList already holds the old
            // buttons. On the first call from onCreate the list is still null.
            BitmapDrawable bitmapDrawable;
            // This releases the previous footer images when the footer is rebuilt through
            // recoveryFooter. It detaches the drawables; their bitmaps are shared resources and stay intact.
            for (int i = 0; i < sMenuBtnList.size(); i++) {
                button = sMenuBtnList.get(i);
                button.unscheduleDrawable(button.getDrawable());

                if (button.getDrawable() instanceof BitmapDrawable) {
                    bitmapDrawable = (BitmapDrawable) button.getDrawable();
                    bitmapDrawable.setCallback(null);
                }
                button.setImageDrawable(null);
            }
        }

        // フッターレイアウトを取得する
        if(mFooter == null) {
            // Looks up the footer and builds its layout listener only once. Later rebuilds reuse
            // both, so mGlobalLayoutListener stays the same object that removes itself.
            mFooter = (LinearLayout) findViewById(R.id.footerLayout);
            mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    mFooterHeight = mFooter.getHeight();
                    // クリーンアップする
                    mFooter.getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener);
                }
            };
        }
        // Re-registering on each rebuild makes mFooterHeight reflect the footer's height after the
        // next layout pass.
        mFooter.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);

        // 全ボタンを設定し、ボタン配列を生成する
        sMenuBtnList = new ArrayList<>(mMenuIds.length);
        ImageView btn;
        // mMenuIds is ordered by page index, so button i selects page i. Each button shares the
        // single CategoryMenuListener, which tells them apart by view id.
        for (int i = 0; i < mMenuIds.length; i++) {
            btn = (ImageView) mFooter.findViewById(mMenuIds[i]);
            btn.setOnClickListener(sCategoryMenuListener);
            sMenuBtnList.add(btn);
        }
        // Builds the list before setupMenuBar, which indexes it together with mMenuBtnIds by the
        // same position.
        setupMenuBar();
    }

    /**
     * メニューバーを設定する
     */
    private void setupMenuBar() {
        // ボタンの状態を設定する
        for (int i = 0; i < sMenuBtnList.size(); i++) {
            // 全ボタン OFF
            ImageView btn = sMenuBtnList.get(i);
            if (btn != null) {
                // Every button first gets its normal icon (column 0). setMenuBar then switches
                // only the current page's button to the pressed icon.
                btn.setImageResource(mMenuBtnIds[i][0]);
                // マージン指定をする
                btn.setPadding(-1, 0, -1, 0);
                // Inside the loop this ends on the last non-null button, and setMenuBar overwrites
                // it straight away.
                mMenuBtn = sMenuBtnList.get(i);
            }
        }
        // Must run after the pager's current item is set. setMenuBar derives mPageNumber from the
        // pager rather than the other way round.
        setMenuBar();
    }

    /**
     * 現在のタブのボタンを押下状態にする
     */
    private void setMenuBar() {
// ボタンの状態を設定する
// フッタータブ状態取得
        mPageNumber = mViewPager.getCurrentItem();
        // Re-syncs mPageNumber with the pager before the lookup. For example, after recoveryFooter
        // positions the pager on page 4, button 4 gets icon mMenuBtnIds[4][1].
        mMenuBtn = sMenuBtnList.get(mPageNumber);
        mMenuBtn.setImageResource(mMenuBtnIds[mPageNumber][1]);
    }

	/*
     * 初回起動待ち合わせ
	 */

    /**
     * 初回起動待ち合わせチェック
     */
    private void checkFirstActivation() {
        // On page 0, before the first-activation dialog has been shown, the flag is set only once
        // key_first_activation_ is stored as false. A missing key reads as true and leaves the
        // flag unchanged.
        if (mPageNumber == 0 && !mFirstActivationDialogShowed) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            if (!prefs.getBoolean("key_first_activation_", true)) {
                mFirstActivation = true;
            }
        }else {
            // Any page other than 0, or page 0 after the dialog flag is set, marks first
            // activation done. onResume may then restart through LaunchActivity.
            mFirstActivation = true;
        }
    }

    /**
     * 選択中のタブへ移動する
     */
    private final void menuMovementProcessing() {
        // フラグメントマネージャ
        FragmentManager fragmentManager = getSupportFragmentManager();

        // ローディングを停止する
        cancelLoading(fragmentManager);

        // バックスタックを解放する
        if (fragmentManager.getBackStackEntryCount() > 0) {
            // Pops only the top back-stack entry, for example an overlay added by
            // callShopInfoFragment or callSettingFragment, before the pager moves.
            fragmentManager.popBackStack();
        }

        // 移動先タブを設定する
        mViewPager.setCurrentItem(mPageNumber, false);
        // Repaints all five buttons. setupMenuBar reads the pager's current item, so it has to
        // follow setCurrentItem.
        setupMenuBar();
        // 初回起動待ち合わせチェック
        checkFirstActivation();
    }

    private final void cancelLoading(FragmentManager fragmentManager) {
        // Uses the new mPageNumber the caller has just set. For example, moving to page 1 stops
        // the chirashi, home-info and other web pages but not the favorites page, and page 0 stops
        // all four.
        int pageNumber = mPageNumber;
        Fragment[] fragments = null;
        try {
            fragments = fragmentManager.getFragments()
                    .toArray(new Fragment[fragmentManager.getFragments().size()]);
            for (Fragment fragment : fragments) {
                // Each condition pairs a web fragment class with its own page index. A fragment
                // type not listed here is never stopped.
                boolean conditionFavorite = fragment instanceof FavoriteWebFragment && pageNumber != 1;
                boolean conditionChirashi = fragment instanceof ChirashiWebFragment && pageNumber != 2;
                boolean conditionMiniShop = fragment instanceof HomeInfoWebFragment && pageNumber != 3;
                boolean conditionOther = fragment instanceof OtherWebFragment && pageNumber != 4;
                if (conditionChirashi || conditionFavorite ||
                        conditionMiniShop || conditionOther) {
                    QuaretiaBaseWebFragment baseFragment = (QuaretiaBaseWebFragment) fragment;
                    baseFragment.stopLoading();
                }
            }
        } catch (NullPointerException e) {
        }
    }

    /**
     * Callers assign mPageNumber just before this call, so the comparison holds for each call
     * shown. Whether a reload happens depends on mReloadFragmentFlag.
     */
    private void checkReloadOnCategoryMenu(int pageNumber) {
        if (mPageNumber == pageNumber) {
            // タイマーが稼働しているか
            if (mTimer == null) {
                // The timer is started on the first reload request after creation or after
                // cancelTimer. It then keeps clearing the flag every TASK_ACTIVATION_INTERVAL
                // milliseconds until onPause cancels it.
                reloadFragmentFlagChangeTask();
            }
            // フラグをチェックする
            if(!mReloadFragmentFlag) {
                mReloadFragmentFlag = true;
                // Setting the flag first means a second request inside the same timer period, up
                // to 100 ms, does not rebuild the pages again.
                reloadFragment();
            }
        }
    }

    public void reloadFragment() {
        // The adapter returns POSITION_NONE for every page, so this call drops and re-creates each
        // page fragment through getItem.
        adapter.notifyDataSetChanged();
    }

    public void reloadFragmentFlagChangeTask() {
        // タイマーを生成する
        mTimer = new Timer(false);
        // Uses a non-daemon Timer thread, first run immediately and then every 100 ms. The task
        // writes mReloadFragmentFlag from that thread, not from the UI thread.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // フラグをクリアする
                mReloadFragmentFlag = false;
            }
        }, 0, TASK_ACTIVATION_INTERVAL);
    }

    /**
     * Clears the flag as well, so the first reload request after returning to the activity is not
     * blocked.
     */
    private void cancelTimer() {
        // タイマーを終了する
        mReloadFragmentFlag = false;
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }


    /**
     * 位置情報取得
     */
    protected final void getLocation() {
        // 通知処理先指定
        final LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Without a location service, mLocation keeps its previous value and no update is
        // requested.
        if (locationManager == null) {
            return;
        }
        // GPSプロバイダ、ネットワークプロバイダの情報取得
        Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        // どちらの情報が新しいかを比較し、新しい方の情報を取得
        synchronized (this) {
            // Prefers whichever last-known fix is newer. For example, GPS at time 1000 and network
            // at 2000 gives the network fix, while equal times keep the GPS fix because the
            // comparison is strict.
            if (gpsLocation == null) {
                mLocation = networkLocation;
            }else if (networkLocation == null) {
                mLocation = gpsLocation;
            }else {
                mLocation = (gpsLocation.getTime() < networkLocation.getTime()) ? networkLocation : gpsLocation;
            }
        }

        // 一度呼ばれるとそのリスナーと一緒に解除されるので、繰り返し被ってくるが気にしない
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, new LocationListener() {
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }

            @Override
            public void onLocationChanged(Location location) {
                // 位置情報をnetworkから取得
                try {
                    // Stores the first network fix and unregisters this listener, so each
                    // getLocation call yields at most one update.
                    synchronized (context) {
                        mLocation = location;
                        locationManager.removeUpdates(this);
                    }
                } catch (NullPointerException e) {
                }
            }
        });
    }

    @Override
    protected void onStart() {
        // アクティビティ起動
        super.onStart();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same key onCreate reads, so a recreated activity reopens on the same tab
        // unless launch extras override it.
        outState.putInt("key_page_num_", mPageNumber);
    }

    @Override
    protected void onResume() {
        // super.onResume is called at the end of both exit paths below, as the framework requires.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isActivityAlive = ActivityResumeChecker.isAliveActivity();
        // The block runs when ActivityResumeChecker reports the activity was not alive, or when
        // the key_initialized_ preference is set.
        if (!isActivityAlive || prefs.getBoolean("key_initialized_", false)) {
            // アプリから離れていた場合、ダイアログをクリアする
            if (!isActivityAlive) {
                // ダイアログ全消去
                DialogLogic.dismissAll();
                // 空きメモリが少ないときはGCを実行する
                long totalMemory = Runtime.getRuntime().totalMemory() / 8;
                long freeMemory = Runtime.getRuntime().freeMemory();
                // Triggers a GC when free heap is below one eighth of the current heap size. For
                // example, with a 64 MB heap the threshold is 8 MB.
                if (freeMemory < totalMemory) {
                    Log.i("Quaretia", "low memory @ BaseFragmentActivity#onResume ");
                    System.gc();
                }
            }
            // 取り出したフラグをクリアし、初期化処理を行う
            if (prefs.getBoolean("key_initialized_", false)) {
                // アプリ初期化処理 → ＦＦＰ へ
                prefs.edit().putBoolean("key_initialized_", false).apply();
            }else if (mFirstActivation) {
                // ＦＦＰ → アプリ初期化処理 へ
                mFirstActivation = false;
                // Restarts through LaunchActivity and finishes this activity. isFinishing() below
                // then cuts the rest of onResume short.
                startActivityForResult(new Intent(this, LaunchActivity.class), 0);
                finish();
            }
        }
        // A finishing activity skips the first-activation check and keeps its last pause time.
        if (isFinishing()) {
            super.onResume();
            return;
        }
        // 初回起動待ち合わせチェック
        checkFirstActivation();

        // アクティビティ停止時刻クリアする
        ActivityResumeChecker.clearLastPauseDate();
        // アクティビティ復帰
        super.onResume();
    }

    @Override
    protected void onPause() {
        // アクティビティ停止
        super.onPause();

        // Records the pause time only while the activity stays alive. When it is finishing, the
        // disk cache is cleared instead.
        if(!isFinishing()) {
            // アクティビティ停止時刻記録する
            ActivityResumeChecker.updateLastPauseDate();
        }else {
            // ディスクキャッシュ解放する
            DiscCache diskCache = new DiscCache(context);
            // Clears the disk cache only when the activity is finishing.
            diskCache.clearCache();
        }

        //タイマーキャンセル
        cancelTimer();
    }

    @Override
    protected void onStop() {
        // アクティビティ終了
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // アクティビティ破棄
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // フォーカス変更
        super.onWindowFocusChanged(hasFocus);

        // The adapter is null only if focus changes before onCreate has created it. The event goes
        // only to the current page's fragment.
        if(adapter != null) {
            Fragment fragment = adapter.getFragmentAt(mPageNumber);
            if (fragment != null && (fragment instanceof OnWindowFocusChangedListener)) {
                ((OnWindowFocusChangedListener) fragment).onRecieveWindowFocusChanged(hasFocus);
            }
        }
    }

    /**
     * Pages implement this interface to receive window focus changes for the page that is current.
     */
    public interface OnWindowFocusChangedListener {
        void onRecieveWindowFocusChanged(boolean hasFocus);
    }

    /**
     * 現在のページ番号を取得する
     *
     * @return ページ番号
     */
    public int getPageNumber() {
        // Returns the page index last set by a tab switch, by setMenuBar or by onCreate, in the
        // range 0–4.
        return mPageNumber;
    }

    /**
     * キーボード隠す遅延実行
     */
    @Override
    public void delayedHideKeyboard() {
        int tab = mPageNumber;
        // お気に入りWeb
        // チラシWeb
        if (tab == 1 || tab == 2) {
            // フォーカスを持つ要素を取得する
            final View view = getCurrentFocus();
            // 遅延実行中でないか、ビューはnullでないか、ビューはEditTextか
            if (!mDelayedHiddenKeyboardFlag && view != null && view instanceof EditText) {
                //キーボード隠す遅延実行中にする
                mDelayedHiddenKeyboardFlag = true;
                // タイマー処理開始する
                new Handler().postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                // cancelDelayedHideKeyboard clears the flag during the 200 ms
                                // delay, so the keyboard then stays open. While the flag is set,
                                // further calls do not schedule a second hide.
                                if (mDelayedHiddenKeyboardFlag) {
                                    // キーボードを閉じる
                                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                    // Uses the window token of the EditText that had focus when
                                    // the delay started, even if focus has moved since then.
                                    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                    mDelayedHiddenKeyboardFlag = false;
                                }
                            }
                        }, 200);
            }
        }
    }

    @Override
    public void cancelDelayedHideKeyboard() {
        // Only clears the flag. A pending runnable still runs but does nothing, and the next
        // delayedHideKeyboard call may schedule a new hide.
        mDelayedHiddenKeyboardFlag = false;
    }

    /**
     * アクティビティ制御
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // お気に入り編集から戻ってきた場合
        if (REQUEST_CODE_EDITFAV == requestCode) {
            // A return from favorites editing always lands on the favorites tab, and its page is
            // reloaded unless a reload happened within the timer period.
            mPageNumber = 1;
            checkReloadOnCategoryMenu(mPageNumber);
            menuMovementProcessing();
        }else if(REQUEST_CODE_LOGIN == requestCode) {
            // ログインシナリオに遷移する場合
            Bundle bundle = data.getExtras();
            // Reads key_url_ from the result extras. The whole extras bundle also becomes the
            // arguments of the chirashi fragment created below.
            String url = bundle.getString("key_url_");

            // Switches the pager to page 2 before the login URL is loaded.
            mViewPager.setCurrentItem(2, false);

            // フラグメントマネージャ
            FragmentManager fragmentManager = getSupportFragmentManager();

            // Creates a new ChirashiWebFragment instance with the result bundle as its arguments
            // and calls chirashiLoading on that instance.
            QuaretiaBaseWebFragment fragmentWeb = (QuaretiaBaseWebFragment) Fragment.instantiate(context, ChirashiWebFragment.class.getName(), bundle);

            // ログイン判定実行
            fragmentWeb.chirashiLoading(url);
        }
    }

    /***************************************************************************
     * キーイベント検知
     **************************************************************************/
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 戻るキーアクション処理
            showFinishCheckDialog();
            // Returning false after handling the back key keeps the default back behaviour from
            // also running.
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    private AlertDialog mAlertDialog;

    private void showFinishCheckDialog() {
        // With an overlay fragment on the back stack, back pops it instead of asking to quit.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
            return;
        }
        // Prevents stacking a second exit dialog while one is already shown.
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            return;
        }
        mAlertDialog = new AlertDialog.Builder(this).setMessage(R.string.dialog_message_app_finish)
                .setPositiveButton(R.string.dialog_label_finish, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).setNegativeButton(R.string.dialog_label_cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create();

        mAlertDialog.setOnDismissListener(null);
        // Not cancelable, so the dialog closes only through its two buttons. Finish ends the
        // activity and Cancel just dismisses the dialog.
        mAlertDialog.setCancelable(false);
        mAlertDialog.show();
        // Registers the dialog with DialogLogic, so DialogLogic.dismissAll in onResume can close
        // it after the app has been away.
        DialogLogic.addReference(mAlertDialog);
    }

    /*-----------------------------------------------------------------------------------*/
    /*! お店のマイエリア選択
     * ----------------------------------------------------------------------------------*/
    /**
     * お店のマイエリア選択へ遷移する
     */
    public final void goSetMyArea() {
        Intent intent = new Intent(this, MyAreaActivity.class);
        // The area screen returns with REQUEST_CODE_SETMYAREA, which has no branch in
        // onActivityResult.
        startActivityForResult(intent, REQUEST_CODE_SETMYAREA);
    }

    /*-----------------------------------------------------------------------------------*/
    /*! お気に入り編集へ遷移する
     * ----------------------------------------------------------------------------------*/
    /**
     * お気に入り編集へ遷移する
     */
    public final void goEditFav() {
        Intent intent = new Intent(this, FavoriteEditingActivity.class);
        // Its result triggers the favorites-tab switch in onActivityResult.
        startActivityForResult(intent, REQUEST_CODE_EDITFAV);
    }

    /*-----------------------------------------------------------------------------------*/
    /*! その他ページ遷移
     * ----------------------------------------------------------------------------------*/
    /**
     * その他ページ遷移させる
     *
     * @param actionUrl
     */
    public final void goEtc(String actionUrl) {
        // The scheme flag and URL are written to this activity's intent, the same extras onCreate
        // reads for scheme launches, before the last tab is selected.
        getIntent().putExtra("scheme", true);
        getIntent().putExtra("key_url_", actionUrl);
        mPageNumber = 4;
        checkReloadOnCategoryMenu(mPageNumber);
        menuMovementProcessing();
    }

    /*-----------------------------------------------------------------------------------*/
    /*! お気に入りの詳細設定
     * ----------------------------------------------------------------------------------*/
    /**
     * お気に入りの詳細設定 へ遷移する
     *
     * @param shopId
     */
    public final void goSetFavManage(String shopId) {
        // Opens the same editing screen as goEditFav with a shop id, but under
        // REQUEST_CODE_SETFAVMAN, so its result does not switch tabs.
        Intent intent = new Intent(this, FavoriteEditingActivity.class);
        intent.putExtra("shopid", shopId);
        startActivityForResult(intent, REQUEST_CODE_SETFAVMAN);
    }

    /*-----------------------------------------------------------------------------------*/
    /*! 本日配布時間確認
     * ----------------------------------------------------------------------------------*/
    /**
     * 本日配布時間確認へ遷移させる
     */
    public final void goSetToday() {
        // No tab switch follows its result, since onActivityResult does not branch on
        // REQUEST_CODE_SETTODAY.
        Intent intent = new Intent(this, TodayDeliveryTimeActivity.class);
        startActivityForResult(intent, REQUEST_CODE_SETTODAY);
    }

    /*-----------------------------------------------------------------------------------*/
    /*! 明日配布時間確認
     * ----------------------------------------------------------------------------------*/
    /**
     * 明日配布時間確認へ遷移させる
     */
    public final void goSetTomorrow() {
        // Like goSetToday, its result only reaches the superclass.
        Intent intent = new Intent(this, TomorrowDeliveryTimeActivity.class);
        startActivityForResult(intent, REQUEST_CODE_SETTOMORROW);
    }

    /*-----------------------------------------------------------------------------------*/
    /*! お気に入り情報共有
     * ----------------------------------------------------------------------------------*/
    /**
     * お気に入り情報共有へ遷移させる
     */
    public final void goSetFavInfo() {
        // Its result likewise reaches only the superclass.
        Intent intent = new Intent(this, FavoriteShopSettingActivity.class);
        startActivityForResult(intent, REQUEST_CODE_SETFAVINFO);
    }

    /**
     * マイエリアのミニチラシ通知設定へ遷移させる
     */
    public final void goSetMini() {
        // Its result likewise reaches only the superclass.
        startActivityForResult(new Intent(this, MiniChirashiSettingActivity.class), REQUEST_CODE_SETMINI);
    }

    /**
     * 全体のお知らせ通知設定へ遷移させる
     */
    public final void goSetInfo() {
        // Its result likewise reaches only the superclass.
        startActivityForResult(new Intent(this, InfoSettingActivity.class), REQUEST_CODE_SETINFO);
    }

    /*-----------------------------------------------------------------------------------*/
    /*! その他「アプリについて」
     * ----------------------------------------------------------------------------------*/
    /**
     * その他「アプリについて」へ遷移させる
     */
    public final void goOtherAbout() {
        Intent intent = new Intent(this, WebControllerActivity.class);
        intent.putExtra("web_url", "https://www.service-host.example/quaretia/app/2017/about_app_v2.html");
        // Each web page launch passes a URL, a web_key and a web_disp_code to
        // WebControllerActivity, and uses request code 0, which onActivityResult ignores.
        intent.putExtra("web_key", 1);
        intent.putExtra("web_disp_code", "100");
        startActivityForResult(intent, 0);
    }

    /*-----------------------------------------------------------------------------------*/
    /*! その他「シュフーの基本的な使い方」
     * ----------------------------------------------------------------------------------*/
    /**
     * その他「シュフーの基本的な使い方」へ遷移させる
     */
    public final void goOtherUsage() {
        Intent intent = new Intent(this, WebControllerActivity.class);
        intent.putExtra("web_url", "https://www.service-host.example/quaretia/app/use.html");
        // Same launch pattern as goOtherAbout with a different URL and key values.
        intent.putExtra("web_key", 3);
        intent.putExtra("web_disp_code", "100");
        startActivityForResult(intent, 0);
    }

    /*-----------------------------------------------------------------------------------*/
    /*! その他「利用規約」
     * ----------------------------------------------------------------------------------*/
    /**
     * その他「利用規約」へ遷移させる
     */
    public final void goOtherAgree() {
        Intent intent = new Intent(this, WebControllerActivity.class);
        intent.putExtra("web_url", "https://www.service-host.example/quaretia/app/terms_Android_v2.html");
        // Same launch pattern, here with web_key 2.
        intent.putExtra("web_key", 2);
        intent.putExtra("web_disp_code", "100");
        startActivityForResult(intent, 0);
    }

    /*-----------------------------------------------------------------------------------*/
    /*! 当サービスに関するお問い合わせ
     * ----------------------------------------------------------------------------------*/
    /**
     * 当サービスに関するお問い合わせを行う
     */
    public final void goOtherInfomation() {
        Intent intent = new Intent(this, WebControllerActivity.class);
        intent.putExtra("web_url", "https://www.service-host.example/quaretia/app/contact.html");
        // Same launch pattern, and the only one here that passes display code "106".
        intent.putExtra("web_key", 4);
        intent.putExtra("web_disp_code", "106");
        startActivityForResult(intent, 0);
    }

    /*-----------------------------------------------------------------------------------*/
    /*! チラシタブ遷移
     * ----------------------------------------------------------------------------------*/
    /**
     * チラシタブ遷移
     *
     * @param pageUrl
     */
    public final void goChirashiTab(String pageUrl) {
        // Stores the page URL in this activity's intent before switching to page 2, where it can
        // be read from the activity intent.
        Intent intent = getIntent();
        intent.putExtra("scheme", true);
        intent.putExtra("key_url_", pageUrl);
        mPageNumber = 2;
        checkReloadOnCategoryMenu(mPageNumber);
        menuMovementProcessing();
    }

    /*-----------------------------------------------------------------------------------*/
    /*! マイページタブ遷移
     * ----------------------------------------------------------------------------------*/
    /**
     * マイページタブ遷移
     */
    public final void goMyPageTab() {
        // The footer's first button takes the same path, except that it also logs an analytics
        // event.
        mPageNumber = 0;
        checkReloadOnCategoryMenu(mPageNumber);
        menuMovementProcessing();
    }

    /*-----------------------------------------------------------------------------------*/
    /*! チラシタブ改区遷移
     * ----------------------------------------------------------------------------------*/
    /**
     * チラシタブ改区遷移
     */
    public final void goChirashiMypage() {
        // Same steps as goChirashiTab without writing a page URL, so whatever scheme extras the
        // intent already holds stay in place.
        mPageNumber = 2;
        checkReloadOnCategoryMenu(mPageNumber);
        menuMovementProcessing();
    }

    /*-----------------------------------------------------------------------------------*/
    /*! お気に入りタブ遷移
     * ----------------------------------------------------------------------------------*/
    /**
     * お気に入りタブ遷移 ログイン済みか、ログインを行わない場合のアクション
     */
    public final void goFavoriteTab() {
        // Unlike onFavoriteClicked, it skips the area check and leaves the footer visibility
        // unchanged.
        mPageNumber = 1;
        checkReloadOnCategoryMenu(mPageNumber);
        menuMovementProcessing();
    }

    /*-----------------------------------------------------------------------------------*/
    /*! お店情報タブ遷移
     * ----------------------------------------------------------------------------------*/
    /**
     * お店情報タブ遷移
     */
    public final void goMinichirashi() {
        // Unlike onMiniShopClicked, this path calls checkReloadOnCategoryMenu and does not ask the
        // page to refresh its pictures.
        mPageNumber = 3;
        checkReloadOnCategoryMenu(mPageNumber);
        menuMovementProcessing();
    }

    /*-----------------------------------------------------------------------------------*/
    /*! 現在地を返す
     * ----------------------------------------------------------------------------------*/
    /**
     * 現在地を返す
     *
     * @return 現在地
     */
    public final Location location() {
        // Synchronized on the same monitor as the writes in getLocation, so callers see the latest
        // stored fix. The result is null until a fix is known.
        synchronized (this) {
            return mLocation;
        }
    }

    /*-----------------------------------------------------------------------------------*/
    /*! お店Fragment呼び出し
     * ----------------------------------------------------------------------------------*/
    /**
     * お店Fragment呼び出し
     *
     * @param shopId
     * @param history
     */
    public final void callShopInfoFragment(String shopId, boolean history) {
        // お店情報 Fragment呼出し
        Intent intent = getIntent();
        // Shop id and back-button flag go into the activity's intent, where the new
        // ShopInfoWebFragment can read them.
        intent.putExtra("key_name_shop_id_", shopId);
        intent.putExtra("key_backbtn_visible_", history);
        // The overlay goes into baseFragmentRoot, and menuMovementProcessing and the back key pop
        // it from the back stack.
        addFragmentOn(R.id.baseFragmentRoot, new ShopInfoWebFragment(), ShopInfoWebFragment.class.getName());
    }

    /*-----------------------------------------------------------------------------------*/
    /*! 設定Fragment呼び出し
     * ----------------------------------------------------------------------------------*/
    /**
     * 設定Fragment呼び出し
     */
    public final void callSettingFragment() {
        // 設定 Fragment呼出し
        getIntent().putExtra("key_backbtn_visible_", true);
        // The settings overlay goes into pagerCover with the back button flag set in the activity
        // intent.
        addFragmentOn(R.id.pagerCover, new SettingFragment(), SettingFragment.class.getName());
        // Adds a fresh back-stack listener on each call. The listener removes itself once the back
        // stack becomes empty.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {

            @Override
            public void onBackStackChanged() {
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    getSupportFragmentManager().removeOnBackStackChangedListener(this);
                }
            }
        });
    }

    /**
     * Handles all five footer buttons. It serializes clicks and debounces them, then routes each
     * button to its tab handler and logs an analytics tap.
     */
    private class CategoryMenuListener implements View.OnClickListener {

        /**
         * Starts at the listener's construction time, which happens as the activity is
         * constructed, so taps within 750 ms of that are ignored as well.
         */
        private long mClickTime = System.currentTimeMillis();

        @Override
        public void onClick(View view) {
            // mClicking rejects a nested click while an earlier one is still being handled in this
            // method.
            if (mClicking) {
                return;
            }

            // The gap is measured from the last accepted click. For example, after a click at
            // 10000 ms, a tap at 10500 ms is dropped and one at 10800 ms is accepted.
            if ((System.currentTimeMillis() - mClickTime) < 750) {
                return;
            }
            // Set after both checks pass, and cleared at the end, so the flag only covers the
            // switch below.
            mClicking = true;

            //クリック時間
            mClickTime = System.currentTimeMillis();
            switch (view.getId()) {
                // The first tab switches directly, without the stored-area check the next three
                // buttons make.
                case R.id.fMenu0:
                    mPageNumber = 0;
                    //同一タブならリロードする
                    checkReloadOnCategoryMenu(mPageNumber);
                    menuMovementProcessing();

                    AnalyticsWebInterface.sendActionClickLogEvent(context, AnalyticsWebInterface.TapEvent.TOP_FOOTER);
                    break;
                // The analytics event is sent even when the handler opened the area screen instead
                // of switching tabs.
                case R.id.fMenu1:
                    onFavoriteClicked();
                    AnalyticsWebInterface.sendActionClickLogEvent(context, AnalyticsWebInterface.TapEvent.FAVORITE_FOOTER);
                    break;
                case R.id.fMenu2:
                    onChirashiClicked();
                    AnalyticsWebInterface.sendActionClickLogEvent(context, AnalyticsWebInterface.TapEvent.TAP_CHIRASHI_FOOTER);
                    break;
                case R.id.fMenu3:
                    onMiniShopClicked();
                    AnalyticsWebInterface.sendActionClickLogEvent(context, AnalyticsWebInterface.TapEvent.QUARETIA_HOME_FOOTER);
                    break;
                case R.id.fMenu4:
                    onOtherClicked();
                    AnalyticsWebInterface.sendActionClickLogEvent(context, AnalyticsWebInterface.TapEvent.TAP_OTHER_FOOTER);
                    break;
                default:
                    break;
            }

            // Cleared on every path that passed the checks.
            mClicking = false;
        }
    }

    /**
     * Forces page 4 on the pager before rebuilding, so the rebuilt footer highlights the last
     * button, then shows the footer with recomputed padding.
     */
    public void recoveryFooter(){
        mPageNumber = 4;
        mViewPager.setCurrentItem(mPageNumber, false);
        createFooterMenu();
        FooterVisible();
    }

    /**
     * Sets the pager's bottom padding to the footer height minus 5 dp, or 10 dp on tablets. For
     * example, at density 2.0 on a phone, a 120 px footer gives 120 − 10 = 110 px of padding.
     */
    public void FooterVisible(){
        int convertDp = Common.isTablet(QuaretiaApp.getInstance()) ? 10 : 5;
        float scale = getResources().getDisplayMetrics().density;
        // Converts the dp offset to pixels by truncating the product to an int.
        convertDp = (int)(convertDp * scale);
        findViewById(R.id.footerLayout).setVisibility(View.VISIBLE);
        // Padding can only match the footer once the layout listener has stored mFooterHeight.
        // Before that the value is 0 and the padding is zero minus the offset.
        findViewById(R.id.pager).setPadding(0,0,0, mFooterHeight - convertDp);
    }

    /**
     * Hides the footer and removes the pager's bottom padding so the pages use the full height.
     */
    public void FooterGone(){
        findViewById(R.id.footerLayout).setVisibility(View.GONE);
        findViewById(R.id.pager).setPadding(0,0,0,0);
    }

    /**
     * Switches to favorites only when an area is stored. Otherwise
     * startMyAreaActivtyIfMyAreaIsExist has already opened the area screen and the current tab
     * stays.
     */
    public void onFavoriteClicked() {
        if (startMyAreaActivtyIfMyAreaIsExist()) {
            FooterVisible();
            mPageNumber = 1;
            checkReloadOnCategoryMenu(mPageNumber);
            menuMovementProcessing();
        }
    }

    public void onChirashiClicked() {
        if (startMyAreaActivtyIfMyAreaIsExist()) {
            FooterVisible();
            mPageNumber = 2;
            checkReloadOnCategoryMenu(mPageNumber);
            menuMovementProcessing();
        }
    }

    /**
     * Same area gate as the other footer handlers, but the page is not reloaded here.
     */
    public void onMiniShopClicked() {
        if (startMyAreaActivtyIfMyAreaIsExist()) {
            FooterVisible();
            mPageNumber = 3;
            // Asks the already-built shop-info page to refresh its pictures, if that page
            // implements PageAttachmentInterface, before the pager moves to it.
            Fragment fragment = adapter.getFragmentAt(mPageNumber);
            if (fragment != null && (fragment instanceof PageAttachmentInterface)) {
                PageAttachmentInterface pageFragment = (PageAttachmentInterface) fragment;
                pageFragment.pictureUpdateDidLoad();
            }

            menuMovementProcessing();
        }
    }

    /**
     * The last tab has no area check, so it is always reachable from the footer.
     */
    public void onOtherClicked() {
        FooterVisible();
        mPageNumber = 4;
        checkReloadOnCategoryMenu(mPageNumber);
        menuMovementProcessing();
    }

    /**
     * ページャーアダプタ
     */
    private class ChirashiPagerAdapter extends QuaretiaFragmentStatePagerAdapter {
        int mPageNum = 0;

        /**
         * pagenums is stored as the page count that getCount reports.
         */
        public ChirashiPagerAdapter(FragmentManager fm, int pagenums) {
            super(fm);
            mPageNum = pagenums;
        }

        /**
         * Returning POSITION_NONE for every object makes notifyDataSetChanged discard and rebuild
         * all pages, which is how reloadFragment works.
         */
        @Override
        public int getItemPosition(Object object) {
            // リロード対応
            return POSITION_NONE;
        }

        /**
         * Builds a fresh fragment for a position through the fragment factory. Pages 0, 1 and 3
         * receive a Bundle of arguments, while pages 2 and 4 receive none.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            Bundle bundle = new Bundle();

            // Fragmentリスト
            FragmentManager fragmentManager = BaseFragmentActivity.this.getSupportFragmentManager();
            switch (position) {
                case 0:
                    //プッシュ通知情報をセットする
                    bundle.putString("key_push_type_",  mPushType);
                    bundle.putBoolean("scheme", mScheme);
                    bundle.putString("key_info_scheme_name_", mPushSchemeName);
                    // Push and scheme data are handed out once. After page 0 is built they are
                    // reset, so a rebuild through reloadFragment gets empty values.
                    mPushType = "";
                    mScheme = false;
                    mPushSchemeName = "";
                    //マイページ
                    String myPageClassName = MyPageFragment.class.getName();
                    fragment = fragmentManager.getFragmentFactory().instantiate(BaseFragmentActivity.this.getClassLoader(), myPageClassName);
                    fragment.setArguments(bundle);
                    break;
                case 1:
                    //プッシュ通知情報をセットする
                    bundle.putString("key_push_type_", mPushType);
                    // Whichever of pages 0, 1 and 3 is built first after launch receives the push
                    // type, and later builds get an empty string.
                    mPushType = "";
                    //お気に入り
                    String favoriteClassName = FavoriteWebFragment.class.getName();
                    fragment = fragmentManager.getFragmentFactory().instantiate(BaseFragmentActivity.this.getClassLoader(), favoriteClassName);
                    fragment.setArguments(bundle);
                    break;
                // The chirashi page gets no arguments, so scheme URLs for it travel through the
                // activity intent written by goChirashiTab.
                case 2:
                    //チラシ
                    String chirashiClassName = ChirashiWebFragment.class.getName();
                    fragment = fragmentManager.getFragmentFactory().instantiate(BaseFragmentActivity.this.getClassLoader(), chirashiClassName);
                    break;
                case 3:
                    //プッシュ通知情報をセットする
                    bundle.putString("key_push_type_", mPushType);
                    mPushType = "";
                    //お店情報
                    String homeClassName = HomeInfoWebFragment.class.getName();
                    fragment = fragmentManager.getFragmentFactory().instantiate(BaseFragmentActivity.this.getClassLoader(), homeClassName);
                    fragment.setArguments(bundle);
                    break;
                case 4:
                    //その他
                    String otherClassName = OtherWebFragment.class.getName();
                    fragment = fragmentManager.getFragmentFactory().instantiate(BaseFragmentActivity.this.getClassLoader(), otherClassName);
                    break;
                // A position outside 0–4 returns null, which getCount never allows because it
                // reports exactly five pages.
                default:
                    break;
            }
            return fragment;
        }

        /**
         * Returns the count passed to the constructor, PAGE_TOTAL_NUMBER (5), in onCreate.
         */
        @Override
        public int getCount() {
            return mPageNum;
        }
    }
}
