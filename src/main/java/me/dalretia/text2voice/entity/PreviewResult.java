package me.dalretia.text2voice.entity;

/**
 * A spoken preview: the audio (MP3) as base64.
 */
public class PreviewResult {

    private String audioBase64;

    public String getAudioBase64() {
        return audioBase64;
    }
}
