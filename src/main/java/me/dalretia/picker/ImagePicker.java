package me.dalretia.picker;

import me.dalretia.picker.bean.ImageItem;

/**
 * Settings of the image picker (ImageGridActivity), shared as one instance; besides the common
 * ones, cropping of a single picked picture.
 */
public class ImagePicker extends MediaPicker<ImageItem> {
    private static ImagePicker instance;

    private boolean crop = true;
    private boolean saveRectangle = false;

    private ImagePicker() {
    }

    public static synchronized ImagePicker getInstance() {
        if (instance == null) {
            instance = new ImagePicker();
        }
        return instance;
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
}
