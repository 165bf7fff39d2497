/*
 * Holds a post ad's start time, URL and last-modified time, and orders instances so the latest
 * start time comes first.
 */
package quaretia.entities;

import java.io.Serializable;
import java.util.Date;

public class PostAd implements Serializable, Comparable<PostAd>{
    private static final long serialVersionUID = -3810914525858729126L;

    private Date publishStartTime;// 公開開始時刻
    private String url;// URL
    private Date lastModified; // LastModifiedの時刻

    public void setPublishStartTime(Date date) {
        publishStartTime = date;
    }
    public Date getPublishStartTime() {
        return publishStartTime;
    }

    public void setUrl(String url) {
        this.url = url;
    }
    public String getUrl() {
        return url;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }
    public Date getLastModified() {
        return lastModified;
    }

    @Override
    public int compareTo(PostAd another) {
        // Compares the values instead of subtracting them, so the long difference never has to fit
        // in an int. With start times of 2000 and 1000 ms this returns -1, so the later one sorts
        // first. A null start time on either side throws NullPointerException.
        long myVersion = getPublishStartTime().getTime();
        long anotherVersion = another.getPublishStartTime().getTime();
        return myVersion > anotherVersion ? -1 :
               myVersion < anotherVersion ?  1 : 0;
    }
}
