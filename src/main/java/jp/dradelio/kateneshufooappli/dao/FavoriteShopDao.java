/*
 * Reads and writes a favorite-shop push setting (1 on, 0 off) in the default SharedPreferences,
 * and removes single keys.
 */
package jp.dradelio.kateneshufooappli.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class FavoriteShopDao {
	private static SharedPreferences mSharedPreferences;

	/* プッシュ通知状態 */
	/** 有効 */
	public static final int ON = 1;
	/** 無効 */
	public static final int OFF = 0;

	// コンストラクタ
	public FavoriteShopDao(Context context) {
		// The preferences object is static, so every instance shares it and each new instance
		// replaces it.
		mSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
	}

	/**
	 * お気に入り店舗のプッシュ通知状態を取得する。
	 *
	 * @return 1:有効 0:無効
	 */
	public int getFavoriteShopPushStatus(){
		// Returns ON when the key has never been written.
		return mSharedPreferences.getInt(
				"key_mini_favorite_", ON);
	}

	/**
	 * お気に入り店舗のプッシュ通知状態を更新する。
	 *
	 * @param status 1:有効 0:無効
	 */
	public void setFavoriteShopPushStatus(int status){
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putInt("key_mini_favorite_",
				status);
		editor.apply();
	}

	/**
	 * 特定のキーに対応する値をSharedPreferencesから削除します。
	 *
	 * @param key 削除したい値のキー
	 */
	public void deleteData(String key) {
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		if (mSharedPreferences.contains(key)) {
			editor.remove(key);
		}
		editor.apply();
	}
}
