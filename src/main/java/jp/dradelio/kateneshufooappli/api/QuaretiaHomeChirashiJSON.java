/*
 * Takes the myarea or favorite object out of the home screen JSON and parses it with
 * APIChirashiPostJSON.jsonToArray into a list of Content. Each call parses the whole string again,
 * and bad JSON or a missing key throws JSONException.
 */
package jp.dradelio.kateneshufooappli.api;

import java.util.ArrayList;

import jp.dradelio.kateneshufooappli.entities.Content;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ホーム画面（homeInfo）がJSブリッジで渡すチラシJSONをContentの一覧にします。
 */
public class QuaretiaHomeChirashiJSON {

	// ホームのJSON: {"myarea": deliveryChirashi形式({"data":{"info":{…},"chirashiContents":{"chirashiContent":[…]}}}), "favorite": 同じ形式}

	/** マイエリアのチラシ一覧 */
	public ArrayList<Content> jsonToMyAreaArray(String json) throws JSONException {
		// The chosen object is turned back into a string because jsonToArray takes a JSON string.
		return new APIChirashiPostJSON(null).jsonToArray(new JSONObject(json).getJSONObject("myarea").toString());
	}

	/** お気に入り店舗のチラシ一覧 */
	public ArrayList<Content> jsonToFavoriteArray(String json) throws JSONException {
		return new APIChirashiPostJSON(null).jsonToArray(new JSONObject(json).getJSONObject("favorite").toString());
	}
}
