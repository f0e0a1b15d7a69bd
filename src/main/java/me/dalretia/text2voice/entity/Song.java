/*
 * Mutable, Serializable bean for one music file; the accessors store and return values unchanged.
 */
package me.dalretia.text2voice.entity;

import java.io.Serializable;

/**
 * A music file on the device; duration in milliseconds, size in bytes.
 */
public class Song implements Serializable {
    /**
     * Fixed serialization version; changing it makes previously serialized instances fail to load.
     */
    private static final long serialVersionUID = 1L;

    private String name;
    private String path;
    /**
     * Milliseconds as an int: 213000 is 3:33. The int range tops out near 24.8 days.
     */
    private int duration;
    /**
     * Bytes as a long, so files past 2 GiB still fit; 1048576 is 1 MiB.
     */
    private long size;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
