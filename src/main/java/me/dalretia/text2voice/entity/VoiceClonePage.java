package me.dalretia.text2voice.entity;

import java.util.List;

/**
 * One page of the user's cloned voices.
 */
public class VoiceClonePage {

    private List<VoiceCloneVoice> voices;

    public List<VoiceCloneVoice> getVoices() {
        return voices;
    }
}
