/*
 * Runs the splash screen: it does start-up housekeeping, then chooses and opens the next screen.
 * onCreate registers the Firebase messaging token when it has changed or was never sent, creates
 * the notification channel, and resends a pending delivery-status update. It also re-registers the
 * token after an app version change, and works out targetKey from push extras or a scheme URL.
 * onResume starts an update check and a 500 ms timer. doStartActivity navigates only after the
 * endUpdateCheck callback has cleared mUpdateCheck and the timer has cleared mDelayFlag, and polls
 * every 100 ms until both are done. The fields targetKey, shopId, mContentsId, mPushType and
 * mSchemeName carry the decision from onCreate to doStartActivity.
 */
package jp.dradelio.kateneshufooappli;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Window;
import android.widget.ImageView;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;

import jp.dradelio.kateneshufooappli.api.APIAccess;
import quaretia.constants.Constants;
import jp.dradelio.kateneshufooappli.dao.FavoriteDao;
import jp.dradelio.kateneshufooappli.dao.QuaretiaDBAccessor;
import jp.dradelio.kateneshufooappli.logic.DMDeliveryLogic;
import quaretia.logic.UpdateCheck;
import jp.dradelio.kateneshufooappli.util.Common;
import quaretia.util.Logger;
import jp.dradelio.kateneshufooappli.util.RegistrationUtil;

import quaretia.logic.DiscCache;
import quaretia.logic.MyAreaLogic;
import quaretia.util.ActivityResumeChecker;
import quaretia.util.AndroidUtil;

public class LaunchActivity extends QuaretiaBaseActivity implements UpdateCheck.UpdateCheckCallback {
    @SuppressWarnings("unused")
    private final static String TAG = "LaunchActivity";
    private String mContentsId;
    private String shopId;
    /**
     * Navigation code chosen in onCreate and possibly replaced in doStartActivity; 99 is the home
     * target and the fallback for unknown codes.
     */
    private int targetKey;
    private UpdateCheck mUpdateCheck;
    private ImageView iv;
	/**
	 * Created while the activity is constructed on the main thread, so the retries posted by
	 * doStartActivity run on the UI thread.
	 */
	private Handler mHandler = new Handler();
	private String mPushType;
	private String mSchemeName;
	private final String QUERY_PARAMETER_CID = "cid";
	private final String QUERY_PARAMETER_CID_NONE = "None";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //最後のpause時刻をクリア
        ActivityResumeChecker.clearLastPauseDate();

        // タイトルバーはいらない.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.launch);


