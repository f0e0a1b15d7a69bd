package me.dalretia.text2voice.entity;

/**
 * Body of a voice preview request: engine, voicer id, the text and pitch, speed, volume.
 */
public class PreviewRequest {

    private String engine;
    private String voicerId;
    private String text;
    private int pitch;
    private int speed;
    private int volume;

    public PreviewRequest(String engine, String voicerId, String text, int pitch, int speed, int volume) {
        this.engine = engine;
        this.voicerId = voicerId;
        this.text = text;
        this.pitch = pitch;
        this.speed = speed;
        this.volume = volume;
    }
}
