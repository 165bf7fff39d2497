/*
 * Favorite shop push setting built on PushDeliveryLogic. The new value goes into miniFavoriteFlag,
 * and on success it is stored through FavoriteShopDao. The static getter and setter each open a
 * new FavoriteShopDao.
 */
package jp.dradelio.kateneshufooappli.logic;

import android.content.Context;

import jp.dradelio.kateneshufooappli.dao.FavoriteShopDao;
import jp.dradelio.kateneshufooappli.dao.PushParamListForPost;

/**
 * お気に入り店舗のプッシュ配信設定です。設定値はFavoriteShopDaoが保持し、
 * サーバーへの更新結果はendAPIで受け取ります。
 */
public abstract class FavoriteShopPushLogic extends PushDeliveryLogic {

	/** 1:通知する 0:通知しない（favorite_flag） */
	public static int getFavoriteShopPushStatus(Context context) {
		return new FavoriteShopDao(context).getFavoriteShopPushStatus();
	}

	public static void setFavoriteShopPushStatus(Context context, int status) {
		// Calling this directly changes only the local setting; nothing is sent to the server.
		new FavoriteShopDao(context).setFavoriteShopPushStatus(status);
	}

	/**
	 * サーバーのお気に入り店舗プッシュ設定を更新します。サーバーが受け付けた場合だけ端末の設定を変えます。
	 * @param index 1:通知する 0:通知しない
	 */
	public void updateServerPushStatus(Context context, int index) {
		update(context, index);
	}

	@Override
	void setParam(PushParamListForPost plp, String value) {
		plp.miniFavoriteFlag = value;
	}

	@Override
	void save(Context context, int status) {
		// save reuses the static setter, so the server path and a direct set write to the same
		// place.
		setFavoriteShopPushStatus(context, status);
	}
}
