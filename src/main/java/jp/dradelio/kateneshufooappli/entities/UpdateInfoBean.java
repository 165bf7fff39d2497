/*
 * Holds app update information: a start date, a version string, a minimum device version, a
 * mustUpdate flag kept as a String, and a store URL, each with a plain getter and setter that do
 * no checks.
 */
package jp.dradelio.kateneshufooappli.entities;

import java.util.Date;

public class UpdateInfoBean {
	
	/** 更新開始日時*/
	private Date updateStartDate;
	
	/** アプリ バージョン */
	private String version;
	
	/** 最小デバイスバージョン */
	private int minimumDeviceVersion;
	
	/** 必須アップデートフラグ */
	private String mustUpdate;
	
	/** ストアURL */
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

	/**
	 * Being a primitive int, this reads 0 until set, while the other fields read null.
	 */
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
