/*
 * Stores one on/off flag for favorite-shop push notifications in the default shared preferences.
 */
package quaretia.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class FavoriteShopDao {

    /**
     * Static, so each new instance replaces the preferences used by all instances; one must be
     * built before the getters run.
     */
    private static SharedPreferences mSharedPreferences;

    public FavoriteShopDao(Context context) {
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Returns ON when the flag was never saved.
     */
    public int getFavoriteShopPushStatus() {
        return mSharedPreferences.getInt(KEY_FAVORITE_MINI_, ON);

    }

    public void setFavoriteShopPushStatus(int status) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(KEY_FAVORITE_MINI_, status);
        editor.commit();
    }

    /**
     * Commits even when the key is absent, which leaves storage unchanged.
     */
    public void deleteData(String key) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        if(mSharedPreferences.contains(key))
            editor.remove(key);
        editor.commit();
    }

    private static final String KEY_FAVORITE_MINI_ = "key_mini_favorite_";

    public static final int ON = 1;

    public static final int OFF = 0;

}
