/*
 * Parses a point-service XML reply and tells the callback given at construction whether its
 * responseStatus element reads OK. onResponse runs parseXml, which stores the outcome in mStatus.
 * It then passes mStatus to apiLoginStatus, so the callback fires once per response, including
 * when a network error occurred.
 */
package quaretia.api;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import quaretia.util.Logger;

/**
 *
 * TPOINTサービスから来ている情報のAPIクラスです。
 *
 */
public class APIPointService extends APIBase {
	public APIPointService(final APIPointServiceCallBack callback) {
		mCallBack = callback;
	}

	/**
	 * ポイントサービスから情報がくる場合の結果を保持するフラグ
	 */
	private Boolean mStatus = false;
	/**
	 * コールバックするクラス
	 */
	private APIPointServiceCallBack mCallBack;

	/**
	 * 認証を確認する。現在は何も処理しない。
	 *
	 * @param auth TPOINTで認証するトークン
	 */
	public void checkAuth(final String auth) {

	}

	/**
	 * ポイントサービスの応答を解析し、結果をコールバックする
	 */
	@Override
	protected void onResponse(final Exception e, final String responseString) {
		Logger.debug("ログイン情報レスポンス"+responseString);
		// On a network error parsing is skipped and mStatus keeps its current value, which is
		// false on a new instance.
		if (e == null) {
			// まずは、成功かどうかをパースする
			try {
				parseXml(responseString);
			} catch (XmlPullParserException | IOException e2) {
				// Malformed or unreadable XML is reported as not authenticated.
				mStatus = false;
			}
		}

		mCallBack.apiLoginStatus(mStatus);

	}

	/**
	 * TPOINT から来るXMLの情報をパースして結果のみ保持する
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	private void parseXml(final String result) throws XmlPullParserException,
			IOException {
		// TPOINT から来る情報を解析する
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(result));
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					// responseStatus が OK かどうかだけを保持する
					if (parser.getName().equals("responseStatus")) {
						String test = parser.nextText();
						if (test.equals("OK")) {
							mStatus = true;
						} else {
							mStatus = false;
						}
						return;
					}
					break;
				case XmlPullParser.END_TAG:
					break;
			default:
				break;
			}
			eventType = parser.next();
		}
	}

	/**
	 * TPOINT 連携認証のリクエストに対して応答が発生すると呼び出されます。
	 */
	public interface APIPointServiceCallBack {
		/**
		 *
		 * @param status すでに認証が完了しているか
		 */
		void apiLoginStatus(boolean status);
	}
}
