/*
 * Keeps a device identifier as a random UUID string in the app's default SharedPreferences.
 * `getDeviceId` returns the stored value or, on first use, generates and stores a new one.
 * `createDeviceId` always writes a fresh UUID, replacing any earlier value. `setDeviceId` stores a
 * caller-supplied ID and falls back to generating one when given null or empty text.
 */
package quaretia.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.UUID;

public class DeviceIDDao {

	/** キー：値 */
	public static final String KEY_VALUE = "DeviceId_VALUE";

	public String getDeviceId(Context context) {
		SharedPreferences sPref = PreferenceManager
				.getDefaultSharedPreferences(context);
		if (sPref == null) {
			return null;
		} else if (sPref.contains(KEY_VALUE)) {
			return sPref.getString(KEY_VALUE, null);
		} else {
			// The first read creates and persists the ID, so later reads return the same value.
			return createDeviceId(context);
		}
	}

	public static String createDeviceId(Context context) {
		SharedPreferences sPref = PreferenceManager
				.getDefaultSharedPreferences(context);
		String result = UUID.randomUUID().toString();
		SharedPreferences.Editor sEditor = sPref.edit();
		sEditor.putString(KEY_VALUE, result);
		sEditor.commit();
		return result;
	}

	public static void setDeviceId(Context context, String deviceId) {
		if (TextUtils.isEmpty(deviceId)) {
			// Null or empty input regenerates the ID, replacing any existing one.
			createDeviceId(context);
		} else {
			PreferenceManager.getDefaultSharedPreferences(context).edit()
					.putString(KEY_VALUE, deviceId).commit();
		}
	}

}
