/*
 * Mutable bean for one entry of the tools grid. id and appType are write-only here and iconUrl is
 * read-only; the other fields have both accessors with no checks.
 */
package me.dalretia.text2voice.entity;

/**
 * A tool of the tools grid. type is "native" or "web" (then url is opened); visible 1 shows it;
 * sortorder orders the grid.
 */
public class Tools {

    private long id;
    private String name;
    private String description;
    private String iconUrl;
    private String url;
    /**
     * Plain text with no check here, so any value, including null, can be stored.
     */
    private String type;
    private String typeTitle;
    private String appType;
    /**
     * Primitive int, 0 when unset, so entries that were never given a value share the same sort
     * key.
     */
    private int sortorder;
    /**
     * An int rather than a boolean: 1 means shown, so an unset value of 0 does not count as
     * visible.
     */
    private int visible;

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTypeTitle() {
        return typeTitle;
    }

    public void setTypeTitle(String typeTitle) {
        this.typeTitle = typeTitle;
    }

    public void setAppType(String appType) {
        this.appType = appType;
    }

    public int getSortorder() {
        return sortorder;
    }

    public void setSortorder(int sortorder) {
        this.sortorder = sortorder;
    }

    public int getVisible() {
        return visible;
    }

    public void setVisible(int visible) {
        this.visible = visible;
    }
}
