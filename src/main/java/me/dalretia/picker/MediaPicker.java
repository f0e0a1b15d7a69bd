package me.dalretia.picker;

import java.util.ArrayList;

import me.dalretia.picker.loader.ImageLoader;

/**
 * What the audio and image pickers share: the loader of thumbnails, the camera entry, how many
 * items may be picked, single or multiple mode, and the items picked so far.
 */
public abstract class MediaPicker<T> {
    /** The picked items in the result Intent: ArrayList of the picker's items. */
    public static final String EXTRA_RESULT_ITEMS = "extra_result_items";

    private ImageLoader imageLoader;
    private boolean showCamera = true;
    private int selectLimit = 9;
    private boolean multiMode = true;
    private final ArrayList<T> selected = new ArrayList<>();

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public boolean isShowCamera() {
        return showCamera;
    }

    /** A first cell that takes a new item with the camera (the image grid only). */
    public void setShowCamera(boolean showCamera) {
        this.showCamera = showCamera;
    }

    public int getSelectLimit() {
        return selectLimit;
    }

    public void setSelectLimit(int selectLimit) {
        this.selectLimit = Math.max(1, selectLimit);
    }

    public boolean isMultiMode() {
        return multiMode;
    }

    public void setMultiMode(boolean multiMode) {
        this.multiMode = multiMode;
    }

    public ArrayList<T> getSelected() {
        return selected;
    }

    /** Adds or removes an item; false when adding would pass the limit. */
    public boolean toggle(T item) {
        if (selected.remove(item)) {
            return true;
        }
        if (!multiMode) {
            selected.clear();
        } else if (selected.size() >= selectLimit) {
            return false;
        }
        selected.add(item);
        return true;
    }

    public void clearSelected() {
        selected.clear();
    }
}
