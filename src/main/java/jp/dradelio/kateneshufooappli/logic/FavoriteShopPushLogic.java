package jp.dradelio.kateneshufooappli.logic;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import jp.dradelio.kateneshufooappli.dao.FavoriteShopDao;
import jp.dradelio.kateneshufooappli.dao.PushParamListForPost;
import jp.dradelio.kateneshufooappli.util.Common;

import quaretia.constants.Constants;
import quaretia.entities.MyArea;
import quaretia.logic.MyAreaLogic;

/**
 * お気に入り店舗のプッシュ配信設定です。設定値はFavoriteShopDaoが保持し、
 * サーバーへの更新結果はendAPIで受け取ります。
 */
public abstract class FavoriteShopPushLogic {

	/** 1:通知する 0:通知しない（favorite_flag） */
	public static int getFavoriteShopPushStatus(Context context) {
		return new FavoriteShopDao(context).getFavoriteShopPushStatus();
	}

	public static void setFavoriteShopPushStatus(Context context, int status) {
		new FavoriteShopDao(context).setFavoriteShopPushStatus(status);
	}

	/**
	 * サーバーのお気に入り店舗プッシュ設定を更新します。サーバーが受け付けた場合だけ端末の設定を変えます。
	 * @param index 1:通知する 0:通知しない
	 */
	public void updateServerPushStatus(Context context, int index) {
		new AsyncAPI(context, index).execute();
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
				plp.miniFavoriteFlag = String.valueOf(status);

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
				setFavoriteShopPushStatus(context, status);
			}
			endAPI(result);
		}
	}
}
