/*
 * Parcelable description of one voice message file, which can be passed between Android
 * components. The Parcel constructor reads the fields in exactly the order writeToParcel writes
 * them: id, name, path, title, account, copyDir, mimeType, size, dateAdded, then checked as a
 * byte. The setters fill in an instance built with the empty constructor. checked is a selection
 * flag that survives parceling.
 */
package me.dalretia.text2voice.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A WeChat voice message file: title is the chat it belongs to, account the WeChat account,
 * copyDir where a playable copy goes; dateAdded is epoch milliseconds, size bytes.
 */
public class WxFile implements Parcelable {

    private long id;
    private String name;
    private String path;
    private String title;
    private String account;
    private String copyDir;
    private String mimeType;
    private long size;
    private long dateAdded;
    private boolean checked;

    public WxFile() {
    }

    /**
     * Reads must keep writeToParcel's order. A field added or moved on one side only shifts every
     * later value; for example, a new string written between name and path would be read into
     * path.
     */
    protected WxFile(Parcel in) {
        id = in.readLong();
        name = in.readString();
        path = in.readString();
        title = in.readString();
        account = in.readString();
        copyDir = in.readString();
        mimeType = in.readString();
        size = in.readLong();
        dateAdded = in.readLong();
        // Any nonzero byte counts as checked, though writeToParcel only ever writes 1 or 0.
        checked = in.readByte() != 0;
    }

    /**
     * Android looks up this static field to rebuild WxFile objects and arrays from a Parcel.
     */
    public static final Creator<WxFile> CREATOR = new Creator<WxFile>() {
        @Override
        public WxFile createFromParcel(Parcel in) {
            return new WxFile(in);
        }

        @Override
        public WxFile[] newArray(int size) {
            return new WxFile[size];
        }
    };

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor's read order, field for field.
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(path);
        dest.writeString(title);
        dest.writeString(account);
        dest.writeString(copyDir);
        dest.writeString(mimeType);
        dest.writeLong(size);
        dest.writeLong(dateAdded);
        dest.writeByte((byte) (checked ? 1 : 0));
    }

    public void setId(long id) {
        this.id = id;
    }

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

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getCopyDir() {
        return copyDir;
    }

    public void setCopyDir(String copyDir) {
        this.copyDir = copyDir;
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

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
