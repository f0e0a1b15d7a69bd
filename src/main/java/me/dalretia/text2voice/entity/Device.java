/*
 * A plain data holder for a device record: an IMEI, a unique id, begin and end dates, and an int
 * invalidDay count, each with its own getter and setter.
 */
package me.dalretia.text2voice.entity;

public class Device {
    private static final long serialVersionUID = 1L;

    private String imei;
    private String uniqId;
    /**
     * Both dates are raw strings, and nothing here parses or checks their format.
     */
    private String beginDate;
    private String endDate;
    private int invalidDay;

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getUniqId() {
        return uniqId;
    }

    public void setUniqId(String uniqId) {
        this.uniqId = uniqId;
    }

    public String getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(String beginDate) {
        this.beginDate = beginDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public int getInvalidDay() {
        return invalidDay;
    }

    public void setInvalidDay(int invalidDay) {
        this.invalidDay = invalidDay;
    }
}
