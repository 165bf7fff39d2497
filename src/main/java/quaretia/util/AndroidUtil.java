/*
 * Static helpers for an Android app: network and location-provider checks, bitmap downscaling by
 * re-decoding, releasing drawables from view trees, memory and task diagnostics, per-API-level
 * hardware acceleration switches, device and screen-size tests, and appending query parameters to
 * URLs. The methods share no state; each reads what it needs from the Context, View or Build
 * values it is given. The bitmap resizers recycle their source once a smaller bitmap is decoded,
 * so callers must stop using the source after a non-null result.
 */
package quaretia.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Debug;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

import quaretia.entities.MyArea;
import quaretia.logic.MyAreaLogic;
import jp.dradelio.kateneshufooappli.util.Common;

public class AndroidUtil {

	/**
	 * データオフライン状態チェック
	 * @return True:データ未接続 False:データ接続済み
	 */
	public static boolean getNoServiceFlag (Context context) {

		ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = conManager.getActiveNetworkInfo();
		
		// The device counts as offline only when no active network is reported; an active network
		// that is not yet connected still returns false.
		if (info == null) {
			return true;
		}else {		
			return false;
		}
	}

	/**
	 * GPS が有効かチェックする
	 * @param context
	 * @return 位置情報プロバイダが使用できる場合 
	 */
	public static boolean checkGpsSettings(Context context) {
		// LOCATION_PROVIDERS_ALLOWED is a comma-separated list of provider names, and either the
		// gps or the network provider in it counts as enabled.
		String provider = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		if (provider.indexOf(LocationManager.GPS_PROVIDER, 0) >= 0 ||
		    provider.indexOf(LocationManager.NETWORK_PROVIDER, 0) >= 0) {
			return true;	// 有効
		} else {
			return false;	// 無効
		}
	}

	/**
	 * GPSの使用可否確認処理
	 * @param context
	 * @return true:可 false:否
	 */
	public static boolean checkGpsStatus(Context context) {
	
		String provider = Settings.Secure.getString(
	             context.getContentResolver(),
	             Settings.Secure.LOCATION_PROVIDERS_ALLOWED); 

		// Only the gps provider counts here, so location from the network provider alone returns
		// false.
		if (provider.indexOf(LocationManager.GPS_PROVIDER, 0) >= 0) {
			return true; // GPS使用可

		}else {
			return false;
		}
	}

	/**
	 * 指定の幅に合わせて　Bitmap画像　をリサイズするメソッド
	 * 
	 * @param src
	 * @param dstWidth
	 * @return
	 */
	public static Bitmap resizedBitmap(Bitmap src, int dstWidth) {	
		
		//////////////////////////////////
		//画像サイズを測定するだけの為の画像取得
		//////////////////////////////////
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// The first pass decodes only the bounds of the PNG copy to learn its width and height.
		opt.inJustDecodeBounds = true;
		
		// ByteArrayOutputStream オブジェクトを取得 
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		// すべて圧縮せずに
		src.compress(Bitmap.CompressFormat.PNG, 100, baos);
		
		// ByteArrayOutputStreamをByte配列に変換 
		BitmapFactory.decodeByteArray(baos.toByteArray(),0,baos.toByteArray().length, opt);

		//////////////////////////////////
		//リサイズされたBitMapを返すメソッド
		//////////////////////////////////
		if (opt.outHeight > 0 && opt.outWidth > 0) {
			opt.inJustDecodeBounds = false;
			// Finds the smallest sample size that brings the width down to dstWidth or below, then
			// steps back by one. Width 1000 with dstWidth 300 tries 2 (500), 3 (333) and 4 (250),
			// so 3 is used. A width of at most twice dstWidth, such as 500 for 300, ends at 1 and
			// decodes at full size.
			opt.inSampleSize = 2;		
			while (opt.outWidth / opt.inSampleSize > dstWidth) {
				opt.inSampleSize++;
			}
			opt.inSampleSize-=1;
			opt.inPurgeable = true;

			// RGB_565 uses two bytes per pixel and drops alpha.
			opt.inPreferredConfig = Bitmap.Config.RGB_565;
			Bitmap resizedMergeBmp = 
					BitmapFactory.decodeByteArray(baos.toByteArray(),0,baos.toByteArray().length, opt);
			
			// The source is recycled only when the smaller decode succeeded; on failure null is
			// returned and src stays usable.
			if (resizedMergeBmp != null)
				src.recycle();
			
			return resizedMergeBmp;
		}
		// Null is also returned when the bounds pass could not read a size.
		return null;
	}
	
