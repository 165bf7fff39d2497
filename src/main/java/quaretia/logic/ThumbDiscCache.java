package quaretia.logic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import quaretia.util.Logger;

public class ThumbDiscCache extends DiscCache {

	public ThumbDiscCache(Context context) {
		super(context);
	}

	public void saveCache(String url, Bitmap bitmap) {
		if (bitmap == null) return;

		String fileNameWithoutExtension = url.replaceAll("/", "_");
		File file = new File(tmpDir.getAbsolutePath() + "/" + fileNameWithoutExtension);
		FileOutputStream fos = null;
		// File.mkdir creates only the last directory level.
		if (!tmpDir.exists()) tmpDir.mkdir();
		// An existing file is never overwritten, so the first saved bitmap for a URL stays.
		if (!file.exists()) {
			try {
				fos = new FileOutputStream(file);
				// PNG is lossless, so the quality argument has no effect here.
				bitmap.compress(Bitmap.CompressFormat.PNG, 0, fos);
			} catch (IOException e) {
			} finally {
				try {
					if (fos == null) return;
					fos.close();
				} catch (IOException e) {
					// No operation
				}
			}
		}
	}

	public Bitmap getCache(String url) {
		Bitmap bitmap = null;
		if (checkEnabledTime()) {
			String fileNameWithoutExtension = url.replaceAll("/", "_");
			File file = new File(tmpDir.getAbsolutePath() + "/" + fileNameWithoutExtension);
			if (file.exists()) {
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(file);
					// A file that cannot be decoded gives a null bitmap, the same as a cache miss.
					bitmap = BitmapFactory.decodeStream(fis);
				} catch (IOException e) {
				} finally {
					if (fis != null) {
						try {
							fis.close();
						} catch (IOException e) {
							// No operation
						}
					}
				}
			}
		}
		Logger.debug("ThumbDiscCache() : getCache() : " + (bitmap != null));
		return bitmap;
	}

}
