package me.dalretia.picker.bean;

import java.io.Serializable;

/**
 * One audio file of the device's media store, as AudioGridActivity returns it under
 * AudioPicker.EXTRA_RESULT_ITEMS.
 */
public class AudioItem implements Serializable {
    public String name;
    public String path;
    public long size;
    public String mimeType;
    /** Duration in milliseconds, 0 when unknown. */
    public long timeLong;
    public String artist;
    public long addTime;

    /** Two items are the same file when their paths are equal. */
    @Override
    public boolean equals(Object o) {
        if (o instanceof AudioItem) {
            AudioItem item = (AudioItem) o;
            return path != null && path.equals(item.path);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return path == null ? 0 : path.hashCode();
    }
}
