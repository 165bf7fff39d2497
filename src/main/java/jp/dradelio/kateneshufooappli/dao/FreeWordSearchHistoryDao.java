/*
 * Keeps the free-word search history as two parallel comma-joined strings in the default
 * SharedPreferences: "androidId" and "address". updateAddressHistory appends one entry to each
 * string or removes both. getAddressHistory splits both back into arrays.
 */
package jp.dradelio.kateneshufooappli.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.regex.Pattern;

import jp.dradelio.kateneshufooappli.entities.FreeWordSearchHistory;

public class FreeWordSearchHistoryDao {
		
	public FreeWordSearchHistoryDao() { }
	
	/**
	 * SharedPreferencesから検索履歴情報の取得
	 * 
	 * @param context コンテキスト
	 * @return FreeWordSearchHistory
	 */
	public FreeWordSearchHistory getAddressHistory(final Context context) {
		FreeWordSearchHistory freeWordSearchHistory = new FreeWordSearchHistory();
		String[][] androidIdAndAddressArray;

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Both keys must exist; otherwise an empty FreeWordSearchHistory is returned.
		if ((sharedPreferences != null) && (sharedPreferences.contains("androidId")) && (sharedPreferences.contains("address"))) {
			androidIdAndAddressArray = new String[][]{
					dataSplitWithComma(sharedPreferences.getString("androidId", "")),
					dataSplitWithComma(sharedPreferences.getString("address", ""))
			};
			freeWordSearchHistory.setAddressArrays(androidIdAndAddressArray);
		}
		return freeWordSearchHistory;
	}
	
	private String[] dataSplitWithComma(String data) {
		String[] detailDataArray = null;
		try {
			// パターン抽出
			String patternStringCsv = ",(?=(([^\"]*\"){2})*[^\"]*$)";
			// 文字列分割
			detailDataArray = Pattern.compile(patternStringCsv).split(data, -1);
			for (int n = 0, size = detailDataArray.length; n < size; n++) {
				// 前後スペース削除
				String deleteBlankData = detailDataArray[n].trim();
				// "削除&エスケープ削除
				String deleteQuotationData = deleteBlankData.replaceAll("^\"|\"$", "");
				String escapeAllData = deleteQuotationData.replaceAll("\"\"", "\"");
				detailDataArray[n] = escapeAllData;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returns null if an exception occurs before the split finishes.
		return detailDataArray;
	}
	
	/**
	 * SharedPreferenceの検索履歴情報の更新
	 * 
	 * @param context コンテキスト
	 * @param freeWordSearchHistory 検索履歴データ
	 */
	public void updateAddressHistory(final Context context, final FreeWordSearchHistory freeWordSearchHistory) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPreferences.edit();

		String androidId = freeWordSearchHistory.getAndroidId();
		String address = freeWordSearchHistory.getAddress();
		// A null ID clears both keys, whatever the address is.
		if (androidId == null) {
			// nullなら履歴情報を全て削除
			editor.remove("androidId");
			editor.remove("address");
		} else {
			String androidIdsString = sharedPreferences.getString("androidId", "");
			String addressString = sharedPreferences.getString("address", "");

			// 初期値が空なら新規登録、そうでないならカンマ区切りで追記して登録
			if ((androidIdsString.length() == 0) || (addressString.length() == 0)) {
				editor.putString("androidId", androidId);
				editor.putString("address", address);
			} else {
				// Stored "1" and "A" plus ID "2" and address "B" become "1,2" and "A,B". Values
				// are joined as they are, without quoting.
				androidIdsString += "," + androidId;
				addressString += ",".concat(address);
				editor.putString("androidId", androidIdsString);
				editor.putString("address", addressString);
			}
		}
		// apply writes to disk in the background; the new values are visible in memory right away.
		editor.apply();
	}
	
	/**
	 * SharedPreferencesの検索履歴情報：データを全削除
	 * */
	public void deleteSearchHistoryPreferences(final Context context){
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.remove("androidId");
		editor.remove("address");
		editor.apply();
	}
}
