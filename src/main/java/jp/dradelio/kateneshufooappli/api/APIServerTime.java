/*
 * Fetches the server's current time as a yyyyMMddHHmmss string and delivers the parsed Date to
 * each listener that asked while the request was open. Both getServerTime overloads add a strong
 * or weakly referenced listener under sLocker and start a request only when no sInstance exists,
 * so overlapping calls share one request. apiBaseDidLoad parses the body or falls back to the
 * local clock. onResponse then clears sInstance and calls each waiting listener once, strong ones
 * first, then weak ones whose target is still alive.
 */
package jp.dradelio.kateneshufooappli.api;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import quaretia.util.AndroidUtil;

/**
 * <pre>
 * クラス名 : APIServerTime
 * 概要     : サーバ時刻取得API
 * 備考     : リクエストルート
 *               http://www.quaretia.net/t/deliverychirashi/servertime.php
 *            レスポンス例
 *            20121004174622
 * 
 * </pre>
 */
public class APIServerTime extends APIBase implements APIBase.APIBaseHolder {

	public interface ServerTimeHolder {
		void serverTimeDidLoad( Exception exception, Date serverTime );
	}

	/** コールバックのホルダー */
	private static ArrayList<ServerTimeHolder> sServerTimeHolders;
	/** コールバックのホルダーの参照 */
	private static ArrayList<WeakReference<ServerTimeHolder>> sServerTimeHolderRefs;

	/** シングルトンのインスタンス */
	private static APIServerTime sInstance;

	/** 日付・時刻フォーマット */
	private static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyyMMddHHmmss");

	/** 排他のためのロッカー */
	private static Object sLocker = new Object();

	private Exception mException;
	private Date mServerTime;

	private APIServerTime() {}

	/**
	 * サーバの時刻を非同期で取得する
	 * @param listener サーバの時刻を受け取るリスナー登録
	 */
	public static void getServerTime( ServerTimeHolder listener ){
		// The listener list and the sInstance check are guarded by sLocker, the same lock
		// onResponse holds while it clears sInstance. A listener added here therefore either joins
		// the open request or triggers a new one.
		synchronized (sLocker) {
			// すでにリクエスト中であれば、重複リクエストは行わず、リッスナを保持するのみ
			if ( null == sServerTimeHolders )
				sServerTimeHolders = new ArrayList<ServerTimeHolder>();

			if ( null != listener ) {
				sServerTimeHolders.add(listener);
			}

			startRequest();
		}
	}

	/**
	 * サーバの時刻を非同期で取得する
	 * @param listener サーバの時刻を受け取るリスナーの参照登録
	 */
	public static void getServerTime( WeakReference<ServerTimeHolder> listener ){
		synchronized (sLocker) {
			// すでにリクエスト中であれば、重複リクエストは行わず、リッスナを保持するのみ
			if ( null == sServerTimeHolderRefs )
				sServerTimeHolderRefs = new ArrayList<WeakReference<ServerTimeHolder>>();

			if ( null != listener ) {
				sServerTimeHolderRefs.add(listener);
			}

			startRequest();
		}
	}

	private static void startRequest(){
		if ( sInstance == null ) {
			sInstance = new APIServerTime();
			sInstance.start();
		}
	}

	private void start(){
		try {
			doAPI(this, "http://www.quaretia.net/t/deliverychirashi/servertime.php");
		} catch (MalformedURLException e1) {
			// URL固定の為、ここに来ることはありえない
		}
	}

	/** @see jp.dradelio.kateneshufooappli.api.APIBase.APIBaseHolder#apiBaseDidLoad(java.lang.String, java.lang.Exception) */
	@Override
	public void apiBaseDidLoad(String response, final Exception e) {
		// On success the parsed Date is kept for onResponse to hand out, and mException stays
		// null.
		if ( null == e ) {
			try {
				mServerTime = FORMAT.parse(response);
				return;
			} catch (ParseException e1) {
				// 変換エラー
				mException = e1;
				Log.w("TxS", "サーバ時刻変換エラー");
			}
		} else {
			Log.w("TxS", "サーバ時刻取得エラー");
			// 通信エラーでは APIBase が onResponse を呼ばないので、ここからリスナーへ返す
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					onResponse(e, null);
				}
			});
		}

		// サーバーの時刻がうまく取得できなかった場合は、ローカルの時刻で補完する
		Log.v("TxS", "サーバー時刻取得エラーの為、ローカル時刻を取得します。");
		// Reached on a parse failure or a transport error. The device's local time is stored in
		// place of a server time, while mException or the error passed to onResponse records what
		// went wrong.
		mServerTime = AndroidUtil.getLocalTime();
	}

	/**
	 * サーバからのレスポンスを受け取った時の処理
	 *
	 * @see jp.dradelio.kateneshufooappli.api.APIBase#onResponse(java.lang.Exception, java.lang.String)
	 */
	@Override
	protected void onResponse(Exception e, String response) {
		synchronized (sLocker) {
			if ( null != e ) {
				mException = e;
			}

			// シングルトン用インスタンスをクリアする。
			sInstance = null;

			callbackHolders();
			callbackHolderRefs();
		}
	}

	/**
	 * {@link ServerTimeHolder}のインターフェースをコールする。
	 *
	 */
	@SuppressWarnings("synthetic-access")
	private void callbackHolders(){
		if ( null != sServerTimeHolders && sServerTimeHolders.size() > 0 ) {
			// The list is copied and cleared before any listener is called. A listener that calls
			// getServerTime again from its callback is therefore queued for a fresh request and is
			// not called in this loop.
			ArrayList<ServerTimeHolder> holders = new ArrayList<ServerTimeHolder>(sServerTimeHolders);
			sServerTimeHolders.clear();
			for ( ServerTimeHolder holder : holders ) {
				holder.serverTimeDidLoad(mException, mServerTime);
			}
		}
	}

	/**
	 * {@link ServerTimeHolder}のインターフェースをコールする。
	 *
	 */
	@SuppressWarnings("synthetic-access")
	private void callbackHolderRefs(){
		if ( null != sServerTimeHolderRefs && sServerTimeHolderRefs.size() > 0 ) {
			ArrayList<WeakReference<ServerTimeHolder>> refs = new ArrayList<WeakReference<ServerTimeHolder>>(sServerTimeHolderRefs);
			sServerTimeHolderRefs.clear();
			for ( WeakReference<ServerTimeHolder> ref : refs ) {
				// Listeners whose referent has already been collected are skipped without notice.
				ServerTimeHolder holder = ref.get();
				if ( null != holder ) {
					holder.serverTimeDidLoad(mException, mServerTime);
				}
			}
		}
	}
}
