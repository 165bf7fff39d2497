package jp.dradelio.kateneshufooappli.entities;

import java.io.Serializable;
import java.util.Date;

/**
 * ホームタブで表示する広告の Bean.
 * 
 */
public class PostAd implements Serializable, Comparable<PostAd> {
    /** serialVersionUID. */
    private static final long serialVersionUID = -3810914525858729126L;

    /** 広告の配信が開始する日時 */
    private Date publishStartTime;

    /** 広告の画像の URL */
    private String url;

    /** マスタが最後に更新された日時 */
    private Date lastModified;

    /**
     * publishStartTime の setter.
     * 
     * @param publishStartTime 配信開始日付.
     */
    public void setPublishStartTime(Date publishStartTime) {
        this.publishStartTime = publishStartTime;
    }

    /**
     * publishStartTime の getter.
     * 
     * @return 配信開始日付.
     */
    public Date getPublishStartTime() {
        return publishStartTime;
    }

    /**
     * url の setter.
     * 
     * @param url URL.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * url の getter.
     * 
     * @return url.
     */
    public String getUrl() {
        return url;
    }

    /**
     * lastModified の setter.
     * 
     * @param lastModified 最終更新日付.
     */
    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    /**
     * lastModified の getter.
     * 
     * @return 最終更新日付.
     */
    public Date getLastModified() {
        return lastModified;
    }

    /**
     * 広告の開始日付でソートする。
     */
    @Override
    public int compareTo(PostAd ad) {
        // Throws NullPointerException if either ad has no publishStartTime.
        long marker = getPublishStartTime().getTime();
        long target = ad.getPublishStartTime().getTime();
        // The order is reversed, so sorting puts the newest start time first.
        if (marker > target) {
            return -1;
        }
        if (marker < target) {
            return 1;
        }
        return 0;
    }
}
