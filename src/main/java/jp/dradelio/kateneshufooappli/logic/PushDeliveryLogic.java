/*
 * Shared flow for the push setting classes. update starts an AsyncTask that builds the full push
 * registration from the saved my-area, lets the subclass overwrite its one flag through setParam,
 * and posts it to the push server. Only HTTP 200 counts as success. In that case onPostExecute
 * calls save on the UI thread before endAPI, so the stored value changes only after the server has
 * accepted it. Any exception, including a non-200 reply, goes to endAPI instead and nothing is
 * saved.
 */
package jp.dradelio.kateneshufooappli.logic;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import jp.dradelio.kateneshufooappli.dao.PushParamListForPost;
import jp.dradelio.kateneshufooappli.util.Common;

import quaretia.constants.Constants;
import quaretia.entities.MyArea;
import quaretia.logic.MyAreaLogic;

/**
 * プッシュ配信設定の共通処理です。プッシュ登録のパラメータに新しい値を入れてサーバーへ送り、
 * サーバーが受け付けた場合だけ端末の設定を変えます。結果はUIスレッドでendAPIに渡します。
 */
abstract class PushDeliveryLogic {

	/**
	 * UIスレッドで呼ばれます。成功時はnull、失敗時はその例外です。
	 */
	protected abstract void endAPI(Exception res);

	/** 送るパラメータにこの設定の値を入れます */
	abstract void setParam(PushParamListForPost plp, String value);

	/** サーバーが受け付けた値を端末に保存します */
	abstract void save(Context context, int status);

	void update(Context context, int status) {
		new AsyncAPI(context, status).execute();
	}

	/**
	 * As an inner class the task holds a reference to this logic object until it finishes.
	 */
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
				// Only this setting's field is overwritten; every other field keeps the value
				// setPushParam filled in, so each call sends the whole registration.
				setParam(plp, String.valueOf(status));

				int statusCode = Common.sendPostRequest(Constants.SERVER_PUSH, plp.getList()).code();
				// Any other status, for example 500 or a redirect code, is treated as a failure.
				if (200 != statusCode) {
					Log.w("quaretia", statusCode + "");
					throw new Exception("通信に失敗しました");
				}
			} catch (Exception e) {
				e.printStackTrace();
				// The exception is returned rather than thrown, so onPostExecute receives it as
				// the result.
				return e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Exception result) {
			if (result == null) {
				// save runs before endAPI, so endAPI can already read the new value.
				save(context, status);
			}
			endAPI(result);
		}
	}
}
