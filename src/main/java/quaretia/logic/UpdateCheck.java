/*
 * Runs a one-shot app update check as soon as it is constructed. It first stores the installed
 * version code in the default SharedPreferences, then, unless there is no active network, asks
 * APIQuaretiaUpdate for the list of published versions. That request answers through
 * endQuaretiaUpdate, which keeps a copy of the list and asks APIServerTime for the server clock.
 * serverTimeDidLoad then hands off to checkVersionName, which picks a target entry, compares
 * dotted version strings and either shows an update dialog or calls the caller's endUpdateCheck.
 * The order matters because the comparison needs both the list and the server time, and the
 * forced-update dialog never calls endUpdateCheck.
 */
package quaretia.logic;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.dradelio.kateneshufooappli.api.APIServerTime;
import jp.dradelio.kateneshufooappli.api.APIQuaretiaUpdate;
import jp.dradelio.kateneshufooappli.entities.UpdateInfoBean;
import quaretia.util.AndroidUtil;
import jp.dradelio.kateneshufooappli.util.Common;
import quaretia.util.Logger;

public class UpdateCheck  implements APIQuaretiaUpdate.APIQuaretiaUpdateHolder,  APIServerTime.ServerTimeHolder{

	private Context mContext;
	/**
	 * Kept so that updateDialogShow can refuse to open a second dialog while one is still showing.
	 */
	private AlertDialog mAlertDialog;
	private List<UpdateInfoBean> mUpdateInfoBeanList;
	private PackageInfo mPackageInfo;
	/**
	 * Version code saved by the previous run, or 0 when none was stored; it is only logged.
	 */
	private int mVersionCode;
	private UpdateCheckCallback mCallback;

	public UpdateCheck(Context context, UpdateCheckCallback callback) {
		mContext = context;
		mCallback = callback;

		checkApplicationVersion();
	}

	/**********************************************************/
	/** 立ち上げ					**/
	/**********************************************************/
	private void checkApplicationVersion() {
		appVersionInfoRetention();

		PackageInfo packageInfo = mPackageInfo;
		if (packageInfo != null) {
			int appVersionCode = packageInfo.versionCode;
		}

		getQuaretiaVersionInfo();
	}

	/**********************************************************/
	/** アプリVersion保持処理							**/
	/**********************************************************/
	private void appVersionInfoRetention() {
		//SharedPreferencesオブジェクトの生成
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);

		//保存用のEditorオブジェクトを生成
		SharedPreferences.Editor editor = preferences.edit();

		// Read before the putInt below overwrites the stored value with the current code.
		mVersionCode = preferences.getInt("VersionCode",0);
		Logger.debug("VersionCode(preference) =" + String.valueOf(mVersionCode));

		try
		{
			// パッケージマネージャのインスタンス生成
			PackageManager pm = mContext.getPackageManager();
			// パッケージ情報の取得
			mPackageInfo = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_META_DATA );	
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		Logger.debug("VersionCode =" + String.valueOf(mPackageInfo.versionCode));
		//VersionCode情報
		editor.putInt("VersionCode", mPackageInfo.versionCode);

