/*
 * Fetches the server time for any number of listeners while keeping at most one request pending.
 * Both getServerTime overloads queue a listener, held strongly or by weak reference, in static
 * lists under sLocker. They then call startRequest, which creates and starts an instance only when
 * sInstance is null. apiBaseDidLoad stores the parsed time, or a local fallback, in mServerTime.
 * onResponse clears sInstance and hands every queued listener the same time and exception.
 */
package quaretia.api;

import android.util.Log;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import quaretia.util.AndroidUtil;

/**
 *
 * サーバー時刻を取得する、API クラスです。
 *
 */
public class APIServerTime extends APIBase implements APIBase.APIBaseHolder {
	/** 自分自身のインスタンス */
	private static APIServerTime sInstance;

	/** サーバー時刻を受け取るリスナーのリスト */
	private static ArrayList<ServerTimeHolder> sServerTimeHolders;

	/** サーバー時刻を受け取るリスナーの参照のリスト */
	private static ArrayList<WeakReference<ServerTimeHolder>> sServerTimeHolderRefs;

	/**
	 * API から取得される文字列をパースするフォーマット yyyyMMddHHmmss
	 */
	private static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyyMMddHHmmss");

	/** 同期用オブジェクト */
	private static Object sLocker = new Object();

	/** 取得されたサーバー時刻 */
	private Date mServerTime;

	/** 例外 */
	private Exception mException;

	/** プライベートコンストラクタ */
	private APIServerTime() {

	}

	/**
	 * サーバー時刻を取得して、コールバックを受けとる
	 * 
	 * @param holder
	 *            コールバックを受けとるリスナー
	 */
	public static void getServerTime(final ServerTimeHolder holder) {
		synchronized (sLocker) {
			if (sServerTimeHolders == null) {
				sServerTimeHolders = new ArrayList<ServerTimeHolder>();
			}

			// A null holder still starts or joins a request, only without a callback.
			if (holder != null) {
				sServerTimeHolders.add(holder);
			}
			startRequest();
		}
	}

	/**
	 * サーバー時刻を取得して、参照コールバックを受けとる
	 * 
	 * @param holder
	 *            コールバックを受けとるリスナー
	 */
	public static void getServerTime(
		final WeakReference<ServerTimeHolder> holder
	) {
		synchronized (sLocker) {
			if (sServerTimeHolderRefs == null) {
				sServerTimeHolderRefs = new ArrayList<WeakReference<ServerTimeHolder>>();
			}

			if (holder != null) {
				sServerTimeHolderRefs.add(holder);
			}
			startRequest();
		}
	}

	/**
	 * サーバー時刻リクエストを開始する
	 */
	private static void startRequest() {
		// A caller arriving while a request is pending only queues its listener and is answered by
		// that request. Holding sLocker keeps this check and the assignment together.
		if (sInstance == null) {
			sInstance = new APIServerTime();
			sInstance.start();
		}
	}

	/**
	 * リクエストを開始する関数です
	 */
	private void start() {
		try {
			// Passing this makes the instance its own APIBaseHolder, so the raw response text
			// reaches apiBaseDidLoad.
			doAPI(this, "http://www.leaflet-portal.example/t/deliverychirashi/servertime.php");
		} catch (MalformedURLException e) {
			// 到達しない
		}
	}

	/** ******************************************
	 *  APIBaseHolder インターフェースのメソッド
	 * ********************************************/

	/*
	 * APIBase クラスから APIResponse が通知される、リスナーです。
	 */
	@Override
	public void apiBaseDidLoad(final String stringData, final Exception e) {
		if (e == null) {
			try {
				// The body is read with FORMAT's fourteen-digit year, month, day, hour, minute,
				// second pattern; on success the fallback below is skipped.
				mServerTime = FORMAT.parse(stringData);
				return;
			} catch (ParseException e1) {
				// The parse error is kept so listeners receive it, even though a fallback time is
				// still supplied.
				mException = e1;
				Log.w("TxS", "サーバ時刻変換エラー");
			}
		} else {
			Log.w("TxS", "サーバ時刻取得エラー");
		}

		Log.v("TxS", "サーバー時刻取得エラーの為、ローカル時刻を取得します。");
		// After either failure listeners get AndroidUtil.getLocalTime's value rather than no time.
		mServerTime = AndroidUtil.getLocalTime();
	}

	/*
	 * APIBase から応答が通知された際に、登録されたリスナーへコールバックします。
	 */
	@Override
	protected void onResponse(final Exception e, final String responseString) {
		synchronized (sLocker) {
			// A non-null e here overwrites any ParseException recorded earlier.
			if (e != null) {
				mException = e;
			}

			// シングルトンの解放
			sInstance = null;

			// sInstance is cleared before the callbacks, so a listener that calls getServerTime
			// from its callback starts a fresh request. The lock is reentrant, so that call does
			// not block.
			callbackHolders();
			callbackHolderRefs();
		}
	}

	/**
	 * ServerTimeHolders のコールバックをします
	 */
	private void callbackHolders() {
		if (sServerTimeHolders != null && sServerTimeHolders.size() > 0) {
			// Copying and clearing before the loop means listeners added during a callback go to
			// the next request and the loop's list never changes underneath it.
			ArrayList<ServerTimeHolder> holders = new ArrayList<ServerTimeHolder>(sServerTimeHolders);
			sServerTimeHolders.clear();
			for (ServerTimeHolder holder : holders) {
				holder.serverTimeDidLoad(mException,
					mServerTime);
			}
		}
	}

	/**
	 * ServerTimeHolderRefs のコールバックをします
	 */
	private void callbackHolderRefs() {
		if (sServerTimeHolderRefs != null && sServerTimeHolderRefs.size() > 0) {
			ArrayList<WeakReference<ServerTimeHolder>> refs = new ArrayList<WeakReference<ServerTimeHolder>>(sServerTimeHolderRefs);
			sServerTimeHolderRefs.clear();
			for (WeakReference<ServerTimeHolder> ref : refs) {
				// Listeners already garbage-collected are skipped silently.
				ServerTimeHolder holder = ref.get();
				if (holder != null) {
					holder.serverTimeDidLoad(mException,
						mServerTime);
				}
			}
		}
	}

	/**
	 * サーバー時刻受取りリスナー
	 */
	public interface ServerTimeHolder {
		/**
		 * サーバー時刻が取得された際に、コールバックされます。
		 * 
		 * @param e
		 *            例外が発生した場合の例外情報。エラーがなければ null
		 * @param serverTime
		 *            サーバー時刻
		 */
		void serverTimeDidLoad(Exception e, Date serverTime);
	}
}
