/*
 * Keeps one alliance ID string in the default SharedPreferences under AllianceId_VALUE.
 * getAllianceId reads it, insertAllianceId overwrites it and deleteAllianceId removes the key.
 * Writes use apply, so later reads in the same process see the new value at once, while the disk
 * write finishes in the background.
 */
package jp.dradelio.kateneshufooappli.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * AllianceIDを読み書きするためのクラスです。
 */
public class AllianceIDDao {
    private static final String KEY_VALUE = "AllianceId_VALUE";

    /**
     * AllianceIdを取得します。なければnullを返します。
     * @return AllianceId
     */
    public String getAllianceId(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String value;
        if (pref == null) {
            value = null;
        } else if (pref.contains(KEY_VALUE)) {
            value = pref.getString(KEY_VALUE, null);
        } else {
            value = null;
        }
        return value;
    }

    /**
     * 新しくAllianceIDを登録します。
     * すでにAllianceIDが登録されていた場合は上書きされます。
     * @param context アプリケーションのコンテキスト
     * @param allianceId アライアンスid
     */
    public void insertAllianceId(Context context, String allianceId) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        // In SharedPreferences, putString with null is the same as remove, so
        // insertAllianceId(context, null) makes getAllianceId return null.
        editor.putString(KEY_VALUE, allianceId);
        editor.apply();
    }

    /**
     * AllianceIDを削除します。
     * @param context アプリケーションコンテキスト
     */
    public void deleteAllianceId(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(KEY_VALUE);
        editor.apply();
    }
}
