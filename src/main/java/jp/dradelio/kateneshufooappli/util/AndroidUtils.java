/*
 * Static helpers for fragment back stack lookups, GPS checks and location or storage permission
 * checks. The permission checks use the Application from QuaretiaApp.getInstance, so they need no
 * Context argument but depend on Application.onCreate having run.
 */
package jp.dradelio.kateneshufooappli.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import jp.dradelio.kateneshufooappli.QuaretiaApp;
import quaretia.util.AndroidUtil;

/**
 * Fragmentのバックスタック、権限、GPSの確認
 */
public final class AndroidUtils {

	/**
	 * Private constructor, so the class cannot be instantiated.
	 */
	private AndroidUtils() {}

	// 指定した名前のエントリがバックスタックにあるか
	public static boolean checkBackStackEntry(FragmentManager fragmentManager, String name) {
		// Scans every entry from the oldest. An entry without a name never matches, and a null
		// name argument throws NullPointerException.
		for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
			if (name.equals(fragmentManager.getBackStackEntryAt(i).getName())) {
				return true;
			}
		}
		return false;
	}

	// バックスタック先頭の名前（空なら""）
	public static String getBackStackEntryTopName(FragmentManager fragmentManager) {
		int count = fragmentManager.getBackStackEntryCount();
		if (count == 0) {
			return "";
		}
		// The top of the stack is the last index. An entry without a name returns "", the same as
		// an empty stack.
		String name = fragmentManager.getBackStackEntryAt(count - 1).getName();
		return name == null ? "" : name;
	}

	public static boolean checkGpsSettings(Context context) {
		return AndroidUtil.checkGpsSettings(context);
	}

	public static boolean checkGpsStatus(Context context) {
		return AndroidUtil.checkGpsStatus(context);
	}

	// 位置情報の権限（精度どちらか）
	public static boolean isSomeAccessLocationEnabled() {
		// True if either the fine or the coarse location permission is granted.
		return isAccessFineLocationEnabled() || isAccessCoarseLocationEnabled();
	}

	public static boolean isAccessFineLocationEnabled() {
		return isGranted(Manifest.permission.ACCESS_FINE_LOCATION);
	}

	public static boolean isAccessCoarseLocationEnabled() {
		return isGranted(Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	public static boolean isAccessWriteExternalStorageEnabled() {
		return isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	private static boolean isGranted(String permission) {
		return ContextCompat.checkSelfPermission(QuaretiaApp.getInstance(), permission) == PackageManager.PERMISSION_GRANTED;
	}
}
