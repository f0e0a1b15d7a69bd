package me.dalretia.live.beans;

/**
 * The player's progress: current and total seconds.
 */
public class TimeBean {

    private int totalSecs;
    private int currSecs;

    public int getTotalSecs() {
        return totalSecs;
    }

    public void setTotalSecs(int totalSecs) {
        this.totalSecs = totalSecs;
    }

    public int getCurrSecs() {
        return currSecs;
    }

    public void setCurrSecs(int currSecs) {
        this.currSecs = currSecs;
    }
}
