/*
 * Manages the per-user mini flyer delivery flags kept in the default SharedPreferences, and sends
 * the my-area flag to the push registration server. Reads go through the nested preferences
 * helper, where an unset key counts as ON, and are returned as a boolean or as text. A server
 * update runs in an AsyncTask: the background step posts the location parameters with the new
 * flag, and the UI-thread step stores the flag locally only on success and then always calls the
 * subclass's endAPI.
 */
package quaretia.logic;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import jp.adstore.tracking.android.utils.Logger;

import org.apache.http.StatusLine;

import jp.dradelio.kateneshufooappli.dao.PushParamListForPost;
import quaretia.entities.MyArea;
import jp.dradelio.kateneshufooappli.util.Common;

public abstract class MiniChirashiDeliveryLogic {

	/**
	 * These are the stored int values; the shouldPush methods test only for ON, so any other
	 * stored value counts as off.
	 */
	public static final int ON = 1;
	public static final int OFF = 0;

	public static boolean shouldPushMyArea(Context context) {
		// An unset key reads as 1, which equals ON, so delivery counts as on until a status is
		// stored.
		if (MiniChirashiDeliveryDao.getMiniMyAreaDeliveryStatus(context) == ON) return true;
		return false;
	}

	public static String getStringPushMyArea(Context context) {
		// Returns the stored int as text, for example "1" when nothing has been saved yet.
		return "" + MiniChirashiDeliveryDao.getMiniMyAreaDeliveryStatus(context);
	}

	public static boolean shouldPushFavorite(Context context) {
		if (MiniChirashiDeliveryDao.getMiniFavoriteDeliveryStatus(context) == ON) return true;
		return false;
	}

	public static String getStringPushFavorite(Context context) {
		return "" + MiniChirashiDeliveryDao.getMiniFavoriteDeliveryStatus(context);
	}

	public static void updateMiniDeliveryStatus(Context context, int status) {
		MiniChirashiDeliveryDao.updateMiniDeliveryStatus(context, status);
	}

	public void updateServerMiniChirashiDeliveryStatus(Context context, int status) {
		// AsyncTask.execute must be called from the UI thread; the outcome reaches the subclass
		// only through endAPI.
		new AsyncAPI(context, status).execute();
	}

	protected abstract void endAPI(Exception res);

	private class AsyncAPI extends AsyncTask<Void, Void, Exception> {
		private Context context;
		private int myAreaStatus;

		public AsyncAPI(Context context, int myAreaStatus) {
			this.context = context;
			this.myAreaStatus = myAreaStatus;

		}

		@Override
		protected Exception doInBackground(Void... params) {
			Exception exception = null;
			try {
				// プッシュ送信する位置情報パラメータを作成する
				MyArea area = new MyAreaLogic().getMyArea(context);
				PushParamListForPost plp = new PushParamListForPost(context).setPushParam(context, area);
				// Replaces the flag in the built parameters with the requested status, so the
				// server gets the new value before it is saved locally.
				plp.miniMyAreaFlag = String.valueOf(myAreaStatus);

				int statusCode = Common.sendPostRequest("https://www.leaflet-service.example/t/allianceapp/push/regist_push_user_android.php",
						plp.getList()).code();
				// Any status other than 200 is turned into an exception, which the catch below
				// stores as the task's result.
				if(200 != statusCode){
					Logger.warn("quaretia", statusCode+"");
					throw new Exception("通信に失敗しました");
				}
			} catch (Exception e) {
				e.printStackTrace();
				exception = e;
			}
			return exception;
		}

		@Override
		protected void onPostExecute(Exception result) {
			// onPostExecute runs on the UI thread; the local flag changes only after the server
			// accepted it, so both keep the same value.
			if(result == null) {
				MiniChirashiDeliveryDao.updateMiniDeliveryStatus(context, myAreaStatus);
			}
			endAPI(result);
		}

	}

	private static class MiniChirashiDeliveryDao {
		private static final String KEY_MINI_MY_AREA = "key_mini_my_area_";
		private static final String KEY_MINI_FAVORITE = "key_mini_favorite_";

		/**
		 * Writes only the my-area key; this class reads the favorite key but never writes it.
		 */
		public static void updateMiniDeliveryStatus(Context context, int status) {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
			editor.putInt(KEY_MINI_MY_AREA, status);
			editor.commit();
		}

		public static int getMiniMyAreaDeliveryStatus(Context context) {
			return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_MINI_MY_AREA, 1);
		}

		public static int getMiniFavoriteDeliveryStatus(Context context) {
			return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_MINI_FAVORITE, 1);
		}
	}

}
