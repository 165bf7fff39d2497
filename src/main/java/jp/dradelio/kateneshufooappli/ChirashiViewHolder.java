/*
 * Callback contract for reporting loaded page content and a timeout.
 */
package jp.dradelio.kateneshufooappli;

public interface ChirashiViewHolder {

    void contentsDidLoad(Object page, Exception e, Object request);
    void onChirashiTimeOver();
}
