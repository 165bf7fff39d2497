/*
 * Serializable holder shaped like TodayDeliveryTime under Tm-suffixed names, but with no
 * counterpart to deliveryNoticeFlag.
 */
package quaretia.entities;

import java.io.Serializable;

public class TomorrowDeliveryTime implements Serializable {

    private static final long serialVersionUID = 9051327829643170745L;
    /**
     * deliveryTimeTm and deliveryMinuteTm read null until set; the two flags start as false.
     */
    private Integer deliveryTimeTm;
    private Integer deliveryMinuteTm;
    private Boolean notNoticeFlagTm = false;
    private Boolean leaveFlagTm = false;

    public Integer getDeliveryTimeTm() {
        return deliveryTimeTm;
    }

    public void setDeliveryTimeTm(Integer deliveryTimeTm) {
        this.deliveryTimeTm = deliveryTimeTm;
    }

    public Integer getDeliveryMinuteTm() {
        return deliveryMinuteTm;
    }

    public void setDeliveryMinuteTm(Integer deliveryMinuteTm) {
        this.deliveryMinuteTm = deliveryMinuteTm;
    }

    public Boolean getNotNoticeFlagTm() {
        return notNoticeFlagTm;
    }

    public void setNotNoticeFlagTm(Boolean notNoticeFlagTm) {
        this.notNoticeFlagTm = notNoticeFlagTm;
    }

    public Boolean getLeaveFlagTm() {
        return leaveFlagTm;
    }

    public void setLeaveFlagTm(Boolean leaveFlagTm) {
        this.leaveFlagTm = leaveFlagTm;
    }

}
