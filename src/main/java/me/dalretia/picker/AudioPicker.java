package me.dalretia.picker;

import java.util.ArrayList;

import me.dalretia.picker.bean.AudioItem;
import me.dalretia.picker.loader.ImageLoader;

/**
 * Settings of the audio picker (AudioGridActivity), shared as one instance: how many files may be
 * picked, single or multiple mode, and the items picked so far.
 */
public class AudioPicker {
    /** The picked items in the result Intent: ArrayList of AudioItem. */
    public static final String EXTRA_RESULT_ITEMS = "extra_result_items";

    private static AudioPicker instance;

    private ImageLoader imageLoader;
    private boolean showCamera = true;
    private int selectLimit = 9;
    private boolean multiMode = true;
    private final ArrayList<AudioItem> selectedAudios = new ArrayList<>();

    private AudioPicker() {
    }

    public static synchronized AudioPicker getInstance() {
        if (instance == null) {
            instance = new AudioPicker();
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

    /** For audio the "camera" entry is a recorder; AudioGridActivity shows none. */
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

    public ArrayList<AudioItem> getSelectedAudios() {
        return selectedAudios;
    }

    /** Adds or removes an item; false when adding would pass the limit. */
    public boolean toggle(AudioItem item) {
        if (selectedAudios.remove(item)) {
            return true;
        }
        if (!multiMode) {
            selectedAudios.clear();
        } else if (selectedAudios.size() >= selectLimit) {
            return false;
        }
        selectedAudios.add(item);
        return true;
    }

    public void clearSelectedAudios() {
        selectedAudios.clear();
    }
}
