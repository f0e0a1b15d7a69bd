/*
 * Two playback notifications an audio player sends: start and finished.
 */
package me.dalretia.text2voice.utils;

public interface AudioPlayerCallback {
    void playOver();
    void playStart();
}
