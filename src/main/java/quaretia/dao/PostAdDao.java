/*
 * Stores one ad record (its URL, last-modified time and publish start time) in the app's default
 * SharedPreferences, keeping the two times as epoch milliseconds. getAd rebuilds a PostAd only
 * when all three keys exist. updateAd writes each non-null field and removes each null one, and
 * deleteAd removes just those three keys.
 */
package quaretia.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Date;

import quaretia.entities.PostAd;

public class PostAdDao {

  private static final String KEY_URL = "PostAd_Url";
  private static final String KEY_LAST_MODIFIED = "PostAd_LastModified";
  private static final String KEY_PUBLISH_START_TIME = "PostAd_PublishStartTime";
  public static final String DEFAULT_URL = "";
  public static final long DEFAULT_LAST_MODIFIED = 0;
  public static final long DEFAULT_PUBLISH_START_TIME = 0;

  /**
   * 設定から広告を取得します。
   * 
   * @param context
   *          使用するコンテキストを指定します。
   * @return 取得した広告を返します。項目が一つでも欠けている場合は、nullを返します。
   */
  public PostAd getAd(Context context) {
    PostAd post = new PostAd();
    // Starts true and is turned false by any absent key, so a record missing even one field yields
    // null.
    boolean isSuccess = true;
    SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);

    if (preference != null) {
      if (preference.contains(KEY_PUBLISH_START_TIME)) {
        // Milliseconds since the epoch, as written by updateAd through Date.getTime().
        long ld = preference.getLong(KEY_PUBLISH_START_TIME, DEFAULT_PUBLISH_START_TIME);
        Date d = new Date();
        d.setTime(ld);
        post.setPublishStartTime(d);
      } else {
        post.setPublishStartTime(null);
        isSuccess = false;
      }

      if (preference.contains(KEY_URL)) {
        post.setUrl(preference.getString(KEY_URL, DEFAULT_URL));
      } else {
        post.setUrl(null);
        isSuccess = false;
      }

      if (preference.contains(KEY_LAST_MODIFIED)) {
        long ld = preference.getLong(KEY_LAST_MODIFIED, DEFAULT_LAST_MODIFIED);
        Date d = new Date();
        d.setTime(ld);
        post.setLastModified(d);
      } else {
        post.setLastModified(null);
        isSuccess = false;
      }
    }

    return isSuccess ? post : null;
  }

  /**
   * 広告を更新します。
   * 
   * @param context
   *          使用するコンテキストを指定します。
   * @param post
   *          更新する広告を指定します。
   */
  public void updateAd(Context context, PostAd post) {
    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
    // A null field removes its key, so the next getAd returns null until that field is set again.
    if (post.getPublishStartTime() == null) {
      editor.remove(KEY_PUBLISH_START_TIME);
    } else {
      editor.putLong(KEY_PUBLISH_START_TIME, post.getPublishStartTime().getTime());
    }

    if (post.getUrl() == null) {
      editor.remove(KEY_URL);
    } else {
      editor.putString(KEY_URL, post.getUrl());
    }

    if (post.getLastModified() == null) {
      editor.remove(KEY_LAST_MODIFIED);
    } else {
      editor.putLong(KEY_LAST_MODIFIED, post.getLastModified().getTime());
    }

    // commit() writes synchronously, and its result is ignored.
    editor.commit();
  }

  /**
   * 広告を削除します。
   * 
   * @param context
   *          使用するコンテキストを指定します。
   */
  public void deleteAd(Context context) {
    // The default preferences also hold other keys, such as PushDeliveryTimeDao's hour settings.
    // Removing only the three ad keys leaves those intact, which clear() would not.
    SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = preference.edit();
    if (preference.contains(KEY_PUBLISH_START_TIME)) {
      editor.remove(KEY_PUBLISH_START_TIME);
    }
    if (preference.contains(KEY_URL)) {
      editor.remove(KEY_URL);
    }
    if (preference.contains(KEY_LAST_MODIFIED)) {
      editor.remove(KEY_LAST_MODIFIED);
    }

    editor.commit();
  }

}
