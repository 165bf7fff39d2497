/*
 * Callback contract reporting that a link finished loading, possibly with an error.
 */
package jp.dradelio.kateneshufooappli;

public interface ChirashiViewLinkHolder {
    void linkDidLoad(Exception e, Object request);

}
