package me.dalretia.picker;

import me.dalretia.picker.bean.AudioItem;

/**
 * Settings of the audio picker (AudioGridActivity), shared as one instance. The grid shows no
 * camera (recorder) entry.
 */
public class AudioPicker extends MediaPicker<AudioItem> {
    private static AudioPicker instance;

    private AudioPicker() {
    }

    public static synchronized AudioPicker getInstance() {
        if (instance == null) {
            instance = new AudioPicker();
        }
        return instance;
    }
}
