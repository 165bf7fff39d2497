/*
 * Fetches the user's status with a GET to a fixed URL, registering itself as the APIBase holder.
 * In onResponse it reads login_status and user_status from the JSON body and passes them, with any
 * exception, to the APICheckStatusHolder given at construction.
 */
package jp.dradelio.kateneshufooappli.api;

import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * カテネユーザのステータスを取得する
 */
public class APICheckStatus extends APIBase implements APIBase.APIBaseHolder
{
    private String url = "https://katene.dradelio.jp/clubkatene/api/checkStatus.do";

    private APICheckStatusHolder mAPICheckStatusHolder;

    public APICheckStatus(APICheckStatusHolder holder)
    {
        this.mAPICheckStatusHolder = holder;
    }

    public void start()
    {
        try
        {
            doAPI(this, url);
        } catch (MalformedURLException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResponse(Exception exception, String result)
    {
        String login_status;
        String user_status;

        try
        {
            JSONObject jsonObject = new JSONObject(result);
            login_status = jsonObject.getString("login_status");
            user_status = jsonObject.getString("user_status");
        } catch (JSONException e)
        {
            e.printStackTrace();
            user_status = null;
            login_status = "0";
        }

        mAPICheckStatusHolder.endAPICheckStatus(login_status, user_status, exception);
    }

    public interface APICheckStatusHolder
    {
        void endAPICheckStatus(String login_status, String user_status, Exception exception);
    }

    /**
     * Left empty; the status is read in onResponse instead.
     */
    @Override
    public void apiBaseDidLoad(String result, Exception exception)
    {
    }
}
