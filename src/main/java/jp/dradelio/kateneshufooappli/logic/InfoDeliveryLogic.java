package jp.dradelio.kateneshufooappli.logic;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import jp.dradelio.kateneshufooappli.dao.PushParamListForPost;
import jp.dradelio.kateneshufooappli.util.Common;

import quaretia.constants.Constants;
import quaretia.entities.MyArea;
import quaretia.logic.MyAreaLogic;

/**
 * 全体のお知らせのプッシュ配信設定です。設定値はデフォルトのSharedPreferencesに保持し、
 * サーバーへの更新結果はendAPIで受け取ります。
 */
public abstract class InfoDeliveryLogic {

	/** 1:通知する 0:通知しない。未設定は1 */
	private static int getInfoDeliveryStatus(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(Constants.KEY_INFO_PUSH_STATUS, 1);
	}

	public static boolean shouldPushInfo(Context context) {
		return getInfoDeliveryStatus(context) == 1;
	}

	/** info_flagとして送る値（"1"/"0"） */
	public static String getStringInfo(Context context) {
		return "" + getInfoDeliveryStatus(context);
	}

	/**
	 * サーバーのお知らせ配信設定を更新します。サーバーが受け付けた場合だけ端末の設定を変えます。
	 * @param position 1:通知する 0:通知しない
	 */
	public void updateServerInfoDeliveryStatus(Context context, int position) {
		new AsyncAPI(context, position).execute();
	}

	/**
	 * UIスレッドで呼ばれます。成功時はnull、失敗時はその例外です。
	 */
	protected abstract void endAPI(Exception res);

	private class AsyncAPI extends AsyncTask<Void, Void, Exception> {
		private Context context;
		private int status;

		public AsyncAPI(Context context, int status) {
			this.context = context;
			this.status = status;
		}

		@Override
		protected Exception doInBackground(Void... params) {
			try {
				MyArea area = new MyAreaLogic().getMyArea(context);
				PushParamListForPost plp = new PushParamListForPost(context).setPushParam(context, area);
				plp.infoFlag = String.valueOf(status);

				int statusCode = Common.sendPostRequest(Constants.SERVER_PUSH, plp.getList()).code();
				if (200 != statusCode) {
					Log.w("quaretia", statusCode + "");
					throw new Exception("通信に失敗しました");
				}
			} catch (Exception e) {
				e.printStackTrace();
				return e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Exception result) {
			if (result == null) {
				PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(Constants.KEY_INFO_PUSH_STATUS, status).commit();
			}
			endAPI(result);
		}
	}
}
