/*
 * Reads the XML body of a point-system login response and tells the callback whether its first
 * responseStatus element holds exactly OK. onResponse parses the body only when no exception
 * arrived, then passes mStatus to apiLoginStatus. An XmlPullParserException or IOException during
 * parsing reports false.
 */
package jp.dradelio.kateneshufooappli.api;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;

import quaretia.util.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * <pre>
 * クラス名 : APIPointService
 * 概要     : ポイントシステムユーザ認証API
 *            レスポンスのresponseStatusが"OK"かどうかを判定する。
 * </pre>
 */
public class APIPointService extends APIBase {

	private APIPointServiceCallBack mCallBack;
	private Boolean mStatus = false;		// ステータス

	/**
	 * コンストラクタ
	 *
	 * @param listner	コールバック
	 */
	public APIPointService( APIPointServiceCallBack listner ) {
		mCallBack = listner;
	}

	/**
	 * コールバック用インターフェース
	 */
	public interface APIPointServiceCallBack {
		/** 取得完了 */
		void apiLoginStatus( boolean status );
	}
	/**
	 * 取得終了時
	 *
	 * @see jp.dradelio.kateneshufooappli.api.APIBase#onResponse(java.lang.Exception, java.lang.String)
	 */
	@Override
	protected void onResponse( Exception e, String result ){
		Logger.debug("ログイン情報レスポンス" + result);
		if ( e == null ) {
			try {
				parseXml(result);
			} catch (XmlPullParserException e1) {
				mStatus = false;
			}catch (IOException e1) {
				mStatus = false;
			}
		}
		mCallBack.apiLoginStatus(mStatus);
	}

	/**
	 * XML解析
	 */
	private void parseXml(String xml) throws XmlPullParserException, IOException{
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(xml));
		int type;
		type = parser.getEventType();
		while(type != XmlPullParser.END_DOCUMENT){
			if(type == XmlPullParser.START_TAG){
				// The first responseStatus start tag decides the result, and the return ends the
				// scan there. nextText must equal OK exactly, so lowercase or padded text reports
				// false, and a body without the tag leaves mStatus unchanged.
				if( parser.getName().equals("responseStatus") ){
					if(parser.nextText().equals("OK")){
						mStatus = true;
					}else{
						mStatus = false;
					}
					return;
				}
			}
			type = parser.next();
		}
	}
}
