/*
 * Runs a subclass's doInBackground on a new single-thread executor and hands its result back to
 * the main thread. execute calls onPreExecute on the caller's thread, starts the executor, and
 * posts onPostExecute through a Handler tied to the main Looper. After onPostExecute, cancel shuts
 * the executor down and clears mExecutor. isCancel then reports true.
 */
package jp.dradelio.kateneshufooappli.components;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import quaretia.util.Logger;

/**
 * 並行処理タスククラスです。
 */
public abstract class ConCurrentTask<Params, Result>{
    /**
     * Null before execute and after cancel; each execute call replaces it with a fresh executor.
     */
    ExecutorService mExecutor;

    /**
     * doInBackground() の前にUIスレッドで呼び出されます。
     */
    protected void onPreExecute() {
    }

    /**
     * doInBackground() の処理の最後に呼び出されます。onPostExecute() はUIスレッド（MainThread）上で実行されるので、onPostExecute()内では直接UIに触れることが可能です。
     * @param result doInBackground() の結果。Exceptionの場合はログに出力します。
     */
    protected void onPostExecute(Result result){
        if(result instanceof Exception){
            Logger.error((Exception) result);
        }
    }

    /**
     * 時間のかかる処理を行なっています
     * @param params パラメータ
     * @return 処理結果
     */
    protected abstract Result doInBackground(Params... params);

    /**
     * このメソッドを呼び出すっことで自動的に並行処理のスレッドに切り替えます。
     * doInBackground()はこのメソッド内で呼ばれています。
     * doInBackground()では時間のかかる処理を行なっている部分なので、この部分をUIスレッド（MainThread）で処理すると画面が固まってしまいます。
     * @param params パラメータ
     */
    @SafeVarargs
    public final ConCurrentTask<Params, Result> execute(final Params... params) {
        // The Handler is bound to the main Looper, not the caller's, so the posted callback runs
        // on the UI thread even when execute is called from a worker thread.
        Handler handler = new Handler(Looper.getMainLooper());//ここでMainThreadを指定するのがポイント
        onPreExecute();
        mExecutor = Executors.newSingleThreadExecutor();
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Result result = doInBackground(params);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(result);
                        // Shutting down here, after the result is delivered, lets the executor's
                        // single worker thread end once the task is done.
                        cancel();
                    }
                });
            }
        });
        return this;
    }

    /**
     * 並行処理を終了します
     */
    public void cancel(){
        // Calling cancel before execute, or a second time, does nothing. shutdown does not
        // interrupt a doInBackground that is already running.
        if(mExecutor==null){
            return;
        }
        mExecutor.shutdown();
        mExecutor=null;
    }

    public boolean isCancel() {
        // Both "never started" and "already cancelled" count as cancelled.
        if(mExecutor==null){
            return true;
        }
        return mExecutor.isShutdown();
    }
}
