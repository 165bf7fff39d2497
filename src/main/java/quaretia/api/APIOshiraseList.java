/*
 * Fetches a fixed JSON notice feed and turns it into a list of Oshirase objects for the holder
 * given at construction. start requests the URL through doAPI. onResponse parses the reply into a
 * JSONObject and passes it to getOshirase. It then calls endAPIOshiraseList once, with the list or
 * null and any exception.
 */
package quaretia.api;

import android.text.TextUtils;

import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import quaretia.entities.Oshirase;

/**
 * 「お知らせ」を取得するクラスです。
 */
public class APIOshiraseList extends APIBase {
	/**
	 * 開始日時のキー
	 */
	public static final String STARTTIME = "startTime";
	/**
	 * 終了日時のキー
	 */
	public static final String ENDTIME = "endTime";
	/**
	 * リンクURLのキー
	 */
	public static final String LINKURL = "linkUrl";
	/**
	 * 新着期間のキー
	 */
	public static final String NEW = "new";
	/**
	 * タイトルのキー
	 */
	public static final String TITLE = "title";
	/**
	 * データのキー。配列です。
	 */
	public static final String DATA = "data";
	/**
	 * 対象端末のキー
	 */
	public static final String DEVICE = "device";

	/**
	 * コンストラクタ
	 * 
	 * @param aPIOshiraseList
	 *            このインスタンスの保持者
	 */
	public APIOshiraseList(final APIOshiraseListHolder aPIOshiraseList) {
		mAPIOshiraseListHolder = aPIOshiraseList;
	}

	/**
	 * リクエストをするAPIです。固定のURLへリクエストします。
	 */
	public void start() {
		try {
			doAPI(null,
					"http://pointsite.example/r/sp/leaflet/appli/oshirase.json");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * お知らせ情報を取得請求する API が応答されたと通知します。
	 * 
	 * @param e
	 *            例外が発生している場合はその例外
	 * @param responseString
	 *            (正常に終了した場合は)レスポンス
	 */
	@Override
	protected void onResponse(Exception e, String responseString) {
		ArrayList<Oshirase> result = null;
		JSONObject json = null;
		// Only an error-free, non-empty body is parsed; otherwise result stays null and e, which
		// may itself be null, is passed on unchanged.
		if (e == null && !TextUtils.isEmpty(responseString)) {
			try {
				json = new JSONObject(responseString);
			} catch (JSONException e2) {
				// A malformed body replaces e with the parse error and leaves json null;
				// getOshirase catches the resulting failure and returns null, so the holder gets a
				// null list along with that error.
				e = e2;
			}
			result = getOshirase(json);
		}
		mAPIOshiraseListHolder.endAPIOshiraseList(this, result, e);
	}

	/**
	 * JSONObject を Oshirase の ArrayList にして返します。
	 * 
	 * @param json
	 *            この JSONObject はすでにサーバの API から取得され、指定されたフォーマットにしたがっているべき JSON オブジェクトです。
	 * @return データの配列が取得できない場合、null
	 */
	protected ArrayList<Oshirase> getOshirase(final JSONObject json) {
		ArrayList<Oshirase> oshiraseList = null;
		try {
			// A missing or non-array data key throws here and the method returns null; an empty
			// array instead yields an empty list.
			JSONArray array = json.getJSONArray(DATA);
			int count = array.length();
			oshiraseList = new ArrayList<Oshirase>(10);
			for (int i = 0; i < count; i++) {
				JSONObject oneoshirase = array.getJSONObject(i);
				Oshirase o = new Oshirase();
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy/MM/dd HH:mm:ss", Locale.JAPANESE);
				// Both dates share one try block, so if the start time parses but the end time
				// does not, the entry keeps its start time, lacks an end time and is still
				// processed.
				try {
					if (oneoshirase.has(STARTTIME)) {
						o.setStartTime(sdf.parse(oneoshirase
								.getString(STARTTIME)));
					}
					if (oneoshirase.has(ENDTIME)) {
						o.setEndTime(sdf.parse(oneoshirase.getString(ENDTIME)));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (oneoshirase.has(LINKURL)) {
					o.setLinkUrl(oneoshirase.getString(LINKURL));
				}
				if (oneoshirase.has(NEW)) {
					o.setnewPeriod(oneoshirase.getString(NEW));
				}
				// An entry is kept only when it has a title, so the returned list can be shorter
				// than the data array.
				if (oneoshirase.has(TITLE)) {
					o.setTitle(oneoshirase.getString(TITLE));
					if (oneoshirase.has(DEVICE)) {
						o.setDevice(oneoshirase.getString(DEVICE));
					}
					oshiraseList.add(o);
				}
			}
		} catch (Exception e) {
			// A failure partway through, such as a non-object element, returns the entries
			// collected so far, because the list already exists.
			e.printStackTrace();
		}
		return oshiraseList;
	}

	/**
	 * APIOshiraseList のリクエストに対して応答が発生すると呼び出されます。
	 */
	public interface APIOshiraseListHolder {

		/**
		 * お知らせ情報リクエスト API が応答した場合、このメソッドが呼び出されます。
		 * 
		 * @param apiOshiraseList
		 *            APIOshiraseList
		 * @param oshirase
		 *            存在する場合は、新しく取得したお知らせの ArrayList
		 * @param e
		 *            例外が発生した場合はその例外
		 */
		void endAPIOshiraseList(APIOshiraseList apiOshiraseList,
				ArrayList<Oshirase> oshirase, Exception e);

	}

	/** このインスタンスの保持者 */
	private APIOshiraseListHolder mAPIOshiraseListHolder;

}
