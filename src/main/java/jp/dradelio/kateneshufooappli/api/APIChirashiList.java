/*
 * Fetches Chirashi entries by ID with a GET whose chirashiId parameter lists up to 100
 * comma-separated IDs. It parses the JSON into Chirashi objects plus a list of IDs the server
 * reports as invalid. As the APIBase holder, apiBaseDidLoad parses the body when the request
 * finishes, and onResponse then notifies the listener, passing this instance so it can read
 * invalidChirashiIDs. Request errors are posted to the main looper and reach the listener as
 * endAPIChirashiList with a null instance.
 */
package jp.dradelio.kateneshufooappli.api;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import java.net.MalformedURLException;
import java.util.ArrayList;

import quaretia.communication.util.JsonUtil;
import quaretia.constants.Constants;
import jp.dradelio.kateneshufooappli.entities.Chirashi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * チラシー覧取得
 * JSONでレスポンスをもらい、Chirashiにパースする
 *
 */
public class APIChirashiList extends APIBase implements APIBase.APIBaseHolder
{
    private ArrayList<Chirashi>      mChirashis;
    /**
     * parseInvalids fills this list, and it is public so the listener can read it from the
     * instance it is given.
     */
    public  ArrayList<String> invalidChirashiIDs;
    private Context                  mContext;
    private APIChirashiListListener  mListener;

    public APIChirashiList()
    {
        invalidChirashiIDs = new ArrayList<String>();
        mChirashis = new ArrayList<Chirashi>();
    }


    public final void start(Context context, ArrayList<String> chirashiIDs, APIChirashiListListener listener)
    {
        // The context and listener are stored before doAPI because apiBaseDidLoad needs the
        // context's main looper and the listener; a malformed URL is reported to the listener at
        // once.
        mContext = context;
        mListener = listener;
        try
        {
            doAPI(this, buildURL(chirashiIDs));
        } catch (MalformedURLException e)
        {
            if (listener != null)
            {
                listener.endAPIChirashiList(e, null);
            }
        }
    }


    private final static String buildURL(ArrayList<String> chirashiIDs)
    {
        // IDs are joined with commas and the trailing comma is removed, so ["12","34"] gives
        // ...chirashiId=12,34; entries past the first 100 are dropped.
        StringBuilder urlbuilder = new StringBuilder("http://www.quaretia.net/api/smartphone/chirashiListById.php?responseFormat=json&chirashiId=");
        int count = 0;
        for (String chirashiID : chirashiIDs)
        {
            urlbuilder.append(chirashiID).append(",");
            if (++count >= 100)
            {
                break;
            }
        }
        urlbuilder.deleteCharAt(urlbuilder.length() - 1);
        return urlbuilder.toString();
    }


