/*
 * Keeps one string value under a single key in the app's default SharedPreferences.
 * `getAllianceId` returns null when the key is absent. `insertAllianceId` overwrites any earlier
 * value, and `deleteAllianceId` removes it. Both writes use `commit`, which saves synchronously
 * before returning.
 */
package quaretia.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AllianceIDDao {

	/**
	 * キー：値
	 */
	private static final String KEY_VALUE = "AllianceId_VALUE";

	public String getAllianceId(Context context) {
		SharedPreferences sPref = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Checks `contains` first so an absent key is reported as null explicitly.
		if ((sPref == null) || (!sPref.contains(KEY_VALUE))) {
			return null;
		}
		return sPref.getString(KEY_VALUE, null);
	}

	public void insertAllianceId(Context context, String value) {
		SharedPreferences.Editor sEditor = PreferenceManager
				.getDefaultSharedPreferences(context).edit();
		sEditor.putString(KEY_VALUE, value);
		sEditor.commit();
	}

	public void deleteAllianceId(Context context) {
		SharedPreferences.Editor sEditor = PreferenceManager
				.getDefaultSharedPreferences(context).edit();
		sEditor.remove(KEY_VALUE);
		sEditor.commit();
	}
}
