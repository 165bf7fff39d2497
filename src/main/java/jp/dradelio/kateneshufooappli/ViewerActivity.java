/*
 * Shows one flyer's content in a ChirashiContainerView and wraps it with a header, a footer and a
 * same-shop thumbnail strip (the "rim"), which a timer hides 4 seconds after the last interaction.
 * Footer buttons and left or right edge swipes move between the flyer's containers by rebuilding
 * the container view and the footer for the new page. Top and bottom edge swipes first reveal a
 * panel previewing the neighbouring flyer in the list passed by intent, and a second long vertical
 * swipe loads that flyer through APIContents. Favourite toggles are tracked in added and deleted
 * id sets that travel back in the result intent. Shared flags such as mChanging, mAnimatingFlag
 * and mLogSent serialise page changes, panel animations and once-per-content logging.
 */
package jp.dradelio.kateneshufooappli;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentManager.OnBackStackChangedListener;
import androidx.fragment.app.FragmentTransaction;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.dradelio.kateneshufooappli.AnalyticsWebInterface.ScreenViewEvent;
import jp.dradelio.kateneshufooappli.api.APIContents;
import jp.dradelio.kateneshufooappli.api.APILog;
import jp.dradelio.kateneshufooappli.api.APILog.APILogHolder;
import jp.dradelio.kateneshufooappli.api.APIShop;
import jp.dradelio.kateneshufooappli.api.APIShop.APIShopHolder;
import jp.dradelio.kateneshufooappli.dao.FavoriteDao;
import jp.dradelio.kateneshufooappli.dao.FavoriteDao.FavoriteHolder;
import jp.dradelio.kateneshufooappli.dao.HistoryDao;
import jp.dradelio.kateneshufooappli.dao.QuaretiaDBAccessor;
import jp.dradelio.kateneshufooappli.entities.Chirashi;
import jp.dradelio.kateneshufooappli.util.Common;
import quaretia.util.Logger;
import jp.dradelio.kateneshufooappli.util.LoginManager;
import jp.dradelio.kateneshufooappli.util.LoginManager.OnLoginStatusCheckListener;

import quaretia.logic.ThumbLoader;
import quaretia.logic.ThumbLoader.ThumbLoaderInterface;
import lib.asp.shufoo.net.kateneviewer.viewer.ChirashiContainerView;
import lib.asp.shufoo.net.kateneviewer.viewer.OnSelectedListener;
import lib.asp.shufoo.net.kateneviewer.viewer.SameShopBaseView;
import lib.asp.shufoo.net.kateneviewer.viewer.SameShopOthersVerticalView;
import lib.asp.shufoo.net.kateneviewer.viewer.SameShopOthersVerticalView.VirticalViewHolder;
import lib.asp.shufoo.net.kateneviewer.viewer.SameShopOthersView;
import lib.asp.quaretia.net.kateneviewer.viewer.iviewer.IChirashiOfViewer;

import quaretia.entities.MyArea;
import quaretia.logic.LoginStatus;
import quaretia.logic.MyAreaLogic;
import quaretia.util.ActivityResumeChecker;
import quaretia.util.AndroidUtil;

/**
 * Registers itself as the listener for its own views, the flyer container's operation, download
 * and boundary callbacks, favourite and log results, and thumbnail loads, so most callbacks below
 * arrive on this one object.
 */
