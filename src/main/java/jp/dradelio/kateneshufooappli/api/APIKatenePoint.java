/*
 * Requests a point balance from a fixed endpoint and passes the JSON field pointZandaka, as text,
 * to its holder.
 */
package jp.dradelio.kateneshufooappli.api;

import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class APIKatenePoint extends APIBase implements APIBase.APIBaseHolder {
    public interface APIKatenePointHolder {
        void endAPIKatenePoint(String point, Exception e);
    }

    private String url = "https://points.example/pointinfo/pointInfo.do";
    private APIKatenePointHolder mAPIKatenePointHolder;

    public APIKatenePoint(APIKatenePointHolder APIHolder){
        mAPIKatenePointHolder = APIHolder;
    }

    //通信開始
    public void start() {
        try {
            doAPI(this, url);
        } catch (MalformedURLException e) {
            // When the URL is rejected, the holder is never called.
            e.printStackTrace();
        }
    }

    @Override
    protected void onResponse(Exception exp, String response) {
        // json形式
        String result = "--";
        try {
            JSONObject mainobj = new JSONObject(response);
            result = mainobj.getString("pointZandaka");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mAPIKatenePointHolder.endAPIKatenePoint(result, exp);
    }

    @Override
    public void apiBaseDidLoad(String response, Exception exception) {
    }
}