	/**
	 * 指定の高さに合わせて　Bitmap画像　をリサイズするメソッド
	 * 
	 * @param src
	 * @param dstHeight
	 * @return
	 */
	public static Bitmap heightResizedBitmap(Bitmap src, int dstHeight) {	
		
		//////////////////////////////////
		//画像サイズを測定するだけの為の画像取得
		//////////////////////////////////
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		
		// ByteArrayOutputStream オブジェクトを取得 
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		// すべて圧縮せずに
		src.compress(Bitmap.CompressFormat.PNG, 100, baos);
		
		// ByteArrayOutputStreamをByte配列に変換 
		BitmapFactory.decodeByteArray(baos.toByteArray(),0,baos.toByteArray().length, opt);

		//////////////////////////////////
		//リサイズされたBitMapを返すメソッド
		//////////////////////////////////
		if (opt.outHeight > 0 && opt.outWidth > 0) {
			opt.inJustDecodeBounds = false;
			opt.inSampleSize = 2;		
			// Same search as resizedBitmap but on the height: height 800 with dstHeight 300 tries
			// 2 (400) and 3 (266), then steps back to 2.
			while (opt.outHeight / opt.inSampleSize > dstHeight) {
				opt.inSampleSize++;
			}
			opt.inSampleSize-=1;
			opt.inPurgeable = true;

			opt.inPreferredConfig = Bitmap.Config.RGB_565;
			Bitmap resizedMergeBmp = 
					BitmapFactory.decodeByteArray(baos.toByteArray(),0,baos.toByteArray().length, opt);
			
			if (resizedMergeBmp != null)
				src.recycle();
			
			return resizedMergeBmp;
		}
		return null;
	}
	
	/**
	 * Recursively strips a view tree. It detaches bitmap drawables from their callbacks, clears
	 * images, backgrounds and TextView text, and cleans each child before its group removes it, so
	 * the loop still sees every child.
	 */
	public static void cleanupView(View view){
		if(view == null) return;

		if (view instanceof ImageView)  {  
        	ImageView iv = (ImageView)view;
			if(iv.getDrawable() instanceof BitmapDrawable){
				((BitmapDrawable)iv.getDrawable()).setCallback(null);
			}
			iv.setImageDrawable(null);
        }else if(view instanceof TextView){  
        	TextView text = (TextView) view;
			text.setText("");
        }
		view.setBackgroundDrawable(null);
		
		if(view instanceof ViewGroup){
			ViewGroup g = (ViewGroup) view;
			int num = g.getChildCount();
			
			for(int i = 0; i < num; i++){
				View child = g.getChildAt(i);
				cleanupView(child);
			}
			// Adapter系の場合は自身でViewの管理を行う為、removeAllViews呼び出し箇所に任せる
			if(!(view instanceof AdapterView<?>)){
				g.removeAllViews();
			}
		}
	}
	
	/**
	 * Lighter variant: it releases image and background drawables across the tree but leaves
	 * TextView text and the child views in place.
	 */
	public static void cleanupViewV2(View view){
		if(view == null) return;

		if (view instanceof ImageView)  {  
        	ImageView iv = (ImageView)view;
			if(iv.getDrawable() instanceof BitmapDrawable){
				((BitmapDrawable)iv.getDrawable()).setCallback(null);
			}
			iv.setImageDrawable(null);
        }
		view.setBackgroundDrawable(null);
		
		if(view instanceof ViewGroup){
			ViewGroup g = (ViewGroup) view;
			int num = g.getChildCount();
			
			for(int i = 0; i < num; i++){
				View child = g.getChildAt(i);
				cleanupViewV2(child);
			}
		}
	}

	/**
	 * タイル用のView整理.
	 * ImageVIew、TextViewは操作しない。
	 */
	public static void cleanupTile(View view){
		if(view == null) return;
		
		if(view instanceof ViewGroup){
			ViewGroup g = (ViewGroup) view;
			int num = g.getChildCount();
			
			for(int i = 0; i < num; i++){
				View child = g.getChildAt(i);
				cleanupTile(child);
			}
		}
	}
	
