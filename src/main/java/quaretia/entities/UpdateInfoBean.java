/*
 * Plain holder for update information: a start date, a version string, a minimum device version, a
 * mustUpdate value and a store URL. Unlike the other entities here, it does not implement
 * Serializable.
 */
package quaretia.entities;

import java.util.Date;

public class UpdateInfoBean {
	
	private Date updateStartDate;
	private String version;
	/**
	 * A primitive int, so it reads 0 until set, while the other fields read null.
	 */
	private int minimumDeviceVersion;
	/**
	 * Kept as a String, so callers decide how its text maps to a required update.
	 */
	private String mustUpdate;
	private String storeUrl;

	public Date getUpdateStartDate() {
    	return updateStartDate;
    }
	public void setUpdateStartDate(Date updateStartDate) {
    	this.updateStartDate = updateStartDate;
    }
	public String getVersion() {
    	return version;
    }
	public void setVersion(String version) {
    	this.version = version;
    }

	public int getMinimumDeviceVersion() {
    	return minimumDeviceVersion;
    }
	public void setMinimumDeviceVersion(int minimumDeviceVersion) {
    	this.minimumDeviceVersion = minimumDeviceVersion;
    }
	public String getMustUpdate() {
    	return mustUpdate;
    }
	public void setMustUpdate(String mustUpdate) {
    	this.mustUpdate = mustUpdate;
    }
	public String getStoreUrl() {
    	return storeUrl;
    }
	public void setStoreUrl(String storeUrl) {
    	this.storeUrl = storeUrl;
    }
	
	
	
}
