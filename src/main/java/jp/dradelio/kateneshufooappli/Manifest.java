/*
 * Holds the app's MAPS_RECEIVE permission name as a constant.
 */
package jp.dradelio.kateneshufooappli;

public final class Manifest
{
  public static final class permission
  {
    public static final String MAPS_RECEIVE = "jp.dradelio.kateneshufooappli.permission.MAPS_RECEIVE";
  }
}
