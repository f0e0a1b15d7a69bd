package me.dalretia.text2voice.entity;

/**
 * The text of a finished file transcription.
 */
public class AliTransResult {

    private String text;

    public String getText() {
        return text;
    }
}
