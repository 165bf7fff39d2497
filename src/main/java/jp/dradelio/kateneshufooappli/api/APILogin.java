/*
 * Logs in through APIBase.doAPI and turns the JSON reply into a call on one of two holder
 * interfaces. Each constructor sets just one holder, and start or startTcidAutoLogin sends the
 * request. When the reply arrives, onResponse reads LoginManager.isTcid() to choose both the
 * reply's key names and the holder to call. The holder given to the constructor must therefore
 * match that flag at response time, not just the start method used. TC ID error codes are turned
 * into user messages by getQuaretiaDoErrorMessage.
 */
package jp.dradelio.kateneshufooappli.api;

import android.util.Pair;

import java.net.MalformedURLException;
import java.util.ArrayList;

import jp.dradelio.kateneshufooappli.util.LoginManager;

import org.json.JSONException;
import org.json.JSONObject;

public class APILogin extends APIBase implements APIBase.APIBaseHolder {
	
	
	
	/**
	 * Receives the values read from the snake_case keys of the plain login reply.
	 */
	public interface APILoginHolder {
		public void endAPILogin(
						String kateneLinkId,
						String userStatus,
						String errorCode,
						String errorMessage,
						Exception ex);
	}
	
	
	/**
	 * Receives the TC ID reply; when the reply carries errorCode, only errorCode and errorMessage
	 * are filled and the other strings are null.
	 */
	public interface APITcidLoginSessionHolder {
		public void endAPITcidLoginSession(
						String quaretiaLinkId,
						String userStatus,
						String jsessionId,
						String accessToken,
						String refreshToken,
						String errorCode,
						String errorMessage,
						Exception ex);
	}
	
	
	/**
	 * Set only by the first constructor; stays null when the TC ID constructor is used.
	 */
	private APILoginHolder mAPILoginHolder = null;
	
	
	/**
	 * Set only by the second constructor; stays null when the plain login constructor is used.
	 */
	private APITcidLoginSessionHolder mAPITcidLoginSessionHolder = null;
	
	
	/**
	 * Used only by start; startTcidAutoLogin posts to its own address.
	 */
	private String url = "https://katene.dradelio.jp/clubkatene/api/login.do";
	
	
	