		// commit writes synchronously, so the new code is stored before the network request
		// starts.
		editor.commit(); 
	}

	private void getQuaretiaVersionInfo() {

		// With no active network the check ends at once and no request is made.
		if (AndroidUtil.getNoServiceFlag(mContext)) {
			mCallback.endUpdateCheck();
			return;
		}

		// The constructor is expected to issue the request and report back through endQuaretiaUpdate
		// on this holder.
		APIQuaretiaUpdate updateAPI = new APIQuaretiaUpdate(this);
	}

	@Override
	public void endQuaretiaUpdate(List<UpdateInfoBean> updateInfo, Exception e) {
		// A failed request or a missing list ends the check without contacting the time server.
		if (e != null || updateInfo == null) {
			mCallback.endUpdateCheck();
			return;
		}

		// 過去のデータを削除
		mUpdateInfoBeanList = new ArrayList<UpdateInfoBean>(updateInfo);
		APIServerTime.getServerTime(this);
	}

	/**********************************************************/
	/** サーバー時刻取得結果							**/
	/**********************************************************/
	@Override
	public void serverTimeDidLoad(Exception exception, Date serverTime) {
		checkVersionName(exception, serverTime);
	}

	/**********************************************************/
	/** バージョンチェック							**/
	/**********************************************************/
	private void checkVersionName(Exception exception, Date serverTime) {
		// Both the list and the server time are required, because entry start dates are judged
		// against the server clock, not the device clock.
		if (exception != null || serverTime == null) {
			mCallback.endUpdateCheck();
			return;
		}

		Common.setTimeGap(mContext, serverTime);

		String version = mPackageInfo.versionName;
		// Splits on a literal dot, so "1.2.10" gives ["1","2","10"]; every part must be an
		// integer, or Integer.parseInt throws.
		String[] verBean = version.split("\\.", 0);

		boolean isMustFlg = false;
		UpdateInfoBean targetBean = null;

		// サーバーから得たバージョン情報毎のループ
		for (UpdateInfoBean bean : mUpdateInfoBeanList) {
			
			// バージョンが正しく取得できていなければcontinue、
			// 有効期限が切れていればcontinue
			if (TextUtils.isEmpty(bean.getVersion()) ||
					bean.getUpdateStartDate().getTime() > serverTime.getTime()) {
				continue;
			}

			// すでにアップデートすべきバージョンが見つかっている場合
			if (targetBean != null) {
				// Once a target exists, each later eligible entry only decides whether the update
				// is forced: if the installed version is older than that entry and the entry
				// requires updating, isMustFlg becomes true. For example, installed 1.2, an
				// optional target 1.5 and a later mandatory entry 1.3 give a forced dialog for
				// 1.5.
				String[] tempVerBean = bean.getVersion().split("\\.", 0);
				// Walks the server version's parts; installed parts beyond the end of verBean
				// count as 0.
				for (int idx = 0; idx < tempVerBean.length; idx++) {
					
					// 現在のバージョンが新しいバージョンを超えている場合はbreak
					if (versionPart(verBean, idx) > Integer.parseInt(tempVerBean[idx])) {
						break;
					}

					if (versionPart(verBean, idx) < Integer.parseInt(tempVerBean[idx])) {
						Boolean flg = Boolean.valueOf(bean.getMustUpdate());

						if (flg) {
							isMustFlg = true;
						}
						break;
					}
				}
			} else {

				// The first eligible entry becomes the target, and its minimum SDK level is
				// checked only here; a device below that level ends the check.
				if(Build.VERSION.SDK_INT < bean.getMinimumDeviceVersion()) {
					mCallback.endUpdateCheck();
					break;
				}
				Boolean flg = Boolean.valueOf(bean.getMustUpdate());
				isMustFlg = flg;
				targetBean = bean;
			}
		}

		// サーバーのバージョン情報が取得できていれば
		if (targetBean != null) {
			// The first part that differs decides the result. Installed "1.2" against "1.2.1"
			// compares 1=1, then 2=2, then 0<1, and shows the dialog. "1.10" against "1.9" stops
			// at 10>9 with no dialog, and parts that are all equal also fall through.
			String[] tempVerBean = targetBean.getVersion().split("\\.", 0);
			for (int idx = 0; idx < tempVerBean.length; idx++) {
				
				// 現在のバージョンが新しいバージョンを超えている場合はbreak
				if (versionPart(verBean, idx) > Integer.parseInt(tempVerBean[idx])) {
					break;
				}

				if (versionPart(verBean, idx) < Integer.parseInt(tempVerBean[idx])) {
					updateDialogShow(isMustFlg, targetBean);
					return;
				}
			}
		}

		// Reached when no entry qualified or the installed version is not older than the target.
		mCallback.endUpdateCheck();
	}

	/**********************************************************/
	/** アップデートダイアログ表示						 **/
	/**********************************************************/
	private void updateDialogShow(boolean MustFlg, final UpdateInfoBean updateInfo) {
		// A dialog already on screen is left as it is, and neither a new dialog nor a callback
		// follows.
		if (mAlertDialog != null && mAlertDialog.isShowing())
			return;

		//強制アップデート
		if (MustFlg) {
			// The forced dialog offers only the store button, so there is no way from it back into
			// the app.
			mAlertDialog = new AlertDialog.Builder(mContext)
			.setMessage("新しいバージョンのアプリがあります")
			.setNegativeButton("更新", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					startMarket(updateInfo);
				}
			})
			.create();
		} else {
			mAlertDialog = new AlertDialog.Builder(mContext)
			.setMessage("新しいバージョンのアプリがあります")
			.setPositiveButton("後で", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mCallback.endUpdateCheck();
				}
			})
			.setNegativeButton("更新", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					startMarket(updateInfo);
				}
			})
			.create();
		}

		mAlertDialog.setOnDismissListener(null);
		// setCancelable(false) also stops the back key from dismissing the dialog, so the user
		// must press a button.
		mAlertDialog.setCancelable(false);	// 画面外タップによるダイアログを閉じない
		mAlertDialog.show();
		DialogLogic.addReference(mAlertDialog);
	}

	/**********************************************************/
	/** マーケット処理									 **/
	/**********************************************************/
	private void startMarket(UpdateInfoBean updateInfo) {

		// Google Playのパッケージ名
		Uri uri = Uri.parse("market://details?id=quaretia");

		// A non-empty store URL from the server entry replaces the default market URI.
		String url = updateInfo.getStoreUrl();
		if (!TextUtils.isEmpty(url)) {
			uri = Uri.parse(url);
		}

		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// FLAG_ACTIVITY_NEW_TASK is needed because mContext may be a non-Activity context, and
		// startActivity from such a context requires it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}

	/**
	 * Missing trailing parts count as 0, so "1.2" compares equal to "1.2.0".
	 */
	private static int versionPart(String[] parts, int idx) {
		return idx < parts.length ? Integer.parseInt(parts[idx]) : 0;
	}

	public interface UpdateCheckCallback {
		public void endUpdateCheck();
	}
}
