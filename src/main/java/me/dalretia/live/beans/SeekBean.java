package me.dalretia.live.beans;

/**
 * Where to seek the player to, in seconds.
 */
public class SeekBean {

    private int position;

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
