/*
 * Downloads thumbnails through one shared loader and four worker threads started when the class
 * loads. doDownloadBitmap puts a request on a shared blocking queue. Each worker takes a request
 * and skips it if it was cancelled. Otherwise it tries the disk cache when that is enabled, then a
 * direct URL stream decode, then an HttpClient GET, and may save the result. It then calls the
 * request's callback on the worker thread, not the UI thread. The cancel flag, the cancelled ids,
 * the decode options and the last OutOfMemoryError are shared by all workers.
 */
package quaretia.logic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;

import quaretia.util.HttpUtil;

public class ThumbLoader {

	public interface ThumbLoaderInterface {
		public void thumbLoadDidEnd(ThumbLoader thumbLoader, OutOfMemoryError e, String id, String url, Bitmap bitmap, View view);
	}

	private final ThumbLoader mSelf =  this;

	/**
	 * The only instance; the constructor is private and getInstance always returns it.
	 */
	private static ThumbLoader sThumbLoader = new ThumbLoader();

	private static final int THREAD_MAX_NUM = 4;
	private static ThumbDiscCache thumbDiscCache;
	private static BlockingQueue<DataHolder> sDownloadQueue;
	/**
	 * One Options object serves every decode, so the sample size set by the latest
	 * doDownloadBitmap call applies to every later decode, including requests queued earlier.
	 */
	private static BitmapFactory.Options sOptions = new BitmapFactory.Options();
	private static boolean mCacheFlg = false;

	private ArrayList<String> mChirashiIds = new ArrayList<String>();
	/**
	 * Set by whichever worker hits an OutOfMemoryError and passed to each later callback; this
	 * class never clears it.
	 */
	private OutOfMemoryError mException;

	private static RequestForChirashiThumb sRequestForChirashiThumb;
	private boolean mCancelFlag;

	private ThumbLoader() {}

	static {
		sOptions.inPurgeable = true;
		sOptions.inScaled = true;
		sOptions.inDensity = DisplayMetrics.DENSITY_DEFAULT;
		sOptions.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT;
		sRequestForChirashiThumb = sThumbLoader.new RequestForChirashiThumb();
		sDownloadQueue = new LinkedBlockingQueue<ThumbLoader.DataHolder>();
		for(int i = 0; i < THREAD_MAX_NUM; ++i){

			Thread t = new Thread(new ChirashiThumbDownloadWorker());

			t.start();
		}

	}

	public static ThumbLoader getInstance(Context context) {
		// Each call replaces the shared disk cache with one built from the given context.
		thumbDiscCache = new ThumbDiscCache(context);
		return sThumbLoader;
	}

	public void setImageCacheFlg(boolean flg) {
		mCacheFlg = flg;
	}

	public void cancelRequest() {
		sRequestForChirashiThumb.cancelRequest();
	}

	public void cancelDownload(String id) {
		// Ids are only added here and never removed, so a cancelled id stays skipped for every
		// later request with that id.
		sThumbLoader.mChirashiIds.add(id);
	}

	public void doDownloadBitmap(final String url, ThumbLoaderInterface thumbLoaderInterface, String id, View view, int sample) {
		// Each call turns the disk cache off, so the cache is used only if setImageCacheFlg(true)
		// is called afterwards.
		setImageCacheFlg(false);
		DataHolder dh = new DataHolder();
		dh.id = id;
		dh.url = url;
		dh.thumbLoaderInterface = thumbLoaderInterface;
		dh.view = view;

		sOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		sOptions.inSampleSize = sample;

		sDownloadQueue.offer(dh);
	}

	private static class ChirashiThumbDownloadWorker implements Runnable {

		@Override
		public void run() {
			while (true) {
				Bitmap bitmap = null;
				DataHolder dh = null;
				try {
					dh = sDownloadQueue.take();
				} catch (InterruptedException e) {
					// An interrupt ends this worker for good; the other workers keep running.
					break;
				} catch (Exception e) {
					continue;
				}

				// キャンセル済みの場合はこの項目を飛ばす
				if(sThumbLoader.mCancelFlag || (sThumbLoader.mChirashiIds.size() != 0
						&& sThumbLoader.mChirashiIds.contains(dh.id))){
					continue;
				}

				final String url = dh.url;

				if (mCacheFlg) bitmap = thumbDiscCache.getCache(url);
				if (bitmap == null) {
					try {
						// The first download path opens the URL directly with the shared options;
						// an OutOfMemoryError here is recorded and a garbage collection is
						// requested.
						bitmap = BitmapFactory.decodeStream(new URL(url + "").openStream(), null, sOptions);
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
						System.gc();
						sThumbLoader.mException = e;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (bitmap == null) {
					// The second download path, taken when the disk cache and the direct stream
					// both gave no bitmap.
					bitmap = sRequestForChirashiThumb.getThumb(url);

				}
				// saveCache ignores a null bitmap, so a failed download writes nothing.
				if (mCacheFlg) thumbDiscCache.saveCache(url, bitmap);
				try {
					if(dh.thumbLoaderInterface != null){
						dh.thumbLoaderInterface.thumbLoadDidEnd(sThumbLoader.mSelf,
								sThumbLoader.mException,
								dh.id,
								dh.url,
								bitmap,
								dh.view);
					}
				} catch (NullPointerException e) {
					Log.i("quaretia", "サムネイル取得、activity破棄中のためスルー");
				}
			}
		}
	}

	public static class DataHolder {
		public ThumbLoaderInterface thumbLoaderInterface;
		public String id, url;
		public View view;
	}

	private class RequestForChirashiThumb {
		/**
		 * One field shared by all workers: cancelRequest aborts only the request started most
		 * recently.
		 */
		private HttpGet mGet;

		private RequestForChirashiThumb() {}

		private void cancelRequest() {
			if(mGet != null) {
				mGet.abort();
			}
			// Setting the flag makes every worker skip each later item, and later responses
			// return null.
			mCancelFlag = true;
		}

		private Bitmap getThumb(String url) {
			Bitmap bitmap = null;

			try {
				HttpClient client = HttpUtil.getDefaultClient(60000, 60000, HttpUtil.getQuaretiaUserAgent());
				mGet = HttpUtil.getGzipedHttpGet(url);
				ResponseHandler<Bitmap> responseHandler = new ResponseHandler<Bitmap>() {
					@Override
					public Bitmap handleResponse(HttpResponse response) throws ClientProtocolException, IOException	{
						// A 200 response is decoded unless cancelled, a 404 gives null, and any
						// other status throws an IOException that the catch below turns into a
						// null result.
						switch (response.getStatusLine().getStatusCode()) {
						case HttpStatus.SC_OK:
							if(!mCancelFlag){
								return BitmapFactory.decodeStream(HttpUtil.readResponseAsInputStream(response), null, sOptions);
							}else{
								return null;
							}
						case HttpStatus.SC_NOT_FOUND:
							return null;
						default:
							throw new IOException("connection error:" +  response.getStatusLine().getStatusCode());
						}
					}
				};
				try {
					bitmap = client.execute(mGet, responseHandler);
				} catch (Exception e) {
					e.printStackTrace();
				}

			} catch(OutOfMemoryError e){
				e.printStackTrace();
				mException = e;
			}
			return bitmap;
		}
	}

}
