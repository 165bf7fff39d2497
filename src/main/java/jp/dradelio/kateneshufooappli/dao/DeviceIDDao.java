/*
 * Keeps a device ID in the default SharedPreferences under DeviceId_VALUE and creates one on
 * demand. getDeviceId returns the stored value, or calls createDeviceId the first time.
 * createDeviceId stores a random UUID string and returns it. setDeviceId stores the given ID, or a
 * fresh UUID when it is null or empty.
 */
package jp.dradelio.kateneshufooappli.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.UUID;

/**
 * DeviceIDを読み書きするためのクラスです。
 */
public class DeviceIDDao {
    public static final String KEY_VALUE = "DeviceId_VALUE";

    /**
     * DeviceIDを取得します。ID未作成の時は新しく生成して返します。
     * SharedPreferencesが取得できない時はnullを返します。
     * @param context アプリケーションコンテキスト
     * @return DeviceID
     */
    public String getDeviceId(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String value = null;
        if (pref != null) {
            if (pref.contains(KEY_VALUE)) {
                value = pref.getString(KEY_VALUE, null);
            } else {
                // The first call stores a new ID; later calls read the same value back.
                value = createDeviceId(context);
            }
        }
        return value;
    }

    /**
     * 重複しないIDを生成します。
     * 生成したIDはSharedPreferencesに保存されます。
     * @param context アプリケーションコンテキスト
     * @return DeviceID
     */
    public static String createDeviceId(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // UUID.randomUUID gives a random type-4 UUID. Its string form is 36 characters: 32 hex
        // digits and 4 hyphens.
        String randomUUIDString = UUID.randomUUID().toString();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_VALUE, randomUUIDString);
        // apply updates the in-memory preferences at once, so a getDeviceId right after this sees
        // the new ID.
        editor.apply();
        return randomUUIDString;
    }

    /**
     * DeviceIdを空の時のnullエラーを防ぎつつ上書きセーブします。
     * @param context アプリケーションコンテキスト
     * @param deviceId null・空の時はDeviceIdを自動生成し上書きセーブします。
     */
    public static void setDeviceId(Context context, String deviceId) {
        // TextUtils.isEmpty is true for both null and "". So setDeviceId(context, "") replaces the
        // stored ID with a fresh UUID instead of saving an empty string.
        if (TextUtils.isEmpty(deviceId)) {
            createDeviceId(context);
        } else {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            prefs.edit().putString(KEY_VALUE, deviceId).apply();
        }
    }
}
