/*
 * Serializable record of a text and its audio, with getters only. Every field is boxed, so any of
 * them may be null where a primitive field would read 0.
 */
package me.dalretia.text2voice.entity;

import java.io.Serializable;

/**
 * A text and its audio kept by the app server. createtime is epoch milliseconds, audioDuration
 * seconds.
 */
public class VoiceText implements Serializable {
    /**
     * Fixed at 1 so that Java serialization accepts earlier instances while the fields stay
     * compatible; change it only when a field changes incompatibly.
     */
    private static final long serialVersionUID = 1L;

    private Integer id;
    private String title;
    private String des;
    private String content;
    private String audioUrl;
    private String imageUrl;
    private String videoUrl;
    private String voicer;
    private String voicername;
    private Integer audioDuration;
    private Integer numLetter;
    /**
     * Boxed Long, so code that unboxes it to format a date must handle null first.
     */
    private Long createtime;

    public Integer getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDes() {
        return des;
    }

    public String getContent() {
        return content;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getVoicer() {
        return voicer;
    }

    public String getVoicername() {
        return voicername;
    }

    public Integer getAudioDuration() {
        return audioDuration;
    }

    public Integer getNumLetter() {
        return numLetter;
    }

    public Long getCreatetime() {
        return createtime;
    }
}
