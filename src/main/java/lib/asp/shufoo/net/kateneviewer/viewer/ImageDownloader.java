/*
 * Downloads page images on four worker threads and stores each one as a file in the app's private
 * files directory. putData wraps a texture slot and its URL into an ImageBean at the tail of a
 * shared deque. Each DownloadThread takes from the tail, so the newest request goes first. It
 * skips the network when the file already exists; otherwise it decodes and re-encodes the image.
 * The callback then gets the file name, texture id and abort flag, unless the item went back into
 * the deque. cancelAllRequests swaps in a new deque and new threads, while halt ends them for
 * good.
 */
package lib.asp.shufoo.net.kateneviewer.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.util.concurrent.LinkedBlockingDeque;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * 画像ダウンローダークラス
 *
 */
public class ImageDownloader {
	///////////////////////////////////////////
	// Properties
	///////////////////////////////////////////

	private final static int MAX_THREAD_NUM = 4;

	private LinkedBlockingDeque<GLSurfaceViewProperty.ImageBean> queue;
	private DownloadThread[] threads;
	private ImageDownloaderCallback callback;
	private Context context;
	private boolean stopped;

	///////////////////////////////////////////
	// Constructors
	///////////////////////////////////////////

	public ImageDownloader(Context context, ImageDownloaderCallback callback){
		this.callback = callback;
		this.context= context;

		this.queue = new LinkedBlockingDeque<GLSurfaceViewProperty.ImageBean>();
		this.threads = new DownloadThread[MAX_THREAD_NUM];

		for(int i = 0; i < MAX_THREAD_NUM; i++){
			this.threads[i] = new DownloadThread(this);
			this.threads[i].start();
		}
	}

	///////////////////////////////////////////
	// Methods
	///////////////////////////////////////////

	public void cancelAllRequests(){
		// The cleared deque is replaced, and each old thread is told to end and is replaced by a
		// new one; an old thread busy with a download finishes that item, with its call cancelled,
		// before it exits.
		this.queue.clear();

		// swichting queue
		this.queue = new LinkedBlockingDeque<GLSurfaceViewProperty.ImageBean>();

		for(int i = 0; i < MAX_THREAD_NUM; i++){
			this.threads[i].endThread();

			// switching thread
			this.threads[i] = new DownloadThread(this);
			this.threads[i].start();
		}
		System.gc();
	}
	public void halt(){
		this.queue.clear();

		for(int i = 0; i < MAX_THREAD_NUM; i++){
			threads[i].endThread();
			threads[i] = null;
		}
		// threads is null afterwards, so neither cancelAllRequests nor halt can be called again on
		// this instance.
		threads = null;
		System.gc();
	}

	/**
	 * The bean copies tBean's id, path and flag, so later changes to those fields of tBean do not
	 * reach the queued request.
	 */
	public synchronized void putData(GLSurfaceViewProperty.TexturePNGBean tBean, String url){

		GLSurfaceViewProperty.ImageBean bean = new GLSurfaceViewProperty.ImageBean(tBean);
		bean.setUrl(url);

    	this.queue.offer(bean);
	}

	///////////////////////////////////////////
	// Classes
	///////////////////////////////////////////

	private static class DownloadThread extends Thread{

		private BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
		private boolean aborted;
		private boolean ended;
		/**
		 * Weak, so a thread does not keep its downloader reachable; once the downloader is
		 * collected, the loop returns.
		 */
		private WeakReference<ImageDownloader> downloaderRef;
		private OkHttpClient httpClient = new OkHttpClient.Builder().build();
		private Call currentCall;

		public DownloadThread(ImageDownloader downloader){
			this.downloaderRef = new WeakReference<ImageDownloader>(downloader);
		}
		/**
		 * Returns at once; the cancel runs on its own thread, and the in-flight execute then ends
		 * in an IOException that is not requeued.
		 */
		public void abort(){
			aborted = true;
			if(currentCall != null){
				new Thread(new Runnable(){
					public void run(){
						currentCall.cancel();
					}
				}).start();
			}
		}
		/**
		 * The thread stops only at the top of its loop, after any item in progress.
		 */
		public void endThread(){
			aborted = true;
			ended = true;
			abort();
		}
		public void run(){
			BitmapFactory.Options opts = decodeOptions;
			opts.inPurgeable = true;
			opts.inPreferredConfig = Bitmap.Config.RGB_565;

			while(true){
				final ImageDownloader downloader = downloaderRef.get();
				if(downloader == null || downloader.stopped || ended){
					return;
				}
				// pollLast takes the newest entry; an empty deque is polled again every 50 ms.
				GLSurfaceViewProperty.ImageBean bean = downloader.queue.pollLast();

				if(bean == null){
					ViewerUtil.trySleep(50);
					continue;
				}

				// 再キューした場合はコールバックしない
		    	boolean requeued = false;

				int textureId = bean.textureId;
    	    	String url = bean.getUrl();
    	    	// Each slash becomes an underscore, so x/y/z.jpg is stored as x_y_z.jpg, and the
    	    	// same URL always maps to the same file.
    	    	String fileName = url.replaceAll("/", "_");
				try {
					String path = downloader.context.getFilesDir().getAbsolutePath()+"/"+fileName;

					// An existing file counts as done: nothing is fetched, and the callback still
					// fires.
					if(!new File(path).exists()){
						Bitmap bitmap;
						Response response;
						InputStream bis = null;

						currentCall = httpClient.newCall(bean.getRequest());
						response = currentCall.execute();
						bitmap = null;

						if(response != null && response.body() != null){
							bis = response.body().byteStream(); //creating bufferedInputStream is not necessary, because decodeStream does it.
							bitmap = BitmapFactory.decodeStream(bis);
							response.body().close();
						}

						// A cancelled or undecodable download writes nothing, yet the callback
						// still fires, so the receiver learns the outcome only from whether the
						// file exists and from aborted.
						if(bitmap != null && !aborted){
							FileOutputStream os = downloader.context.openFileOutput(fileName, Context.MODE_PRIVATE);
							// A negative texture id is saved as PNG; any other id is saved as JPEG
							// at quality 90.
							if(textureId < 0){
								bitmap.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, os);
							}else{
								bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
							}
							os.close();
							bitmap.recycle();
						}
					}
				}
				catch(OutOfMemoryError e){
					// On low memory the thread waits 1.5 s and puts the item back at the tail, so
					// it is the next one polled.
					System.gc();
					ViewerUtil.trySleep(1500);
					downloader.queue.offer(bean);
					requeued = true;
				}catch (MalformedURLException | IllegalArgumentException e) {
		    	    requeued = false;
		    	}catch (IOException e){
		    		// A call cancelled by an abort is not requeued; the callback hears of the abort.
		    		if(!aborted){
		    			// A network error puts the item at the head, so it is retried only after
		    			// everything else queued.
		    			downloader.queue.offerFirst(bean);
		    			requeued = true;
		    		}
		    	}catch(Exception e){
			    	// Any other exception puts the item back at the tail for a prompt retry.
			    	downloader.queue.offerLast(bean);
			    	requeued = true;
		    	}

				if(!requeued){
					downloader.callback.downloadEnded(downloader, fileName, textureId, aborted);
				}
				// The abort flag covers one item only and is cleared before the next poll.
				aborted = false;
				ViewerUtil.trySleep(50);
			}
		}
	}

	/**
	 * Called on the download thread, not the UI thread.
	 */
	public interface ImageDownloaderCallback{
		public void downloadEnded(
				ImageDownloader downloader,
				String fileName,
				int textureId,
				boolean aborted);
	}
}
