/*
 * Keeps cached files in a "disccache" folder under the app's cache directory. saveTime stamps the
 * folder with a server date. checkEnabledTime treats the cache as valid only while the first eight
 * digits of that stamp match today's corrected date in Tokyo time. clearCache empties the folder,
 * stamp included, so the cache reads as expired until the next saveTime. The folder and the check
 * are protected so subclasses can reach them.
 */
package quaretia.logic;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import jp.dradelio.kateneshufooappli.util.Common;

/**
 * キャッシュディレクトリ内のファイルキャッシュ（APIとサムネイルで共用）。
 * saveTimeで保存したサーバー日付の当日（日本時間、サーバー時刻で補正）だけ有効。
 */
public class DiscCache {

	private static final String TIME_FILE_NAME = "savetime";

	protected File tmpDir;
	private Context mContext;

	public DiscCache(Context context) {
		mContext = context;
		tmpDir = new File(context.getCacheDir(), "disccache");
	}

	// キャッシュしたレスポンスのサーバー日付を保存する
	public void saveTime(String serverDate) {
		// The folder is created only here, so checkEnabledTime and clearCache must cope with it
		// being absent.
		if (!tmpDir.exists()) tmpDir.mkdirs();
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(new File(tmpDir, TIME_FILE_NAME));
			// A null date is written as "null", which has no digits, so a later check fails.
			fos.write(String.valueOf(serverDate).getBytes("UTF-8"));
		} catch (IOException e) {
		} finally {
			try {
				if (fos != null) fos.close();
			} catch (IOException e) {
			}
		}
	}

	// 保存日付が今日ならtrue（未保存・日付が変わった場合はfalse）
	protected boolean checkEnabledTime() {
		File file = new File(tmpDir, TIME_FILE_NAME);
		if (!file.exists()) return false;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			byte[] buf = new byte[(int) file.length()];
			// An empty file makes read return -1, which the Math.max in the next step turns into
			// an empty string.
			int length = fis.read(buf);
			// "2015/03/01 10:00:00" などの先頭8桁の数字を日付とみなす
			String savedDay = new String(buf, 0, Math.max(length, 0), "UTF-8").replaceAll("[^0-9]", "");
			// Fewer than eight digits cannot form a yyyyMMdd date, so the cache counts as expired.
			if (savedDay.length() < 8) return false;
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.JAPAN);
			format.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
			return savedDay.substring(0, 8).equals(format.format(Common.getCorrectedTime(mContext)));
		} catch (IOException e) {
			return false;
		} finally {
			try {
				if (fis != null) fis.close();
			} catch (IOException e) {
			}
		}
	}

	// キャッシュをすべて削除する
	public void clearCache() {
		// listFiles gives null when the folder does not exist, as before the first saveTime; there
		// is then nothing to delete.
		File[] files = tmpDir.listFiles();
		if (files == null) return;
		for (File file : files) {
			file.delete();
		}
	}
}
