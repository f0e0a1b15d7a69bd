package me.dalretia.text2voice.entity;

/**
 * A read-aloud text of the app server with its audio.
 */
public class ReadText {

    private int id;
    private String userId;
    private String audioUrl;

    public int getId() {
        return id;
    }

    public String getUserId() {
        return userId;
    }

    public String getAudioUrl() {
        return audioUrl;
    }
}
