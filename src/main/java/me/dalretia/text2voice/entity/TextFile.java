/*
 * Mutable, Serializable bean for one document, filled through setters and read through getters
 * that pass values unchanged. id has only a setter, so this class never reads it back.
 */
package me.dalretia.text2voice.entity;

import java.io.Serializable;

/**
 * A document on the device or in table books: size in bytes, dateAdded as its source gives it.
 */
public class TextFile implements Serializable {
    /**
     * Fixed serialization version; changing it makes previously serialized instances fail to load.
     */
    private static final long serialVersionUID = 1L;

    private long id;
    private String name;
    private String title;
    private String path;
    private String content;
    private String mimeType;
    /**
     * Bytes as a long: 5242880 is 5 MiB.
     */
    private long size;
    /**
     * The unit depends on the source, so only compare values from the same source. Mixing seconds
     * with milliseconds would misorder entries by a factor of 1000.
     */
    private long dateAdded;

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getDateAdded() {
        return dateAdded;
    }

    public void setDateAdded(long dateAdded) {
        this.dateAdded = dateAdded;
    }
}
