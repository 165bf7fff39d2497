/*
 * Base class for HTTP calls made with OkHttp. A subclass calls one of the doAPI overloads, which
 * records the URL and mode in shared fields and starts a ConCurrentGetRequest or
 * ConCurrentPostRequest task. Each task builds the request, attaches the WebView cookie for a
 * fixed site path and any extra headers, and runs the call; a failure other than 404 becomes an
 * IOException. A GET task also reports to an optional APIBaseHolder from doInBackground. Both
 * tasks then pass their result to the subclass's onResponse in onPostExecute unless mCancelFlag is
 * set, a flag that cancelRequest, the holder error path and each new doAPI all change.
 */
package jp.dradelio.kateneshufooappli.api;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.webkit.CookieManager;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.util.List;

import jp.dradelio.kateneshufooappli.components.ConCurrentTask;
import quaretia.constants.Constants;
import jp.dradelio.kateneshufooappli.helper.CookieHelper;
import quaretia.util.Logger;

import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * APIベース
 * 通信周りの基幹処理
 */
public abstract class APIBase
{
    private ConCurrentGetRequest  mConCurrentGetRequest;
    private ConCurrentPostRequest mConCurrentPostRequest;
    private URL     mUrl;
    private String  mMode;
    /**
     * Both tasks' onPostExecute read this flag, and true suppresses onResponse; each doAPI call
     * resets it to false before starting a task.
     */
    private boolean mCancelFlag = false;

    /**
     * Receives the task's exception (null on success) and the body text; the body is "" when the
     * call failed and null after a 404.
     */
    protected abstract void onResponse(Exception exception, String result);

    private static final int HTTP_NOT_FOUND = 404;

    /**
     * Only the GET overloads set this field, and the POST task never calls apiBaseDidLoad.
     */
    private APIBaseHolder mAPIBaseHolder;

    public interface APIBaseHolder
    {
        void apiBaseDidLoad(String result, Exception exception);
    }

    void doAPI(APIBaseHolder holder, String urlString, List<Pair<String, String>> headers) throws MalformedURLException
    {
        doAPI(holder, urlString, 60000, headers);
    }

    /**
     * Same as the overload above but with no extra headers; the GET task accepts a null header
     * list.
     */
    void doAPI(APIBaseHolder holder, String urlString) throws MalformedURLException
    {
        doAPI(holder, urlString, 60000, null);
    }

    private void doAPI(APIBaseHolder holder, String urlString, int timeout, List<Pair<String, String>> headers) throws MalformedURLException
    {
        this.mCancelFlag = false;
        Logger.debug(urlString);
        this.mMode = "GET";
        this.mUrl = new URL(urlString);
        this.mAPIBaseHolder = holder;
        mConCurrentGetRequest = new ConCurrentGetRequest(timeout, headers);

        if (Build.VERSION.SDK_INT <= 12)
        {
            mConCurrentGetRequest.execute(new Void[0]);
        } else
        {
            mConCurrentGetRequest.execute(new Void[0]);
        }
    }

    /**
     * Starts a form POST. Both params and headers must be non-null, because buildOkHttpRequest
     * iterates them without a null check, and entries with an empty name or value are dropped. The
     * holder field is not updated, so results arrive only through onResponse.
     */
    void doAPI(String urlString, List<Pair<String, String>> params, List<Pair<String, String>> headers) throws MalformedURLException
    {
        this.mCancelFlag = false;
        this.mMode = "POST";
        this.mUrl = new URL(urlString);
        mConCurrentPostRequest = new ConCurrentPostRequest(params, headers);

        if (Build.VERSION.SDK_INT <= 12)
        {
            mConCurrentPostRequest.execute(new Void[0]);
        } else
        {
            mConCurrentPostRequest.execute(new Void[0]);
        }
    }

    /**
     * Sets mCancelFlag through the task created by the last doAPI call, so that task's
     * onPostExecute skips onResponse; the HTTP call itself keeps running. It must follow a doAPI
     * call, because otherwise the chosen task field is null.
     */
    protected void cancelRequest()
    {
        if ("GET".equals(this.mMode))
        {
            mConCurrentGetRequest.requestCancel();
        } else
        {
            mConCurrentPostRequest.requestCancel();
        }
    }