    @Override
    public void apiBaseDidLoad(String result, final Exception e)
    {
        // When the request failed and a listener exists, the error is moved to the main looper's
        // thread before it reaches the listener. APIBase has already set the cancel flag on this
        // path, so onResponse does not report the error a second time.
        if (e != null && mListener != null)
        {
            new Handler(mContext.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    handleError(e);
                }
            });
            return;
        }
        try
        {
            // Parsing happens here, inside the task's doInBackground, so both lists are filled
            // before onPostExecute calls onResponse.
            parseJSON(result);
        }
        catch (final JSONException ex)
        {
            handleError(ex);
        }
    }


    private final void handleError(final Exception ex)
    {
        if (mListener != null)
        {
            mListener.endAPIChirashiList(ex, null);
        }
    }


    /**
     * Expects root.data.chirashis.chirashi to be an array, while data.invalidIds is optional.
     * Entries are appended to mChirashis, which is never cleared here, so parsing twice keeps both
     * sets.
     */
    public final ArrayList<Chirashi> parseJSON(String jsonForChirashiList) throws JSONException
    {
        if(Constants.isDebug)
            Log.d("JSONParser", jsonForChirashiList);
        JSONObject root = new JSONObject(jsonForChirashiList);
        JSONObject dataObj = root.getJSONObject("data");
        parseInvalids(dataObj.optJSONObject("invalidIds"));
        JSONObject chirashisObject = dataObj.getJSONObject("chirashis");
        JSONArray chirashiArray = chirashisObject.getJSONArray("chirashi");
        int count = chirashiArray.length();
        for (int index = 0; index < count; index++)
        {
            JSONObject chirashiJSon = chirashiArray.getJSONObject(index);
            parseChirashi(chirashiJSon, index);
        }
        return mChirashis;
    }




    private final void parseChirashi(JSONObject jsonObj, int index) throws JSONException
    {
        Chirashi chirashi = new Chirashi();
        // The stored index is the entry's position in the JSON array, which keeps the server's
        // order.
        chirashi.chirashiIndex_ = index;
        chirashi.id_ = JsonUtil.getString(jsonObj, "chirashiId");
        chirashi.contentId_ = JsonUtil.getString(jsonObj, "contentId");
        chirashi.title_ = JsonUtil.getString(jsonObj, "title");
        chirashi.publishStartTime_ = JsonUtil.getString(jsonObj, "publishStartTime");
        chirashi.publishEndTime_ = JsonUtil.getString(jsonObj, "publishEndTime");
        chirashi.publishDisplayTime_ = JsonUtil.getString(jsonObj, "publishDisplayTime");
        // Boolean fields are stored as 1 for true and 0 for false.
        chirashi.timeShowPermit_ = JsonUtil.getBoolean(jsonObj, "timeShowPermit") ?1  : 0;
        chirashi.thumb_ = JsonUtil.getString(jsonObj, "thumb");
        chirashi.contentURI_ = JsonUtil.getString(jsonObj, "contentURI");
        String ticker_ = JsonUtil.getString(jsonObj, "ticker");
        // Ticker text maps to codes: "todayLimit" 1, "todayEnd" 2, "new" 3, and anything else 0.
        if(ticker_.equals("todayLimit"))
        {
            chirashi.ticker_ = 1;
        }else if(ticker_.equals("todayEnd"))
        {
            chirashi.ticker_ = 2;
        }else if(ticker_.equals("new"))
        {
            chirashi.ticker_ = 3;
        }else
        {
            chirashi.ticker_ = 0;
        }
        chirashi.shopId_ = JsonUtil.getString(jsonObj, "shopId");
        chirashi.shopName_ = JsonUtil.getString(jsonObj, "shopName");
        chirashi.categoryId_ = JsonUtil.getString(jsonObj, "categoryId");
        chirashi.newShop_ = JsonUtil.getBoolean(jsonObj, "newShop") ? 1  : 0;
        chirashi.minichira_ = JsonUtil.getInteger(jsonObj, "minichira");
        chirashi.groupId_ = "";
        mChirashis.add(chirashi);
    }


    private final void parseInvalids(JSONObject invalidJSon) throws JSONException
    {
        if (invalidJSon == null)
        {
            return;
        }
        // chirashiId may be an array or a single value, and optJSONArray returns null for the
        // single case. So "5" adds one ID, ["5","6"] adds two, and an empty single value adds
        // nothing.
        JSONArray ids = invalidJSon.optJSONArray("chirashiId");
        if (ids == null)
        {
            String id = JsonUtil.getString(invalidJSon, "chirashiId");
            if (TextUtils.isEmpty(id))
            {
                return;
            } else
            {
                invalidChirashiIDs.add(id);
            }
        } else
        {
            int length = ids.length();
            for (int index = 0; index < length; index++)
            {
                String invalidID = ids.getString(index);
                invalidChirashiIDs.add(invalidID);
            }
        }
    }


    @Override
    protected void onResponse(Exception exception, String result)
    {
        // A non-null exception goes to handleError. Otherwise the listener receives this instance
        // with a null error so it can read the parsed results.
        if (exception != null)
        {
            handleError(exception);
        }
        else if(mListener != null)
        {
            mListener.endAPIChirashiList(null, this);
        }
    }


    public static interface APIChirashiListListener
    {
        void endAPIChirashiList(Exception error, APIChirashiList apiChirashiList);
    }
}
