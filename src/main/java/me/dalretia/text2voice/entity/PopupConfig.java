/*
 * Pairs an enabled flag with a list of PopupAnnouncement entries. getList returns the stored
 * reference, which stays null until setList is called.
 */
package me.dalretia.text2voice.entity;

import java.util.List;

public class PopupConfig {

    private boolean enabled;
    private List<PopupAnnouncement> list;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public List<PopupAnnouncement> getList() {
        return list;
    }

    public void setList(List<PopupAnnouncement> list) {
        this.list = list;
    }
}