	/**
	 * Logs available system memory, the low-memory threshold, and the native heap size and
	 * allocation, then requests a garbage collection.
	 */
	static public void meminfoOutput(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		Log.d("Quaretia", "native 空きメモリ:"+ mi.availMem + ",残有効メモリ" + mi.threshold);
		Log.d("Quaretia", "dalvic size:" + Debug.getNativeHeapSize() + ",allocated:" + Debug.getNativeHeapAllocatedSize());

		System.gc();
		
	}
	
	static public List<android.app.ActivityManager.RunningTaskInfo> getRunningTaskList(Context context) {
		ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
	    // At most 20 tasks are returned.
	    return activityManager.getRunningTasks(20);
	}
	
	static public ActivityManager.RunningTaskInfo getRunningTask(List<android.app.ActivityManager.RunningTaskInfo> taskList, String name) {
		for (ActivityManager.RunningTaskInfo taskinfo : taskList) {
			// Matches on a substring of the base activity class name, so a short name can match
			// several tasks; the first in list order wins, and null means none matched.
			if (taskinfo.baseActivity.getClassName().indexOf(name) != -1)
				return taskinfo;
		}
		return null;
	}
	

	static public void hardwareAccelerationSwitch(Activity activity, boolean flag) {
		// FLAG_HARDWARE_ACCELERATED exists from API 11, so older devices are left alone.
		if (Build.VERSION.SDK_INT > 10) {
			if (flag) {
				activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
						   WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
			}
			else {
				activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
			}
		}
	}

	@TargetApi(11)
	static public void invalidateHardwareAcceleration(View view ,int b, int e) {

		// Applies only when SDK_INT lies in the inclusive range b to e. setLayerType is looked up
		// by reflection and invoked with 1 (View.LAYER_TYPE_SOFTWARE) and a null Paint, and any
		// failure, such as the method being absent, is ignored.
		if (b <= Build.VERSION.SDK_INT &&
			Build.VERSION.SDK_INT <= e) {
			try {
				@SuppressWarnings("rawtypes")
				final Class[] TYPES = new Class[] {
				    int.class,
				    android.graphics.Paint.class
				};

				Method method = view.getClass().getMethod("setLayerType", TYPES);
				if (method != null) 
					method.invoke(view,1, null);
			}
			catch (Exception ec) {}
		}		
	}

	static public Bitmap resizeBitmapImage(Context context, ImageView imageView, int ResourceId) {

		// Bitmapの画像読み込み時のオプションを指定
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true; // 実際には解析しない
		options.inPurgeable = true;
		options.inPreferredConfig = Bitmap.Config.RGB_565; // メモリ消費を少なくする
		options.inScaled = true;
		options.inDither = true;
		options.inDensity = 200;
		options.inSampleSize = 1;

		Bitmap bi = null;
		try{
			// The bounds-only flag set above is cleared here, so this call decodes the full image
			// with the density, config and sample options above.
			options.inJustDecodeBounds = false;

	        // resources
	        bi = BitmapFactory.decodeResource(context.getResources(), ResourceId, options);

			if (bi == null)
				return bi;

		} catch (OutOfMemoryError e) {
			System.runFinalization();
			System.gc();
			return null;
		} catch (Exception e) {
			System.runFinalization();
			System.gc();
			return null;
	    }

		// The ImageView's previous bitmap is recycled and its drawable cleared only after a
		// successful decode; the caller must set the returned bitmap itself.
		if (imageView.getDrawable() instanceof BitmapDrawable) {
			((BitmapDrawable)imageView.getDrawable()).setCallback(null);
			if (!((BitmapDrawable)imageView.getDrawable()).getBitmap().isRecycled())
					((BitmapDrawable)imageView.getDrawable()).getBitmap().recycle();
		}
		imageView.setImageDrawable(null);

		return bi;
	} 

