package me.dalretia.text2voice.entity;

/**
 * A voicer of the read-aloud list; language is the text shown for its languages.
 */
public class ReadVoicer {

    private String language;

    public String getLanguage() {
        return language;
    }
}
