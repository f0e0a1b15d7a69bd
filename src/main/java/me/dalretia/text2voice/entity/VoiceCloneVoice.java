package me.dalretia.text2voice.entity;

/**
 * A cloned voice: voiceId is the id used to speak with it.
 */
public class VoiceCloneVoice {

    private String voiceId;
    private String name;
    private String description;
    private String avatarUrl;

    public String getVoiceId() {
        return voiceId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }
}
