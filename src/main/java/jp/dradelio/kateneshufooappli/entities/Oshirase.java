/*
 * Value holder for one notice entry: its display period as start and end Dates, a link, the NEW
 * period, a title and the target device. The setter for the NEW period is named setnewPeriod and
 * must be called as spelled.
 */
package jp.dradelio.kateneshufooappli.entities;

import java.util.Date;

/**
 * お知らせ（oshirase.jsonの1件）です。
 */
public class Oshirase {

	/**
	 * The setters store the given Date objects themselves, so later changes made by the caller to
	 * those objects show through here.
	 */
	private Date startTime;
	private Date endTime;
	private String linkUrl;
	/** NEWマークを出す期間 */
	private String newPeriod;
	private String title;
	private String device;

	public Date getStartTime() {
		return startTime;
	}
	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}
	public Date getEndTime() {
		return endTime;
	}
	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}
	public void setLinkUrl(String linkUrl) {
		this.linkUrl = linkUrl;
	}
	public String getNewPeriod() {
		return newPeriod;
	}
	public void setnewPeriod(String newPeriod) {
		this.newPeriod = newPeriod;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getDevice() {
		return device;
	}
	public void setDevice(String device) {
		this.device = device;
	}
}
