package jp.dradelio.kateneshufooappli.api;

import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ポイントカード、スタンプカードリストAPI
 */
public class APIPointStampList extends APIBase implements APIBase.APIBaseHolder {
	/** コールバックインターフェース */
	public interface APIPointStampListHolder {
		/** 取得終了時にコールされるインターフェース */
		void endAPIPointStampList(JSONObject result, Exception exception);
	}
	private APIPointStampListHolder mAPIPointStampListHolder;

	// 内部変数
	private String mUrlStr = null;
	private String mCoid = null;

	/**
	 * コンストラクタ
	 *
	 * @param	listener	コールバックハンドル
	 */
	public APIPointStampList(APIPointStampListHolder listener) {
		mAPIPointStampListHolder = listener;
	}

	/**
	 * coidをセットし、リクエストURLを設定する
	 *
	 * @param	coid	coid
	 */
	public void setCoid(String coid) {
		mCoid = coid;

		// URL設定
		mUrlStr = String.format("https://www.quaretia.net/t/allianceapp/katene/pointStampList.php?coid=%s", coid);
	}

	/**
	 * 開始：リスト取得を開始する。
	 */
	public void start() {
		try {
			// If setCoid was never called, mUrlStr is null and the request is made with a null
			// URL.
			doAPI(this, mUrlStr);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 取得終了時
	 *
	 * @see jp.dradelio.kateneshufooappli.api.APIBase#onResponse(java.lang.Exception, java.lang.String)
	 */
	@Override
	protected void onResponse(Exception e, String result) {
		// Null result is turned into an exception; a JSON parse failure is passed on as the
		// exception.
		JSONObject jsonObj = null;
		try {
			if (result == null) {
				e = new NullPointerException("result is null");
			} else {
				jsonObj = new JSONObject(result);
			}
		}
		catch (JSONException e1) {
			e1.printStackTrace();
			e = e1;
		}

		mAPIPointStampListHolder.endAPIPointStampList(jsonObj, e);
	}

	/**
	 * @see APIBaseHolder#apiBaseDidLoad(String, Exception)
	 */
	@Override
	public void apiBaseDidLoad(String response, Exception e) {
	}

}
