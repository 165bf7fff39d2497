package quaretia.util;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpMessage;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import jp.dradelio.kateneshufooappli.QuaretiaApp;

/**
 * common http utility
 *
 */
public class HttpUtil {

    public static final String HEADER_KEY_ACCEPT_ENCODING = "Accept-Encoding";
    public static final String HEADER_VAL_ACCEPT_ENCODING_GZIP = "gzip, deflate";
    public static final String HEADER_VAL_CONTENT_ENCODING_GZIP = "gzip";
    public static final String PARAM_HTTP_USERAGENT = "http.useragent";

    /**
     * Cached after the first successful build; stays null while lookups fail, so each call retries
     * the package lookup.
     */
    private static String sQuaretiaUserAgent;

    /**
     * get Quaretia user-agent string
     *
     * @return  user-agent string
     */
    public static String getQuaretiaUserAgent() {
        // Not synchronized; two threads may both build the string, which is harmless since both
        // produce the same value.
        if (sQuaretiaUserAgent == null) {
            StringBuilder builder = new StringBuilder();
            try {
                PackageManager packageManager = QuaretiaApp.getInstance().getPackageManager();
                PackageInfo packageInfo = packageManager.getPackageInfo("quaretia", PackageManager.GET_META_DATA);
                // Format is "Quaretia_Android/<versionName> <OS release> <model>", e.g.
                // "Quaretia_Android/2.1 4.4.2 Nexus 5".
                sQuaretiaUserAgent = builder.append("Quaretia_Android/")
                        .append(packageInfo.versionName)
                        .append(" ")
                        .append(Build.VERSION.RELEASE)
                        .append(" ")
                        .append(Build.MODEL)
                        .toString();
            } catch (Exception e) {
                // On failure an empty string is returned but not cached, and nothing is logged.
                return "";
            }
        }
        return sQuaretiaUserAgent;
    }

    /**
     * get default http client instance with sepecified parameters
     *
     * @param connectionTimeout connect time-out value, null indicates let OS decide
     * @param soTimeout socket time-out value, null indicates let OS decide
     * @param userAgent user-agent string, null indicates let OS decide
     * @return http client instance
     */
    public static DefaultHttpClient getDefaultClient(Integer connectionTimeout, Integer soTimeout, String userAgent) {
        // Each call makes a new client, so settings here never leak between callers.
        DefaultHttpClient client = new DefaultHttpClient();
        HttpParams params = client.getParams();
        // A null argument leaves the client's own default in place rather than setting zero.
        if (connectionTimeout != null) {
            HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);
        }
        if (soTimeout != null) {
            HttpConnectionParams.setSoTimeout(params, soTimeout);
        }
        if (userAgent != null) {
            // Stored under the raw "http.useragent" key, which the client reads as its User-Agent
            // header.
            params.setParameter(PARAM_HTTP_USERAGENT, userAgent);
        }
        return client;
    }

    /**
     * get response as string
     *
     * @param response http response object
     * @param charset expected text charset
     * @return text
     * @throws IOException error while read stream
     */
    public static String readResponseAsString(HttpResponse response, String charset) throws IOException {
        // Decompression is already applied here when the entity says gzip, so the reader sees
        // plain text.
        InputStream stream = readResponseAsInputStream(response);
        StringBuilder builder = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, charset));
        String line;
        // readLine drops line terminators, so multi-line bodies come back joined with no
        // separators.
        while ((line = reader.readLine()) != null) {
            builder.append(line);
        }
        // Closing happens only on the normal path; an exception while reading leaves both streams
        // open.
        stream.close();
        reader.close();
        return builder.toString();
    }

    /**
     * get contents of response as input stream object, it could be <code>GZIPInputStream</code> if the responded content is ziped
     *
     * @param response http response object
     * @return  input stream to read the response content, <code>GZIPInputStream</code> might be returned if response is gziped
     * @throws IOException error while get content input stream from response object
     */
    public static InputStream readResponseAsInputStream(HttpResponse response) throws IOException {
        InputStream stream = response.getEntity().getContent();
        // Only gzip is unwrapped; a "deflate" body, although requested by gzipMessage, is returned
        // still compressed.
        return isGzipedResponse(response) ? new GZIPInputStream(stream) : stream;
    }

    /**
     * check whether response is gziped
     *
     * @param response http response
     * @return <code>true</code> if response is gziped, <code>false</code> otherwise
     */
    public static boolean isGzipedResponse(HttpResponse response) {
        // Throws if the response has no entity; callers must only pass responses that carry a
        // body.
        Header contentEncoding = response.getEntity().getContentEncoding();
        if (contentEncoding != null) {
            String encodingValue = contentEncoding.getValue();
            // A substring match, so any value containing "gzip" counts, such as "x-gzip".
            if (!TextUtils.isEmpty(encodingValue) && encodingValue.contains(HEADER_VAL_CONTENT_ENCODING_GZIP)) {
                return true;
            }
        }
        return false;
    }

    /**
     * create/get http Get request which tell the server that we want compressed data it needs to send
     *
     * @param urlStr http get url
     * @return http get instance
     */
    public static HttpGet getGzipedHttpGet(String urlStr) {
        HttpGet get = new HttpGet(urlStr);
        gzipMessage(get);
        return get;
    }

    /**
     * create/get http Post request which tell the server that we want compressed data it needs to send
     *
     * @param urlStr http post url
     * @return http post instance
     */
    public static HttpPost getGzipedHttpPost(String urlStr) {
        HttpPost post = new HttpPost(urlStr);
        gzipMessage(post);
        return post;
    }

    /**
     * add http header field to message to specify that we want compressed data it needs to send
     *
     * @param message http message
     */
    public static void gzipMessage(HttpMessage message) {
        // setHeader replaces any existing Accept-Encoding rather than adding a second one.
        message.setHeader(HEADER_KEY_ACCEPT_ENCODING, HEADER_VAL_ACCEPT_ENCODING_GZIP);
    }

}
