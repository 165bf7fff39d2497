/*
 * Serializable holder for a delivery time split into deliveryTime and deliveryMinute, plus three
 * flags.
 */
package quaretia.entities;

import java.io.Serializable;

public class TodayDeliveryTime implements Serializable{

	private static final long serialVersionUID = 8096709991201173841L;

	/**
	 * The two Integer fields stay null until set, while the flags start as false, so the flag
	 * getters return non-null unless a caller stores null.
	 */
	private Integer deliveryTime;
	private Integer deliveryMinute;
	private Boolean notNoticeFlag = false;
	private Boolean leaveFlag = false;
	private Boolean deliveryNoticeFlag = false;

	public Integer getDeliveryTime() {
		return deliveryTime;
	}
	public void setDeliveryTime(Integer deliveryTime) {
		this.deliveryTime = deliveryTime;
	}
	public Integer getDeliveryMinute() {
		return deliveryMinute;
	}
	public void setDeliveryMinute(Integer deliveryMinute) {
		this.deliveryMinute = deliveryMinute;
	}
	public Boolean getNotNoticeFlag() {
		return notNoticeFlag;
	}
	public void setNotNoticeFlag(Boolean notNoticeFlag) {
		this.notNoticeFlag = notNoticeFlag;
	}
	public Boolean getLeaveFlag() {
		return leaveFlag;
	}
	public void setLeaveFlag(Boolean leaveFlag) {
		this.leaveFlag = leaveFlag;
	}
	public Boolean getDeliveryNoticeFlag() {
		return deliveryNoticeFlag;
	}
	public void setDeliveryNoticeFlag(Boolean deliveryNoticeFlag) {
		this.deliveryNoticeFlag = deliveryNoticeFlag;
	}


}
