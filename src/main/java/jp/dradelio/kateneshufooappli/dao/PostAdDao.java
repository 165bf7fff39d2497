/*
 * Keeps one push-ad record (publish start time, URL and last-modified time) in the default
 * SharedPreferences under three fixed keys, with the two times stored as epoch milliseconds.
 * updateAd writes or removes each key depending on whether its PostAd value is null, deleteAd
 * removes all three, and getAd rebuilds a PostAd. getAd returns null unless all three keys are
 * present, so a record saved with any null field reads back as null.
 */
package jp.dradelio.kateneshufooappli.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Date;

import jp.dradelio.kateneshufooappli.entities.PostAd;

/**
 * プッシュ広告関連
 */
public class PostAdDao {

    /** preference keys for PostAd. */
    private static final String KEY_PUBLISH_START_TIME = "PostAd_PublishStartTime";
    private static final String KEY_URL = "PostAd_Url";
    private static final String KEY_LAST_MODIFIED = "PostAd_LastModified";

    /** default values for PostAd fields. */
    public static final long DEFAULT_PUBLISH_START_TIME = 0L;
    /**
     * These defaults are only passed as fallbacks after contains() has confirmed the key exists,
     * so they are not normally returned.
     */
    public static final String DEFAULT_URL = "";
    public static final long DEFAULT_LAST_MODIFIED = 0L;

    /**
     * 記録された広告情報を取得します.
     * @param context Context
     * @return 広告情報
     */
    public PostAd getAd(Context context) {

        PostAd ad = new PostAd();

        // This flag turns false as soon as any one of the three keys is missing.
        boolean successFlag = true;

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        if (pref == null) {
            // A missing preferences object yields an empty PostAd, while a missing key yields null
            // further down.
            return ad;
        }

        // エラーがあった場合を考慮して、とりあえず可能な限り広告情報をパースしてみる
        // しかし正常な広告情報に到達できなかった場合はnullを返す
        if (pref.contains(KEY_PUBLISH_START_TIME)) {
            long millis = pref.getLong(KEY_PUBLISH_START_TIME, DEFAULT_PUBLISH_START_TIME);
            Date publishStartTime = new Date();
            // The stored milliseconds become a Date through setTime. For example, 0 would give the
            // epoch instant.
            publishStartTime.setTime(millis);
            ad.setPublishStartTime(publishStartTime);
        } else {
            ad.setPublishStartTime(null);
            successFlag = false;
        }

        if (pref.contains(KEY_URL)) {
            String url = pref.getString(KEY_URL, DEFAULT_URL);
            ad.setUrl(url);
        } else {
            ad.setUrl(null);
            successFlag = false;
        }

        if (pref.contains(KEY_LAST_MODIFIED)) {
            long millis = pref.getLong(KEY_LAST_MODIFIED, DEFAULT_LAST_MODIFIED);
            Date lastModified = new Date();
            lastModified.setTime(millis);
            ad.setLastModified(lastModified);
        } else {
            ad.setLastModified(null);
            successFlag = false;
        }

        // Partly parsed data is thrown away: with the start time and URL present but no
        // last-modified key, the result is null.
        if (!successFlag) return null;

        return ad;
    }

    /**
     * 広告情報を記録します.
     * @param context Context
     * @param ad 広告情報
     */
    public void updateAd(Context context, PostAd ad) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();

        // A null value removes its key, which makes the next getAd return null.
        if (ad.getPublishStartTime() == null) {
            editor.remove(KEY_PUBLISH_START_TIME);
        } else {
            editor.putLong(KEY_PUBLISH_START_TIME, ad.getPublishStartTime().getTime());
        }

        if (ad.getUrl() == null) {
            editor.remove(KEY_URL);
        } else {
            editor.putString(KEY_URL, ad.getUrl());
        }

        if (ad.getLastModified() == null) {
            editor.remove(KEY_LAST_MODIFIED);
        } else {
            editor.putLong(KEY_LAST_MODIFIED, ad.getLastModified().getTime());
        }

        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a following getAd already sees these values.
        editor.apply();
    }

    /**
     * 広告情報を削除します.
     * @param context Context
     */
    public void deleteAd(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();

        if (pref.contains(KEY_PUBLISH_START_TIME)) {
            editor.remove(KEY_PUBLISH_START_TIME);
        }

        if (pref.contains(KEY_URL)) {
            editor.remove(KEY_URL);
        }

        if (pref.contains(KEY_LAST_MODIFIED)) {
            editor.remove(KEY_LAST_MODIFIED);
        }

        editor.apply();
    }
}