		// RegistrationIDを取得する
		try {
			final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(LaunchActivity.this);
			// The token arrives asynchronously. Registration runs only when the token differs from
			// the stored "RegistrationId" or "SEND_REGISTRATION_ID" is still false, so a
			// registration that never succeeded is tried again at every launch.
			FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
				@Override
				public void onSuccess(InstanceIdResult instanceIdResult) {
					//Newトークン取得
					String newToken = instanceIdResult.getToken();
					//ストア済みのトークンとの比較&データサーバー登録判定
					String registrationId = sp.getString("RegistrationId", "");
					boolean sendFlg = sp.getBoolean("SEND_REGISTRATION_ID", false);
					//トークンに変更があるか、一度もデータサーバー登録してない場合はデータサーバー登録
					if(!newToken.equals(registrationId) || sendFlg == false) {
						MyMessagingService.regId_ =newToken;
						RegistrationUtil.setupRegistrationId(LaunchActivity.this, getApplicationContext(), new RegistrationUtil.OnDatabaseUpdateCallback() {
							@Override
							public void done(boolean isRegistrationOK) {
								if (isRegistrationOK) {
									// The flag is set only on success; a failed registration
									// leaves it false so the next launch retries.
									sp.edit().putBoolean("SEND_REGISTRATION_ID", true).apply();
								}
							}
						});
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

		//AndroidO 通知チャンネル登録
		createNotificationChannel();

		//プッシュ通知ステータスの裏更新
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// "push_ini" marks a delivery-status update still owed to the server. endAPI keeps it true
		// when an exception is reported, so the next launch sends status 1 again, and clears it
		// once the call succeeds.
		boolean iniStatus = sp.getBoolean("push_ini", false);
		if(iniStatus){
			DMDeliveryLogic logic = new DMDeliveryLogic(){
				@Override
				protected void endAPI(Exception e) {
					if (e==null) {
						sp.edit().putBoolean("push_ini", false).apply();
					}else{
						sp.edit().putBoolean("push_ini", true).apply();
					}
				};
			};
			logic.updateServerDMDeliveryStatus(this, 1);
		}

		//Intent取得
		Intent intent = getIntent();
		if (intent != null) {
			// The value read here survives only for an "info" push that carries a non-empty URL;
			// every other branch below reassigns targetKey.
			targetKey = intent.getIntExtra("Activity", 99);
			new APIAccess(this, "splash");
			 try {
					final String lastAppVersion = sp.getString("key_last_app_version_", "");
					final String currentAppVersion = getVersionName();
					// User data means either a saved area or at least one favorite.
					final boolean isExistUserData =
						null != new MyAreaLogic().getMyArea(getApplicationContext()) ||
						FavoriteDao.count() != 0;

					// The stored version is empty on the first run, so this branch runs then too.
					// With no user data the version is recorded at once. Otherwise the token is
					// registered again on a background thread, and the version is stored only
					// after registration succeeds, so a failure repeats the attempt on the next
					// launch.
					if (!lastAppVersion.equals(currentAppVersion)) {
						if (isExistUserData == false) {
							// ユーザーデータがなければ、登録処理せずにバージョン番号更新
							sp.edit().putString("key_last_app_version_", currentAppVersion).apply();
						} else {
							//RegstrationID再セット
							FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
								@Override
								public void onSuccess(InstanceIdResult instanceIdResult) {
									MyMessagingService.regId_ = instanceIdResult.getToken();
									(new Thread(new Runnable() {
										@Override
										public void run() {
											RegistrationUtil.setupRegistrationId(LaunchActivity.this, getApplicationContext(), new RegistrationUtil.OnDatabaseUpdateCallback() {
												@Override
												public void done(boolean isRegistrationOK) {
													if (isRegistrationOK) {
														sp.edit().putString("key_last_app_version_", currentAppVersion).apply();
													}
												}
											});
										}
									})).start();
								}
							});
						}
					}
				} catch (NameNotFoundException e) {
					Logger.error(e);
				} catch (Exception e) {
					Logger.error(e);
				}

				checkPreferenceState();
					new MyAreaLogic().getMyArea(this);

					//プッシュ経由で起動した場合はプッシュ側のActivityIDでいったん扱う
					mPushType = intent.getStringExtra("key_push_type_");
					// Example: type "info" with an empty "key_info_uri_" and "key_page_num_" 10
					// gives targetKey 10. With a URL, a view intent for it starts after 1000 ms
					// while targetKey keeps the "Activity" extra. Other types map through
					// Common.getTargetKeyForPush with fallback 99.
					if(!TextUtils.isEmpty(mPushType)){
						if("info".equals(mPushType)){
							final String url = intent.getStringExtra("key_info_uri_");
							if(TextUtils.isEmpty(url)){
								targetKey = intent.getIntExtra("key_page_num_", 99);
							}else{
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										Uri uri = Uri.parse(url);
								        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
								        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								        startActivity(intent);
									}
								}, 1000);

							}

							// Shop extras are copied only for targets 4 and 6, the targets
							// doStartActivity forwards a shop to.
							if(4 == targetKey){
								shopId = intent.getStringExtra("shopid");
							}else if(6==targetKey){
								shopId = intent.getStringExtra("shopid");
								mContentsId = intent.getStringExtra("ContentsId");
							}

							mSchemeName=intent.getStringExtra("key_info_scheme_name_");

						}
						else{
							targetKey = Common.getTargetKeyForPush(mPushType, 99);
						}

					}else{
						targetKey = 99;
					}

				// Scheme parsing runs after push handling, so a matching URL overrides the
				// targetKey and shopId set above.
				String urlString = intent.getDataString();
				if(null!=urlString){
					// QuaretiaSchemeから起動された場合、その解析を行う。
					parseScheme(urlString, intent);
				}

				// QuaretiaDBAccessor初期化
				QuaretiaDBAccessor.init(this);

				//suid問い合わせ送信
	            AnalyticsWebInterface.sendSUID(this);

		}
    }

    /**
     * Reads the versionName of this package; a NameNotFoundException is left to the caller in
     * onCreate.
     */
    private String getVersionName() throws NameNotFoundException {
        PackageInfo packageInfo = getApplicationContext()
		        .getPackageManager()
		        .getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
        return packageInfo.versionName;
    }

	/**
	 * Static, and uses the application context from QuaretiaApp, so it needs no activity instance;
	 * below API 26 it does nothing. Creating a channel whose id already exists does not add a
	 * second one, so calling this at every launch keeps a single "push_channel_0001".
	 */
	public static void createNotificationChannel() {
		if (Build.VERSION.SDK_INT >= 26) {
			// Create the NotificationChannel, but only on API 26+ because
			// the NotificationChannel class is new and not in the support library
			NotificationChannel channel = new NotificationChannel(
					"push_channel_0001",
					Constants.CHANNEL_NAME,
					NotificationManager.IMPORTANCE_DEFAULT);
			NotificationManager notificationManager =
					(NotificationManager) QuaretiaApp.getInstance().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(channel);
		}
	}


    /**
     * スキームURLを解析し、遷移先とショップ情報を設定する。
     * @param url
     * @param intent
     * @return cidクエリパラメータ
     */
    private final String parseScheme(String url, Intent intent){
        //URL解析
        Matcher shopInfoMatcher = Constants.PATTERN_SHUFOOSHOPINFO.matcher(url);
        Matcher chirashiMatcher = Constants.PATTERN_SHUFOOCHIRASHIINFO.matcher(url);
        Matcher shopFavMatcher = Constants.PATTERN_SHUFOOSHOPFAV.matcher(url);


        // The three patterns are tried in order and only the first match applies. Shop info gives
        // target 4; a flyer gives 6 with shop and contents ids; a favorite setting keeps 99 but
        // adds "setfavmanage" and the shop id. The extras go into the launch intent, which
        // doStartActivity reads again through getIntent().
        if (shopInfoMatcher.find()) {
        	shopId = shopInfoMatcher.group(1);
            targetKey = 4;
            intent.putExtra("key_url_", "kateneshufooshopinfo");
            intent.putExtra("scheme", true);
        } else if (chirashiMatcher.find()) {
    		shopId = chirashiMatcher.group(2);
    		mContentsId = chirashiMatcher.group(3);

    		targetKey = 6;
            intent.putExtra("scheme", true);
        }else if (shopFavMatcher.find()) {
    		shopId = shopFavMatcher.group(1);
            targetKey = 99;
            intent.putExtra("key_url_", "setfavmanage");
            intent.putExtra("scheme", true);
        	intent.putExtra("shopid", shopId);
        }

		// Example: a URL ending in "?cid=abc" returns "abc"; without the parameter the result is
		// null.
		String cid = getQueryParameter(url, QUERY_PARAMETER_CID);
		return cid;
    }

    /**
     * Runs at every launch: records that the app has been installed, drops the stored orientation
     * key, and empties the disk cache.
     */
    private void checkPreferenceState() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        if (!sp.getBoolean("key_installed_", false)) {
            // アプリ初回起動時
            sp.edit().putBoolean("key_installed_", true).apply();
        }

        // 画面向きの保存キーを削除
        if (sp.contains("ScreenOrientation_Orientation")) {
        	sp.edit().remove("ScreenOrientation_Orientation").apply();
        }

        //キャッシュクリア
		DiscCache cache = new DiscCache(getBaseContext());
		cache.clearCache();
    }

    /*
     * URLから指定したクエリパラメータの値を取り出す。
     *
     * @param queryParameter クエリ
     * @return String 抽出した文字列
     */
    private String getQueryParameter(String urlString, String queryParameter) {

        Uri uri = Uri.parse(urlString);

        // Uri.getQueryParameter returns the decoded value or null when the key is absent, and
        // throws UnsupportedOperationException for an opaque URI such as one with no "//" after
        // the scheme.
        String result = uri.getQueryParameter(queryParameter);

        return result;
    }

	@Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Created only when none is pending, so resuming while a check is still running does not
        // start a second one.
        if(null==mUpdateCheck) {
            mUpdateCheck = new UpdateCheck(this, this);
        }

        //Analytics送信
        AnalyticsWebInterface.sendScreenView(this, AnalyticsWebInterface.ScreenViewEvent.SPLASH);

        iv = (ImageView)findViewById(R.id.launch_bg);

		//画面遷移ディレイ用TimerTask
		final Timer timer = new Timer();
        // Clears mDelayFlag on the timer's own thread after 500 ms, which keeps the splash on
        // screen for at least that long; the timer cancels itself after its single run.
        timer.schedule(new TimerTask() {
			@Override
			public void run() {
				mDelayFlag = false;
				timer.cancel();
			}
		},500);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

	/**
	 * Navigation is blocked while this is true. It starts true, the timer clears it, and
	 * doStartActivity sets it back to true, so a later poll or callback cannot navigate twice.
	 */
	private boolean mDelayFlag=true;
    /**
     * First called from endUpdateCheck. Until both conditions hold it re-posts itself every 100
     * ms. Before choosing a screen it overrides targetKey: with no saved area it becomes 7 on the
     * first tour or 99 afterwards, and an unaccepted agreement forces 12 whatever was chosen
     * before.
     */
    private void doStartActivity() {
        //アップデートチェックとディレイが終わってから画面遷移
    	if(!mDelayFlag && mUpdateCheck == null) {

    		//二重遷移防止
    		mDelayFlag=true;

    		Intent intent=null;
    		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

    		// エリアが設定されていない場合
    		if(new MyAreaLogic().getMyArea(this)==null) {
    			if (!sp.getBoolean("key_complete_first_tour", false)) {
    				// 初回起動時
    				targetKey = 7;
    			} else {
    				// 二回目以降
   					targetKey = 99;
    			}
    		}

    		//利用規約に未同意の場合
			if(!sp.getBoolean("key_agreement_completed_", false)){
				// Example: a scheme link that set targetKey 4 before the terms were accepted
				// becomes 12, and AgreementActivity then receives "Activity" 4 with the shop id so
				// that screen can follow the agreement.
				targetKey = 12;
			}

			//起動時のIntent
			Intent srcIntent = getIntent();

    		// For target 6 the viewer is opened directly and the method returns without starting
    		// an intent or calling finish here; exceptions from callViewer are discarded.
    		if(6 == targetKey) { // チラシ表示の場合.
    			ShopInfoOrViewer viewer = new ShopInfoOrViewer();
    			try {
    			viewer.callViewer(this, shopId, mContentsId, true, srcIntent.getBooleanExtra("scheme", false));
    			} catch(Exception e) {
    			}

    		} else {
    			// A targetKey with no case of its own is treated as the home target (99), so
    			// intent is never null when startActivity is called.
    			switch(targetKey) {
    			default:
    			case 99:
    				intent = new Intent(this, BaseFragmentActivity.class);
    				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    				intent.putExtra("Activity", 99);
    				intent.putExtra("scheme", srcIntent.getBooleanExtra("scheme", false));
    				intent.putExtra("key_url_", srcIntent.getStringExtra("key_url_"));
					intent.putExtra("shopid", shopId);
    				BaseFragmentActivity.firstboot = true;
    				break;
    			case 10:
    				intent = new Intent(this, BaseFragmentActivity.class);
    				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    				intent.putExtra("Activity", 10);
    				intent.putExtra("scheme", false);
    				intent.putExtra("key_push_type_", mPushType);
    				intent.putExtra("key_info_scheme_name_", mSchemeName);
    				BaseFragmentActivity.firstboot = true;
    				break;
				case 15:
					intent = new Intent(this, BaseFragmentActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("Activity", 15);
					intent.putExtra("key_push_type_", mPushType);
					break;
				case 11:
					intent = new Intent(this, BaseFragmentActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("Activity", 11);
					intent.putExtra("key_push_type_", mPushType);
					break;
				case 4:
    				intent = new Intent(this, BaseFragmentActivity.class);
    				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    				intent.putExtra("Activity", 4);
					intent.putExtra("shopid", shopId);
    				intent.putExtra("scheme", srcIntent.getBooleanExtra("scheme", false));
					intent.putExtra("key_push_type_", mPushType);
					break;
    			case 12:
					intent = new Intent(this, AgreementActivity.class);
					//ショップIDがある場合は同意後にショップ情報へ遷移
					if(!TextUtils.isEmpty(shopId)){
	    				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("Activity", 4);
						intent.putExtra("shopid", shopId);
						intent.putExtra("scheme", srcIntent.getBooleanExtra("scheme", false));
					}
					break;
				case 35:
					intent = new Intent(this, BaseFragmentActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// The mini type, default 2, is stored in preferences rather than passed as an
					// extra.
					final int intType = getIntent().getIntExtra("key_mini_type_", 2);
					sp.edit().putInt("key_mini_type_", intType).apply();
					intent.putExtra("key_push_type_", mPushType);
					intent.putExtra("shopidfrompush", getIntent().getStringExtra("shopid"));
					intent.putExtra("key_location_anchor_type_", getIntent().getStringExtra("key_location_anchor_type_"));
					break;
    			case 7:
    				intent = new Intent(this, FirstTourActivity.class);
    				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    				break;
    			case 2:
    				intent = new Intent(this, BaseFragmentActivity.class);
    				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    				intent.putExtra("Activity", 2);
					intent.putExtra("key_push_type_", mPushType);
					intent.putExtra("shopid", shopId);
    				break;
    			}

    			startActivity(intent);

    			// Cleared once the next screen is started, so the push type is consumed only once.
    			mPushType = "";

    			finish();
    		}
    		return;
    	}
    	//少しディレイさせて再試行
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				doStartActivity();
			}
		}, 100);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases the splash background view that onResume looked up.
        AndroidUtil.cleanupView(iv);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

	@Override
	public void endUpdateCheck() {
		// Clearing mUpdateCheck satisfies one of the two conditions doStartActivity waits for; the
		// 500 ms delay may still be running, in which case it keeps polling.
		mUpdateCheck = null;
		doStartActivity();
	}

}
