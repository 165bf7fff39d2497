/*
 * Persists the current location as latitude, longitude and zip code in a private SharedPreferences
 * file named by KEY_NAME. The doubles are saved as their raw long bits, since SharedPreferences
 * has no double type, and decoded back by getMyArea. updateMyArea writes or removes each key from
 * a MyArea, and deleteMyArea empties the whole file.
 */
package quaretia.dao;

import android.content.Context;
import android.content.SharedPreferences;

import quaretia.entities.MyArea;

/**
 * 現在の位置情報にかかわるDaoです。
 * 現在地が変わった場合このクラスを使ってください。
 * 
 */
public class MyAreaDao {

  private static final String KEY_NAME = "MyArea_Name";
  private static final String KEY_LATITUDE = "MyArea_Latitude";
  private static final String KEY_LONGITUDE = "MyArea_Longitude";
  private static final String KEY_ZIPCODE = "MyArea_ZipCode";
  /**
   * Fallback bit patterns passed to getLong; they decode to NaN.
   */
  private static final long DEFAULT_LATITUDE = Double.doubleToRawLongBits(Double.NaN), DEFAULT_LONGITUDE = Double.doubleToRawLongBits(Double.NaN);
  private static final String DEFAULT_ZIPCODE = "";

  /**
   * 現在の位置情報を取得します。
   * 
   * @param context 使用するコンテキストを指定します。
   * @return 取得した位置情報を返します。取得するものがない場合は、nullを返します。
   */
  public MyArea getMyArea(Context context) {
    MyArea myArea = new MyArea();
    // Latitude or longitude alone is enough to set this; a file holding only a zip code still
    // makes the method return null.
    boolean isSuccess = false;
    SharedPreferences preference = context.getSharedPreferences(KEY_NAME, Context.MODE_PRIVATE);
    if (preference != null) {
      if (preference.contains(KEY_LATITUDE)) {
        myArea.setLat(Double.longBitsToDouble(preference.getLong(KEY_LATITUDE, DEFAULT_LATITUDE)));
        isSuccess = true;
      } else {
        myArea.setLat(null);
      }
      if (preference.contains(KEY_LONGITUDE)) {
        myArea.setLng(Double.longBitsToDouble(preference.getLong(KEY_LONGITUDE, DEFAULT_LONGITUDE)));
        isSuccess = true;
      } else {
        myArea.setLng(null);
      }
      if (preference.contains(KEY_ZIPCODE)) {
        myArea.setZipCode(preference.getString(KEY_ZIPCODE, DEFAULT_ZIPCODE));
      } else {
        // A missing zip becomes "" here, so a null zip saved by updateMyArea reads back as ""
        // rather than null.
        myArea.setZipCode(DEFAULT_ZIPCODE);
      }

    }
    myArea.setLng(Double.longBitsToDouble(preference.getLong(KEY_LONGITUDE, DEFAULT_LONGITUDE)));
    return isSuccess ? myArea : null;
 }

  /**
   * 位置情報を更新します。
   * 
   * @param context 使用するコンテキストを指定します。
   * @param myArea 更新する位置情報を指定します。
   */
   public void updateMyArea(Context context, MyArea myArea) {
    SharedPreferences.Editor editor = context.getSharedPreferences(KEY_NAME, Context.MODE_PRIVATE).edit();
    Double lat = myArea.getLat();
    if (lat == null) {
      editor.remove(KEY_LATITUDE);
    } else {
      // doubleToRawLongBits keeps the exact bits, so longBitsToDouble in getMyArea returns the
      // same double.
      editor.putLong(KEY_LATITUDE, Double.doubleToRawLongBits(lat));
    }
    Double lng = myArea.getLng();
    if (lng == null) {
      editor.remove(KEY_LONGITUDE);
    } else {
      editor.putLong(KEY_LONGITUDE, Double.doubleToRawLongBits(lng));
    }

    if (myArea.getZipCode() == null) {
      editor.remove(KEY_ZIPCODE);
    } else {
      editor.putString(KEY_ZIPCODE, myArea.getZipCode());
    }

    // commit() writes synchronously, and its boolean result is ignored.
    editor.commit();
 }

  /**
   * 現在の位置情報を削除します。
   * 
   * @param context 使用するコンテキストを指定します。
   */
  public static void deleteMyArea(Context context) {
    SharedPreferences.Editor editor = context.getSharedPreferences(KEY_NAME, Context.MODE_PRIVATE).edit();
    // clear() drops every key in the MyArea_Name file, not just the three location keys.
    editor.clear();
    editor.commit();
  }

}