public class ViewerActivity
		extends QuaretiaBaseActivity
		implements
		OnClickListener,
		OnSelectedListener,
		ChirashiViewHolder,
		OnDismissListener,
		FavoriteHolder,
		ThumbLoaderInterface,
		VirticalViewHolder,
		ChirashiContainerView.OnChirashiOperationListener,
		ChirashiContainerView.OnDidEndDownloadListener,
		ChirashiContainerView.OnChirashiBoundaryListener,
		APILogHolder {
	/**
	 * Intent extra key that init() resets to 0 on this activity's own launch intent.
	 */
	public static final String KEY_T_CHANCE_TARGET = "key_t_chance_target_";
	/**
	 * When the launch intent carries true under this key, the shop-info button finishes this
	 * activity instead of opening a shop-info fragment.
	 */
	public final static String KEY_FROM_SHOPINFO = "key_from_shopinfo_";
	private static final String TAG = "ViewerActivity";
	/**
	 * Host pattern for link addresses: the whole host must match, either the bare domain or any
	 * subdomain of it, before addMyareaParameter appends coordinates.
	 */
	private static final String LINK_XML_DOMAIN_PATTERN =
			"^(.+\\.)?shufoo\\.net$";
	/**
	 * Substring that the link's query must contain, together with a matching host, before location
	 * parameters are appended.
	 */
	private static final String LINK_XML_QUERY_PATTERN =
			"shf_myarea=on";
	/**
	 * Milliseconds the rim stays visible after setFadeoutTimer before hideRim runs.
	 */
	private static final int DISMISS_TIME = 4000;
	private final ViewerActivity self = this;
	/**
	 * Milliseconds before mChanging is cleared after a page or content change; also the delay
	 * before contents reload after an activity result.
	 */
	private static final int CHANGE_WAIT = 500;
	private DisplayMetrics mDisplayMetrics = new DisplayMetrics();

	// チラシ・ブックメクリ
	private ChirashiContainerView mChirashiContainerView;

	private RelativeLayout mView;
	private RelativeLayout mProgressLayout;

	private LinearLayout mFLayoutType1;
	private RelativeLayout mFLayoutType2;
	private TimerTask mDismissTask;
	private Timer mDismissTimer;
	/**
	 * Index of the shown flyer in mChirashiListFromChirashi, or -1 when no list came with the
	 * intent; getPreviousPos and getNextPos derive the neighbours from it.
	 */
	private int mCurrentPos = -1;
	private int mChirashiListSize = 0;
	private boolean mUpdateFlag;
	private boolean mFavoriteFlag;

	private String mChirashiTitle;
	private Intent mResultIntent;
	private Handler mHandler = new Handler();
	private LinearLayout mHeaderLayout;
	private LinearLayout mChirashiFooter;
	private ImageView mFNextButton;
	private ImageView mFPrevButton;
	private ImageView mFBackButton;
	private ImageView mFOmoteUraButton;
	/**
	 * Zero-based index of the container now shown.
	 */
	private int mCurrentPage;
	private ImageView mFFavButton;
	private TextView mTvChirashiTitle;
	private TextView mFTextView;
	private AlertDialog mAlert;
	private ImageView mHCloseButton;
	private ImageView mHShopInfo;
	/**
	 * Makes finish() run its cleanup once, even if it is called repeatedly.
	 */
	private boolean mIsFinishing = false;
	/**
	 * True while the header, footer and strip are visible; the tap and touch handlers toggle the
	 * rim or extend its timer based on it.
	 */
	private boolean mRimShowing = false;
	/**
	 * Set after the first focused displayInit, so later focus changes only rebuild the title.
	 */
	private boolean mInit = false;
	private APIContents mContents;
	/**
	 * Guards changePage and changeChirashi against re-entry; cleared by mRefreshRunnable, the
	 * dialogs, onDismiss and onChirashiActionDefault.
	 */
	private boolean mChanging;
	/**
	 * Record whether the portrait (H) or landscape (V) strip has already fetched shop data for the
	 * current flyer; refreshSameShopOthersView sets them, and contentsDidLoad clears both after a
	 * vertical move.
	 */
	private boolean mInitH;
	private boolean mInitV;
	private boolean mFavSent = false;
	/**
	 * Once-only guard shared by deliverLog and sendAnalyticsScreenView; cleared when new contents
	 * load, when a link opens and when the shop-info fragment is shown.
	 */
	private boolean mLogSent;
	/**
	 * True when the flyer's spread runs right to left, which swaps what the left and right
	 * controls do.
	 */
	private boolean mSpreadRight;
	private int mSearchType;
	private RelativeLayout mPreparationLayout;
	private ImageView mPreparationChirashiThumb;
	private TextView mPreparationChirashiTitle;
	/**
	 * Set when a second pointer goes down and cleared on action up.
	 */
	private boolean mPointer2Down = false;
	
	/**
	 * Container counts that select the footer layout in setControlStates.
	 */
	private int TOTAL_PAGE_NUMBER_ONE = 1;
	private int TOTAL_PAGE_NUMBER_TWO = 2;
	/**
	 * Flyer list passed by intent; the preview panel and vertical swipes walk it through
	 * mCurrentPos.
	 */
	private ArrayList<Chirashi> mChirashiListFromChirashi;
	private SameShopOthersVerticalView mSameShopOthersVerticalView;
	/**
	 * Widest width the vertical strip has reported; used as the footer's right margin in
	 * landscape.
	 */
	private int mShopOthersWidth = 0;
	/**
	 * True while a preview-panel animation runs, so transAnimation ignores new requests.
	 */
	private boolean mAnimatingFlag = false;
	/**
	 * Set on action down only when the preview panel is already visible, so a vertical swipe can
	 * commit a flyer change only after an earlier gesture has opened the panel.
	 */
	private boolean mTransitionableChirashiFlag = false;
	private boolean mVerticalMove;
	private boolean mFavShop;
	private String mChirashiShopName;
	/**
	 * Shop ids favourited and unfavourited during this session; each update below removes the id
	 * from one set before adding it to the other, so an id sits in at most one of them.
	 */
	private LinkedHashSet<String> mAddFavs = new LinkedHashSet<String>();
	private LinkedHashSet<String> mDelFavs = new LinkedHashSet<String>();
	private LinkedHashSet<String> mAddClips = new LinkedHashSet<String>();
	private LinkedHashSet<String> mDelClips = new LinkedHashSet<String>();
	private String mPreviousChirashiShopName;
	private String mPreviousChirashiTitle;
	private String mNextChirashiShopName;
	private String mNextChirashiTitle;
	/**
	 * Reset by changeContent and set by the first onPageChanged for those contents.
	 */
	private boolean mFirstPageLoaded;
	private Bitmap mPrevThumbBitmap;
	private Bitmap mNextThumbBitmap;
	/**
	 * List index chosen by transAnimAndChangeChirashi and read when its animation ends.
	 */
	private int mDestinationPos;
	/**
	 * Two-line shop name and title texts for the preview panel, built by prepareChirashi.
	 */
	private StringBuilder mPrevTitleText;
	private StringBuilder mNextTitleText;

	/**
	 * Log types: PAGE for an opened link, DATA for the flyer view itself.
	 */
	private final int LOG_TRACKING_TYPE_PAGE = 1;
	private final int LOG_TRACKING_TYPE_DATA = 2;

	/**
	 * Minimum vertical drag, in density-independent units, for a swipe to commit a flyer change;
	 * changeChirashi multiplies it by the display density.
	 */
	private static final float DISPLACEMENT_MIN_NUM = 52;

	/**
	 * Posted CHANGE_WAIT ms after a change, so another page change is accepted only once that
	 * delay has passed.
	 */
	private Runnable mRefreshRunnable = new Runnable() {
		@Override
		public void run() {
			mChanging = false;
		}
	};
	/**
	 * Cached inner width of the title text view; -1 until measured, and measured again while it
	 * reads 0 because the view may not be laid out yet.
	 */
	private int mHeaderWidthSize = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCurrentPage = 0;
		// init() reads the extras before the layout exists; the list size and the index are set
		// only when a list was passed, so otherwise mCurrentPos stays -1.
		APIContents contents = init();
		if (mChirashiListFromChirashi != null) {
			mChirashiListSize = mChirashiListFromChirashi.size();
			mCurrentPos = mContents.chirashi_.chirashiIndex_;
		}
		// requestWindowFeature has to come before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.viewer);
		// Shows a blocking dialog whose only button finishes the activity when the no-service flag
		// is set.
		checkNoService();
		System.gc();
		Display display = getWindowManager().getDefaultDisplay();
		display.getMetrics(mDisplayMetrics);

		// Parses the first character of the release string (for example "4.4" gives 4) and turns
		// on window hardware acceleration when it is 3 or more.
		if (Integer.valueOf(Build.VERSION.RELEASE.substring(0, 1)) >= 3) {
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
		// Builds the first container view now; the header, footer and strip are bound later in
		// displayInit, on first focus or on resume.
		setChirashiLayoutView(0);
		mView = (RelativeLayout) findViewById(R.id.viewerRoot);

		if (contents != null) {
			// Records this flyer in the viewing history.
			saveHistory(contents);
		}
		mProgressLayout = (RelativeLayout) findViewById(R.id.progressLayout);
		// Registering a listener makes the progress overlay clickable, so taps stop at it instead
		// of reaching the flyer underneath while a change loads.
		mProgressLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		mSameShopOthersVerticalView = (SameShopOthersVerticalView) findViewById(R.id.sameshopOthersVerticalView);

	}

	private APIContents init() {
		Intent intent = getIntent();
		// Reads the launch extras into fields; the returned contents are the same object that is
		// stored in mContents.
		mSearchType = intent.getIntExtra("SearchType", 0);
		mContents = (APIContents) intent.getSerializableExtra("APIContents");
		mChirashiListFromChirashi = (ArrayList<Chirashi>) intent
				.getSerializableExtra("chirashiList");
		// Writes 0 under this key back onto the activity's own launch intent.
		intent.putExtra(KEY_T_CHANCE_TARGET, 0);
		return mContents;
	}

	private void checkNoService() {
		if (AndroidUtil.getNoServiceFlag(this)) {
			mAlert = new AlertDialog.Builder(self)
					.setTitle(getString(R.string.message_data_error))
					.setPositiveButton(R.string.dialog_positive_label,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							}).create();
			mAlert.show();
		}
	}

	private void setControlStates(APIContents contents, Activity activity,
			int currentPage) {
		// Registers for layout callbacks from the vertical strip, so onLayoutVirticalView keeps
		// the footer margin in step with the strip's width.
		mSameShopOthersVerticalView.setOnLayoutCallback(this);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		LinearLayout footer = (LinearLayout) findViewById(R.id.viewerFooter);
		// In landscape with the vertical strip shown, the footer's right margin equals the widest
		// strip width seen, so the footer controls don't sit under the strip.
		if (isOrientationLandscape() && mSameShopOthersVerticalView.shouldShow()) {
			lp.setMargins(0, 0, mShopOthersWidth, 0);
		} else {
			lp.setMargins(0, 0, 0, 0);
		}
		footer.setLayoutParams(lp);
		footer.bringToFront();
		// containers() picks one of three footers: 1 hides both layouts (type 1 is INVISIBLE, so
		// it still keeps its space), 2 shows the front/back toggle, and more than 2 shows
		// prev/next arrows with a page counter.
		int totalPage = contents.containers();
		if (TOTAL_PAGE_NUMBER_ONE == totalPage) {
			// SetVisibility
			mFLayoutType1 = (LinearLayout) findViewById(R.id.viewerFooterLayoutType1);
			mFLayoutType1.setVisibility(View.INVISIBLE);
			mFLayoutType2 = (RelativeLayout) findViewById(R.id.viewerFooterLayoutType2);
			mFLayoutType2.setVisibility(View.GONE);
		} else if (TOTAL_PAGE_NUMBER_TWO == totalPage) {
			// SetVisibility
			mFLayoutType1 = (LinearLayout) findViewById(R.id.viewerFooterLayoutType1);
			mFLayoutType1.setVisibility(View.VISIBLE);
			mFLayoutType2 = (RelativeLayout) findViewById(R.id.viewerFooterLayoutType2);
			mFLayoutType2.setVisibility(View.GONE);
			mFOmoteUraButton = (ImageView) findViewById(R.id.footerOmoteUraButton);
			// Page 0 shows the front image; any other page shows the back image.
			if (currentPage == 0) {
				mFOmoteUraButton
						.setImageResource(R.drawable.chirashi_book_mekuri_omote_selector);
			} else {
				mFOmoteUraButton
						.setImageResource(R.drawable.chirashi_book_mekuri_ura_selector);
			}
			mSpreadRight = contents.getOpSpreadIsRight();
			mFOmoteUraButton.setOnClickListener(this);
		} else {
			// SetVisibility
			mFLayoutType1 = (LinearLayout) findViewById(R.id.viewerFooterLayoutType1);
			mFLayoutType1.setVisibility(View.GONE);
			mFLayoutType2 = (RelativeLayout) findViewById(R.id.viewerFooterLayoutType2);
			mFLayoutType2.setVisibility(View.VISIBLE);
			mFPrevButton = (ImageView) findViewById(R.id.footerPrevButton);
			mFTextView = (TextView) findViewById(R.id.footerTextView);
			// The counter is one-based: page index 2 of 5 containers reads "3 / 5".
			mFTextView.setText(String.format(Locale.JAPAN, "%d / %d", 1
					+ currentPage, totalPage));
			mFNextButton = (ImageView) findViewById(R.id.footerNextButton);
			mSpreadRight = contents.getOpSpreadIsRight();
			// For right-to-left spreads the left button gets the "next" art and the right button
			// the "prev" art, matching moveLeft and moveRight, which also swap direction.
			if (mSpreadRight) {
				mFPrevButton
						.setImageResource(R.drawable.chirashi_book_next_left_selector);
				mFNextButton
						.setImageResource(R.drawable.chirashi_book_prev_right_selector);
			} else {
				mFNextButton
						.setImageResource(R.drawable.chirashi_book_next_selector);
				mFPrevButton
						.setImageResource(R.drawable.chirashi_book_prev_selector);
				
			}
			// Each arrow gets its "on" image, this listener and clickability only when the
			// contents allow a move that way from currentPage; otherwise its listener is removed,
			// so taps do nothing.
			if (contents.canChangeContainerLeft(currentPage)) {
				if (mSpreadRight) {
					mFPrevButton
							.setImageResource(R.drawable.chirashi_book_next_left_on_selector);
				} else {
					mFPrevButton
							.setImageResource(R.drawable.chirashi_book_prev_on_selector);
				}
				mFPrevButton.setOnClickListener(this);
				mFPrevButton.setClickable(true);
			} else {
				if (mSpreadRight) {
					mFPrevButton
							.setImageResource(R.drawable.chirashi_book_next_left_selector);
				} else {
					mFPrevButton
							.setImageResource(R.drawable.chirashi_book_prev_selector);
				}
				mFPrevButton.setOnClickListener(null);
				mFPrevButton.setClickable(false);
			}
			if (contents.canChangeContainerRight(currentPage)) {
				if (mSpreadRight) {
					mFNextButton
							.setImageResource(R.drawable.chirashi_book_prev_right_on_selector);
				} else {
					mFNextButton
							.setImageResource(R.drawable.chirashi_book_next_on_selector);
				}
				mFNextButton.setOnClickListener(this);
				mFNextButton.setClickable(true);
			} else {
				if (mSpreadRight) {
					mFNextButton
							.setImageResource(R.drawable.chirashi_book_prev_right_selector);
				} else {
					mFNextButton
							.setImageResource(R.drawable.chirashi_book_next_selector);
				}
				mFNextButton.setOnClickListener(null);
				mFNextButton.setClickable(false);
			}
		}
		// Stores the page and restarts the fade timer, so the rim stays four seconds after any
		// change.
		mCurrentPage = currentPage;
		setFadeoutTimer();
		// setChirashiLayoutView adds the new container to the root last, so the header, footer and
		// strip are raised back above it.
		mHeaderLayout.bringToFront();
		mChirashiFooter.bringToFront();
		LinearLayout othersLayout = (LinearLayout) findViewById(R.id.chirashiOthersViewLayout);
		othersLayout.bringToFront();
	}

	private void chirashiTitleConstruction() {
		mChirashiShopName = mContents.chirashi_.shopName_;
		mChirashiTitle = mContents.chirashi_.title_;
		// The title argument to Common.getShortText starts at 18; in portrait, if that shortened
		// title is wider than the header text area, 16 is used instead. The width check needs
		// mTvChirashiTitle, which setTitle assigns.
		int TextSize = 18;
		 if (!isOrientationLandscape() && chirashiTitleLengthAdjustment(Common.getShortText(mChirashiTitle, TextSize))){
			 TextSize = 16;
		 }
		// Two lines: the shop name through Common.getShortText(name, 18, 7), the platform line
		// separator, then the title.
		StringBuilder sb = new StringBuilder()
				.append(Common.getShortText(mChirashiShopName, 18, 7))
				.append(System.getProperty("line.separator"))
				.append(Common.getShortText(mChirashiTitle, TextSize));
		TextView textview = (TextView) findViewById(R.id.titleBarTextView);
		textview.setText(sb);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Runs displayInit once, on the first gained focus; every focus change still rebuilds the
		// title text.
		if (hasFocus && !mInit) {
			displayInit();
			mInit = true;
		}
		chirashiTitleConstruction();

	}

	@Override
	protected void onResume() {
		// With no fragment on the back stack and no focused init yet, binds the views here as
		// well; mInit is not set here, so the first focus runs displayInit again.
		if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
			if (!mInit) {
				displayInit();
			}
		}
		super.onResume();
		ActivityResumeChecker.isAliveActivity();
		// Sends a screen view and a flyer view event on every resume, including returns from other
		// screens.
		AnalyticsWebInterface.sendScreenView(this, ScreenViewEvent.CHIRASHI_VIEWER);
		AnalyticsWebInterface.sendChirashiViewEvent(this, mContents.chirashi_.categoryId_, mContents.chirashi_.shopId_, mContents.chirashi_.contentId_);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.gc();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any returning activity brings the rim back.
		if (!mRimShowing) {
			showRim();
		}
		// With no result data, the current contents reload after CHANGE_WAIT ms.
		if (data == null) {
			if (mContents != null) {
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						changeContent(mContents);
					}
				}, CHANGE_WAIT);
			}
			return;
		}

		// Without DISPLAY_BACK_FLAG, the child either asked to unwind to the root or sent
		// replacement contents. Unwinding forwards its shop and favourite extras plus this
		// screen's session sets, then finishes.
		if (data.getBooleanExtra("DISPLAY_BACK_FLAG", false) == false) {
			if (data.getBooleanExtra("poptoroot", false) == true) {
				mResultIntent = new Intent();
				if (data != null) {
					Bundle bundle = data.getExtras();
					mResultIntent.putExtra("shopid",
							bundle.getString("shopId"));
					mResultIntent.putExtra("favoriteFlag",
							bundle.getBoolean("favoriteFlag"));
					mResultIntent.putExtra("updateFlag",
							bundle.getBoolean("updateFlag"));
				}
				mResultIntent.putExtra("poptoroot", true);
				mResultIntent.putExtra("currentPosition", mCurrentPos);
				mResultIntent.putExtra("deleted_clips_", mDelClips);
				mResultIntent.putExtra("deleted_favs_", mDelFavs);
				mResultIntent.putExtra("added_clips_", mAddClips);
				mResultIntent.putExtra("added_favs_", mAddFavs);
				mResultIntent.putExtra("showed_id_", mContents.chirashi_.id_);
				setResult(Activity.RESULT_OK, mResultIntent);
				finish();
				return;
			}
			// Only a non-null contents extra replaces mContents and the search type; otherwise the
			// current contents reload.
			APIContents contents = (APIContents) data
					.getSerializableExtra("APIContents");
			if (contents != null) {
				mContents = contents;
				mSearchType = data.getIntExtra("SearchType", mSearchType);
			}
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					changeContent(mContents);
				}
			}, CHANGE_WAIT);
			return;
		}

		// With DISPLAY_BACK_FLAG set, the child returned normally and carries favourite state for
		// the current shop.
		mFavoriteFlag = data.getExtras().getBoolean("favoriteFlag");
		mUpdateFlag = data.getExtras().getBoolean("updateFlag");

		// When the favourite state changed, moves the shop id between mAddFavs and mDelFavs and
		// sets the star icon to match.
		if (mUpdateFlag) {
			String deleteId = mContents.chirashi_.shopId_;
			int favResId = 0;
			if (mFavoriteFlag) {
				favResId = R.drawable.s03_chirashi_star_on;
				mDelFavs.remove(deleteId);
				mAddFavs.add(deleteId);
				mFavShop = true;
			} else {
				mDelFavs.add(deleteId);
				mAddFavs.remove(deleteId);
				mFavShop = false;
				favResId = R.drawable.s03_chirashi_star;
			}
			mFFavButton.setImageResource(favResId);
		}

		if (mContents != null) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					changeContent(mContents);
				}
			}, CHANGE_WAIT);
		}

		// Logs the flyer view; deliverLog does nothing if these contents were already logged.
		deliverLog(LOG_TRACKING_TYPE_DATA);
		sendAnalyticsScreenView(LOG_TRACKING_TYPE_DATA, getString(R.string.log_chirashi), getString(R.string.log_chirashi), null);
	}

	private void displayInit() {

		// Runs on first focus, on resume and after each configuration change, so it binds the
		// views and listeners again each time.
		mHeaderLayout = (LinearLayout) findViewById(R.id.viewerHeader);
		mHeaderLayout.bringToFront();
		mHShopInfo = (ImageView) findViewById(R.id.titleBarToShopInfo);
		mHCloseButton = (ImageView) findViewById(R.id.titleBarCloseButton);
		mHCloseButton.setOnClickListener(this);
		mChirashiFooter = (LinearLayout) findViewById(R.id.chirashiFooter);
		mChirashiFooter.bringToFront();
		mFBackButton = (ImageView) mChirashiFooter
				.findViewById(R.id.footerBackButton);
		mFBackButton.setOnClickListener(this);
		mFBackButton.bringToFront();
		mFFavButton = (ImageView) findViewById(R.id.footerFavButton);
		mFFavButton.bringToFront();
		mFFavButton.setOnClickListener(this);

		// canInsert returning false means the shop is already a favourite, so the star starts in
		// its on state.
		if (!FavoriteDao.canInsert(mContents.chirashi_.shopId_)) {
			mFFavButton.setImageResource(R.drawable.s03_chirashi_star_on);
		}

		LinearLayout othersLayout = (LinearLayout) findViewById(R.id.chirashiOthersViewLayout);
		othersLayout.bringToFront();
		// Both strips start hidden; only the one matching the orientation is refreshed, using that
		// orientation's own init flag.
		SameShopBaseView sameShopOthersHorizontalView = (SameShopOthersView) findViewById(R.id.sameshopOthersView);
		sameShopOthersHorizontalView.setVisibility(View.GONE);
		mSameShopOthersVerticalView.setVisibility(View.GONE);
		SameShopBaseView sameShopOthersView = sameShopOthersHorizontalView;
		boolean init = mInitH;
		// In landscape the shop-info button is disabled, dimmed to half alpha and loses its
		// listener.
		if (isOrientationLandscape()) {
			sameShopOthersView = mSameShopOthersVerticalView;
			init = mInitV;
			mHShopInfo.setEnabled(false);
			mHShopInfo.setAlpha(0.50f);
			mHShopInfo.setOnClickListener(null);
		} else {
			mHShopInfo.setEnabled(true);
			mHShopInfo.setAlpha(1.00f);
			mHShopInfo.setOnClickListener(this);
		}
		refreshSameShopOthersView(sameShopOthersView, init, isOrientationLandscape());
		mPreparationLayout = (RelativeLayout) findViewById(R.id.preparationLayout);
		// Registering a listener makes the preview panel clickable, so taps on it don't reach the
		// flyer behind.
		mPreparationLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		mPreparationLayout.bringToFront();
		mPreparationChirashiTitle = (TextView) findViewById(R.id.preparationChirashiTitle);
		mPreparationChirashiThumb = (ImageView) findViewById(R.id.preparationImageViewThumb);
		// Without contents, the footer controls and the title stay unbound.
		if (mContents == null) {
			return;
		}
		setControlStates(mContents, this, mCurrentPage);

		setTitle();
	}

	private void refreshSameShopOthersView(SameShopBaseView sameShopOthersHorizontalView, boolean init, boolean orientation) {
		// Strip visibility follows the header, so the strip stays hidden while the rim is hidden.
		if (mHeaderLayout.getVisibility() == View.VISIBLE) {
			sameShopOthersHorizontalView.setVisibility(View.VISIBLE);
		} else {
			sameShopOthersHorizontalView.setVisibility(View.GONE);
		}
		SameShopBaseView sameShopOthersView = sameShopOthersHorizontalView;
		sameShopOthersView.setOnSelectedListener(this);
		// When the strip doesn't need this flyer added, or this orientation has already fetched
		// data, only its selection switches through changeChirashi. Otherwise it records the id,
		// fetches the shop's other flyers and marks the orientation as initialised.
		if (!sameShopOthersView.shouldAddChirashi(mContents.chirashi_)
				|| init) {
			sameShopOthersView.changeChirashi(mContents.chirashi_);
		} else {
			// An exception thrown before the init flag is set is dropped and leaves the flag
			// unset, so a later call tries the fetch again.
			try {
				sameShopOthersView.setChirashiId(mContents.chirashi_);
				getApiShopData(sameShopOthersView, mContents.chirashi_);
			  // orientation is true for landscape, which sets mInitV; false sets mInitH.
			  if (orientation) {
				mInitV = true;
			  } else {
				  mInitH = true;
			  }
             if (!mRimShowing) showRim(); 
				
			} catch (Exception e) {
			}
		}
		sameShopOthersView.bringToFront();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Cancels the pending hide, binds the views again for the new orientation, then passes the
		// re-measured display size to the container.
		cancelDismiss();
		super.onConfigurationChanged(newConfig);
		displayInit();
		if (mChirashiContainerView != null) {
			Display display = getWindowManager().getDefaultDisplay();
			display.getMetrics(mDisplayMetrics);
			mChirashiContainerView.changePadding(mDisplayMetrics.widthPixels,
					mDisplayMetrics.heightPixels);
		}
	}

	/**
	 * RelativeLayout stores a verb rule that is set as -1 (RelativeLayout.TRUE), so the rule
	 * checks tell which edge the preview panel is anchored to. Returns true for a positive
	 * distanceY while the panel is anchored at the top, or a negative one while it is anchored at
	 * the bottom; onChirashiScroll then closes the panel.
	 */
	private boolean isSwipeReverse(float distanceY) {
		RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) mPreparationLayout
				.getLayoutParams();
		if (0f < distanceY && -1 == param.getRules()[RelativeLayout.ALIGN_PARENT_TOP]
				&& -1 != param.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]) {
			return true;
		} else if (distanceY < 0f && -1 == param.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]
				&& -1 != param.getRules()[RelativeLayout.ALIGN_PARENT_TOP]) {
			return true;
		}
		return false;
	}

	/**
	 * Anchors the panel to the top for the previous flyer or to the bottom for the next one. Fills
	 * it with the texts and thumbnail from prepareChirashi and shows only that side's shadow, text
	 * and line. Returns null when that neighbour doesn't exist, for example when asking for the
	 * previous flyer at list index 0.
	 */
	private RelativeLayout.LayoutParams createPreparationDialogLp(
			boolean isPrev) {
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		if (isPrev && getPreviousPos() != -1) {
			param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			mPreparationChirashiTitle.setText(mPrevTitleText);
			mPreparationChirashiThumb.setImageBitmap(mPrevThumbBitmap);
			findViewById(R.id.previousPreparationShadow).setVisibility(View.VISIBLE);
			findViewById(R.id.previousPreparationText).setVisibility(View.VISIBLE);
			findViewById(R.id.previousPreparationLine).setVisibility(View.VISIBLE);
			findViewById(R.id.nextPreparationLine).setVisibility(View.GONE);
			findViewById(R.id.nextPreparationText).setVisibility(View.GONE);
			findViewById(R.id.nextPreparationShadow).setVisibility(View.GONE);
		} else if (!isPrev && getNextPos() != -1) {
			param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			mPreparationChirashiTitle.setText(mNextTitleText);
			mPreparationChirashiThumb.setImageBitmap(mNextThumbBitmap);
			findViewById(R.id.previousPreparationShadow).setVisibility(View.GONE);
			findViewById(R.id.previousPreparationText).setVisibility(View.GONE);
			findViewById(R.id.previousPreparationLine).setVisibility(View.GONE);
			findViewById(R.id.nextPreparationLine).setVisibility(View.VISIBLE);
			findViewById(R.id.nextPreparationText).setVisibility(View.VISIBLE);
			findViewById(R.id.nextPreparationShadow).setVisibility(View.VISIBLE);
		} else {
			return null;
		}
		return param;
	}

	private void transAnimation(RelativeLayout preparationLayout) {
		// Ignores calls while a panel animation runs; the flag is set in onAnimationStart and
		// cleared in onAnimationEnd.
		if (mAnimatingFlag) {
			return;
		}
		RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) preparationLayout
				.getLayoutParams();
		TranslateAnimation translateAnim = null;
		final int start;
		final int end;
		final boolean isClosing;
		// A top-anchored panel slides between one of its own heights above (-1) and its place (0);
		// a bottom-anchored one slides between one height below (1) and 0. A visible panel closes
		// and a gone one opens. Params with neither edge rule set throw.
		if (-1 == param.getRules()[RelativeLayout.ALIGN_PARENT_TOP]
				&& -1 != param.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]) {
			if (View.GONE != mPreparationLayout.getVisibility()) {
				start = 0;
				end = -1;
				isClosing = true;
			} else {
				mPreparationLayout.setVisibility(View.VISIBLE);
				start = -1;
				end = 0;
				isClosing = false;
			}
		} else if (-1 == param.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]
				&& -1 != param.getRules()[RelativeLayout.ALIGN_PARENT_TOP]) {
			if (View.GONE != mPreparationLayout.getVisibility()) {
				start = 0;
				end = 1;
				isClosing = true;
			} else {
				mPreparationLayout.setVisibility(View.VISIBLE);
				start = 1;
				end = 0;
				isClosing = false;
			}
		} else {
			throw new IllegalStateException();
		}
		// Closing withdraws the permission for a committing swipe until the next action down finds
		// the panel visible.
		if (isClosing) {
			mTransitionableChirashiFlag = false;
		}
		translateAnim = createTranceAnimation(start, end,
				new AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						mPreparationLayout.bringToFront();
						mAnimatingFlag = true;
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// Only a closing animation hides the panel, once it has slid out.
						if (isClosing) {
							mPreparationLayout.setVisibility(View.GONE);
						}
						mAnimatingFlag = false;
					}
				});
		preparationLayout.startAnimation(translateAnim);
	}

	private void transAnimAndChangeChirashi(
			RelativeLayout preparationLayout) {
		// The previous (top-anchored) panel slides down (end 1) and targets the index before
		// mCurrentPos; the next (bottom) panel slides up (end -1) and targets the index after it.
		int end = -1;
		mDestinationPos = -1;
		RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) preparationLayout
				.getLayoutParams();
		if (-1 == param.getRules()[RelativeLayout.ALIGN_PARENT_TOP]
				&& -1 != param.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]) {
			end = 1;
			mDestinationPos = getPreviousPos();
		} else if (-1 == param.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]
				&& -1 != param.getRules()[RelativeLayout.ALIGN_PARENT_TOP]) {
			mDestinationPos = getNextPos();
		} else {
			throw new IllegalStateException();
		}

		TranslateAnimation translateAnim = createTranceAnimation(0, end,
				new AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						mAnimatingFlag = true;
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// At the end, loads the chosen flyer; mVerticalMove tells contentsDidLoad
						// to adopt the new list index and to fetch strip data again.
						Chirashi nextChirashi = mChirashiListFromChirashi
								.get(mDestinationPos);
						mVerticalMove = true;
						callAPIContentsByChirashi(nextChirashi);
						mPreparationLayout.setVisibility(View.GONE);
					}
				});

		// AnimationSet(false) lets each child keep its own interpolator: the fade finishes within
		// 100 ms while the slide takes 300 ms, and both start after the 200 ms offset.
		AlphaAnimation alphaAnim = new AlphaAnimation(1f, 0f);
		alphaAnim.setDuration(100);
		alphaAnim.setInterpolator(new LinearInterpolator());
		AnimationSet set = new AnimationSet(false);
		set.addAnimation(translateAnim);
		set.addAnimation(alphaAnim);
		set.setStartOffset(200);

		preparationLayout.startAnimation(set);
	}

	/**
	 * Both X values are the constant Animation.ABSOLUTE, which is 0, so nothing moves sideways. Y
	 * moves from start to end, in multiples of the view's own height, over 300 ms with
	 * deceleration.
	 */
	private TranslateAnimation createTranceAnimation(int start, int end,
			AnimationListener listener) {
		TranslateAnimation translateAnim = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, Animation.ABSOLUTE,
				Animation.RELATIVE_TO_SELF, Animation.ABSOLUTE,
				Animation.RELATIVE_TO_SELF, start, Animation.RELATIVE_TO_SELF,
				end);
		translateAnim.setDuration(300);
		translateAnim.setInterpolator(new DecelerateInterpolator());
		translateAnim.setAnimationListener(listener);
		return translateAnim;
	}

	private String addMyareaParameter(String url) {
		URL u = null;
		// Malformed addresses are logged and returned unchanged.
		try {
			u = new URL(url);
		} catch (MalformedURLException e) {
			Log.i(TAG, url);
			return url;
		}
		// A missing host or query becomes empty, so the checks below simply fail.
		String domain = "";
		if (u.getHost() != null) {
			domain = u.getHost();
		}
		String query = "";
		if (u.getQuery() != null) {
			query = u.getQuery();
		}
		Pattern domainPattern = Pattern.compile(LINK_XML_DOMAIN_PATTERN);
		Matcher domainMath = domainPattern.matcher(domain);
		// The whole host must match the domain pattern and the query must contain the flag.
		// Because a query is already present, the coordinates are appended with "&": with saved
		// values 35.0 and 139.0 the link ends in &lat=35.0&lng=139.0.
		if (domainMath.matches()
				&& query.contains(LINK_XML_QUERY_PATTERN)) {
			MyAreaLogic myAreaLogic = new MyAreaLogic();
			MyArea myArea = myAreaLogic.getMyArea(this);
			url += "&lat=" + myArea.getLat().doubleValue() + "&lng=" + myArea.getLng().doubleValue();
		}
		return url;
	}

	private void showLinkDialog(final String url) {
		final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		String positiveLabel = null;
		String negativeLabel = getString(R.string.dialog_negative_label);
		// tel links show the number without the "tel:" prefix and use a call-style title and
		// positive label; other links ask before opening a browser.
		if (url.startsWith("tel")) {
			alertDialog
					.setMessage(url.replace("tel:", ""))
					.setTitle(
							"こちらの番号に発信しますか？");
			positiveLabel = "発信";
		} else {
			alertDialog.setTitle("ブラウザを起動します");
			positiveLabel = getString(R.string.dialog_positive_label);
			alertDialog.setMessage("ページを表示しますか？");
		}

		alertDialog.setPositiveButton(positiveLabel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						runLinkIntent(url);
					}
				});
		alertDialog.setNegativeButton(negativeLabel, null);
		AlertDialog alert = alertDialog.create();
		alert.show();
		// Cancels the pending hide, so the rim doesn't vanish while the dialog is up.
		cancelDismiss();
	}

	private void runLinkIntent(final String url) {
		final Uri data = Uri.parse(url);
		final Intent i = new Intent(Intent.ACTION_VIEW, data);
		// If no app handles the address, returns without logging.
		try {
			startActivity(i);
		} catch (ActivityNotFoundException e) {
			return;
		}
		// Clears the shared once-only log guard before the page-type log calls.
		mLogSent = false;
		deliverLog(LOG_TRACKING_TYPE_PAGE);
		sendAnalyticsScreenView(LOG_TRACKING_TYPE_PAGE, getString(R.string.log_link_xml) + "," + data, getString(R.string.log_link_xml), data);
	}

	/**
	 * Cancels any earlier timer first, because a cancelled Timer can't be scheduled again, then
	 * starts a fresh one. The task runs on the timer's thread and posts hideRim to the main thread
	 * through mHandler, because views must be changed there.
	 */
	private void setFadeoutTimer() {
		cancelDismiss();
		mDismissTimer = new Timer();
		mDismissTask = new TimerTask() {
			@Override
			public void run() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						hideRim();
					}
				});
			}
		};
		mDismissTimer.schedule(mDismissTask, DISMISS_TIME);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.footerBackButton:
			procWhichReturns();
			break;
		case R.id.footerNextButton:
			moveRight();
			break;
		case R.id.footerPrevButton:
			moveLeft();
			break;
		case R.id.footerFavButton:
			tryAddFavorite();
			break;
		case R.id.footerOmoteUraButton:
			// The front/back toggle always lands on the other side of a two-container flyer. From
			// page 0, the spread-right case calls moveLeft and the other case calls moveRight, and
			// both compute page 1; from page 1, both compute page 0.
			if (mSpreadRight) {
				if (mCurrentPage == 0) {
					moveLeft();
				} else {
					moveRight();
				}
			} else {
				if (mCurrentPage == 0) {
					moveRight();
				} else {
					moveLeft();
				}
			}
			break;
		// Close unwinds to the root: like back, but with poptoroot set, and it carries the
		// favourite flags, the list position and the session's id sets.
		case R.id.titleBarCloseButton:
			mResultIntent = new Intent();
			mResultIntent.putExtra("shopId", mContents.chirashi_.shopId_);
			mResultIntent.putExtra("favoriteFlag", mFavoriteFlag);
			mResultIntent.putExtra("updateFlag", mUpdateFlag);
			mResultIntent.putExtra("poptoroot", true);
			mResultIntent.putExtra("DISPLAY_BACK_FLAG", true);
			mResultIntent.putExtra("currentPosition", mCurrentPos);
			mResultIntent.putExtra("deleted_clips_", mDelClips);
			mResultIntent.putExtra("deleted_favs_", mDelFavs);
			mResultIntent.putExtra("added_clips_", mAddClips);
			mResultIntent.putExtra("added_favs_", mAddFavs);
			mResultIntent.putExtra("showed_id_", mContents.chirashi_.id_);
			setResult(Activity.RESULT_OK, mResultIntent);
			finish();
			break;
		case R.id.titleBarToShopInfo:
			// Drops its own listener so repeated taps can't open several fragments; the back stack
			// listener restores it.
			mHShopInfo.setOnClickListener(null);
			gotoShopInfo();
			break;
		}
	}

	/**
	 * Back and the footer back button both end here, with a result that lacks poptoroot.
	 */
	private void procWhichReturns() {
		setResultIntentForBack();
		setResult(Activity.RESULT_OK, mResultIntent);
		finish();
	}

	/**
	 * finish() also uses this when no result was built, so any finish carries the session's
	 * favourite and clip sets and the shown flyer's id.
	 */
	private void setResultIntentForBack() {
		mResultIntent = new Intent();
		mResultIntent.putExtra("shopId", mContents.chirashi_.shopId_);
		mResultIntent.putExtra("favoriteFlag", mFavoriteFlag);
		mResultIntent.putExtra("updateFlag", mUpdateFlag);
		mResultIntent.putExtra("DISPLAY_BACK_FLAG", true);
		mResultIntent.putExtra("currentPosition", mCurrentPos);
		mResultIntent.putExtra("deleted_clips_", mDelClips);
		mResultIntent.putExtra("deleted_favs_", mDelFavs);
		mResultIntent.putExtra("added_clips_", mAddClips);
		mResultIntent.putExtra("added_favs_", mAddFavs);
		mResultIntent.putExtra("showed_id_", mContents.chirashi_.id_);
	}

	private void gotoShopInfo() {
		Intent intent = getIntent();
		// When this screen was opened from a shop-info screen, finishing returns there instead of
		// stacking another.
		if (intent
						.getBooleanExtra(
								KEY_FROM_SHOPINFO,
								false)) {
			finish();
		} else {
			// Locks portrait while the fragment shows and remembers the previous request so it can
			// be restored later.
			final int prevOr = getRequestedOrientation();
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			FragmentManager fm = getSupportFragmentManager();
			// The shop id and the back-button flag go into this activity's own intent as extras.
			intent.putExtra("key_name_shop_id_",
					mContents.chirashi_.shopId_);
			// 詳細画面は戻るボタンを表示するようにする
			intent.putExtra("key_backbtn_visible_", true);
			String tag = ShopInfoWebFragment.class.getName();
			fm.beginTransaction()
					.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
					.addToBackStack(tag)
					.add(R.id.viewerRoot, new ShopInfoWebFragment(), tag)
					.commit();
			mLogSent = false;

			// Fires on every back stack change but acts only once the stack is empty again, then
			// removes itself.
			fm.addOnBackStackChangedListener(new OnBackStackChangedListener() {
				@Override
				public void onBackStackChanged() {
					FragmentManager fm = getSupportFragmentManager();
					if (0 != fm.getBackStackEntryCount()) {
						return;
					}
					self.setRequestedOrientation(prevOr);
					mHShopInfo.setOnClickListener(self);
					if (!mRimShowing) {
						showRim();
					}
					Intent intent = getIntent();
					// These flags are read from this activity's intent; updateFlag and changeFlag
					// are reset after use, so a later pop doesn't apply them twice.
					if (intent.getBooleanExtra("updateFlag", false)) {
						mFavoriteFlag = intent.getBooleanExtra(
								"favoriteFlag", false);
						String deleteId = mContents.chirashi_.shopId_;
						int favResId = 0;
						if (mFavoriteFlag) {
							favResId = R.drawable.s03_chirashi_star_on;
							mDelFavs.remove(deleteId);
							mAddFavs.add(deleteId);
							mFavShop = true;
						} else {
							favResId = R.drawable.s03_chirashi_star;
							mDelFavs.add(deleteId);
							mAddFavs.remove(deleteId);
							mFavShop = false;
						}
						mFFavButton.setImageResource(favResId);
						intent.putExtra("updateFlag", false);
					}
					// finishFlag unwinds to the root with a poptoroot result and skips the logging
					// below.
					if (intent.getBooleanExtra("finishFlag", false)) {
						mResultIntent = new Intent();
						Bundle bundle = intent.getExtras();
						mResultIntent.putExtra("shopid",
								bundle.getString("shopId"));
						mResultIntent.putExtra("favoriteFlag",
								bundle.getBoolean("favoriteFlag"));
						mResultIntent.putExtra("updateFlag",
								bundle.getBoolean("updateFlag"));
						mResultIntent.putExtra("poptoroot", true);
						mResultIntent.putExtra("currentPosition", mCurrentPos);
						mResultIntent.putExtra("deleted_clips_", mDelClips);
						mResultIntent.putExtra("deleted_favs_", mDelFavs);
						mResultIntent.putExtra("added_clips_", mAddClips);
						mResultIntent.putExtra("added_favs_", mAddFavs);
						mResultIntent.putExtra("showed_id_", mContents.chirashi_.id_);
						setResult(Activity.RESULT_OK, mResultIntent);
						finish();
						return;
					}
					// changeFlag with contents switches to them on the next main-loop turn.
					if (intent.getBooleanExtra("changeFlag", false)) {
						final APIContents contents = (APIContents) intent
								.getSerializableExtra("APIContents");
						if (contents != null) {
							mContents = contents;

							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									changeContent(contents);
								}
							}, 0);
						}
						intent.putExtra("changeFlag", false);
					}
					deliverLog(LOG_TRACKING_TYPE_DATA);
					sendAnalyticsScreenView(LOG_TRACKING_TYPE_DATA, getString(R.string.log_chirashi), getString(R.string.log_chirashi), null);
					fm.removeOnBackStackChangedListener(this);
				}
			});

		}
	}

	private void tryAddFavorite() {
		if (!mRimShowing) {
			showRim();
		}
		cancelDismiss();
		// Does nothing while mAlert is showing.
		if (mAlert != null && mAlert.isShowing()) {

		} else {
			// When the shop is already a favourite, the star acts as a toggle and removes it.
			if (!FavoriteDao.canInsert(mContents.chirashi_.shopId_)) {
				deleteFavorite(mContents.chirashi_.shopId_);
			} else {
				final int favcount = FavoriteDao.count();
				// With 100 or more favourites stored, a limit message is shown instead; its
				// dismissal restarts the rim timer through onDismiss.
				if (99 < favcount) {
					String msg = getString(R.string.message_fav_exceeded);
					AlertDialog dialog = new AlertDialog.Builder(self)
							.setMessage(msg)
							.setPositiveButton(
									R.string.dialog_positive_label,
									null).create();
					dialog.setOnDismissListener(this);
					dialog.show();
				} else {
					saveFavorite();// favのタイミングで保存
				}
			}
		}
	}

	/**
	 * Inserts the current shop with an empty address, passing self as the FavoriteHolder whose
	 * endFavorite updates the star and the id sets.
	 */
	private void saveFavorite() {
		final FavoriteDao dao = new FavoriteDao(this,
				getString(R.string.log_chirashi));
		dao.shopId_ = mContents.chirashi_.shopId_;
		dao.shopName_ = mContents.chirashi_.shopName_;
		dao.categoryId_ = mContents.chirashi_.categoryId_;
		dao.address_ = "";
		dao.insert(self);
	}

	/**
	 * Uses an anonymous holder whose callback mirrors endFavorite for removal: on success the star
	 * turns off and the id moves from mAddFavs to mDelFavs. Exceptions from creating or calling
	 * the DAO are caught and not reported.
	 */
	private void deleteFavorite(final String id) {
		FavoriteDao dao = null;
		try {
			dao = new FavoriteDao(new FavoriteHolder() {
				@Override
				public void endFavorite(Exception e, boolean favoriteadded) {
					showRim();
					setFadeoutTimer();
				if (e == null) {
					mFFavButton.setImageResource(R.drawable.s03_chirashi_star);
					mFavoriteFlag = false;
					mUpdateFlag = true;
					mAddFavs.remove(id);
					mDelFavs.add(id);
					mFavShop = false;
				}
				}
			}, getString(R.string.log_chirashi));
			dao.delete(this, id);
		} catch (Exception e) {
			e.getStackTrace();
		}

	}

	/**
	 * Always shows the rim again and restarts its timer; only a null exception marks the shop as a
	 * favourite and moves its id into mAddFavs.
	 */
	@Override
	public void endFavorite(Exception e, boolean favoriteadded) {
		showRim();
		setFadeoutTimer();
		if (e == null) {
			mFFavButton.setImageResource(R.drawable.s03_chirashi_star_on);
			mFavoriteFlag = true;
			mUpdateFlag = true;
			String id = mContents.chirashi_.shopId_;
			mDelFavs.remove(id);
			mAddFavs.add(id);
			mFavShop = true;
		}
	}

	/**
	 * For right-to-left spreads, left means the next container: from page 2 it goes to 3,
	 * otherwise to 1.
	 */
	private void moveLeft() {
		if (!mContents.getOpSpreadIsRight()) {
			changePage(mCurrentPage - 1);
		} else {
			changePage(mCurrentPage + 1);
		}
	}

	/**
	 * Mirror of moveLeft: for right-to-left spreads, right goes from page 2 to 1, otherwise to 3.
	 */
	private void moveRight() {
		if (!mContents.getOpSpreadIsRight()) {
			changePage(mCurrentPage + 1);
		} else {
			changePage(mCurrentPage - 1);
		}
	}

	private void changePage(final int page) {
		// Without service, offers a retry dialog that repeats this same change.
		if (AndroidUtil.getNoServiceFlag(self)) {
			showRetryDialog(new Runnable() {
				@Override
				public void run() {
					changePage(page);
				}
			});
			return;
		}
		// Allows one change per CHANGE_WAIT window; mRefreshRunnable clears the flag 500 ms later.
		if (mChanging) {
			return;
		}
		mChanging = true;
		cancelDismiss();
		// Replaces the container before updating the controls, because setControlStates raises the
		// rim above the new container.
		setChirashiLayoutView(page);
		setControlStates(mContents, self, page);
		mHandler.postDelayed(mRefreshRunnable, CHANGE_WAIT);
		if (mRimShowing) {
			setFadeoutTimer();
		}
	}

	private void changeContent(APIContents contents) {
		cancelDismiss();
		mContents = contents;
		SameShopBaseView sameShopOthersView = null;
		// Hides the strip for the other orientation and refreshes the one in use for the new
		// flyer.
		if (isOrientationLandscape()) {
			SameShopBaseView sameShopOthersView1 = (SameShopOthersView) findViewById(R.id.sameshopOthersView);
			sameShopOthersView1.setVisibility(View.GONE);
			sameShopOthersView = (SameShopOthersVerticalView) findViewById(R.id.sameshopOthersVerticalView);
		} else {
			SameShopBaseView sameShopOthersView2 = (SameShopOthersVerticalView) findViewById(R.id.sameshopOthersVerticalView);
			sameShopOthersView2.setVisibility(View.GONE);
			sameShopOthersView = (SameShopOthersView) findViewById(R.id.sameshopOthersView);
		}
		changeSameShopOthersView(sameShopOthersView, mContents);
		// The star icon reads the favourite state again for the new shop.
		if (!FavoriteDao.canInsert(mContents.chirashi_.shopId_)) {
			mFFavButton.setImageResource(R.drawable.s03_chirashi_star_on);
		} else {
			mFFavButton.setImageResource(R.drawable.s03_chirashi_star);
		}
		// The container and the controls are both set to page 0 for the new content, so the two
		// agree whichever caller changed it.
		setChirashiLayoutView(0);
		setControlStates(mContents, self, 0);
		// Lets onPageChanged record the first page load of the new contents.
		mFirstPageLoaded = false;
		mHandler.postDelayed(mRefreshRunnable, CHANGE_WAIT);
		// Shows the rim for the new flyer, or extends its timer if it is already showing.
		if (!mRimShowing) {
		    showRim();
		} else {
			setFadeoutTimer();
		}
		setTitle();
		AnalyticsWebInterface.sendChirashiViewEvent(this, mContents.chirashi_.categoryId_, mContents.chirashi_.shopId_, mContents.chirashi_.contentId_);
	}

	/**
	 * Same decision as refreshSameShopOthersView but without the init flags: switch the selection
	 * if the strip already has this flyer, otherwise fetch.
	 */
	private void changeSameShopOthersView(SameShopBaseView sameShopOthersView, APIContents contents) {
		if (!sameShopOthersView.shouldAddChirashi(contents.chirashi_)) {
			sameShopOthersView.changeChirashi(contents.chirashi_);
		} else {
			sameShopOthersView.setChirashiId(contents.chirashi_);
			getApiShopData(sameShopOthersView, contents.chirashi_);
		}
	}

	private void getApiShopData(
			final SameShopBaseView sameShopOthersView,
			final Chirashi chirashi) {
		// Clears the strip before requesting shop data; 32 is passed both to APIShop and, below,
		// as the searchType_ filter on the local table.
		sameShopOthersView.removeAllImageView();
		sameShopOthersView.initView(this);
		String shopId = chirashi.getShopId();
		final ViewerActivity context = this;
		APIShop apishop = new APIShop(this,
				new APIShopHolder() {
					@Override
					public void endAPIShop(APIShop shop, Exception e) {
						sameShopOthersView.endAPIShop(shop, e);
						// A failed request shows an error; a shop without a name hides the strip.
						if (e != null) {
							Common.showError(context,
									getString(R.string.message_data_error),
									false);
							return;
						}
						if (shop.shopName_ == null) {
							sameShopOthersView.setShouldShow(false);
							return;						}
						// Builds thumbnails off the main thread from the local ChirashiTable rows
						// with searchType_ 32, in _id order.
						new Thread(new Runnable() {
							@Override
							public void run() {
								final LinearLayout scrollBody = sameShopOthersView.getScrollBody();
								
									int position = 0;
									float density = sameShopOthersView
											.getDensity();
									Cursor c = null;
									SQLiteDatabase db = QuaretiaDBAccessor
											.getReadableDatabase();
									try {
										c = db.query("ChirashiTable",
												Chirashi.ALL,
												"searchType_ = 32",
												null,
												null, null, "_id");
										ThumbLoader tl = ThumbLoader
												.getInstance(context);
										// Thumbnails are 3/5 of 100 density units: at density 2.0,
										// 100 × 2 × 3 / 5 = 120 px.
										int size = 100;
										int imageDiameter = (int) (size
												* density * 3f / 5f);
										for (boolean r = c
												.moveToFirst(); r; r = c
												.moveToNext(), position++) {
											// Each row's view id and thumbnail key are its
											// position plus 1000, so rows 0 to 2 get 1000 to 1002.
											final int j = position + 1000;
											Chirashi chirashi0 = Chirashi
													.createChirashi(c);
											Logger.debug("title:"
													+ chirashi0.title_
													+ " position:" + j);
											final ImageView thumbView = sameShopOthersView
													.setImageView(
															context, j,
															chirashi0,
															imageDiameter,
															density,
															R.drawable.today_chirashi_list_off,
															R.drawable.today_chirashi_list_frame);
											// The flyer already on screen keeps its slot but is
											// hidden.
											if(sameShopOthersView.getShowingChirashiId().equals(chirashi0.getId())) {
												thumbView.setVisibility(View.GONE);
											}
											final int rowIndex = position;
											// Views are added on the main thread at the row index;
											// posts run in order, so the order follows the query.
											// A NullPointerException there is dropped.
											mHandler.post(new Runnable() {
												@Override
												public void run() {
													try {
														scrollBody.addView(thumbView, rowIndex);
													} catch (NullPointerException e) {
													}
												}
											});
											StringBuilder url = new StringBuilder(
													chirashi0.contentURI_);
											// The thumbnail URL is the flyer's content URI plus a
											// fixed suffix; the strip is passed as the load
											// callback with key j.
											url.append("/index/img/thumb/thumb_sp.jpg");
											tl.doDownloadBitmap(url.toString(),
													sameShopOthersView,
													String.valueOf(j),
													null, 1);
										}
									} finally {
										// The cursor is closed and the database released even when
										// a row fails.
										if (c != null)
											c.close();
										QuaretiaDBAccessor.release();
									}
								// position now equals the row count; exactly one row means only
								// the shown flyer exists, so the strip reports no others and is
								// hidden.
								if (1 == position) {
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											sameShopOthersView.noOtherChirashi();
										}
									});
									sameShopOthersView.setShouldShow(false);
								} else {
									sameShopOthersView.setShouldShow(true);
								}
							}
						}).start();
					}
				}, shopId, 32);
		try {
			apishop.start();
		} catch (MalformedURLException e) {
			Common.showError(this, getString(R.string.message_data_error), true);
		}
	}

	/**
	 * Shared by the favourite-limit, retry and time-over dialogs: clears mChanging, then extends
	 * or shows the rim.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		mChanging = false;
		if (mRimShowing) {
			setFadeoutTimer();
		} else {
			showRim();
		}
	}

	/**
	 * Starts the hide timer first, then shows the header and footer, and shows only the
	 * orientation's strip, and only when that strip has content.
	 */
	private void showRim() {
		setFadeoutTimer();
		findViewById(R.id.viewerHeader).setVisibility(View.VISIBLE);
		findViewById(R.id.viewerFooter).setVisibility(View.VISIBLE);
		if (isOrientationLandscape()) {
			SameShopOthersView horizontal = (SameShopOthersView) findViewById(R.id.sameshopOthersView);
			horizontal.setVisibility(View.GONE);
			SameShopOthersVerticalView vertical = (SameShopOthersVerticalView) findViewById(R.id.sameshopOthersVerticalView);
			if (vertical.shouldShow()) {
				vertical.setVisibility(View.VISIBLE);
			}
		} else {
			SameShopOthersVerticalView vertical = (SameShopOthersVerticalView) findViewById(R.id.sameshopOthersVerticalView);
			vertical.setVisibility(View.GONE);
			SameShopOthersView horizontal = (SameShopOthersView) findViewById(R.id.sameshopOthersView);
			if (horizontal.isShouldShow()) {
			  horizontal.setVisibility(View.VISIBLE);
			}
		}
		// The back button art switches between a rim variant here and a no-rim variant in hideRim.
		mFBackButton.setImageResource(R.drawable.webview_f_back_button_selector);
		mRimShowing = true;
	}

	/**
	 * Runs from the timer's posted task as well as from taps. A NullPointerException at any step
	 * is swallowed, and if it happens before the flag is cleared, mRimShowing stays true.
	 */
	private void hideRim() {
		try {
			cancelDismiss();
			findViewById(R.id.viewerHeader).setVisibility(View.GONE);
			findViewById(R.id.viewerFooter).setVisibility(View.GONE);
			SameShopOthersView horizontal = (SameShopOthersView) findViewById(R.id.sameshopOthersView);
			if (horizontal.isShouldShow()) {
			  horizontal.setVisibility(View.GONE);
			    }
			SameShopOthersVerticalView vertical = (SameShopOthersVerticalView) findViewById(R.id.sameshopOthersVerticalView);
			if (vertical.shouldShow()) {
			    vertical.setVisibility(View.GONE);
			}
			mRimShowing = false;
			mFBackButton
			.setImageResource(R.drawable.webview_w_back_button_selector);
			
		} catch (NullPointerException e) {
		}
	}

	@Override
	public void onSelected(View v, IChirashiOfViewer chirashi) {
		// Strip selections count only while the rim is showing and the picked flyer differs from
		// the one shown; the cast assumes the strip hands back Chirashi objects.
		Chirashi c = (Chirashi) chirashi;
		if (mRimShowing) {
			if (!chirashi.getId().equals(
					mContents.getChirashi().getId())) {
				callAPIContentsByChirashi(c);
			}
		}
	}

	@Override
	public void onTouched(View v, MotionEvent event) {
		// Touching the strip keeps the rim: its timer is extended if it is shown, otherwise it is
		// shown again.
		if (mRimShowing) {
			cancelDismiss();
			setFadeoutTimer();
		} else {
			showRim();
		}
	}

	/**
	 * Cancels both the task and the timer; setFadeoutTimer then needs a new Timer.
	 */
	private void cancelDismiss() {
		if (mDismissTask != null) {
			mDismissTask.cancel();
		}
		if (mDismissTimer != null) {
			mDismissTimer.purge();
			mDismissTimer.cancel();
		}

	}

	@Override
	public boolean shouldExec() {
		// Lets the caller act only while the rim is visible.
		return mRimShowing;
	}

	public void callAPIContentsByChirashi(
			final Chirashi chirashi) {
		// Without service, offers a retry dialog that repeats the same request.
		if (AndroidUtil.getNoServiceFlag(self)) {
			showRetryDialog(new Runnable() {
				@Override
				public void run() {
					callAPIContentsByChirashi(chirashi);
				}
			});
			return;
		}
		// The request starts with this activity as context; a malformed URL only prints the trace
		// and clears mChanging.
		APIContents apic = new APIContents(this,
				chirashi);
		try {
			apic.start();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			mChanging = false;
		}
	}

	@Override
	public void contentsDidLoad(Object obj, Exception e,
			final Object chirashi) {
		// Clears the animation flag first, so panel gestures work again whatever the outcome.
		mAnimatingFlag = false;
		if (e != null) {
			// On failure, the retry dialog requests the same flyer again.
			showRetryDialog(new Runnable() {
				@Override
				public void run() {
					callAPIContentsByChirashi((Chirashi) chirashi);
				}
			});
		} else {
			final APIContents apic = (APIContents) obj;
			mContents = apic;
			mCurrentPage = 0;
			// Only a vertical move adopts the new flyer's chirashiIndex_ as the list position and
			// clears both strip init flags; strip selections leave mCurrentPos unchanged.
			if (mVerticalMove) {
				mCurrentPos = apic.chirashi_.chirashiIndex_;
			    mInitH = false;
			    mInitV = false;
			    mVerticalMove = false;

			}
			changeContent(apic);
			saveHistory(apic);
			// New contents get one new log.
			mLogSent = false;
		}
		// Hides the progress overlay in both outcomes.
		mProgressLayout.setVisibility(View.GONE);
	}

	private void showRetryDialog(final Runnable runnable) {
		// Keeps a single dialog in mAlert by dismissing any that is showing first.
		if (mAlert != null && mAlert.isShowing()) {
			mAlert.dismiss();
		}
		mAlert = new AlertDialog.Builder(self)
				.setMessage(getString(R.string.message_data_error))
				.setPositiveButton(
						getString(R.string.button_name_close),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Close abandons the change: it clears the guards and, after a
								// vertical move, makes the container show its flyer again.
								mChanging = false;
								mAnimatingFlag = false;
								if (mVerticalMove) {
									mChirashiContainerView
											.returnShowChirashi();
									mVerticalMove = false;
								}
								mProgressLayout.setVisibility(View.GONE);
							}
						})
				.setNegativeButton(getString(R.string.reget_button_label),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The second button repeats the failed action.
								runnable.run();
							}
						}).create();
		// Non-cancelable, so the user has to choose; dismissal calls onDismiss, which clears
		// mChanging again.
		mAlert.setCancelable(false);
		mAlert.setCanceledOnTouchOutside(false);
		mAlert.setOnDismissListener(self);
		mAlert.show();
	}

	/**
	 * For each neighbour that exists, requests its thumbnail with this activity as the callback
	 * (thumbLoadDidEnd keeps the bitmap). Also builds the two-line preview text with the same
	 * sizing rule as the title bar.
	 */
	private void prepareChirashi() {
		ArrayList<Chirashi> Chirashis = mChirashiListFromChirashi;
		if (getPreviousPos() != -1) {
			Chirashi chirashi = Chirashis.get(getPreviousPos());
			// ThumbLoader
			String url = chirashi.contentURI_
					+ "/index/img/thumb/thumb_sp.jpg";
			ThumbLoader.getInstance(getBaseContext()).doDownloadBitmap(url,
					this, chirashi.id_, null, 1);
			mPrevTitleText = new StringBuilder();
			mPreviousChirashiShopName = chirashi.shopName_;
			mPreviousChirashiTitle = chirashi.title_;
			int TextSize= 18;
			if (!isOrientationLandscape()) {
			 if (chirashiTitleLengthAdjustment(Common.getShortText(mPreviousChirashiTitle, TextSize))) {
			   TextSize = 16;
			 }
			}
			mPrevTitleText
					.append(Common.getShortText(mPreviousChirashiShopName, 18,
							7))
					.append(System.getProperty("line.separator"))
					.append(Common.getShortText(mPreviousChirashiTitle,
							TextSize));
		}
		if (getNextPos() != -1) {
			Chirashi chirashi = Chirashis.get(getNextPos());
			// ThumbLoader
			String url = chirashi.contentURI_
					+ "/index/img/thumb/thumb_sp.jpg";
			ThumbLoader.getInstance(getBaseContext()).doDownloadBitmap(url,
					this, chirashi.id_, null, 1);
			mNextTitleText = new StringBuilder();
			mNextChirashiShopName = chirashi.shopName_;
			mNextChirashiTitle = chirashi.title_;
			int TextSize= 18;
			if (!isOrientationLandscape()){
			  if (chirashiTitleLengthAdjustment(Common.getShortText(mNextChirashiTitle, TextSize))) {
			    TextSize = 16;
			  }
			}
			mNextTitleText
					.append(
							Common.getShortText(mNextChirashiShopName, 18, 7))
					.append(System.getProperty("line.separator"))
					.append(
							Common.getShortText(mNextChirashiTitle,
									TextSize));
		}
	}

	/**
	 * Returns -1 for lists of 0 or 1 items, or for an index outside 1..size-1; for example, size 5
	 * at index 0 gives -1 and at index 3 gives 2.
	 */
	private int getPreviousPos() {
		if (mChirashiListSize <= 1) {
			return -1;
		}
		if (mCurrentPos <= 0 || mChirashiListSize <= mCurrentPos) {

			return -1;
		}
		return mCurrentPos - 1;
	}

	/**
	 * Returns -1 for lists of 0 or 1 items, a negative index or the last index; for example, size
	 * 5 at index 4 gives -1 and at index 3 gives 4.
	 */
	private int getNextPos() {
		if (mChirashiListSize <= 1) {

			return -1;
		}
		if (mCurrentPos < 0 || mChirashiListSize - 1 <= mCurrentPos) {

			return -1;
		}
		return mCurrentPos + 1;
	}

	/**
	 * Assigns mTvChirashiTitle before the title and preview texts are built, because their width
	 * check measures that view.
	 */
	private void setTitle() {
		mTvChirashiTitle = (TextView) findViewById(R.id.titleBarTextView);
		chirashiTitleConstruction();
		prepareChirashi();

	}

	/**
	 * Measures growing prefixes of the text with the title view's paint and returns true as soon
	 * as one is wider than the header's inner width. With 600 px available, a title measuring 640
	 * px returns true; an empty string returns false.
	 */
	public boolean chirashiTitleLengthAdjustment(final String String) {
		TextPaint paint = mTvChirashiTitle.getPaint();
		boolean i = false;
		if (-1 == mHeaderWidthSize || mHeaderWidthSize == 0) {
			mHeaderWidthSize = mTvChirashiTitle.getWidth()
					- mTvChirashiTitle.getCompoundPaddingLeft()
					- mTvChirashiTitle.getCompoundPaddingRight();
		}
		for (int x = 0; x <= String.length(); x++) {
			if (Layout.getDesiredWidth(String, 0, x, paint) > mHeaderWidthSize) {
				i = true;
				break;
			}
		}
		return i;
	}

	/**
	 * Copies the flyer's fields into a history row and stamps it with the current time in
	 * milliseconds and as date and date-time strings in a Japanese locale, then inserts it.
	 */
	private static void saveHistory(APIContents contents) {
		HistoryDao dao = new HistoryDao();
		dao.androidId_ = contents.chirashi_.androidId_;
		dao.searchType_ = contents.chirashi_.searchType_;
		dao.shopId_ = contents.chirashi_.shopId_;
		dao.shopName_ = contents.chirashi_.shopName_;
		dao.shopIndex_ = contents.chirashi_.shopIndex_;
		dao.groupId_ = contents.chirashi_.groupId_;
		dao.groupIdFirstShop_ = contents.chirashi_.groupIdFirstShop_;
		dao.date_ = Calendar.getInstance().getTime().getTime();
		dao.dateString_ = (new SimpleDateFormat("yyyy/MM/dd", Locale.JAPANESE))
				.format(dao.date_);
		dao.dateTimeString_ = (new SimpleDateFormat("yyyy/MM/dd HH:mm:ss",
				Locale.JAPANESE)).format(dao.date_);
		dao.categoryId_ = contents.chirashi_.categoryId_;
		dao.newShop_ = contents.chirashi_.newShop_;
		dao.coupon_ = contents.chirashi_.coupon_;
		dao.id_ = contents.chirashi_.id_;
		dao.title_ = contents.chirashi_.title_;
		dao.thumb_ = contents.chirashi_.thumb_;
		dao.contentURI_ = contents.chirashi_.contentURI_;
		dao.chirashiIndex_ = contents.chirashi_.chirashiIndex_;
		dao.contentId_ = contents.chirashi_.contentId_;
		dao.timeShowPermit_ = contents.chirashi_.timeShowPermit_;
		dao.publishStartTime_ = contents.chirashi_.publishStartTime_;
		dao.publishEndTime_ = contents.chirashi_.publishEndTime_;
		dao.publishDisplayTime_ = contents.chirashi_.publishDisplayTime_;
		dao.ticker_ = contents.chirashi_.ticker_;
		dao.insert();
	}

	/**
	 * Acts at most once per guard reset: it returns early when mLogSent is set, and the page case
	 * only sets the guard. The data case reports the favourite state as 1 when the shop is already
	 * a favourite (canInsert false), otherwise 0.
	 */
	private synchronized void deliverLog(final int type) {
		if (mLogSent) {
			return;
		}
		switch (type) {
		case LOG_TRACKING_TYPE_PAGE:
			break;
		case LOG_TRACKING_TYPE_DATA:
			final APIContents contents = mContents;
			// Null contents return before the guard is set, so a later call can still log.
			if (contents == null) {
				return;
			}
			final int fav = FavoriteDao.canInsert(mContents.chirashi_.shopId_) ? 0
					: 1;
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(QuaretiaApp.getInstance());
			String loginStatus = preferences.getString("login_status", "0");
			// With the stored login status "1", the log object is created only after
			// LoginManager's check completes and only if the activity isn't finishing; otherwise
			// it is created right away. Lots points are added immediately in both cases.
			if (!TextUtils.isEmpty(loginStatus) && loginStatus.equals("1")) {
				//ログインしている場合
				LoginManager.getInstance().checkLoginStatus(this,  9,new OnLoginStatusCheckListener() {
					@Override
					public void onCheckLoginStatusCompleted(boolean status) {
						if (self != null && !self.isFinishing()) {
							final APILog apilog = new APILog(
									self, contents.chirashi_,
									self, fav);
						}
					}
				});
			} else {
				//ログインしてない場合
				final APILog apilog = new APILog(
						self, contents.chirashi_,
						self, fav);
			}
			LoginStatus.getInstance().addLotsPoint(this);
			break;
		default:
			break;
		}
		mLogSent = true;
	}

	/**
	 * Uses the same mLogSent guard as deliverLog, so whichever of the two runs first with the
	 * guard clear is the one that acts. The page case sends url as the screen name; the data case
	 * sends the viewer screen, then repeats deliverLog's log creation and points.
	 */
	private synchronized void sendAnalyticsScreenView(final int type, final String url, final String title, final Uri data) {
		if (mLogSent) {
			return;
		}
		switch (type) {
		case LOG_TRACKING_TYPE_PAGE:
			AnalyticsWebInterface.sendScreenView(this, url);
			break;
		case LOG_TRACKING_TYPE_DATA:
			final APIContents contents = mContents;
			if (contents == null) {
				return;
			}
			final int apiPonit = contents.chirashi_.tpoint_;
			AnalyticsWebInterface.sendScreenView(self, ScreenViewEvent.CHIRASHI_VIEWER);
			final int fav = FavoriteDao.canInsert(mContents.chirashi_.shopId_) ? 0
					: 1;
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(QuaretiaApp.getInstance());
			String loginStatus = preferences.getString("login_status", "0");
			if (!TextUtils.isEmpty(loginStatus) && loginStatus.equals("1")) {
				//ログインしている場合
				LoginManager.getInstance().checkLoginStatus(this,  9,new OnLoginStatusCheckListener() {
					@Override
					public void onCheckLoginStatusCompleted(boolean status) {
						if (self != null && !self.isFinishing()) {
							final APILog apilog = new APILog(
									self, contents.chirashi_,
									self, fav);
						}
					}
				});
			} else {
				//ログインしてない場合
				final APILog apilog = new APILog(
						self, contents.chirashi_,
						self, fav);
			}
			LoginStatus.getInstance().addLotsPoint(this);
			break;
		default:
			break;
		}
		mLogSent = true;
	}

	@Override
	public void endAPILog(final int statusCode, final Exception e) {
		// Ignores results once the activity is finishing; otherwise handles them on the UI thread.
		if (isFinishing()) {
			return;
		}
		this.runOnUiThread(new Runnable() {
			public void run() {
				if (e != null) {
					Toast.makeText(self, R.string.error_stamp_no_push, Toast.LENGTH_LONG).show();
				} else {
					// HTTP 200 plays the point animation over the root view, 409 is silent, and
					// any other status or an exception shows the stamp error toast.
					switch (statusCode) {
					case HttpURLConnection.HTTP_OK:
						Common.startAlliancePointGetAnimation(self,
								mView,
								R.drawable.katene_point_get,
								R.anim.scale);
						break;
					case HttpURLConnection.HTTP_CONFLICT:
						break;
					default:
						// その他エラーは無視せずエラーを通知する
						Toast.makeText(self, R.string.error_stamp_no_push, Toast.LENGTH_LONG).show();
					}
				}
			}
		});
	}

	@Override
	public void onChirashiTimeOver() {
		// Closing returns the container to its shown flyer and clears the guards; mChanging is
		// also cleared before the dialog shows.
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setMessage(getString(R.string.message_invalid))
				.setPositiveButton(
						getString(R.string.button_name_close),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								mChanging = false;
								mAnimatingFlag = false;
								mChirashiContainerView.returnShowChirashi();
								mProgressLayout.setVisibility(View.GONE);
							}
						}).create();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnDismissListener(self);
		mChanging = false;
		dialog.show();
	}

	@Override
	public void finish() {

		// The guard makes the cleanup run once, even with repeated calls.
		if (mIsFinishing) {

			return;
		}
		mIsFinishing = true;
		// Releases the strip thumbnails and detaches the layout callback before waiting 200 ms.
		Common.cleanupViewWithThumb(findViewById(R.id.sameshopOthersVerticalView));
		mSameShopOthersVerticalView.setOnLayoutCallback(null);
		System.gc();
		Common.trySleep(200);
		// Paths that didn't build a result get the back-style result.
		if (null == mResultIntent) {
			setResultIntentForBack();
			setResult(Activity.RESULT_OK, mResultIntent);
		}
		super.finish();
	}

	@Override
	public void thumbLoadDidEnd(ThumbLoader thumbLoader, OutOfMemoryError e,
			String chirashiId, String url, Bitmap bitmap, View options) {
		// Keeps the bitmap as the previous or next preview when chirashiId == that neighbour's
		// id_; loads for other ids are ignored.
		if (getPreviousPos() != -1) {
			Chirashi chi = mChirashiListFromChirashi
					.get(getPreviousPos());
			if (chirashiId == chi.id_) {
				mPrevThumbBitmap = bitmap;
			}

		}
		if (getNextPos() != -1) {
			Chirashi chi = mChirashiListFromChirashi.get(getNextPos());
			if (chirashiId == chi.id_) {
				mNextThumbBitmap = bitmap;
			}

		}
	}

	@Override
	public void onLayoutVirticalView(
			SameShopOthersVerticalView sameShopOthersVerticalView) {
		// Keeps the largest width the vertical strip has reported and applies the same footer
		// margin rule as setControlStates, so the footer narrows as soon as the strip lays out.
		if (mShopOthersWidth < sameShopOthersVerticalView.getWidth()) {
			mShopOthersWidth = sameShopOthersVerticalView.getWidth();
		}
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		LinearLayout footer = (LinearLayout) findViewById(R.id.viewerFooter);
		if (isOrientationLandscape() && mSameShopOthersVerticalView.shouldShow()) {
			lp.setMargins(0, 0, mShopOthersWidth, 0);
		} else {
			lp.setMargins(0, 0, 0, 0);
		}
		footer.setLayoutParams(lp);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		FragmentManager manager = getSupportFragmentManager();
		// While a fragment is on the back stack, keys go to the superclass; otherwise back returns
		// the result, finishes and returns false.
		if (manager.getBackStackEntryCount() != 0) {
			return super.onKeyDown(keyCode, event);
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			procWhichReturns();
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	private void setChirashiLayoutView(int page) {
		mCurrentPage = page;
		// Tears down the previous container (timer cancelled, views cleaned up) before building
		// one for the page, so only one container sits in the root.
		if (mChirashiContainerView != null) {
			mChirashiContainerView.cancelTimer();
			AndroidUtil.cleanupView(mChirashiContainerView);
			mChirashiContainerView = null;
		}
		mChirashiContainerView = new ChirashiContainerView(this, mContents, page,
				mDisplayMetrics.widthPixels, mDisplayMetrics.heightPixels);
		// Registers this activity for operations, download end and edge swipes.
		mChirashiContainerView.setOnChirashiOperationListener(this);
		mChirashiContainerView.setOnDidEndDownloadListener(this);
		mChirashiContainerView.setOnChirashiBoundaryListener(this);
		RelativeLayout rootLayout = (RelativeLayout)findViewById(R.id.viewerRoot);
		rootLayout.addView(mChirashiContainerView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
	}

	public synchronized void onPageChanged() {
		// Records only the first page load for each set of contents; changeContent resets the
		// flag.
		if (mFirstPageLoaded) {
			return;
		}
		mFirstPageLoaded = true;
	}

	@Override
	public void onChirashiTouch(MotionEvent event) {
		// Any touch on the flyer logs its view, once per set of contents.
		deliverLog(LOG_TRACKING_TYPE_DATA);
		sendAnalyticsScreenView(LOG_TRACKING_TYPE_DATA, getString(R.string.log_chirashi), getString(R.string.log_chirashi), null);
	}

	@Override
	public void onChirashiActionUp(MotionEvent event) {
		mPointer2Down = false;
		mTransitionableChirashiFlag = false;
	}

	@Override
	public void onChirashiActionMove(MotionEvent event) {
	}

	@Override
	public void onChirashiActionPointerDown(MotionEvent event) {
		// Extracts the pointer-id bits from the action and sets mPointer2Down when they give 1.
		int maskedActionCode = event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK;
		int pointerId = (maskedActionCode & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
		if (pointerId == 1) {
			mPointer2Down = true;
		}
	}

	@Override
	public void onChirashiActionDown(MotionEvent event) {
		// A committing swipe needs the preview panel to be visible when the finger goes down.
		mTransitionableChirashiFlag = (View.VISIBLE == mPreparationLayout.getVisibility());
	}

	@Override
	public void onChirashiActionDefault(MotionEvent event) {
		// Any other action resets the change guard and the swipe permission.
		mChanging = false;
		mTransitionableChirashiFlag = false;
	}

	@Override
	public void onChirashiScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// A visible panel closes when the scroll turns away from its edge.
		if (mPreparationLayout.getVisibility() == View.VISIBLE) {
			if (isSwipeReverse(distanceY)) {
				transAnimation(mPreparationLayout);
			}
		}
	}

	@Override
	public void onChirashiLongPress(MotionEvent event) {
	}

	@Override
	public boolean onChirashiSingleTapConfirmed(MotionEvent event) {
		// A tap on a link area opens the link dialog, with location parameters added for matching
		// links, and returns true; any other tap toggles the rim and returns false.
		String link = mChirashiContainerView.getLinkAddress(event.getX(), event.getY());
		if (link == null) {
			if (mRimShowing) {
				hideRim();
			} else {
				showRim();
			}
			return false;
		}
		showLinkDialog(addMyareaParameter(link));
		return true;
	}

	@Override
	public void onDidEndDownload(boolean isSuccess) {
		// A finished download counts as a view: it logs once and marks the first page as loaded.
		deliverLog(LOG_TRACKING_TYPE_DATA);
		sendAnalyticsScreenView(LOG_TRACKING_TYPE_DATA, getString(R.string.log_chirashi), getString(R.string.log_chirashi), null);
		onPageChanged();
	}

	@Override
	public void onLeftBoundary() {
		// Edge swipes change the container only when the contents allow it from the current page.
		if (mContents.canChangeContainerLeft(mCurrentPage)) {
			moveLeft();
		}
	}

	@Override
	public void onRightBoundary() {
		if (mContents.canChangeContainerRight(mCurrentPage)) {
			moveRight();
		}
	}

	@Override
	public void onTopBoundary(MotionEvent e1, MotionEvent e2) {
		// The top edge targets the previous flyer; the bottom edge targets the next.
		changeChirashi(e1, e2, true);
	}

	@Override
	public void onBottomBoundary(MotionEvent e1, MotionEvent e2) {
		changeChirashi(e1, e2, false);
	}

	private boolean changeChirashi(MotionEvent e1, MotionEvent e2, boolean isPrevious) {
		if (mChanging) {
			return false;
		}
		// Distances are absolute, so the direction comes from which boundary fired, not from the
		// sign.
		float disX = Math.abs(e1.getX() - e2.getX());
		float disY = Math.abs(e1.getY() - e2.getY());
		float density = getResources().getDisplayMetrics().density;
		// The first swipe at an edge only opens the preview panel, or returns false when there is
		// no neighbour that way.
		if (View.GONE == mPreparationLayout.getVisibility()) {
			RelativeLayout.LayoutParams param = createPreparationDialogLp(isPrevious);
			if (param == null) {
				return false;
			}
			mPreparationLayout.setLayoutParams(param);
			transAnimation(mPreparationLayout);
		} else if (Math.abs(disX) < Math.abs(disY)
				&& DISPLACEMENT_MIN_NUM * density < disY
				&& mTransitionableChirashiFlag) {
			// A later swipe commits when it is mostly vertical, longer than 52 dp (104 px at
			// density 2.0) and began with the panel visible. The guards are set and the progress
			// overlay shows; after the container fades, the panel slides out and the flyer loads.
			mTransitionableChirashiFlag = false;
			mChanging = true;
			final RelativeLayout layout = mPreparationLayout;
			mProgressLayout.setVisibility(View.VISIBLE);
			mProgressLayout.bringToFront();
			// Fade completion arrives through the listener and is posted to the main thread before
			// the panel animation starts.
			mChirashiContainerView.startFadeout(!isPrevious, new ChirashiContainerView.FadeoutAnimationListener() {
				@Override
				public void animationDidEnd() {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							transAnimAndChangeChirashi(layout);
						}
					});
				}
			});
			return true;
		}
		// Returns false while a change is running or when the swipe doesn't commit.
		return false;
	}
}
