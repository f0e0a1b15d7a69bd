package me.dalretia.picker;

import java.util.ArrayList;

import me.dalretia.picker.bean.ImageItem;
import me.dalretia.picker.loader.ImageLoader;

/**
 * Settings of the image picker (ImageGridActivity), shared as one instance: the loader of the
 * thumbnails, the camera entry, cropping, how many pictures may be picked, and the pictures picked
 * so far.
 */
public class ImagePicker {
    /** The picked items in the result Intent: ArrayList of ImageItem. */
    public static final String EXTRA_RESULT_ITEMS = "extra_result_items";

    private static ImagePicker instance;

    private ImageLoader imageLoader;
    private boolean showCamera = true;
    private boolean crop = true;
    private boolean saveRectangle = false;
    private int selectLimit = 9;
    private boolean multiMode = true;
    private final ArrayList<ImageItem> selectedImages = new ArrayList<>();

    private ImagePicker() {
    }

    public static synchronized ImagePicker getInstance() {
        if (instance == null) {
            instance = new ImagePicker();
        }
        return instance;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public boolean isShowCamera() {
        return showCamera;
    }

    /** A first cell that takes a new picture with the camera. */
    public void setShowCamera(boolean showCamera) {
        this.showCamera = showCamera;
    }

    public boolean isCrop() {
        return crop;
    }

    /** Single mode only: the picked picture is cut to a square from its middle. */
    public void setCrop(boolean crop) {
        this.crop = crop;
    }

    public boolean isSaveRectangle() {
        return saveRectangle;
    }

    /** With crop: keep the picture's whole rectangle instead of cutting it square. */
    public void setSaveRectangle(boolean saveRectangle) {
        this.saveRectangle = saveRectangle;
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

    public ArrayList<ImageItem> getSelectedImages() {
        return selectedImages;
    }

    /** Adds or removes an item; false when adding would pass the limit. */
    public boolean toggle(ImageItem item) {
        if (selectedImages.remove(item)) {
            return true;
        }
        if (!multiMode) {
            selectedImages.clear();
        } else if (selectedImages.size() >= selectLimit) {
            return false;
        }
        selectedImages.add(item);
        return true;
    }

    public void clearSelectedImages() {
        selectedImages.clear();
    }
}
