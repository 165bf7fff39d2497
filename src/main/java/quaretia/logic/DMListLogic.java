package quaretia.logic;

import android.content.Context;
import android.preference.PreferenceManager;

import quaretia.constants.Constants;

/**
 * 端末に保存したDM（電子チラシ）一覧と閲覧履歴を扱います。
 */
public class DMListLogic {

	/** 保存したDM一覧（DM IDの配列と一覧の更新位置）を削除します。 */
	public static void removeSavedDMList(Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.remove(Constants.KEY_DMID_ARRAY)
				.remove(Constants.KEY_REFRESH_DM_INDEX)
				.commit();
	}

	/** DMの閲覧履歴（最後に見たDMとそのポイント情報）を削除します。 */
	public static void removeHistory(Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.remove(Constants.KEY_DMID)
				.remove(Constants.KEY_DM_T_POINT_OBJECT)
				.commit();
	}
}