	public APILogin(APILoginHolder apiLoginHolder) {
		
		mAPILoginHolder = apiLoginHolder;
	}
	
	
	public APILogin(APITcidLoginSessionHolder apiTcidLoginSessionHolder) {
		
		mAPITcidLoginSessionHolder = apiTcidLoginSessionHolder;
	}
	
	
    /**
     * Sends the credentials as form parameters with an empty header list; a MalformedURLException
     * is only printed and is not passed to the holder.
     */
    public void start(String quaretia_id, String quaretia_pw) {
         
        try {
        	
        	ArrayList<Pair<String,String>> arrayListParams = new ArrayList<Pair<String,String>>();
        	ArrayList<Pair<String,String>> arrayListHeaders = new ArrayList<Pair<String,String>>();
        	arrayListParams.add(new Pair<String, String>("loginID", quaretia_id));
        	arrayListParams.add(new Pair<String, String>("passwd", quaretia_pw));
        	this.doAPI(url, arrayListParams, arrayListHeaders);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
    }
    
    
    /**
     * Reads the stored access token, refresh token and link id from the LoginManager singleton at
     * call time, and adds method=takeover.
     */
    public void startTcidAutoLogin() {
    	
    	ArrayList<Pair<String,String>> arrayListParams = new ArrayList<Pair<String,String>>();
    	ArrayList<Pair<String,String>> arrayListHeaders = new ArrayList<Pair<String,String>>();
    	LoginManager loginManager = LoginManager.getInstance();
    	arrayListParams.add(new Pair<String, String>("accessToken", loginManager.getTcidAccessToken()));
    	arrayListParams.add(new Pair<String, String>("refreshToken", loginManager.getRefreshToken()));
    	arrayListParams.add(new Pair<String, String>("method", "takeover"));
    	arrayListParams.add(new Pair<String, String>("kateneLinkId", loginManager.getTcidKateneLinkId()));
    	

    	try {
			this.doAPI("https://katene.dradelio.jp/clubkatene/tcid/bridge/quaretia.do", arrayListParams, arrayListHeaders);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Left empty; replies are handled in the onResponse override instead.
	 */
	@Override
	public void apiBaseDidLoad(String json, Exception ex) {
	
    }

	@Override
	protected void onResponse(Exception ex, String json) {
		
		
		LoginManager loginManager = LoginManager.getInstance();
		// Read again here, so changing the mode between request and reply changes which keys are
		// parsed and which holder is called.
		boolean isTcidLogin = loginManager.isTcid();
		
        String kateneLinkId = null;
        String userStatus = null;
        String quaretiaJsessionId = null;
        String tcidAccessToken = null;
        String tcidRefreshToken = null;
        String tcidErrorCode = null;
        String errorCode = null;
        String errorMessage = null;
        Exception exception = null;
        try {
        	
        	JSONObject dic = new JSONObject(json);
        	
        	if (isTcidLogin) {

        		// The errorCode key alone marks a failed TC ID reply; the code is mapped to a
        		// message, and the transport exception is passed along.
        		if (dic.has("errorCode")) {
        			
        			tcidErrorCode = dic.getString("errorCode");
        			errorMessage = getQuaretiaDoErrorMessage(tcidErrorCode);
        			exception = ex;
        		}
        		else {
        			
        			// Each getString throws JSONException if its key is missing, which jumps to
        			// the catch block; fields already read stay set.
        			kateneLinkId = dic.getString("kateneLinkId");
        			userStatus = dic.getString("userStatus");
        			quaretiaJsessionId = dic.getString("jsessionid");
        			tcidAccessToken = dic.getString("accessToken");
        			tcidRefreshToken = dic.getString("refreshToken");
        			exception = ex;
        		}
        	}
        	else {
        		
        		// All four keys are read unconditionally, so a reply lacking any one of them, even
        		// error_code on success, goes to the catch block.
        		kateneLinkId = dic.getString("katene_link_id");
        		userStatus = dic.getString("user_status");
        		errorCode = dic.getString("error_code");
        		errorMessage = dic.getString("error_message");
        		exception = ex;
        	}
		} 
        catch (JSONException jsonex) {
        	
			// Replaces any message with the fixed unavailable text, and replaces the transport
			// exception with the parse exception.
			jsonex.printStackTrace();
			errorMessage = "ただいま「カテエネ」をご利用いただけません。詳しくはお知らせをご覧ください。";
			exception = jsonex;
		}
        
        // Uses the same flag as the parse step, so each holder sees only the fields of its own key
        // set.
        if (isTcidLogin) {
        	
        	mAPITcidLoginSessionHolder.endAPITcidLoginSession(
 					kateneLinkId, userStatus, quaretiaJsessionId, tcidAccessToken, tcidRefreshToken, tcidErrorCode, errorMessage, exception);
        }
        else {

        	mAPILoginHolder.endAPILogin(kateneLinkId, userStatus, errorCode, errorMessage, exception);
        }
    }
	
	
	/**
	 * Codes 300 and 400 to 409 share one message, 301 to 307 share a second, and 308 gets a third.
	 * Any other code gets the same default text used for parse failures; for example "305" gives
	 * the second message, and "500" gives the default.
	 */
	private String getQuaretiaDoErrorMessage(String tcidErrorCode) {
		

		String errorMessage = "";
		
		switch (tcidErrorCode) {
		
		
		case "300":
			errorMessage = "サーバが混み合っております。しばらくたってから再度お試しください。";
			break;
		case "400":
			errorMessage = "サーバが混み合っております。しばらくたってから再度お試しください。";
			break;
		case "401":
			errorMessage = "サーバが混み合っております。しばらくたってから再度お試しください。";
			break;
		case "402":
			errorMessage = "サーバが混み合っております。しばらくたってから再度お試しください。";
			break;
		case "403":
			errorMessage = "サーバが混み合っております。しばらくたってから再度お試しください。";
			break;
		case "404":
			errorMessage = "サーバが混み合っております。しばらくたってから再度お試しください。";
			break;
		case "405":
			errorMessage = "サーバが混み合っております。しばらくたってから再度お試しください。";
			break;
		case "406":
			errorMessage = "サーバが混み合っております。しばらくたってから再度お試しください。";
			break;
		case "407":
			errorMessage = "サーバが混み合っております。しばらくたってから再度お試しください。";
			break;
		case "408":
			errorMessage = "サーバが混み合っております。しばらくたってから再度お試しください。";
			break;
		case "409":
			errorMessage = "サーバが混み合っております。しばらくたってから再度お試しください。";
			break;


		case "301":
			errorMessage = "このTC IDは、カテエネの利用登録がされていません。\n" +
			"このTC IDでのカテエネ利用登録後、再度ログインしてください";
			break;
		case "302":
			errorMessage = "このTC IDは、カテエネの利用登録がされていません。\n" +
			"このTC IDでのカテエネ利用登録後、再度ログインしてください";
			break;
		case "303":
			errorMessage = "このTC IDは、カテエネの利用登録がされていません。\n" +
			"このTC IDでのカテエネ利用登録後、再度ログインしてください";
			break;
		case "304":
			errorMessage = "このTC IDは、カテエネの利用登録がされていません。\n" +
			"このTC IDでのカテエネ利用登録後、再度ログインしてください";
			break;
		case "305":
			errorMessage = "このTC IDは、カテエネの利用登録がされていません。\n" +
			"このTC IDでのカテエネ利用登録後、再度ログインしてください";
			break;
		case "306":
			errorMessage = "このTC IDは、カテエネの利用登録がされていません。\n" +
			"このTC IDでのカテエネ利用登録後、再度ログインしてください";
			break;
		case "307":
			errorMessage = "このTC IDは、カテエネの利用登録がされていません。\n" +
			"このTC IDでのカテエネ利用登録後、再度ログインしてください";
			break;
		case "308":
			errorMessage = "誠に恐れ入りますが、メンテナンス中によりログイン" +
			"いただけません。\n" +
			"ご迷惑をおかけして誠に申し訳ございませんが、" +
			"しばらく経ってから再度アクセスしていただくようにお願いいたします。";
			break;
			
			
		default:
			errorMessage = "ただいま「カテエネ」をご利用いただけません。詳しくはお知らせをご覧ください。";
			break;
		}
		return errorMessage;
	}
}