    private class ConCurrentGetRequest extends ConCurrentTask<Void, String>
    {
        private OkHttpClient mClientOkHttp;
        private Exception mException = null;
        private int mTimeout;
        private List<Pair<String, String>> mHeaders;

        public ConCurrentGetRequest(int mTimeout, List<Pair<String, String>> headers)
        {
            this.mTimeout = mTimeout;
            this.mHeaders = headers;
        }

        private void requestCancel()
        {
            APIBase.this.mCancelFlag = true;
        }

        @Override
        protected String doInBackground(Void... voids)
        {
            String result = "";

            try
            {
                mClientOkHttp = new OkHttpClient();
                // okHttp cookieの付与
                String cookie = CookieManager.getInstance().getCookie("katene.dradelio.jp/clubkatene");
                Request.Builder builder = new Request.Builder()
                        .url(mUrl);
                if (cookie != null)
                {
                    builder.addHeader("Cookie", cookie);

                }
                // mHeaders may be null or empty, and each pair is added as given, so a repeated
                // name produces repeated headers.
                if (mHeaders != null && !mHeaders.isEmpty())
                {
                    for (Pair<String, String> entry : mHeaders)
                    {
                        builder.addHeader(entry.first, entry.second);
                    }
                }
                Request requestRaw = builder.build();
                Logger.debug("xxx GET api request : " + requestRaw.toString());
                Response response; //レスポンス情報

                response = mClientOkHttp.newCall(requestRaw).execute();

                if (response != null)
                {
                    List<String> cookieHeaders = response.headers("Set-Cookie");
                    Logger.debug("xxx GET response header:" + cookieHeaders.toString());

                    Logger.debug("xxx GET response:" + response.toString());

                    // A 2xx response returns the body. Any other code except 404 throws: a 500
                    // becomes IOException "connection error:500 ..." and is caught below as
                    // mException. A 404 returns null, yet the finally block still hands the holder
                    // result "" with a null exception.
                    if (response.isSuccessful())
                    {
                        //成功だったらレスポンスbodyを取得
                        result = response.body().string();
                    } else if (response.code() != HTTP_NOT_FOUND)
                    {
                        throw new IOException("connection error:" + response.code() + " " + response.message());
                    } else
                    {
                        //404ならnull
                        return null;
                    }
                }
            } catch (SocketException e)
            {
                e.printStackTrace();
                // A holder takes the error in apiBaseDidLoad; without one, onResponse gets it.
                if (mAPIBaseHolder != null) this.requestCancel();
                mException = e;
            } catch (Exception e)
            {
                e.printStackTrace();
                if (mAPIBaseHolder != null) this.requestCancel();
                mException = e;
            } finally
            {
                // This runs on every exit from the try, including the 404 return, so a holder gets
                // exactly one apiBaseDidLoad call per request.
                if (mAPIBaseHolder != null)
                {
                    mAPIBaseHolder.apiBaseDidLoad(result, mException);
                }
            }

            Logger.debug("get response[" + mUrl + "] result: \n" + result);

            return result;
        }

        @Override
        protected void onPostExecute(String result)
        {
            // onResponse is skipped when cancelRequest ran or when a holder was given an
            // exception.
            if (!mCancelFlag)
            {
                onResponse(mException, result);
            } else
            {
                Log.i("quaretia", "already halted");
            }
        }
    }

    /**
     * Logs each request's URL, connection and headers, then the response URL, elapsed time,
     * headers, redirect flag and message, and returns the response unchanged. Elapsed nanoseconds
     * are divided by 1e6, so 2,500,000 ns prints as 2.5ms.
     */
    public class LoggingInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();

            long t1 = System.nanoTime();
            Logger.debug(String.format("Sending request %s on %s%n%s",
                    request.url(), chain.connection(), request.headers()));


            Response response = chain.proceed(request);

            long t2 = System.nanoTime();
            Logger.debug(String.format("Received response for %s in %.1fms%n%s%s%n%s",
                    response.request().url(), (t2 - t1) / 1e6d, response.headers(), "isRedirect:" + response.isRedirect(), "message:" + response.message()));


