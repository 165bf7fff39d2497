// Stand-in for the adstore tracking SDK's Logger (jp.adstore.tracking.android.utils, not served by the
// registry): writes the warning to Android's log.
package jp.adstore.tracking.android.utils;

import android.util.Log;

public class Logger {

	public static void warn(String tag, String msg) {
		Log.w(tag, msg);
	}
}