	/**
	 * True only when SDK_INT is at least 8 and the screen size class is XLARGE, the same result as
	 * isHoneycombTablet.
	 */
	static public boolean setScreenOrientation(Context context) {

		if (!isHoneycomb())
			return false;
		
		int windowLayout = 0;
	
		Configuration conf = context.getResources().getConfiguration();
		if ((conf.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)
		{
			windowLayout |= 4;
		}
		
		if (windowLayout == 4) {
			return true;
	    } else {
		    return false;
	    }
	}

	static public boolean isHoneycomb() { return (android.os.Build.VERSION.SDK_INT >= 8); }


	static public boolean isDisabledTouchMoveOnWebView() {
		String key = "Build.VERSION.RELEASE";
		String regk = "4.0.";
		String value = android.os.Build.VERSION.RELEASE;
		if (value == null) {
			Log.w("Quaretia", "can't get " + key + " String");
			return false;
		}

		// Only releases starting with "4.0." go on to the model check: "4.0.3" passes, while
		// "4.1.2" and "4.0" do not.
		if (value.indexOf(regk) != 0)
			return false;

		key = "Build.MODEL";
		value = Build.MODEL;
		if (value == null) {
			Log.w("Quaretia", "can't get " + key + " String");
			return false;
		}

        // The pattern is anchored and case-insensitive, so a model returns true when it starts
        // with "SC-" or equals exactly one of the two other listed names.
        Pattern p = Pattern.compile("^(SC-.*|ISW11SC|SCL21)$", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(value);

		return m.find();
	}
	
	static public boolean isHoneycombTablet(Context context) {

		if (!isHoneycomb())
			return false;
		
		int windowLayout = 0;
	
		Configuration conf = context.getResources().getConfiguration();
		if ((conf.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)
		{
			windowLayout |= 4;
		}
		
		if (windowLayout == 4) {
			return true;
	    } else {
		    return false;
	    }
	}

	static public Date getLocalTime() {
		Calendar now = new GregorianCalendar();
		
		return now.getTime();
	}
	
	public static final void setText(View target, CharSequence value) {
		// A view that is not a TextView throws ClassCastException, which is swallowed, so the call
		// then does nothing.
		try {
			((TextView)target).setText(value);
		} catch (Exception e) {}
	}
	
	public static final URL getURL(String stringURL) {
		try {
			// Any exception, such as one from a malformed string, gives null.
			return new URL(stringURL);
		}catch (Exception e) {
			return null;
		}
	}	
	
	/**
	 * MyArea情報をURLのパラメータに追加する<br>
	 * 引数としては正常なURLが入っているものとする
	 * @param text　例：http://xxx.xxx.xxx
	 * @return url　例：http://xxx.xxx.xxx?lat=11.12345&lng=22.22222
	 */
	public static final String addMyAreaParam(Context context, String text) {
		StringBuilder url = new StringBuilder(text);
		try {
			List<NameValuePair> params;
			params = URLEncodedUtils.parse(new URI(url.toString()), "UTF-8");
			if ( params != null && params.size()!= 0) {
				url.append("&");	
			} else {
				url.append("?");					
			}
		} catch (URISyntaxException e) {
			url.append("?");
		}

		MyArea myArea = new MyAreaLogic().getMyArea(context);
		double myAreaLat = myArea.getLat();
		double myAreaLng = myArea.getLng();
		// Coordinates are written with Double.toString, so 35.5 appears as "35.5".
		url.append("lat=").append(Double.toString(myAreaLat)).append("&lng=").append(Double.toString(myAreaLng));			
		
		return url.toString();
	}	
	
	public static final String addSUIDParam(Context context, String text) {
		StringBuilder url = new StringBuilder(text);
		
		try {
			List<NameValuePair> params;
			// Same separator rule as addMyAreaParam; the suid parameter is appended in both the
			// parsed and the unparseable branch.
			params = URLEncodedUtils.parse(new URI(url.toString()), "UTF-8");
			if ( params != null && params.size()!= 0) {
				url.append("&");	
			} else {
				url.append("?");					
			}
			String suid = Common.getSUID(context);	
			url.append("suid=").append(suid);
			
		} catch (URISyntaxException e) {
			url.append("?");
			String suid = Common.getSUID(context);	
			url.append("suid=").append(suid);
		}

		return url.toString();
	}
	
	public static float[] getGps(Context context) {
		return null;
	}
	
	public interface SoftKeyboardController {
		void delayedHideKeyboard();
		void cancelDelayedHideKeyboard();
	}	
}