            return response;
        }
    }

    protected class ConCurrentPostRequest extends ConCurrentTask<Void, String>
    {
        private OkHttpClient mClientOkHttp;

        private Exception mException;
        private List<Pair<String, String>> mParam;
        private List<Pair<String, String>> mHeaders;

        public ConCurrentPostRequest(List<Pair<String, String>> param, List<Pair<String, String>> headers)
        {
            mParam = param;
            mHeaders = headers;
        }


        private void requestCancel()
        {
            APIBase.this.mCancelFlag = true;
        }

        @Override
        protected String doInBackground(Void... voids)
        {
            String result = "";
            // The client and request are built outside the try, so a failure while building them
            // is not stored in mException.
            mClientOkHttp = buildOkHttpClient();
            Request postRequest = buildOkHttpRequest();

            try
            {
                Logger.debug("xxx POST api request : " + postRequest.toString());
                Response response = mClientOkHttp.newCall(postRequest).execute();
                if (response != null)
                {
                    List<String> cookieHeaders = response.headers("Set-Cookie");
                    Logger.debug("xxx POST response header:" + cookieHeaders.toString());

                    Logger.debug("xxx ↓↓↓↓↓ POST response bake cookie ↓↓↓↓↓");
                    // Each POST response's Set-Cookie values go to CookieHelper.bakeKateneCookie
                    // before the status check, so error responses pass their cookies on too.
                    CookieHelper.bakeKateneCookie(cookieHeaders);
                    Logger.debug("xxx ↑↑↑↑↑ POST response baked cookie ↑↑↑↑↑");
                    Logger.debug("xxx POST response:" + response.toString());

                    // Status rules match GET: the body on success, IOException for failures other
                    // than 404, and null for 404; the POST task has no holder callback.
                    if (response.isSuccessful())
                    {
                        result = response.body().string();
                    } else if (response.code() != HTTP_NOT_FOUND)
                    {
                        throw new IOException("connection error:" + response.code() + " " + response.message());
                    } else
                    {
                        //404ならnull
                        return null;
                    }
                }

            } catch (IOException e)
            {
                // Only IOException is caught here. It reaches the subclass through onResponse
                // unless cancelRequest has set mCancelFlag.
                Logger.error(e);
                mException = e;
            }

            Logger.debug("post response[" + mUrl + "] result: \n" + result);
            return result;
        }

        private Request buildOkHttpRequest()
        {
            FormBody.Builder formBody = new FormBody.Builder();
            for (Pair<String, String> entry : mParam)
            {
                if (!TextUtils.isEmpty(entry.first) && !TextUtils.isEmpty(entry.second))
                {
                    formBody.add(entry.first, entry.second);
                }
            }
            Request.Builder builder = new Request.Builder()
                    .url(mUrl)
                    .post(formBody.build());
            // okHttp cookieの付与
            String cookie = CookieManager.getInstance().getCookie("katene.dradelio.jp/clubkatene");
            if (cookie != null)
            {
                builder.addHeader("Cookie", cookie);
            }
            for (Pair<String, String> entry : mHeaders)
            {
                if (!TextUtils.isEmpty(entry.first) && !TextUtils.isEmpty(entry.second))
                {
                    builder.addHeader(entry.first, entry.second);
                }
            }
            Request requestRaw = builder.build();
            return requestRaw;
        }

        private OkHttpClient buildOkHttpClient()
        {
            // Both branches add LoggingInterceptor, so every POST is logged with timing whatever
            // Constants.isDebug holds.
            if(Constants.isDebug)
            {
                return new OkHttpClient.Builder().addInterceptor(new LoggingInterceptor()).build();
            }else
            {
                return new OkHttpClient.Builder().addInterceptor(new LoggingInterceptor()).build();
            }
        }

        @Override
        protected void onPostExecute(String result)
        {
            if (!mCancelFlag)
            {
                onResponse(mException, result);
            } else
            {
                Log.i("quaretia", "already halted");
            }

        }
    }


}
