/*
 * Reads typed values from a JSONObject, returning null instead of throwing when a key is missing.
 * The number, boolean, integer and date getters also return null when the value's string form is
 * empty. Each first reads the value through `getString` and then delegates to the org.json typed
 * getter. That getter still throws JSONException when a non-empty value cannot be converted. Dates
 * are parsed with one shared `yyyy/MM/dd HH:mm:ss` pattern and throw ParseException on text that
 * does not match.
 */
package quaretia.communication.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

	/** フォーマット：日付 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
			"yyyy/MM/dd HH:mm:ss");

	/**
	 * JSON取得：文字
	 * 
	 * @param name
	 *            String
	 * @return String
	 */
	public static String getString(JSONObject json, String name)
			throws JSONException {

		// 指定のキーがあるかチェックして、あれば値を返す。無ければnullを返す
		if (!json.has(name)) {
			return null;
		}

		String temp = json.getString(name);
		return temp;
	}

	/**
	 * JSON取得：浮動小数点数
	 * 
	 * @param name
	 *            String
	 * @return Double
	 */
	public static Double getDouble(JSONObject json, String name)
			throws JSONException {

		// 指定のキーがあるかチェックして、あれば値を返す。無ければnullを返す
		String temp = getString(json, name);
		// Testing the string form first makes `{"price":""}` yield null instead of a JSONException
		// from `getDouble`. `{"price":"1.5"}` still yields 1.5 because org.json converts numeric
		// strings.
		if ((temp == null) || (temp.equals(""))) {
			return null;
		}

		Double result = json.getDouble(name);
		return result;
	}

	/**
	 * JSON取得：真偽値
	 * 
	 * @param name
	 *            String
	 * @return Boolean
	 */
	public static Boolean getBoolean(JSONObject json, String name)
			throws JSONException {

		// 指定のキーがあるかチェックして、あれば値を返す。無ければnullを返す
		String temp = getString(json, name);
		if ((temp == null) || (temp.equals(""))) {
			return null;
		}

		Boolean result = json.getBoolean(name);
		return result;
	}

	/**
	 * JSON取得:整数値型
	 * 
	 * @param name
	 *            String
	 * @return Integer
	 */
	public static Integer getInteger(JSONObject json, String name)
			throws JSONException {

		// 指定のキーがあるかチェックして、あれば値を返す。無ければnullを返す
		String temp = getString(json, name);
		if ((temp == null) || (temp.equals(""))) {
			return null;
		}

		Integer result = json.getInt(name);
		return result;
	}

	/**
	 * JSON取得：日付
	 * 
	 * @param name
	 *            String
	 * @return Date
	 */
	public static Date getDate(JSONObject json, String name)
			throws JSONException, ParseException {

		// 指定のキーがあるかチェックして、あれば値を返す。無ければnullを返す
		String temp = getString(json, name);
		if ((temp == null) || (temp.equals(""))) {
			return null;
		}

		// Parsing stops at the end of the matched pattern. Text not in `yyyy/MM/dd HH:mm:ss` form
		// raises ParseException.
		Date result = DATE_FORMAT.parse(json.getString(name));
		return result;
	}

}
